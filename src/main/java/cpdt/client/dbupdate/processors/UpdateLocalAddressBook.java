/*
 * Creates a unique index on ADDRESS_GROUP over (MOBO_NUMBER, ADDRESS_GROUP_DESC) if it is missing.
 * If the first attempt fails, the code treats duplicate pairs as the cause. It finds every pair
 * that occurs more than once and renames each row of that pair through an updatable result set. It
 * then creates the index again, and an exception from this second attempt goes to the caller.
 */
package cpdt.client.dbupdate.processors;

import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateLocalAddressBook extends AbstractBaseDBUpdateProcessorImpl {

    private final Logger logger = LoggerFactory.getLogger(UpdateLocalAddressBook.class);

    @Override
    protected void doChanges(Connection con) throws SQLException {
        addAddressGroupIndex(con);
    }

    private void addAddressGroupIndex(Connection con) throws SQLException {
        if (isIndexMissing("ADDRESS_GROUP", "ADDR_GROUP_IDX_DESC", con)) {
            try {
                // Any exception here, not only a uniqueness violation, leads into the renaming
                // path.
                executeSQL(con, "CREATE UNIQUE INDEX ADDR_GROUP_IDX_DESC ON ADDRESS_GROUP(MOBO_NUMBER, ADDRESS_GROUP_DESC)");
            } catch (Exception ex) {
                Statement query = null;
                PreparedStatement groupQuery = null;
                try {
                    query = con.createStatement();
                    // CONCUR_UPDATABLE lets the matching rows be renamed in place with
                    // updateString and updateRow.
                    groupQuery = con.prepareStatement("select address_group_desc from address_group where mobo_number=? and address_group_desc=?",
                            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    ResultSet resultSet = query
                            .executeQuery("select mobo_number, address_group_desc from address_group group by mobo_number, address_group_desc having count(*)>1");
                    while (resultSet.next()) {
                        String mobo = resultSet.getString(1);
                        String addrGroupDesc = resultSet.getString(2);
                        int count = 0;
                        groupQuery.setString(1, mobo);
                        groupQuery.setString(2, addrGroupDesc);
                        ResultSet duplicateRs = groupQuery.executeQuery();
                        // Every row of a duplicated pair is renamed, including the first, with a
                        // counter that starts at 1. For example, two "Friends" rows in one MOBO
                        // become "Friends_DUPLICATED_1" and "Friends_DUPLICATED_2".
                        while (duplicateRs.next()) {
                            count++;
                            duplicateRs.updateString(1, addrGroupDesc + "_DUPLICATED_" + count);
                            duplicateRs.updateRow();
                        }
                        logger.info("database conversion renamed duplicate group {}  in MOBO {}", addrGroupDesc, mobo);
                        duplicateRs.close();
                    }
                } finally {
                    // Under JDBC, closing the statement also closes the result set it produced.
                    if (query != null) {
                        try {
                            query.close();
                        } catch (SQLException e) {
                        }
                    }
                    if (groupQuery != null) {
                        try {
                            groupQuery.close();
                        } catch (SQLException e) {
                        }
                    }
                }
                executeSQL(con, "CREATE UNIQUE INDEX ADDR_GROUP_IDX_DESC ON ADDRESS_GROUP(MOBO_NUMBER, ADDRESS_GROUP_DESC)");
            }
        }
    }
}
