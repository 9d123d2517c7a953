/*
 * Holds one immutable billing result: only a response of exactly 0 counts as success, and any
 * other value, negative ones included, is a failure.
 */
package de.bridalix.mobiletuner.errors;

/**
 * A billing result: the response code (0 = success) and its message.
 */
public class ErrorCode {
    private final int response;
    private final String message;

    public ErrorCode(final int response, final String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
