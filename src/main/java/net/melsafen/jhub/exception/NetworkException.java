package net.melsafen.jhub.exception;

/**
 * A failed store call; the error code is the HTTP status, or 98 when no connection was made.
 */
public class NetworkException extends Exception {

    private final int errorCode;

    public NetworkException(int errorCode) {
        super("Network error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
