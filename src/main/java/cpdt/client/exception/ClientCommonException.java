package cpdt.client.exception;

/**
 * Unchecked error reported to the client; its message names the id.
 */
public class ClientCommonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is exactly the id's name, which tests compare against.
     */
    public ClientCommonException(ClientCommonExceptionId id) {
        super(id.name());
    }

}
