/*
 * Upgrades an existing delivery-request database schema in place, as an ordered series of steps
 * that doChanges runs on one connection. Most steps first check table, column or index metadata
 * and change only what is missing or still in the old shape, so a rerun skips most of what is
 * already done. The order matters in two places. The print-sort columns and their flag are added
 * before payloads are parsed into them, and queue rows are copied into dr_share_queue before the
 * queue columns and their indexes are removed from delivery_request. The credential step reads the
 * existing users through the injected DAO before it rebuilds that table.
 */
package cpdt.client.dbupdate.processors;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;
import cpdt.client.dbupdate.impl.TableColumnDescription;
import cpdt.client.user.CredentialCache;
import cpdt.client.user.dao.CredentialCacheDao;
import cpdt.domain.common.CountryCode;
import cpdt.domain.dr.DeliveryRequest;
import cpdt.domain.dr.Destination;
import cpdt.domain.mapper.JavaXMLMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.xml.transform.StringSource;

/**
 * Conversion step on top of the base processor, which supplies the metadata checks, executeSQL and
 * dropTable. It takes a JavaXMLMapper in its constructor and a CredentialCacheDao through its
 * setter.
 */
public class UpdateUnplugged extends AbstractBaseDBUpdateProcessorImpl {

	/**
	 * Time budget in milliseconds for one pass over payloads; it is added to
	 * System.currentTimeMillis to form the deadline.
	 */
	private static final int MAX_UPDATE_TIME = 20000;

	private final Logger logger = LoggerFactory.getLogger(UpdateUnplugged.class);
	
	/**
	 * Set only through setCredentialCacheDao. It must be set before doChanges whenever
	 * CREDENTIAL_CACHE exists without a SALT column, because updateCredentialCache then reads from
	 * it.
	 */
	private CredentialCacheDao credentialCacheDao;
	/**
	 * Turns each row's xml_payload CLOB into a DeliveryRequest for populateDRColsFromPayload.
	 */
	private final JavaXMLMapper javaXmlMapper;
	/**
	 * Upper-case table name, the form used as the key for metadata lookups; the SQL text itself
	 * uses the lower-case name.
	 */
	private final static String DELIVERY_REQUEST = "DELIVERY_REQUEST";
	/**
	 * JOB_ID is the key, and a job name may appear only once for each combination of WG_ID,
	 * MOBO_NUMBER and CATEGORY_GROUP_CD.
	 */
	private static final String CREATE_JOB_TABLE = "CREATE TABLE JOB (" +
			"JOB_ID VARCHAR(35), " +
			"JOB_NM VARCHAR(80), " +
			"WG_ID VARCHAR(35), " +
			"MOBO_NUMBER VARCHAR(10), " +
			"CATEGORY_GROUP_CD VARCHAR(20), " +
			"VERSION_NUM bigint, " +
			"DEFAULT_JOB_IND VARCHAR(1), " +
			"REMOTE_JOB_IND VARCHAR(1), " +
			"CONSTRAINT JOB_PK PRIMARY KEY (JOB_ID), " +
			"CONSTRAINT JOB_UN UNIQUE (JOB_NM,WG_ID,MOBO_NUMBER,CATEGORY_GROUP_CD))";


	public UpdateUnplugged(JavaXMLMapper javaXmlMapper) {
		this.javaXmlMapper = javaXmlMapper;
	}

	/**
	 * The order matters. addDRColsForPrintOrder must add the do_printsort_populate flag before
	 * populateDRColsFromPayload looks for it. Steps that check columns read the metadata again, so
	 * they see what earlier steps added. addDRConstraints reads JOB_ID first, so delivery_request
	 * must already have that column.
	 */
	@Override
	protected void doChanges(Connection con) throws SQLException {
		addDRConstraints(con);
		addDRColsForQueueErrors(con);
		addDRColsForPrintOrder(con);
		removeCacheTables(con);
		updateCredentialCache(con);
		
		populateDRColsFromPayload(con);
		createJobTable(con);
		addOrModifyDRIndexes(con);
		modifyDrCols(con);
		createOrSplitDRQueue(con);
		createBarcodeTable(con);
	}
	
