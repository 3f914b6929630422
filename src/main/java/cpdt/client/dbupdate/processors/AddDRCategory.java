/*
 * Adds category_cd and last_modified_date columns to DELIVERY_REQUEST and fills category_cd for
 * existing rows from each row's XML payload. Adding category_cd also adds a do_category_populate
 * flag column and sets it to '1' on every row. The populate pass reads the flagged rows,
 * unmarshals xml_payload into a DeliveryRequest, writes its category and nulls the flag. Each pass
 * is capped at about 20 seconds. The flag column is dropped once a pass ends without hitting the
 * cap, so rows left over are picked up on later runs.
 */
package cpdt.client.dbupdate.processors;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;
import cpdt.client.dbupdate.impl.TableColumnDescription;
import cpdt.domain.dr.DeliveryRequest;
import cpdt.domain.mapper.JavaXMLMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.xml.transform.StringSource;

public class AddDRCategory extends AbstractBaseDBUpdateProcessorImpl {

    /**
     * Time budget in milliseconds for one populate pass; it is checked after each row, so the last
     * row may finish past it.
     */
    private static final int MAX_UPDATE_TIME = 20000;
    private final Logger logger = LoggerFactory.getLogger(AddDRCategory.class);
    private final JavaXMLMapper javaXmlMapper;
    private static final String DELIVERY_REQUEST = "DELIVERY_REQUEST";

    public AddDRCategory(JavaXMLMapper javaXmlMapper) {
        this.javaXmlMapper = javaXmlMapper;
    }

    @Override
    protected void doChanges(Connection con) throws SQLException {
        addDRCategoryCol(con);
        addDRLastChangeDate(con);
        populateDRCategoryColFromPayload(con);
    }

    private void addDRLastChangeDate(Connection con) throws SQLException {
        if (isColumnMissing(DELIVERY_REQUEST, "LAST_MODIFIED_DATE", con)) {
            executeSQL(con, "alter table delivery_request add column last_modified_date timestamp default current_timestamp");
            executeSQL(con, "update delivery_request set last_modified_date=current_timestamp");
            logger.info("database conversion added last_modified_date to DELIVERY_REQUEST");
        }
    }

    private void addDRCategoryCol(Connection con) throws SQLException {
        // CATEGORY_CD and the flag column are added together, so a missing CATEGORY_CD means no
        // row has a category yet and every row is flagged.
        if (isColumnMissing(DELIVERY_REQUEST, "CATEGORY_CD", con)) {
            executeSQL(con, "alter table delivery_request add column category_cd varchar(20)");
            executeSQL(con, "alter table delivery_request add column do_category_populate varchar(1)");
            executeSQL(con, "update delivery_request set do_category_populate='1'");
            logger.info("database conversion added category column to DELIVERY_REQUEST");
        }
    }

    private void populateDRCategoryColFromPayload(Connection con) throws SQLException {
        Map<String, TableColumnDescription> drColumns = getTableStructure(DELIVERY_REQUEST, con);
        // The flag column exists only while rows still await a category; once it is dropped, later
        // runs skip the pass entirely.
        TableColumnDescription categoryPopCol = drColumns.get("DO_CATEGORY_POPULATE");
        if (categoryPopCol != null) {

            int count = 0;
            boolean timedOut = false;
            // An updatable forward-only cursor lets each row be rewritten in place with updateRow
            // while it is read.
            PreparedStatement stmt = con.prepareStatement("select * from delivery_request where do_category_populate='1'",
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            try {
                long endTime = System.currentTimeMillis() + MAX_UPDATE_TIME;
                ResultSet rs = stmt.executeQuery();
                while (!timedOut && rs.next()) {
                    // xml_payload is a CLOB read whole into a String before unmarshalling.
                    String clobText = new DefaultLobHandler().getClobAsString(rs, "xml_payload");
                    DeliveryRequest dr = (DeliveryRequest)javaXmlMapper.unmarshal(new StringSource(clobText));
                    rs.updateString("category_cd", dr.getCategory().toString());
                    // Clearing the flag removes the row from the selection, so a run stopped by
                    // the cap resumes with the rows it did not reach; nothing is committed until
                    // the base class commits after doChanges.
                    rs.updateNull("do_category_populate");
                    rs.updateRow();
                    count++;
                    if (System.currentTimeMillis() >= endTime) {
                        timedOut = true;
                    }
                }
                logger.info("updated {} DELIVERY_REQUESTs columns for category", count);
            } finally {
                stmt.close();
            }

            // Drop the column, unless timed out (which means there are more to update before the column can be used for queries)
            if (count == 0 || !timedOut) {
                // Example: 30 flagged rows finishing in 5 s leave timedOut false and the column is
                // dropped; if the cap is hit at row 30 of 50, the column stays and the next run
                // selects the remaining 20.
                executeSQL(con, "alter table DELIVERY_REQUEST drop column do_category_populate");
                logger.info("No more DELIVERY_REQUESTs need updating for category");
            }

        }
    }
}
