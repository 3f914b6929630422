package cpdt.client.dbupdate.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cpdt.client.dbupdate.DerbyTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.derby.tools.ij;
import org.junit.Test;

public class DBUpdateExampleTest extends DerbyTestSupport {

    /**
     * Tables whose rows the snapshot compares; each must exist once converted.
     */
    private static final String[] TABLES = { "USER_PREFS_ROOT", "USER_PREFS_VALUE", "USER_PRINTER_CONFIG", "ADDRESS_GROUP",
            "CREDENTIAL_CACHE", "DELIVERY_REQUEST", "JOB", "DR_SHARE_QUEUE", "BARCODE_ITEM_KEY" };

    @Test
    public void convertsTheOldDatabaseOnceAndLeavesItAloneAfter() throws Exception {
        try (InputStream script = getClass().getResourceAsStream("/old-client-db.sql")) {
            // runScript returns the number of failed statements, so 0 means the old database was
            // built whole; its output is discarded.
            assertEquals(0, ij.runScript(con, script, "UTF-8", new ByteArrayOutputStream(), "UTF-8"));
        }

        // Runs on the database this test created; con sees the result.
        DBUpdateExample.main(new String[] { databaseName });

        assertEquals(40, columnSize("USER_PREFS_ROOT", "USER_ID"));
        assertEquals("SHP_LABL,TP,Thermal 4x6|LM_LABL,TP,Thermal 4x6", rows("select * from user_printer_config"));
        // The two duplicate groups are renamed with a count from 1; the distinct one keeps its
        // name.
        assertEquals("Staff_DUPLICATED_1|Staff_DUPLICATED_2|Clients", rows("select address_group_desc from address_group order by address_group_id"));
        assertEquals("DIEditor.tblUADIEdits.apartmentCount.pos,4|DIEditor.tblUADIEdits.houseCount.pos,2"
                + "|DIEditor.tblUADIEdits.overrideApartmentCount.pos,5|DIEditor.tblUADIEdits.overrideHouseCount.pos,3"
                + "|DIEditor.tblUADIEdits.route.pos,0", rows("select name, value from user_prefs_value order by name"));
        // Each cached user appears once, with a number in the last column and the middle two
        // columns null.
        assertEquals("bob,null,null,3|carol,null,null,2", rows("select * from credential_cache order by user_id"));
        assertEquals("DR-1,SHP,Ann Smith,1234567890123,0040012345,C-17,CA,K1A0B1"
                + "|DR-2,SHP,null,2234567890123,0040012345,null,null,null"
                + "|DR-3,RTN,Bob Jones,3234567890123,0040054321,null,null,null",
                rows("select dr_id, category_cd, dest_name, pin, contract_id, dest_clientid, dest_country, dest_postzip"
                        + " from delivery_request order by dr_id"));
        // Only the queued request moves into DR_SHARE_QUEUE.
        assertEquals("DR-1,WG-1,7,1,1,0,0", rows("select * from dr_share_queue"));
        assertFalse(hasColumn("DELIVERY_REQUEST", "QUEUE_SEQUENCE"));
        assertFalse(hasTable("IMPORT_TEMP"));
        assertTrue(hasColumn("BARCODE_ITEM_KEY", "SEQ_SUFFIX"));
        assertEquals("CUSTOMER_REFERENCE_1", indexColumns("DELIVERY_REQUEST", "DR_ORDER_ID"));

        // A second run must change neither schema, index names nor rows, so every step has to
        // recognise an already converted database.
        String converted = snapshot();
        DBUpdateExample.main(new String[] { databaseName });
        assertEquals(converted, snapshot());
    }

    private String snapshot() throws SQLException {
        // Every user table's columns with their types, so an added, dropped or retyped column
        // shows.
        StringBuilder all = new StringBuilder(rows("select t.tablename, c.columnname, c.columndatatype from sys.systables t"
                + " join sys.syscolumns c on c.referenceid = t.tableid where t.tabletype = 'T' order by 1, 2"));
        // Names beginning with SQL are generated by Derby for constraints and differ between
        // databases, so they are left out.
        all.append(rows("select c.conglomeratename from sys.systables t join sys.sysconglomerates c on c.tableid = t.tableid"
                + " where t.tabletype = 'T' and c.isindex and c.conglomeratename not like 'SQL%' order by 1"));
        for (String table : TABLES) {
            // Rows are sorted by the first column so two snapshots compare as strings.
            all.append('\n').append(rows("select * from " + table + " order by 1"));
        }
        return all.toString();
    }

}
