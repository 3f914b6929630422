/*
 * Adds a user_printer_config row for document type LM_LABL when the table already has rows but
 * none for that type, reusing a printer that is already configured. It prefers the printer mapped
 * to paper type TP and inserts the new row with TP; otherwise it takes any configured printer and
 * inserts with PP. Each helper query runs on its own statement, and that statement and its result
 * set are closed in finally blocks, so nothing is left open on the shared connection.
 */
package cpdt.client.dbupdate.processors;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDeviceConfiguration extends AbstractBaseDBUpdateProcessorImpl {

    private final Logger logger = LoggerFactory.getLogger(UpdateDeviceConfiguration.class);

    @Override
    protected void doChanges(Connection con) throws Exception {
        addRegisteredMailPrinter(con);
    }

    private void addRegisteredMailPrinter(Connection con) throws SQLException {
        // An empty table is left untouched, so no LM_LABL row is created on a database that has no
        // printers configured.
        if (!isTableEmpty("user_printer_config", con)) {
            // Checking for an existing LM_LABL row keeps repeated runs from inserting duplicates.
            if (!registeredMailPrinterExists(con)) {
                String printer = queryPrinter(con, "select printer from user_printer_config where paper_type_id = 'TP'");
                if (printer != null) {
                    executeSQL(con,
                            "insert into user_printer_config (document_type_id, paper_type_id, printer) values ('LM_LABL', 'TP', '" +
                                    escapeSql(printer) + "')");
                } else {
                    // The query has no ordering, so which printer is used depends on the first row
                    // the database returns.
                    printer = queryPrinter(con, "select printer from user_printer_config");
                    executeSQL(con,
                            "insert into user_printer_config (document_type_id, paper_type_id, printer) values ('LM_LABL', 'PP', '" +
                                    escapeSql(printer) + "')");
                }
                logger.info("add new user_printer_config record for registered mail label printer");
            }
        }
    }

    // Doubles single quotes so the value can be used inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private boolean registeredMailPrinterExists(Connection con) throws SQLException {
        ResultSet rs = null;
        Statement query = null;
        try {
            query = con.createStatement();
            rs = query.executeQuery("select count(*) from user_printer_config where document_type_id = 'LM_LABL'");
            // count(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1) > 0;
        } finally {
            if (rs != null) {
                try {
                    // Close failures are ignored so that they cannot replace the returned result
                    // or an exception already in flight.
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (query != null) {
                try {
                    query.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    private String queryPrinter(Connection con, String stmt) throws SQLException {
        ResultSet rs = null;
        Statement query = null;
        try {
            query = con.createStatement();
            rs = query.executeQuery(stmt);
            // Only the first column of the first row is read, and null is returned when the query
            // finds no rows.
            if (rs.next()) {
                return rs.getString(1);
            } else {
                return null;
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (query != null) {
                try {
                    query.close();
                } catch (SQLException e) {
                }
            }
        }
    }
}
