-- The Microsoft 365 tenant that each domain's users have their mailboxes in.
CREATE TABLE ADSMO365DomainTenant (DOMAIN_NAME VARCHAR(256) PRIMARY KEY, TENANT_ID VARCHAR(100) NOT NULL);
