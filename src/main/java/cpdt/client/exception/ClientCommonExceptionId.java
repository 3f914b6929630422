package cpdt.client.exception;

/**
 * Identifies why a ClientCommonException was raised.
 */
public enum ClientCommonExceptionId {

    /**
     * Raised when a conversion step fails; its name becomes the message.
     */
    CLIENT_DATABASE_CONVERSION_ERROR

}
