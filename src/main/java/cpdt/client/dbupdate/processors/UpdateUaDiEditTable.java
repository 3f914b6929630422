package cpdt.client.dbupdate.processors;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes room in the DIEditor.tblUADIEdits column positions and adds an override count position
 * right after each count column.
 */
public class UpdateUaDiEditTable extends AbstractBaseDBUpdateProcessorImpl {

    private final Logger logger = LoggerFactory.getLogger(UpdateUaDiEditTable.class);

    @Override
    protected void doChanges(Connection con) throws Exception {
        // When the count column positions exist but the override ones do not,
        // make room after each column and add the override count positions.
        if (rowExists(con, "DIEditor.tblUADIEdits.houseCount.pos")
                && !rowExists(con, "DIEditor.tblUADIEdits.overrideHouseCount.pos")) {

            renumberColumnPositions(con);
            insertNewColumnPositions(con);
        }
    }

    /**
     * Checks to see if a preference row exists
     *
     * @param con
     *            a JDBC Connection
     * @param name
     *            the name to search for
     * @return true if one or more rows with the name exist
     * @throws SQLException
     *             if there is a database error
     */
    private boolean rowExists(Connection con, String name) throws SQLException {
        ResultSet rs = null;
        Statement query = null;
        try {
            query = con.createStatement();
            // The name is placed straight into the SQL literal, so it must not contain a single
            // quote.
            rs = query.executeQuery("select count(*) from user_prefs_value where name = '" + name + "'");
            rs.next();
            return rs.getInt(1) > 0;
        } finally {
            if (query != null) {
                try {
                    query.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Shifts each DIEditor.tblUADIEdits column position by its rank, leaving a
     * free position after every column
     *
     * @param con
     *            a JDBC Connection
     * @throws SQLException
     *             if a database error occurs
     */
    private void renumberColumnPositions(Connection con) throws SQLException {
        Statement query = null;
        ResultSet rs = null;
        try {
            query = con.createStatement();
            // ORDER BY value + 0 sorts the positions by number, not as text, so "10" comes after
            // "9".
            rs = query.executeQuery(
                    "select node_id, name, value from user_prefs_value WHERE substr(name, 1, 21) = 'DIEditor.tblUADIEdits' AND substr(name, LENGTH(name) - 3) = '.pos' ORDER BY value + 0");
            // Each row moves up by the number of rows before it in its own node. Positions 0,1,2
            // become 0,2,4, which leaves 1 and 3 free.
            Map<String, Integer> incByNode = new HashMap<>();
            while (rs.next()) {
                String nodeId = rs.getString("node_id");
                String name = rs.getString("name");
                String value = rs.getString("value");
                int inc = incByNode.merge(nodeId, 1, Integer::sum) - 1;
                // The value must be an integer string, or parseInt throws.
                int newValue = Integer.parseInt(value) + inc;
                StringBuilder sb = new StringBuilder("update user_prefs_value set value = '");
                sb.append(newValue).append("' where node_id = '");
                sb.append(nodeId).append("' and name = '");
                sb.append(name).append("'");
                executeSQL(con, sb.toString());
            }
            logger.info("renumbered DIEditor.tblUADIEdits.XXXCount.pos");
        } finally {
            if (query != null) {
                try {
                    query.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Inserts an override count column position right after each existing
     * count column position
     *
     * @param con
     *            a JDBC Connection
     * @throws SQLException
     *             if a database error occurs
     */
    private void insertNewColumnPositions(Connection con) throws SQLException {
        Statement query = null;
        ResultSet rs = null;
        try {
            query = con.createStatement();
            rs = query.executeQuery(
                    "select node_id, name, value from user_prefs_value where name IN ('DIEditor.tblUADIEdits.houseCount.pos', 'DIEditor.tblUADIEdits.apartmentCount.pos', 'DIEditor.tblUADIEdits.farmCount.pos','DIEditor.tblUADIEdits.businessCount.pos')");
            while (rs.next()) {
                String nodeId = rs.getString("node_id");
                String name = rs.getString("name");
                String value = rs.getString("value");
                StringBuilder sb = new StringBuilder("insert into user_prefs_value (node_id, name, value) values ('");
                sb.append(nodeId).append("','");
                String newName = name;
                // The test is indexOf > 0 and not >= 0. Every name starts with "DIEditor.", so a
                // match is never at index 0.
                if (name.indexOf("houseCount") > 0) {
                    newName = name.replace("houseCount", "overrideHouseCount");
                } else if (name.indexOf("apartmentCount") > 0) {
                    newName = name.replace("apartmentCount", "overrideApartmentCount");
                } else if (name.indexOf("farmCount") > 0) {
                    newName = name.replace("farmCount", "overrideFarmCount");
                } else if (name.indexOf("businessCount") > 0) {
                    newName = name.replace("businessCount", "overrideBusinessCount");
                }
                sb.append(newName).append("','");
                // A count column at position 2 gives its override position 3.
                sb.append(Integer.parseInt(value) + 1).append("')");
                String insert = sb.toString();
                logger.info("client-dbupdate: {}", insert);
                executeSQL(con, insert);
            }
        } finally {
            if (query != null) {
                try {
                    query.close();
                } catch (SQLException e) {
                }
            }
        }
    }
}
