/*
 * Widens the IMPORT_DATA column of IMPORT_TEMP and IMPORT_TEMP_CHILD to VARCHAR(1200) when its
 * reported size is under 1000. The work runs from doChanges, the override point of the base update
 * processor, and uses the base class helpers to inspect the schema and run the ALTER statements.
 */
package cpdt.client.dbupdate.processors;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;
import cpdt.client.dbupdate.impl.TableColumnDescription;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateCacheTables extends AbstractBaseDBUpdateProcessorImpl {

    private final Logger logger = LoggerFactory.getLogger(UpdateCacheTables.class);

    @Override
    protected void doChanges(Connection con) throws SQLException {
        addCacheTableConstraints(con);
    }

    private void addCacheTableConstraints(Connection con) throws SQLException {
        // UpdateUnplugged drops the import cache tables; once they are gone there is nothing to
        // widen.
        if (!tableExists("IMPORT_TEMP", con)) {
            return;
        }
        // getTableStructure gives a map from column name to its description, and the lookups below
        // use upper-case names.
        Map<String, TableColumnDescription> importTempColumns = getTableStructure("IMPORT_TEMP", con);
        Map<String, TableColumnDescription> importTempChildColumns = getTableStructure("IMPORT_TEMP_CHILD", con);
        TableColumnDescription importDataCol = importTempColumns.get("IMPORT_DATA");
        TableColumnDescription importChildDataCol = importTempChildColumns.get("IMPORT_DATA");
        // The 1000 threshold lets the step run again without effect: a 600 column is altered, but
        // once it is 1200 the check fails and nothing changes.
        if (importDataCol.getColumnSize() < 1000) {
            executeSQL(con, "ALTER TABLE IMPORT_TEMP ALTER IMPORT_DATA SET DATA TYPE VARCHAR(1200)");
            logger.info("database conversion modified IMPORT_TEMP to increase import_data from 600 to 1200");
        }
        if (importChildDataCol.getColumnSize() < 1000) {
            executeSQL(con, "ALTER TABLE IMPORT_TEMP_CHILD ALTER IMPORT_DATA SET DATA TYPE VARCHAR(1200)");
            logger.info("database conversion modified IMPORT_TEMP_CHILD to increase import_data from 600 to 1200");
        }
    }
}
