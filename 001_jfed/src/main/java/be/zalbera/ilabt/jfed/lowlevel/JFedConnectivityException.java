package be.zalbera.ilabt.jfed.lowlevel;

/** A server could not be reached (network, proxy or connection failure). */
public class JFedConnectivityException extends Exception {
    /**
     * Checked, so callers must catch or declare it.
     */
    public JFedConnectivityException(String message, Throwable cause) {
        super(message, cause);
    }
}
