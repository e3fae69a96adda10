/*
 * A checked exception with two constructors: one taking a message, one taking a message and a
 * cause.
 */
package unnamed;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
