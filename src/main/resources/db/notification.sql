-- Notification templates: the subject and message may hold %macro% names of the object's values;
-- RECIPIENTS is a comma-separated list of mail addresses.
-- The mail server is the settings MAIL_SERVER (host), MAIL_PORT and MAIL_SENDER (rows of ADSMSyMParameter).
CREATE TABLE ADSMNotificationTemplate (TEMPLATE_ID BIGINT AUTO_INCREMENT PRIMARY KEY, TEMPLATE_NAME VARCHAR(256) NOT NULL,
    SUBJECT VARCHAR(1000) NOT NULL, MESSAGE VARCHAR(20000) NOT NULL, RECIPIENTS VARCHAR(4000) NOT NULL);
