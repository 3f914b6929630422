-- A client database from before the conversions, with a few rows.
-- Run with ij on a new database (the README tells how), or through ij.runScript in the tests.

CREATE TABLE USER_PREFS_ROOT (NODE_ID VARCHAR(36) NOT NULL PRIMARY KEY, USER_ID VARCHAR(20));
CREATE TABLE USER_PREFS_VALUE (NODE_ID VARCHAR(36) NOT NULL, NAME VARCHAR(200) NOT NULL, VALUE VARCHAR(200));
CREATE TABLE USER_PRINTER_CONFIG (DOCUMENT_TYPE_ID VARCHAR(20), PAPER_TYPE_ID VARCHAR(20), PRINTER VARCHAR(200));
CREATE TABLE IMPORT_TEMP (ID INT, IMPORT_DATA VARCHAR(600));
CREATE TABLE IMPORT_TEMP_CHILD (ID INT, PARENT_ID INT, IMPORT_DATA VARCHAR(600));
CREATE TABLE ADDRESS_GROUP (ADDRESS_GROUP_ID INT, MOBO_NUMBER VARCHAR(10), ADDRESS_GROUP_DESC VARCHAR(100));
CREATE TABLE CREDENTIAL_CACHE (USER_ID VARCHAR(40), PASSWORD VARCHAR(64));
CREATE TABLE DELIVERY_REQUEST (
    DR_ID VARCHAR(35) NOT NULL,
    WG_ID VARCHAR(35) NOT NULL,
    JOB_ID VARCHAR(35),
    STATUS_CD VARCHAR(20),
    MOBO_NUMBER VARCHAR(10),
    XML_PAYLOAD CLOB,
    QUEUE_SEQUENCE BIGINT,
    QUEUE_PRIORITY INT,
    IN_TRANSIT VARCHAR(1),
    PUBLISH_ERROR_COUNT INT,
    QUEUE_EARLIEST_ALLOWED_DEQUEUE BIGINT,
    CONSTRAINT DR_PK PRIMARY KEY (DR_ID, WG_ID));
CREATE INDEX DR_ID ON DELIVERY_REQUEST (DR_ID);
CREATE INDEX DR_QUEUE_SEQ ON DELIVERY_REQUEST (QUEUE_SEQUENCE);
CREATE INDEX DR_QUEUE_IN_TRANSIT ON DELIVERY_REQUEST (IN_TRANSIT);

INSERT INTO USER_PREFS_ROOT VALUES ('N1', 'ann.smith');
INSERT INTO USER_PREFS_VALUE VALUES
    ('N1', 'DIEditor.tblUADIEdits.route.pos', '0'),
    ('N1', 'DIEditor.tblUADIEdits.houseCount.pos', '1'),
    ('N1', 'DIEditor.tblUADIEdits.apartmentCount.pos', '2');
INSERT INTO USER_PRINTER_CONFIG VALUES ('AD_DEL', 'PP', 'Office Laser'), ('SHP_LABL', 'TP', 'Thermal 4x6');
INSERT INTO IMPORT_TEMP VALUES (1, 'name,address');
INSERT INTO IMPORT_TEMP_CHILD VALUES (1, 1, 'Ann Smith,1 Main St');
INSERT INTO ADDRESS_GROUP VALUES (1, '0001234567', 'Staff'), (2, '0001234567', 'Staff'), (3, '0001234567', 'Clients');
INSERT INTO CREDENTIAL_CACHE VALUES ('bob', 'x'), ('carol', 'y'), ('bob', 'z');

INSERT INTO DELIVERY_REQUEST VALUES ('DR-1', 'WG-1', 'JOB-1', 'QUEUED', '0001234567',
    '<deliveryRequest><category>SHP</category><deliverySpec><destination><recipient><name>Ann Smith</name><customerClientId>C-17</customerClientId><country>CA</country><postalZipCode>K1A0B1</postalZipCode></recipient></destination><reference><itemId>1234567890123</itemId></reference></deliverySpec><settlementDetails><contractId><contractId>0040012345</contractId></contractId></settlementDetails></deliveryRequest>',
    7, 1, 'Y', 0, 0);
INSERT INTO DELIVERY_REQUEST VALUES ('DR-2', 'WG-1', 'JOB-1', 'DRAFT', '0001234567',
    '<deliveryRequest><category>SHP</category><deliverySpec><reference><itemId>2234567890123</itemId></reference></deliverySpec><settlementDetails><contractId><contractId>0040012345</contractId></contractId></settlementDetails></deliveryRequest>',
    NULL, NULL, NULL, 0, 0);
INSERT INTO DELIVERY_REQUEST VALUES ('DR-3', 'WG-1', 'JOB-1', 'DRAFT', '0001234567',
    '<deliveryRequest><category>RTN</category><deliverySpec><destination><recipient><name>Bob Jones</name><customerClientId>C-18</customerClientId><country>US</country><postalZipCode>90210</postalZipCode></recipient></destination><reference><itemId>3234567890123</itemId></reference></deliverySpec><settlementDetails><contractId><contractId>0040054321</contractId></contractId></settlementDetails></deliveryRequest>',
    NULL, NULL, NULL, 0, 0);