	private void createOrSplitDRQueue(Connection con) throws SQLException {
		// The whole split runs only while dr_share_queue is absent; once the table exists, this
		// method does nothing on later runs.
		if (!tableExists("dr_share_queue", con)) {
			executeSQL(con,
					"create table dr_share_queue (" +
							"    dr_id varchar(35) not null constraint dq_dr_fk references delivery_request on delete cascade," +
							"    wg_id varchar(35) not null," +
							"    seq bigint not null," +
							"    priority int not null," +
							"    state smallint not null," +
							"    error_count int not null," +
							"    earliest_allowed_dequeue bigint not null," +
							"    constraint dr_share_queue_pk primary key (dr_id))"
			);
			executeSQL(con,
					"create index dr_queue_state on dr_share_queue (wg_id, state, earliest_allowed_dequeue)"
			);
			executeSQL(con,
					"create index dr_queue_order on dr_share_queue (wg_id, seq)"
			);
			logger.info("database conversion created table dr_share_queue");
			//
			// Fill this in with any deltas that were waiting to be created
			//
			Map<String, TableColumnDescription> drColumns = getTableStructure(DELIVERY_REQUEST, con);
			// Copies only rows whose in_transit is not null. Each one keeps its old sequence and
			// priority and gets state 1, an error count of zero and an earliest dequeue of zero.
			// This must run before queue_sequence and queue_priority are dropped below.
			if (drColumns.containsKey("QUEUE_SEQUENCE")) {
				executeSQL(con,
						"insert into dr_share_queue(dr_id,wg_id,seq,priority,state,error_count,earliest_allowed_dequeue)" +
							" select dr_id,wg_id,queue_sequence,queue_priority,1,0,0" +
							" from delivery_request where in_transit is not null");
				logger.info("database conversion migrated dr queue entries to dr_share_queue");
			}
			// The old queue indexes are removed before the column drops that follow.
			if (!isIndexMissing(DELIVERY_REQUEST, "DR_QUEUE_SEQ", con)) {
				executeSQL(con, "drop index dr_queue_seq");
			}
			if (!isIndexMissing(DELIVERY_REQUEST, "DR_QUEUE_IN_TRANSIT", con)) {
				executeSQL(con, "drop index dr_queue_in_transit");
			}
			if (!isIndexMissing(DELIVERY_REQUEST, "DR_STATUS_QUEUED", con)) {
				executeSQL(con, "drop index dr_status_queued");
			}
			if (drColumns.containsKey("QUEUE_SEQUENCE")) {
				executeSQL(con, "alter table delivery_request drop column queue_sequence");
			}
			if (drColumns.containsKey("QUEUE_PRIORITY")) {
				executeSQL(con, "alter table delivery_request drop column queue_priority");
			}
			if (drColumns.containsKey("IN_TRANSIT")) {
				executeSQL(con, "alter table delivery_request drop column in_transit");
			}
			if (drColumns.containsKey("PUBLISH_ERROR_COUNT")) {
				executeSQL(con, "alter table delivery_request drop column publish_error_count");
			}
			if (drColumns.containsKey("QUEUE_EARLIEST_ALLOWED_DEQUEUE")) {
				executeSQL(con, "alter table delivery_request drop column queue_earliest_allowed_dequeue");
			}
			logger.info("database conversion removed queue columns from delivery_request");
		}
	}

