/*
 * Provides the shared transaction wrapper and schema-inspection helpers that each conversion
 * processor builds on. makeChangesIfRequired opens a connection with auto-commit off and hands it
 * to the subclass's doChanges. It then commits, or on any failure rolls back and throws
 * ClientCommonException. The metadata helpers upper-case table, column and index names before
 * lookup, so callers can pass either case. They share one DatabaseMetaData cached in a field until
 * cleanup clears it. executeSQL and executeSQLWithCount run plain statement text on that same
 * connection, so every change made inside doChanges lands in one transaction.
 */
package cpdt.client.dbupdate.impl;

import cpdt.client.dbupdate.DBUpdateProcessor;
import cpdt.client.exception.ClientCommonException;
import cpdt.client.exception.ClientCommonExceptionId;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBaseDBUpdateProcessorImpl implements DBUpdateProcessor {

    /**
     * Must be set before makeChangesIfRequired, because getConnection dereferences it.
     */
    private DataSource dataSource;
    /**
     * Metadata from the first connection asked for, reused by every helper until cleanup nulls it.
     */
    private DatabaseMetaData metadata;
    private final Logger logger = LoggerFactory.getLogger(AbstractBaseDBUpdateProcessorImpl.class);

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void cleanup() {
        // Dropping the cached metadata lets the next run fetch it again from its own connection.
        this.metadata = null;
    }

    /**
     * Runs doChanges in one transaction: success commits everything, while any exception rolls
     * back, logs the cause and rethrows as CLIENT_DATABASE_CONVERSION_ERROR; the connection is
     * closed either way.
     */
    @Override
    public void makeChangesIfRequired() {
        Connection con = null;
        try {
            con = getConnection();
            doChanges(con);
            con.commit();
        } catch (Exception ex) {
            if (con != null) {
                try {
                    // A rollback failure is ignored so that the original error is the one logged
                    // and reported.
                    con.rollback();
                } catch (Exception e) {
                    // do nothing
                }
            }
            logger.error("error during database conversion", ex);
            throw new ClientCommonException(ClientCommonExceptionId.CLIENT_DATABASE_CONVERSION_ERROR);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Subclasses apply their schema and data changes on con and leave commit, rollback and close
     * to makeChangesIfRequired.
     */
    protected abstract void doChanges(Connection con) throws Exception;

    protected Connection getConnection() throws SQLException {
        Connection con = dataSource.getConnection();
        // Turning auto-commit off is what makes the whole of doChanges a single transaction.
        con.setAutoCommit(false);
        return con;
    }

    protected DatabaseMetaData getMetaData(Connection con) throws SQLException {
        if (metadata == null) {
            metadata = con.getMetaData();
        }
        return metadata;
    }

    protected boolean tableExists(String tableName, Connection con) throws SQLException {
        ResultSet rs = null;
        try {
            // Null catalog and schema search every schema, so a table of that name anywhere
            // returns true.
            rs = getMetaData(con).getTables(null, null, tableName.toUpperCase(), null);
            return rs.next();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    // ignore
                }
            }
        }
    }

    protected boolean isTableEmpty(String tableName, Connection con) throws SQLException {
        ResultSet rs = null;
        Statement query = null;
        try {
            query = con.createStatement();
            // The table name goes into the SQL text as given, not upper-cased; count(*) always
            // yields exactly one row, so the result of rs.next is not checked.
            rs = query.executeQuery("select count(*) from " + tableName);
            rs.next();
            return rs.getInt(1) == 0;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    // ignore
                }
            }
            if (query != null) {
                try {
                    query.close();
                } catch (SQLException se) {
                    // ignore
                }
            }
        }
    }

    protected boolean isColumnMissing(String tableName, String columnName, Connection con) throws SQLException {
        Map<String, TableColumnDescription> columns = getTableStructure(tableName, con);
        // Keys are upper-cased in getTableStructure, so names match in any case, e.g.
        // "category_cd" finds CATEGORY_CD.
        TableColumnDescription column = columns.get(columnName.toUpperCase());
        return column == null;
    }

    protected boolean isIndexMissing(String tableName, String indexName, Connection con) throws SQLException {
        ResultSet rs = null;
        try {
            // getIndexInfo with unique=false lists every index, one row per indexed column; column
            // 6 is INDEX_NAME.
            rs = getMetaData(con).getIndexInfo(null, null, tableName.toUpperCase(), false, true);
            String curIndexName;
            do {
                if (!rs.next()) {
                    return true;
                }
                curIndexName = rs.getString(6);
            } while (!indexName.equalsIgnoreCase(curIndexName));
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    // ignore
                }
            }
        }
    }

    protected List<String> getIndexColumns(String tableName, String indexName, Connection con) throws SQLException {
        List<String> indexColumns = new ArrayList<String>();
        ResultSet rs = null;
        try {
            rs = getMetaData(con).getIndexInfo(null, null, tableName.toUpperCase(), false, true);
            while (rs.next()) {
                String curIndexName = rs.getString(6);
                if (indexName.equalsIgnoreCase(curIndexName)) {
                    // Column 9 is COLUMN_NAME; a two-column index yields two entries, in the order
                    // the metadata returns them.
                    indexColumns.add(rs.getString(9).toUpperCase());
                }
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    // ignore
                }
            }
        }
        return indexColumns;
    }

    protected Map<String, TableColumnDescription> getTableStructure(String tableName, Connection con) throws SQLException {
        Map<String, TableColumnDescription> columnMap = new HashMap<>();
        ResultSet rs = null;
        try {
            // Reads columns by position in the JDBC getColumns layout: 4 name, 5 SQL type, 7 size,
            // 9 decimal digits, 11 nullability, 13 default.
            rs = getMetaData(con).getColumns(null, null, tableName.toUpperCase(), null);
            while (rs.next()) {
                String colName = rs.getString(4);
                int dataType = rs.getInt(5);
                int columnSize = rs.getInt(7);
                int decimalDigits = rs.getInt(9);
                int nullableEnum = rs.getInt(11);
                boolean nullable;
                switch (nullableEnum) {
                case DatabaseMetaData.columnNullable:
                    nullable = true;
                    break;
                case DatabaseMetaData.columnNoNulls:
                    nullable = false;
                    break;
                // Unknown nullability is treated as nullable.
                case DatabaseMetaData.columnNullableUnknown:
                    nullable = true;
                    break;
                default:
                    // Any value outside the three JDBC constants aborts with
                    // IllegalStateException.
                    throw new IllegalStateException();
                }
                String defaultValue = rs.getString(13);
                TableColumnDescription colDesc = new TableColumnDescription(colName, dataType, columnSize, decimalDigits, nullable,
                        defaultValue);
                // Keyed by the upper-cased name, which is what isColumnMissing and the processors
                // look up.
                columnMap.put(colName.toUpperCase(), colDesc);
            }

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    // ignore
                }
            }
        }
        return columnMap;
    }

    /**
     * Commands run in order on one Statement; the first failing command throws and skips the rest,
     * leaving the rollback to makeChangesIfRequired.
     */
    protected void executeSQL(Connection con, String... commands) throws SQLException {
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            for (String command : commands) {
                stmt.execute(command);
            }
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException se) {
                    // ignore
                }
            }
        }
    }

    protected int executeSQLWithCount(Connection con, String command) throws SQLException {
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            stmt.execute(command);
            // Returns the affected row count, or -1 when the command produced a result set or no
            // count.
            return stmt.getUpdateCount();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException se) {
                    // ignore
                }
            }
        }
    }

    protected void dropTable(String tableName, Connection con) throws SQLException {
        // Skipped when the table is absent, so repeated runs do not fail.
        if (tableExists(tableName, con)) {
            executeSQL(con, "drop table " + tableName);
            logger.info("database conversion dropped table {}", tableName);
        }

    }

}
