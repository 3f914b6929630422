package cpdt.client.user;

/**
 * A row of the client's CREDENTIAL_CACHE, as far as the conversion reads it: the user id.
 */
public class CredentialCache {

    /**
     * Null when the row's USER_ID is SQL NULL.
     */
    private final String userId;

    public CredentialCache(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

}
