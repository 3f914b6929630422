package cpdt.client.dbupdate;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.After;
import org.junit.Before;

/**
 * Gives each test a new in-memory Derby database and ways to fill and read it.
 */
public abstract class DerbyTestSupport {

    /**
     * Counts across every test in the JVM, so each test gets its own in-memory name, e.g.
     * memory:test3.
     */
    private static int databaseCount;

    protected String databaseName;
    protected EmbeddedDataSource dataSource;
    protected Connection con;

    @Before
    public void createDatabase() throws SQLException {
        databaseName = "memory:test" + (++databaseCount);
        // This connection creates the database and stays open for the whole test; the data source
        // then reaches the same database without create.
        con = DriverManager.getConnection("jdbc:derby:" + databaseName + ";create=true");
        dataSource = new EmbeddedDataSource();
        dataSource.setDatabaseName(databaseName);
    }

    @After
    public void dropDatabase() throws SQLException {
        // Closed before the drop so no connection of the test is left on the dropped database.
        con.close();
        try {
            // Dropping frees the in-memory database so it does not outlive the test.
            DriverManager.getConnection("jdbc:derby:" + databaseName + ";drop=true");
        } catch (SQLException dropped) {
            // Derby reports a dropped database with an exception.
        }
    }

    /** Runs a processor as DBUpdaterImpl does. */
    protected void run(AbstractBaseDBUpdateProcessorImpl processor) {
        processor.setDataSource(dataSource);
        // cleanup runs even when the step throws, and the step's exception still reaches the test.
        try {
            processor.makeChangesIfRequired();
        } finally {
            processor.cleanup();
        }
    }

    protected void sql(String... statements) throws SQLException {
        try (Statement stmt = con.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    protected void insert(String sql, Object... values) throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1.
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    /** The rows of a query, columns joined by ',' and rows by '|'. */
    protected String rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // SQL NULL prints as "null", e.g. "bob,null,null,3".
                    row.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        // No rows give the empty string, which tests use to assert an empty result.
        return String.join("|", rows);
    }

    /** The column's size, or 0 when the table has no such column. */
    protected int columnSize(String table, String column) throws SQLException {
        try (ResultSet rs = con.getMetaData().getColumns(null, null, table, column)) {
            // Metadata matches names as stored, so pass them in upper case as Derby keeps unquoted
            // names; only the first match is read.
            return rs.next() ? rs.getInt("COLUMN_SIZE") : 0;
        }
    }

    protected boolean hasColumn(String table, String column) throws SQLException {
        // Relies on every existing column reporting a size above 0.
        return columnSize(table, column) > 0;
    }

    protected boolean hasTable(String table) throws SQLException {
        try (ResultSet rs = con.getMetaData().getTables(null, null, table, null)) {
            return rs.next();
        }
    }

    /** The columns of an index, comma-separated; empty when there is no such index. */
    protected String indexColumns(String table, String index) throws SQLException {
        List<String> columns = new ArrayList<>();
        // unique=false lists every index, not just unique ones; approximate=true lets Derby skip
        // exact statistics.
        try (ResultSet rs = con.getMetaData().getIndexInfo(null, null, table, false, true)) {
            while (rs.next()) {
                if (index.equals(rs.getString("INDEX_NAME"))) {
                    // Rows come ordered by index name and position, so columns appear in index
                    // order.
                    columns.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        return String.join(",", columns);
    }

    /**
     * A delivery request payload; recipientXml null leaves out the destination, category null
     * the category.
     */
    protected static String payload(String category, String recipientXml) {
        // Item id and contract id are the same fixed values in every payload.
        return "<deliveryRequest>" + (category == null ? "" : "<category>" + category + "</category>")
                + "<deliverySpec>"
                + (recipientXml == null ? "" : "<destination><recipient>" + recipientXml + "</recipient></destination>")
                + "<reference><itemId>1234567890123</itemId></reference></deliverySpec>"
                + "<settlementDetails><contractId><contractId>0040012345</contractId></contractId></settlementDetails>"
                + "</deliveryRequest>";
    }

}
