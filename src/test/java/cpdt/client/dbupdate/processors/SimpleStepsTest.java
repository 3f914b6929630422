package cpdt.client.dbupdate.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cpdt.client.dbupdate.DerbyTestSupport;

import org.junit.Test;

/**
 * The steps that change the schema or the rows without reading payloads.
 */
public class SimpleStepsTest extends DerbyTestSupport {

    @Test
    public void conv1_0to1_1WidensUserIdAndDeletesAdDelPrinter() throws Exception {
        // The old schema: USER_ID 20 wide and an AD_DEL printer row.
        sql("create table user_prefs_root (node_id varchar(36), user_id varchar(20))",
                "create table user_printer_config (document_type_id varchar(20), paper_type_id varchar(20), printer varchar(200))",
                "insert into user_printer_config values ('AD_DEL', 'PP', 'A'), ('SHP_LABL', 'TP', 'B')");

        run(new Conv1_0to1_1());

        // Widened from 20 to 40; only the AD_DEL row is deleted.
        assertEquals(40, columnSize("USER_PREFS_ROOT", "USER_ID"));
        assertEquals("SHP_LABL", rows("select document_type_id from user_printer_config"));
    }

    @Test
    public void updateCacheTablesWidensImportData() throws Exception {
        sql("create table import_temp (id int, import_data varchar(600))",
                "create table import_temp_child (id int, import_data varchar(600))");

        run(new UpdateCacheTables());

        // Both tables widen from 600 to 1200.
        assertEquals(1200, columnSize("IMPORT_TEMP", "IMPORT_DATA"));
        assertEquals(1200, columnSize("IMPORT_TEMP_CHILD", "IMPORT_DATA"));
    }

    @Test
    public void updateCacheTablesDoesNothingOnceTheTablesAreDropped() throws Exception {
        // UpdateUnplugged drops IMPORT_TEMP, so every later run meets this case and must not fail.
        run(new UpdateCacheTables());

        assertFalse(hasTable("IMPORT_TEMP"));
    }

    @Test
    public void updateLocalAddressBookRenamesDuplicatesBeforeMakingTheUniqueIndex() throws Exception {
        // Ids 1 and 2 share MOBO_NUMBER and description; 3 differs in mobo, 4 in description.
        sql("create table address_group (id int, mobo_number varchar(10), address_group_desc varchar(100))",
                "insert into address_group values (1, 'M1', 'Staff'), (2, 'M1', 'Staff'), (3, 'M2', 'Staff'), (4, 'M1', 'Home')");

        run(new UpdateLocalAddressBook());

        // Duplicates get _DUPLICATED_ and a count from 1; unique rows keep their names.
        assertEquals("Staff_DUPLICATED_1|Staff_DUPLICATED_2|Staff|Home", rows("select address_group_desc from address_group order by id"));
        // Without the renaming, creating this unique index over both columns would fail.
        assertEquals("MOBO_NUMBER,ADDRESS_GROUP_DESC", indexColumns("ADDRESS_GROUP", "ADDR_GROUP_IDX_DESC"));
    }

    @Test
    public void updateBarcodeItemKeyAddsSuffixAndTimestampWithNewUniqueIndex() throws Exception {
        sql("create table barcode_item_key (id integer primary key generated always as identity,"
                + " barcode_group varchar(30) not null, item_key varchar(45) not null, reg_id varchar(10) not null)",
                "create unique index bcg_itk_idx on barcode_item_key (barcode_group, item_key)",
                "insert into barcode_item_key (barcode_group, item_key, reg_id) values ('G', 'K', 'R')");

        run(new UpdateBarcodeItemKey());

        // The existing row is deleted, not carried over.
        assertEquals("", rows("select * from barcode_item_key"));
        assertTrue(hasColumn("BARCODE_ITEM_KEY", "CREATED_TIMESTAMP"));
        assertEquals("", indexColumns("BARCODE_ITEM_KEY", "BCG_ITK_IDX"));
        // The old index is replaced by one that adds SEQ_SUFFIX and REG_ID.
        assertEquals("BARCODE_GROUP,ITEM_KEY,SEQ_SUFFIX,REG_ID", indexColumns("BARCODE_ITEM_KEY", "BCG_ITK_SEQ_REQ_IDX"));
    }

    @Test
    public void addOrderIdColAddsIndexedCustomerReference() throws Exception {
        // Only DR_ID exists before; the step adds CUSTOMER_REFERENCE_1 and indexes it.
        sql("create table delivery_request (dr_id varchar(35))");

        run(new AddOrderIdCol());

        assertEquals("CUSTOMER_REFERENCE_1", indexColumns("DELIVERY_REQUEST", "DR_ORDER_ID"));
    }

    @Test
    public void updateDeviceConfigurationCopiesTheTpPrinterOnce() throws Exception {
        // The doubled quote is SQL for one quote, so the copied printer name contains a quote.
        sql("create table user_printer_config (document_type_id varchar(20), paper_type_id varchar(20), printer varchar(200))",
                "insert into user_printer_config values ('A', 'PP', 'Laser'), ('B', 'TP', 'O''Neil Thermal')");

        run(new UpdateDeviceConfiguration());
        // A second run must add no second LM_LABL row; rows() would then show two.
        run(new UpdateDeviceConfiguration());

        assertEquals("TP,O'Neil Thermal", rows("select paper_type_id, printer from user_printer_config where document_type_id = 'LM_LABL'"));
    }

    @Test
    public void updateDeviceConfigurationFallsBackToAnyPrinterAsPpAndNeedsOne() throws Exception {
        sql("create table user_printer_config (document_type_id varchar(20), paper_type_id varchar(20), printer varchar(200))");
        // With no printers at all, nothing is added.
        run(new UpdateDeviceConfiguration());
        assertEquals("", rows("select * from user_printer_config"));

        // Without a TP row, any printer is copied and its paper type becomes PP.
        sql("insert into user_printer_config values ('A', 'XX', 'Laser')");
        run(new UpdateDeviceConfiguration());
        assertEquals("PP,Laser", rows("select paper_type_id, printer from user_printer_config where document_type_id = 'LM_LABL'"));
    }

    @Test
    public void purgeLocalDataDeletesOnlyOldUnqueuedShpRequests() throws Exception {
        // The cascade lets deleting a request remove its queue rows.
        sql("create table delivery_request (dr_id varchar(35) primary key, category_cd varchar(20), last_modified_date timestamp)",
                "create table dr_share_queue (dr_id varchar(35) references delivery_request on delete cascade)",
                "insert into delivery_request values ('old', 'SHP', {fn timestampadd(SQL_TSI_DAY, -91, current_timestamp)}),"
                        + " ('queued', 'SHP', {fn timestampadd(SQL_TSI_DAY, -91, current_timestamp)}),"
                        + " ('other', 'RTN', {fn timestampadd(SQL_TSI_DAY, -91, current_timestamp)}),"
                        + " ('recent', 'SHP', {fn timestampadd(SQL_TSI_DAY, -80, current_timestamp)})",
                "insert into dr_share_queue values ('queued')");

        run(new PurgeLocalData());

        // Only 'old' is SHP, past the cut-off and not queued.
        assertEquals("other|queued|recent", rows("select dr_id from delivery_request order by dr_id"));
    }

}
