/*
 * Adds SEQ_SUFFIX and CREATED_TIMESTAMP columns to BARCODE_ITEM_KEY, each step running only while
 * its column is missing.
 */
package cpdt.client.dbupdate.processors;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateBarcodeItemKey extends AbstractBaseDBUpdateProcessorImpl {

    private final Logger logger = LoggerFactory.getLogger(UpdateBarcodeItemKey.class);

    @Override
    protected void doChanges(Connection con) throws SQLException {
        addSequenceSuffix(con);
        addCreatedTimestamp(con);
    }

    private void addSequenceSuffix(Connection con) throws SQLException {
        // Adding SEQ_SUFFIX empties the table and replaces index BCG_ITK_IDX with the unique index
        // BCG_ITK_SEQ_REQ_IDX over BARCODE_GROUP, ITEM_KEY, SEQ_SUFFIX and REG_ID.
        if (isColumnMissing("BARCODE_ITEM_KEY", "SEQ_SUFFIX", con)) {
            // Stored rows are discarded, not migrated, and because the delete comes first the new
            // unique index is built over no rows.
            executeSQL(con, "delete from BARCODE_ITEM_KEY");
            executeSQL(con, "drop index BCG_ITK_IDX");
            executeSQL(con, "alter table BARCODE_ITEM_KEY add column SEQ_SUFFIX varchar(2) default '0' not null");
            executeSQL(con, "create unique index BCG_ITK_SEQ_REQ_IDX on BARCODE_ITEM_KEY (BARCODE_GROUP,ITEM_KEY,SEQ_SUFFIX,REG_ID)");
            logger.info("database conversion add column SEQ_SUFFIX to BARCODE_ITEM_KEY");
        }
    }

    private void addCreatedTimestamp(Connection con) throws SQLException {
        // The default lets inserts omit CREATED_TIMESTAMP despite the not-null rule.
        if (isColumnMissing("BARCODE_ITEM_KEY", "CREATED_TIMESTAMP", con)) {
            executeSQL(con, "alter table BARCODE_ITEM_KEY add column CREATED_TIMESTAMP timestamp default current_timestamp not null");
            logger.info("database conversion add column CREATED_TIMESTAMP to BARCODE_ITEM_KEY");
        }
    }

}
