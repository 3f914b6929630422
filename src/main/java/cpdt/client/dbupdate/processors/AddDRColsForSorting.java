/*
 * Adds dest_name, pin and contract_id to DELIVERY_REQUEST and fills them for existing rows from
 * the XML payload. A shared do_sort_populate flag marks the rows still to fill, and each schema
 * step that adds columns sets the flag on every row. The populate pass mirrors the category pass.
 * It opens an updatable cursor over the flagged rows and works under a cap of about 20 seconds. It
 * nulls the flag on each row and drops the flag column once a pass completes without hitting the
 * cap.
 */
package cpdt.client.dbupdate.processors;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;
import cpdt.client.dbupdate.impl.TableColumnDescription;
import cpdt.domain.dr.DeliveryRequest;
import cpdt.domain.dr.Destination;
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

public class AddDRColsForSorting extends AbstractBaseDBUpdateProcessorImpl {

    /**
     * Time budget in milliseconds for one populate pass, checked after each row.
     */
    private static final int MAX_UPDATE_TIME = 20000;
    private final Logger logger = LoggerFactory.getLogger(AddDRColsForSorting.class);
    private final JavaXMLMapper javaXmlMapper;
    private static final String DELIVERY_REQUEST = "DELIVERY_REQUEST";

    public AddDRColsForSorting(JavaXMLMapper javaXmlMapper) {
        this.javaXmlMapper = javaXmlMapper;
    }

    @Override
    protected void doChanges(Connection con) throws SQLException {
        addDRColsForSorting(con);
        updateDRColsForSorting(con);
    }
    
    private void addDRColsForSorting(Connection con) throws SQLException {
        // DEST_NAME stands for the whole first group: dest_name, pin and the flag are added
        // together.
        if (isColumnMissing(DELIVERY_REQUEST, "DEST_NAME", con)) {
            executeSQL(con, "alter table delivery_request add column dest_name varchar(44)");
            executeSQL(con, "alter table delivery_request add column pin varchar(13)");
            executeSQL(con, "alter table delivery_request add column do_sort_populate varchar(1)");
            executeSQL(con, "update delivery_request set do_sort_populate='1'");
            logger.info("database conversion added columns to DELIVERY_REQUEST for sorting");
        }
        // Covers two cases: a database that already had the first group, where only contract_id is
        // new, and a fresh one, where the block above has just added the flag; the flag can also
        // survive from an earlier pass that timed out.
        if (isColumnMissing(DELIVERY_REQUEST, "CONTRACT_ID", con)) {
            executeSQL(con, "alter table delivery_request add column contract_id varchar(10)");
            // the populate flag may already have been added above
            if (isColumnMissing(DELIVERY_REQUEST, "DO_SORT_POPULATE", con)) {
                executeSQL(con, "alter table delivery_request add column do_sort_populate varchar(1)");
            }
            // Every row is flagged, including rows whose dest_name and pin are already filled,
            // since none of them has contract_id yet.
            executeSQL(con, "update delivery_request set do_sort_populate='1'");
            logger.info("database conversion added columns to DELIVERY_REQUEST for sorting");
        }
    }

    private void updateDRColsForSorting(Connection con) throws SQLException {

        Map<String, TableColumnDescription> drColumns = getTableStructure(DELIVERY_REQUEST, con);
        // The flag column exists only while rows remain to fill, so its absence skips the whole
        // pass.
        TableColumnDescription sortPopCol = drColumns.get("DO_SORT_POPULATE");
        if (sortPopCol != null) {

            int count = 0;
            boolean timedOut = false;
            PreparedStatement stmt = con.prepareStatement("select * from delivery_request where do_sort_populate='1'",
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            try {
                long endTime = System.currentTimeMillis() + MAX_UPDATE_TIME;
                ResultSet rs = stmt.executeQuery();
                while (!timedOut && rs.next()) {
                    // xml_payload is a CLOB read whole into a String before unmarshalling.
                    String clobText = new DefaultLobHandler().getClobAsString(rs, "xml_payload");
                    DeliveryRequest dr = (DeliveryRequest)javaXmlMapper.unmarshal(new StringSource(clobText));
                    // dest_name may be written as null when the request has no destination or
                    // recipient.
                    rs.updateString("dest_name", getDestName(dr));
                    rs.updateString("pin", getPIN(dr));
                    rs.updateString("contract_id", getContractId(dr));
                    // Clearing the flag drops the row from the selection, so a timed-out run
                    // resumes with the rows it did not reach once the base class commits.
                    rs.updateNull("do_sort_populate");
                    rs.updateRow();
                    count++;
                    if (System.currentTimeMillis() >= endTime) {
                        timedOut = true;
                    }
                }
                logger.info("updated {} DELIVERY_REQUESTs columns for sorting ", count);
            } finally {
                stmt.close();
            }

            // Drop the column, unless timed out (which means there are more to update before the column can be used for queries)
            if (count == 0 || !timedOut) {
                // Example: if the cap is hit at row 40 of 100, the column stays and the next run
                // picks up the other 60; if the cap hits exactly on the last row, the next run
                // finds zero rows and drops the column.
                executeSQL(con, "alter table DELIVERY_REQUEST drop column do_sort_populate");
                logger.info("No more DELIVERY_REQUESTs need updating for sorting");
            }

        }
    }

    private String getPIN(DeliveryRequest dr) {
        return dr.getDeliverySpec().getReference().getItemId();
    }

    private String getDestName(DeliveryRequest dr) {
        Destination destination = dr.getDeliverySpec().getDestination();
        if (destination != null && destination.getRecipient() != null) {
            return destination.getRecipient().getName();
        }
        return null;
    }

    private String getContractId(DeliveryRequest dr) {
        return dr.getSettlementDetails().getContractId().getContractId();
    }

}