	private void addDRConstraints(Connection con) throws SQLException {
		
		Map<String, TableColumnDescription> drColumns = getTableStructure(DELIVERY_REQUEST, con);
		
		TableColumnDescription jobIDCol = drColumns.get("JOB_ID");
		// The nullability of job_id stands in for all six columns: while it is still nullable, the
		// whole group is tightened in one pass.
		if (jobIDCol.isNullable()) {
			// Don't want NULL job_id, NULL status_cd or NULL category_cd for DRs going forward
			executeSQL(con, "alter table delivery_request alter job_id not null");
			executeSQL(con, "alter table delivery_request alter status_cd not null");
			executeSQL(con, "alter table delivery_request alter category_cd not null");
			executeSQL(con, "alter table delivery_request alter xml_payload not null");
			executeSQL(con, "alter table delivery_request alter mobo_number not null");
			executeSQL(con, "alter table delivery_request alter wg_id not null");
			logger.info("database conversion modified DELIVERY_REQUEST to make job_id, status_cd, category_cd, xml_payload, mobo_number, wg_id not null");
		}
	}
	
	private void addOrModifyDRIndexes(Connection con) throws SQLException {
		
		if (isIndexMissing(DELIVERY_REQUEST, "DR_JOB", con)) {
			executeSQL(con, "create index dr_job on delivery_request (job_id)");
			logger.info("database conversion added index to DELIVERY_REQUEST for jobs");
		}
		if (isIndexMissing(DELIVERY_REQUEST, "DR_STATUS_WG", con)) {
			executeSQL(con, "create index dr_status_wg on delivery_request (wg_id, status_cd)");
			logger.info("database conversion added index to DELIVERY_REQUEST for status in wg");
		}
		// The check is inverted here: DR_ID is dropped when it is present.
		if (!isIndexMissing(DELIVERY_REQUEST, "DR_ID", con)) {
			executeSQL(con, "drop index dr_id");
			logger.info("database conversion dropped dr_id index on DELIVERY_REQUEST");
		}
		// A missing DR_MOBO also triggers the primary-key rebuild, so dr_pk becomes a key on dr_id
		// only in the run that creates this index.
		if (isIndexMissing(DELIVERY_REQUEST, "DR_MOBO", con)) {
			executeSQL(con, "create index dr_mobo on delivery_request (wg_id, mobo_number)");
			executeSQL(con, "alter table delivery_request drop constraint dr_pk");
			executeSQL(con, "alter table delivery_request add constraint dr_pk primary key (dr_id)");
			logger.info("database conversion added index to DELIVERY_REQUEST for mobo, converted primary key to dr id");
		}
	}

	private void updateCredentialCache(Connection con) throws SQLException {
		// Returns early when there is no cache table, or when the table already has SALT and so is
		// already in the new shape.
		if (!tableExists("CREDENTIAL_CACHE", con) || !isColumnMissing("CREDENTIAL_CACHE", "SALT", con)) {
			return;
		}
		// Users are read before the drop, because the table is rebuilt empty.
		List<CredentialCache> users = credentialCacheDao.getAll();
		executeSQL(con, "drop table CREDENTIAL_CACHE");
		executeSQL(con, "CREATE TABLE CREDENTIAL_CACHE (\n"
		        + "    USER_ID VARCHAR(40),\n"
		        + "    SALT VARCHAR(64),\n"
		        + "    PASSWORD_HASH VARCHAR(64),\n"
		        + "    USAGE_SEQUENCE int,\n"
		        + "    CONSTRAINT CREDENTIAL_CACHE_PK PRIMARY KEY (USER_ID)\n" 
		        + ")");
		// Sequence numbers count down from the user count, in getAll order. For users A, B, A: A
		// gets 3, B gets 2, and the repeat of A is skipped.
		int seqNum = users.size();
		Set<String> preservedUsers = new HashSet<>();
		for (CredentialCache user : users) {
			String userId = user.getUserId();
			if (preservedUsers.contains(userId)) {
				continue;
			}
			// Only USER_ID and USAGE_SEQUENCE are written, so SALT and PASSWORD_HASH stay NULL in
			// the rebuilt rows.
			PreparedStatement insert = con.prepareStatement("INSERT INTO CREDENTIAL_CACHE (USER_ID, USAGE_SEQUENCE) VALUES (?,?)");
			try {
				insert.setString(1, userId);
				insert.setInt(2, seqNum);
				insert.executeUpdate();
			} finally {
				insert.close();
			}
			--seqNum; preservedUsers.add(userId);
			// At most 10 distinct users are kept.
			if (preservedUsers.size() >= 10) break;
		}
		logger.info("updated credential cache: migrated {}", preservedUsers);
	}
	
