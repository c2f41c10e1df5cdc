-- Export settings: a technician whose row has an EXPORT_PASSWORD exports files protected by it
-- (the PDF encrypted, the CSV inside an encrypted zip).
CREATE TABLE ADSMExportSettings (LOGIN_ID BIGINT PRIMARY KEY, EXPORT_PASSWORD VARCHAR(256));
