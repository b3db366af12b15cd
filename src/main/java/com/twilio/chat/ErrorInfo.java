package com.twilio.chat;

/**
 * An error reported by the native core: a numeric code and a message.
 */
public final class ErrorInfo {
    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * @return the error code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the error message
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Error " + code + ": " + message;
    }
}