	private void addDRColsForPrintOrder(Connection con) throws SQLException {
		
		if (isColumnMissing(DELIVERY_REQUEST, "DEST_COUNTRY", con)) {
			executeSQL(con, "alter table delivery_request add column dest_clientid varchar(30)");
			executeSQL(con, "alter table delivery_request add column dest_country varchar(10)");
			executeSQL(con, "alter table delivery_request add column dest_postzip varchar(14)");
			executeSQL(con, "alter table delivery_request add column do_printsort_populate varchar(1)");
			// Flags every existing SHP row so that populateDRColsFromPayload later fills in its
			// destination columns.
			executeSQL(con, "update delivery_request set do_printsort_populate='1' where category_cd='SHP'");
			logger.info("database conversion added columns to DELIVERY_REQUEST for sorted printing");
		}
	}

	private void populateDRColsFromPayload(Connection con) throws SQLException {
		Map<String, TableColumnDescription> drColumns = getTableStructure(DELIVERY_REQUEST, con);
		TableColumnDescription printSortPopCol = drColumns.get("DO_PRINTSORT_POPULATE");
		// When the flag column is absent, either it was never added or an earlier run already
		// finished and dropped it, so this step is skipped.
		if (printSortPopCol != null) {
			int count = 0; boolean timedOut = false;
			// An updatable, forward-only cursor over the flagged rows; each change is written back
			// through rs.updateRow rather than a separate UPDATE.
			PreparedStatement stmt = con.prepareStatement("select * from delivery_request where do_printsort_populate='1'",
			        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			try {
				long endTime = System.currentTimeMillis() + MAX_UPDATE_TIME;
				ResultSet rs = stmt.executeQuery();
				while (!timedOut && rs.next()) {
					// Reads the whole CLOB as a string and unmarshals it; the cast assumes the
					// payload's root is a DeliveryRequest.
					String clobText = new DefaultLobHandler().getClobAsString(rs, "xml_payload");
					DeliveryRequest dr = (DeliveryRequest) javaXmlMapper.unmarshal(new StringSource(clobText));
					rs.updateString("dest_clientid", getDestClientID(dr));
					rs.updateString("dest_country", getDestCountry(dr));
					rs.updateString("dest_postzip", getDestPostZip(dr));
					// Clearing the flag takes the row out of this query, so a later run resumes
					// with only the rows still unprocessed.
					rs.updateNull("do_printsort_populate");
					rs.updateRow();
					// The deadline is checked after each row, so each pass handles at least one
					// row and can run past the budget by one row's work.
					count++; timedOut = (System.currentTimeMillis() >= endTime);
				}
				logger.info("updated {} DELIVERY_REQUESTs columns for sorting during printing", count);
			} finally {
				stmt.close();
			}
			// The flag column is kept only when the pass timed out after updating rows. For
			// example, if 500 rows are done at 20 s with more left, the column stays for the next
			// run. If the budget ran out exactly on the last row, the next run updates 0 rows and
			// then drops it.
			if (count==0 || !timedOut) {
				executeSQL(con, "alter table DELIVERY_REQUEST drop column do_printsort_populate");
				logger.info("No more DELIVERY_REQUESTs need updating for sorting during printing");
			}
		}
	}
	
	private String getDestClientID(DeliveryRequest dr) {
		// Returns null when there is no delivery spec, destination or recipient; the other two
		// helpers use the same guards.
		if (dr.getDeliverySpecList().isEmpty()) {
			return null;
		}
		Destination destination = dr.getDeliverySpec().getDestination();
		if (destination!=null && destination.getRecipient()!=null) {
			return destination.getRecipient().getCustomerClientId();
		}
		return null;
	}
	
	private String getDestCountry(DeliveryRequest dr) {
		if (dr.getDeliverySpecList().isEmpty()) {
			return null;
		}
		Destination destination = dr.getDeliverySpec().getDestination();
		if (destination!=null && destination.getRecipient()!=null) {
			CountryCode country = destination.getRecipient().getCountry();
			// The recipient may have no country, and a null country stays null instead of being
			// turned into a string.
			if (country==null) {
				return null;
			}
			return country.toString();
		}
		return null;
	}
	
	private String getDestPostZip(DeliveryRequest dr) {
		if (dr.getDeliverySpecList().isEmpty()) {
			return null;
		}
		Destination destination = dr.getDeliverySpec().getDestination();
		if (destination!=null && destination.getRecipient()!=null) {
			return destination.getRecipient().getPostalZipCode();
		}
		return null;
	}

	private void addDRColsForQueueErrors(Connection con) throws SQLException {
		
		if (isColumnMissing(DELIVERY_REQUEST, "PUBLISH_ERROR", con)) {
			executeSQL(con, "alter table delivery_request add column publish_error varchar(10)");
			executeSQL(con, "alter table delivery_request add column publish_error_msg varchar(100)");
			logger.info("database conversion added columns to DELIVERY_REQUEST for unplugged publish errors");
		}
	}
	
	private void removeCacheTables(Connection con) throws SQLException {
		dropTable("IMPORT_TEMP_CHILD", con);
		dropTable("IMPORT_TEMP", con);
	}

	public void setCredentialCacheDao(CredentialCacheDao credentialCacheDao) {
		this.credentialCacheDao = credentialCacheDao;
	}

	private void createJobTable(Connection con) throws SQLException {
		// JOB is created only when it is missing; an existing JOB table is left as it is.
		if (!tableExists("JOB", con)) {
			executeSQL(con, CREATE_JOB_TABLE);
			logger.info("database conversion added local job table");
		}
	}

	private void modifyDrCols(Connection con) throws SQLException {
		Map<String, TableColumnDescription> drColumns = getTableStructure(DELIVERY_REQUEST, con);
		TableColumnDescription pinCol = drColumns.get("PIN");
		// When there is no PIN column, no widening happens and the step moves on to keywords.
		if (pinCol!=null) {
			// Only a narrower column is widened; Derby never narrows one, and a wider PIN stays.
			if (pinCol.getColumnSize() < 40) {
				executeSQL(con, "ALTER TABLE delivery_request ALTER pin SET DATA TYPE VARCHAR(40)");
				logger.info("database conversion increased DR pin column to 40");
			}
		}
		TableColumnDescription keywordsCol = drColumns.get("KEYWORDS");
		// Uses the map read before the pin change, which is enough because the keywords check does
		// not depend on it.
		if (keywordsCol==null) {
			executeSQL(con, "alter table delivery_request add column keywords varchar(2000)");
			logger.info("database conversion added delivery_request keywords column");
		}
	}

	private void createBarcodeTable(Connection con) throws SQLException {
		// The database generates ID. The unique index allows each item key only once per barcode
		// group, and BCG_IDX covers lookups by group alone.
		if (!tableExists("BARCODE_ITEM_KEY", con)) {
			executeSQL(con, "CREATE TABLE BARCODE_ITEM_KEY (\n" +
			        "    ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY\n" +
			        "   ,BARCODE_GROUP VARCHAR(30) NOT NULL\n" +
			        "   ,ITEM_KEY VARCHAR(45) NOT NULL\n" +
			        "   ,REG_ID VARCHAR(10) NOT NULL\n" +
			        ")");
			executeSQL(con, "CREATE INDEX BCG_IDX ON BARCODE_ITEM_KEY(BARCODE_GROUP)");
			executeSQL(con, "CREATE UNIQUE INDEX BCG_ITK_IDX ON BARCODE_ITEM_KEY(BARCODE_GROUP, ITEM_KEY)");
		}
	}
}
