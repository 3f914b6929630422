/*
 * Deletes delivery requests with category_cd 'SHP' whose last_modified_date is at least 90 days
 * old, skipping any that are still listed in dr_share_queue. Deletion runs in batches of at most
 * 200 rows. It stops when a batch deletes nothing or about 20 seconds have passed. The base class
 * commits all the batches together.
 */
package cpdt.client.dbupdate.processors;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeLocalData extends AbstractBaseDBUpdateProcessorImpl {

    private static final int MAX_UPDATE_TIME = 20000;
    private static final int DAYS_TO_KEEP = 90;

    private final Logger logger = LoggerFactory.getLogger(PurgeLocalData.class);

    /**
     * The fetch-first limit in the inner select caps each delete at 200 rows; rerunning the same
     * statement takes the next 200 eligible rows.
     */
    private static final String DELETE_DR = "delete from delivery_request where dr_id in "
            + "(select dr_id from delivery_request where category_cd = 'SHP' and last_modified_date <= ? and dr_id not in (select dr_id from dr_share_queue) fetch first 200 rows only)";

    @Override
    protected void doChanges(Connection con) throws SQLException {
        purgeOldDeliveryRequests(con);
    }

    private void purgeOldDeliveryRequests(Connection con) throws SQLException {

        Calendar calendar = Calendar.getInstance();
        // Subtracting 90 days from now gives the cutoff; rows with last_modified_date at or before
        // it qualify.
        calendar.add(Calendar.DAY_OF_MONTH, -DAYS_TO_KEEP);
        Date oldestDate = calendar.getTime();

        PreparedStatement pstmt = con.prepareStatement(DELETE_DR);
        pstmt.setDate(1, new java.sql.Date(oldestDate.getTime()));
        int purgeCount = 0;
        long startTime = System.currentTimeMillis();
        try {
            // The clock is checked before each batch, so the last batch may end past the budget;
            // e.g. 450 eligible rows are deleted as 200, 200 and 50, then a batch of 0 stops the
            // loop with purgeCount at 450.
            while (System.currentTimeMillis() < (startTime + MAX_UPDATE_TIME)) {
                int deleted = pstmt.executeUpdate();
                if (deleted == 0) {
                    break;
                }
                purgeCount += deleted;
            }
            logger.info("PurgeLocalData: Deleted {} old delivery requests in {} msecs", purgeCount, (System.currentTimeMillis() - startTime));
        } finally {
            pstmt.close();
        }

    }

}
