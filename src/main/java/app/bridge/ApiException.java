package app.bridge;

// Error with a machine-readable code and a numeric status.
public final class ApiException extends Exception {
    public final String code;
    public final int status;

    /**
     * Status 0 marks checks that fail before any request is sent.
     */
    public ApiException(int status, String code, String message) {
        super(message);
        this.code = code;
        this.status = status;
    }
}
