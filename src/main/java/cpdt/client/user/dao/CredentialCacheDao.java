package cpdt.client.user.dao;

import cpdt.client.user.CredentialCache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Reads CREDENTIAL_CACHE of the client database.
 */
public class CredentialCacheDao {

    /**
     * getAll needs this set first.
     */
    private DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Every row's USER_ID, in the order the database returns them. Only that column is read, so
     * an old table without SALT or PASSWORD_HASH reads as well.
     */
    public List<CredentialCache> getAll() throws SQLException {
        List<CredentialCache> users = new ArrayList<>();
        // Connection, statement and result set all close when the block ends, also when reading
        // fails.
        try (Connection con = dataSource.getConnection();
                Statement query = con.createStatement();
                ResultSet rs = query.executeQuery("select USER_ID from CREDENTIAL_CACHE")) {
            while (rs.next()) {
                // Duplicate user ids are kept as they come; a NULL id gives a null user id.
                users.add(new CredentialCache(rs.getString(1)));
            }
        }
        return users;
    }

}
