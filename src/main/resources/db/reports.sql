-- File-permission reports. The permission entries themselves are documents of the search server's index ntfspermissions.
-- Reports: 800 folder and share permissions, 801 share permissions, 803 permissions on the trustees' folders,
-- 957 permissions with the trustees' members, member of and direct reports, 805 the permissions that reach one object.
-- ONCLICK_TEXT: {id} stands for the row's value of attribute id.
CREATE TABLE ADSMReportDetails (REPORT_ID INT PRIMARY KEY, ONCLICK_TEXT VARCHAR(1000), DEFAULT_SORT_ATTRIB INT);
-- The generations of reports: GENERATION_TYPE 3 the directory explorer's for one object; STATUS 1 done.
CREATE TABLE ADSMGeneratedReports (GENERATION_ID BIGINT PRIMARY KEY, REPORT_ID INT, LOGIN_ID BIGINT, DOMAIN_NAME VARCHAR(256),
    GENERATION_TYPE INT, STATUS BIGINT, CREATION_TIME BIGINT);
-- A report's result views and, per tab (OBJECT_ID), the attribute ids of the grouping column and of the group's shown value.
CREATE TABLE ADSMReprtRsltViewTypes (REPORT_VIEW_ID BIGINT PRIMARY KEY, REPORT_ID INT);
CREATE TABLE ADSMReportGroupViewConfig (REPORT_VIEW_ID BIGINT, OBJECT_ID INT, PRIMARY_COLUMN VARCHAR(20), PRIM_VALUE_COLUMN VARCHAR(20));
-- The classes of the tabs' objects: NTFS (entries of PERMISSION_TYPE folder) and share.
CREATE TABLE ADSMObjectClasses (OBJECT_ID INT PRIMARY KEY, OBJECT_CLASS VARCHAR(100));
-- Report attributes: FIELD_NAME the index field; a RELATIONAL_TYPE 1 attribute has many values, kept in TABLE_NAME
-- (ATTRIB_COLUMN_NAME), or computed for member, memberOf and directReports. DATA_HANDLER_TYPE: 1 text, 6 true/false,
-- 7 a folder path. IS_FSM: filled by file server monitoring only.
CREATE TABLE ADSMReportAttributes (ATTRIB_ID INT PRIMARY KEY, ATTRIB_COLUMN_NAME VARCHAR(100), ATTRIB_LDAP_NAME VARCHAR(100),
    FIELD_NAME VARCHAR(100), TABLE_NAME VARCHAR(100), RELATIONAL_TYPE INT, DATA_HANDLER_TYPE BIGINT, IS_FSM BOOLEAN DEFAULT FALSE);
CREATE TABLE ADSMADExplorerViewAttribs (VIEW_NAME VARCHAR(100), GROUP_ID INT, ATTRIB_ID INT);
-- Summary filters per report tab; an entry meets a criteria when its CRITERIA_FLAG holds every bit of the criteria's flag.
CREATE TABLE ADSMSummaryFilterCriteria (FILTER_CRITERIA_ID BIGINT PRIMARY KEY, CRITERIA_FLAG BIGINT);
CREATE TABLE ADSMSummaryFilters (FILTER_ID BIGINT PRIMARY KEY, REPORT_ID INT, TAB_ID INT, FILTER_NAME VARCHAR(256), FILTER_CRITERIA_ID BIGINT);
-- The folders of a trustee (by unique id), which report 803 shows.
CREATE TABLE ADSMNTFSTrusteeFolders (TRUSTEE_ID BIGINT, FOLDER_PATH VARCHAR(4000));
-- A multi-valued attribute: the DNs of the objects that an object manages.
CREATE TABLE ADSMManagedObjects (OBJECT_GUID VARCHAR(100), MANAGED_OBJECT VARCHAR(1000));
-- The unique ids of the stored directory objects, which the reports' inputs (INPUT_ID) and trustee filters name.
CREATE TABLE ADSMObjectUniqueIds (OBJECT_GUID VARCHAR(100) PRIMARY KEY, UNIQUE_ID BIGINT UNIQUE);

INSERT INTO ADSMReportDetails VALUES (800, 'showObject(''{2002}'')', 2003), (801, 'showShare(''{2003}'')', 2003),
    (803, 'showObject(''{2002}'')', 2001), (957, 'showObject(''{2002}'')', 2003), (805, NULL, 2007);
INSERT INTO ADSMReprtRsltViewTypes VALUES (1, 800), (2, 801), (3, 803), (4, 957);
INSERT INTO ADSMReportGroupViewConfig VALUES (1, 301, '2002', '2001'), (1, 302, '2002', '2001'), (2, 302, '2002', '2001'),
    (3, 301, '2003', '2003'), (4, 301, '2002', '2001');
INSERT INTO ADSMObjectClasses VALUES (301, 'NTFS'), (302, 'share');
INSERT INTO ADSMReportAttributes VALUES (2001, 'TRUSTEE_NAME', 'trusteeName', 'TRUSTEE_NAME', 'ntfspermissions', 0, 1, FALSE),
    (2002, 'OBJECT_GUID', 'objectGUID', 'OBJECT_GUID', 'ntfspermissions', 0, 1, FALSE),
    (2003, 'PATH', 'path', 'PATH', 'ntfspermissions', 0, 7, FALSE),
    (2004, 'PERMISSIONS', 'permissions', 'PERMISSIONS', 'ntfspermissions', 0, 1, FALSE),
    (2005, 'ACCESS_TYPE', 'accessType', 'ACCESS_TYPE', 'ntfspermissions', 0, 1, FALSE),
    (2006, 'IS_INHERITED', 'isInherited', 'IS_INHERITED', 'ntfspermissions', 0, 6, FALSE),
    (2007, 'INPUT_DN', 'inputDN', 'INPUT_DN', 'ntfspermissions', 0, 7, FALSE),
    (2008, 'LAST_ACCESS_TIME', 'lastAccessTime', 'LAST_ACCESS_TIME', 'ntfspermissions', 0, 1, TRUE),
    (2010, 'MEMBER', 'member', 'MEMBER', 'ADSMGroupMembers', 1, 1, FALSE),
    (2011, 'MEMBER_OF', 'memberOf', 'MEMBER_OF', 'ADSMMemberOf', 1, 1, FALSE),
    (2012, 'DIRECT_REPORTS', 'directReports', 'DIRECT_REPORTS', 'ADSMDirectReports', 1, 1, FALSE),
    (2031, 'MANAGED_OBJECT', 'managedObjects', 'MANAGED_OBJECT', 'ADSMManagedObjects', 1, 1, FALSE);
INSERT INTO ADSMADExplorerViewAttribs VALUES ('fileServerPermission', 1, 2003), ('fileServerPermission', 1, 2007),
    ('fileServerPermission', 1, 2001), ('fileServerPermission', 1, 2004), ('fileServerPermission', 1, 2005),
    ('fileServerPermission', 2, 2006), ('fileServerPermission', 2, 2008);
INSERT INTO ADSMSummaryFilterCriteria VALUES (1, 1), (2, 2), (3, 4);
INSERT INTO ADSMSummaryFilters VALUES (1, 800, 301, 'ads.reports.ntfs.filter.full_control', 1), (2, 800, 301, 'ads.reports.ntfs.filter.deny', 2),
    (3, 800, 301, 'ads.reports.ntfs.filter.explicit', 3), (4, 800, 302, 'ads.reports.ntfs.filter.full_control', 1),
    (5, 800, 302, 'ads.reports.ntfs.filter.deny', 2);
