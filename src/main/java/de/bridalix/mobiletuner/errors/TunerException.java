package de.bridalix.mobiletuner.errors;

/**
 * Sub-Class of Exception
 *
 */
public class TunerException extends Exception {
    /**
     * No parameters constructor
     */
    public TunerException() {
    }

    /**
     * Constructor with message
     *
     * @param message Message
     */
    public TunerException(final String message) {
        super(message);
    }
}
