/*
 * Adds a CUSTOMER_REFERENCE_1 column to DELIVERY_REQUEST, with the index DR_ORDER_ID on it, the
 * first time it runs.
 */
package cpdt.client.dbupdate.processors;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddOrderIdCol extends AbstractBaseDBUpdateProcessorImpl{

    private final Logger logger = LoggerFactory.getLogger(AddOrderIdCol.class);

    @Override
    protected void doChanges(Connection con) throws SQLException {
        addOrderIdCol(con);
    }
    
    private void addOrderIdCol(Connection con) throws SQLException {
        // The column and the index are created together only when the column is missing, so reruns
        // do nothing and never try to create the index a second time.
        if (isColumnMissing("DELIVERY_REQUEST", "CUSTOMER_REFERENCE_1", con)) {
            executeSQL(con, "alter table DELIVERY_REQUEST add column CUSTOMER_REFERENCE_1  varchar(35)");
            executeSQL(con,"CREATE INDEX DR_ORDER_ID ON DELIVERY_REQUEST (CUSTOMER_REFERENCE_1)");
            logger.info("database conversion add column CUSTOMER_REFERENCE_1 to DELIVERY_REQUEST");
        }
    }
    
}
