package cpdt.client.dbupdate.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cpdt.client.dbupdate.DerbyTestSupport;
import cpdt.client.user.dao.CredentialCacheDao;
import cpdt.domain.mapper.JavaXMLMapper;

import java.sql.ResultSet;

import org.junit.Test;

public class UpdateUnpluggedTest extends DerbyTestSupport {

    private static final String RECIPIENT = "<name>Ann Smith</name><customerClientId>C-17</customerClientId>"
            + "<country>CA</country><postalZipCode>K1A0B1</postalZipCode>";

    /** The database as the steps before UpdateUnplugged leave it, with the given PIN width. */
    private void oldDatabase(int pinSize, String... users) throws Exception {
        // The composite primary key, queue columns and DR_ID index are what UpdateUnplugged
        // replaces or moves.
        sql("create table delivery_request (dr_id varchar(35) not null, wg_id varchar(35) not null, job_id varchar(35),"
                + " status_cd varchar(20), mobo_number varchar(10), xml_payload clob, category_cd varchar(20),"
                + " dest_name varchar(44), pin varchar(" + pinSize + "), contract_id varchar(10), queue_sequence bigint,"
                + " queue_priority int, in_transit varchar(1), publish_error_count int, queue_earliest_allowed_dequeue bigint,"
                + " constraint dr_pk primary key (dr_id, wg_id))",
                "create index dr_id on delivery_request (dr_id)",
                "create index dr_queue_seq on delivery_request (queue_sequence)",
                "create index dr_queue_in_transit on delivery_request (in_transit)",
                "create table import_temp (id int, import_data varchar(1200))",
                "create table import_temp_child (id int, import_data varchar(1200))",
                "create table credential_cache (user_id varchar(40), password varchar(64))");
        for (String user : users) {
            insert("insert into credential_cache (user_id) values (?)", user);
        }
    }

    private void deliveryRequest(String drId, String category, String recipient, Integer queueSequence) throws Exception {
        // A queued request has a sequence and IN_TRANSIT 'Y'; an unqueued one has both null.
        insert("insert into delivery_request (dr_id, wg_id, job_id, status_cd, mobo_number, xml_payload, category_cd,"
                + " queue_sequence, queue_priority, in_transit) values (?, 'WG', 'JOB', 'DRAFT', 'M1', ?, ?, ?, 5, ?)",
                drId, payload(category, recipient), category, queueSequence, queueSequence == null ? null : "Y");
    }

    private void runUpdateUnplugged() {
        CredentialCacheDao dao = new CredentialCacheDao();
        dao.setDataSource(dataSource);
        // Wired as DBUpdateExample wires it.
        UpdateUnplugged updateUnplugged = new UpdateUnplugged(new JavaXMLMapper());
        updateUnplugged.setCredentialCacheDao(dao);
        run(updateUnplugged);
    }

    @Test
    public void convertsDeliveryRequestsQueueAndTables() throws Exception {
        oldDatabase(13);
        // DR-1 is a queued SHP with recipient; DR-2 has no recipient; DR-3 is RTN with one.
        deliveryRequest("DR-1", "SHP", RECIPIENT, 7);
        deliveryRequest("DR-2", "SHP", null, null);
        deliveryRequest("DR-3", "RTN", RECIPIENT, null);

        runUpdateUnplugged();

        // DR-3 keeps nulls although its payload has a recipient.
        assertEquals("DR-1,C-17,CA,K1A0B1|DR-2,null,null,null|DR-3,null,null,null",
                rows("select dr_id, dest_clientid, dest_country, dest_postzip from delivery_request order by dr_id"));
        // Sequence 7 and priority 5 carry over; the last three columns start at 1, 0, 0.
        assertEquals("DR-1,WG,7,5,1,0,0", rows("select * from dr_share_queue"));
        assertFalse(hasColumn("DELIVERY_REQUEST", "QUEUE_SEQUENCE"));
        assertFalse(hasColumn("DELIVERY_REQUEST", "IN_TRANSIT"));
        assertFalse(hasColumn("DELIVERY_REQUEST", "DO_PRINTSORT_POPULATE"));
        assertTrue(hasColumn("DELIVERY_REQUEST", "PUBLISH_ERROR_MSG"));
        assertEquals(2000, columnSize("DELIVERY_REQUEST", "KEYWORDS"));
        assertEquals(40, columnSize("DELIVERY_REQUEST", "PIN"));
        // The old DR_ID index is gone; the primary key is DR_ID alone.
        assertEquals("", indexColumns("DELIVERY_REQUEST", "DR_ID"));
        assertEquals("WG_ID,MOBO_NUMBER", indexColumns("DELIVERY_REQUEST", "DR_MOBO"));
        assertEquals("JOB_ID", indexColumns("DELIVERY_REQUEST", "DR_JOB"));
        try (ResultSet pk = con.getMetaData().getPrimaryKeys(null, null, "DELIVERY_REQUEST")) {
            assertTrue(pk.next());
            assertEquals("DR_ID", pk.getString("COLUMN_NAME"));
            assertFalse(pk.next());
        }
        try (ResultSet jobId = con.getMetaData().getColumns(null, null, "DELIVERY_REQUEST", "JOB_ID")) {
            assertTrue(jobId.next());
            assertEquals("NO", jobId.getString("IS_NULLABLE"));
        }
        assertFalse(hasTable("IMPORT_TEMP"));
        assertFalse(hasTable("IMPORT_TEMP_CHILD"));
        assertTrue(hasTable("JOB"));
        // Created here; UpdateBarcodeItemKey later replaces it.
        assertEquals("BARCODE_GROUP,ITEM_KEY", indexColumns("BARCODE_ITEM_KEY", "BCG_ITK_IDX"));
    }

    @Test
    public void keepsAWiderPin() throws Exception {
        // A PIN wider than 40 is not narrowed.
        oldDatabase(50);

        runUpdateUnplugged();

        assertEquals(50, columnSize("DELIVERY_REQUEST", "PIN"));
        assertTrue(hasColumn("DELIVERY_REQUEST", "KEYWORDS"));
    }

    @Test
    public void rebuildsOldCredentialCacheWithEachUserOnce() throws Exception {
        // bob is listed twice.
        oldDatabase(13, "bob", "carol", "bob");

        runUpdateUnplugged();

        // Three rows read: bob takes 3, carol 2; the repeated bob adds no row.
        assertEquals("bob,null,null,3|carol,null,null,2", rows("select * from credential_cache order by user_id"));
    }

    @Test
    public void keepsAtMostTenCachedUsers() throws Exception {
        // Twelve users, usera to userl.
        String[] users = new String[12];
        for (int i = 0; i < users.length; i++) {
            users[i] = "user" + (char) ('a' + i);
        }
        oldDatabase(13, users);

        runUpdateUnplugged();

        // usera takes 12, down to userj with 3; userk and userl are dropped.
        assertEquals("usera,12|userb,11|userc,10|userd,9|usere,8|userf,7|userg,6|userh,5|useri,4|userj,3",
                rows("select user_id, usage_sequence from credential_cache order by user_id"));
    }

}
