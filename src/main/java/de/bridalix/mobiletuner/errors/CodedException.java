package de.bridalix.mobiletuner.errors;

/**
 * Exception with Errorcode Handling
 *
 */
class CodedException extends Exception {
    private final ErrorCode error;

    /**
     * Constructor with predefined errorcodes
     *
     * @param errorCode Errorcode
     * @param message   Error Message
     */
    public CodedException(final int errorCode, final String message) {
        this(new ErrorCode(errorCode, message));
    }

    /**
     * Constructor with predefined errorcode and own Exception
     *
     * @param errorCode Errorcode
     * @param message   ErrorMessage
     * @param error     Exception
     */
    public CodedException(final int errorCode, final String message, final Exception error) {
        this(new ErrorCode(errorCode, message), error);
    }

    /**
     * Constructor for ErrorCode
     *
     * @param error Errorcode
     */
    private CodedException(final ErrorCode error) {
        this(error, null);
    }

    /**
     * Constructor for Exception with Errorcode
     *
     * @param error Errorcode
     * @param cause Exception
     */
    private CodedException(final ErrorCode error, final Exception cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    /**
     * Return Error Code
     *
     * @return Errorcode
     */
    public ErrorCode getError() {
        return this.error;
    }

}
