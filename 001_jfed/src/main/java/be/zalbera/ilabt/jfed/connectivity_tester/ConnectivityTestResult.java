/*
 * Outcome of one connectivity test, fixed at construction: a Status, a message and an optional
 * exception, which the two-argument constructor leaves null.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

public class ConnectivityTestResult {
    private final Status status;
    private final String message;
    private final Exception exception;

    public ConnectivityTestResult(Status status, String message) {
        this(status, message, null);
    }

    public ConnectivityTestResult(Status status, String message, Exception exception) {
        this.status = status;
        this.message = message;
        this.exception = exception;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null unless a non-null exception was given to the three-argument constructor.
     */
    public Exception getException() {
        return exception;
    }
}
