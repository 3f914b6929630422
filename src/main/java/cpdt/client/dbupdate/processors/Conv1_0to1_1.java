/*
 * Applies two fixed conversions: widens user_prefs_root.user_id to varchar(40) when its size is
 * below 40, and deletes user_printer_config rows for document type AD_DEL.
 */
package cpdt.client.dbupdate.processors;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;
import cpdt.client.dbupdate.impl.TableColumnDescription;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Conv1_0to1_1 extends AbstractBaseDBUpdateProcessorImpl {

    private final Logger logger = LoggerFactory.getLogger(Conv1_0to1_1.class);

    @Override
    protected void doChanges(Connection con) throws SQLException {
        updateUserPrefsRoot(con);
        updatePrinterConfig(con);
    }

    private void updateUserPrefsRoot(Connection con) throws SQLException {
        Map<String, TableColumnDescription> userPrefsRootColumns = getTableStructure("user_prefs_root", con);
        TableColumnDescription userIDCol = userPrefsRootColumns.get("USER_ID");
        // The size check makes the widening a one-time step; a column already 40 or wider, e.g.
        // 50, is left alone.
        if (userIDCol.getColumnSize() < 40) {
            executeSQL(con, "alter table user_prefs_root alter column user_id set data type varchar(40)");
            logger.info("database conversion increased user_id width for user_prefs_root");
        }
    }

    private void updatePrinterConfig(Connection con) throws SQLException {
        // The delete runs on every pass; the update count only decides whether to log, so a run
        // that deletes zero rows logs nothing.
        int result = executeSQLWithCount(con, "delete from user_printer_config where document_type_id='AD_DEL'");
        if (result > 0) {
            logger.info("database conversion deleted printer config for ad_del doc type");
        }
    }

}
