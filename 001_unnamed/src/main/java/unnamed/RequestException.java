/*
 * Checked exception that pairs a message with an underlying cause.
 */
package unnamed;

public final class RequestException extends Exception {
    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
