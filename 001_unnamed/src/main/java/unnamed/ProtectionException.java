package unnamed;

/**
 * Checked exception raised by the protected payload loading code, with an optional cause.
 */
public final class ProtectionException extends Exception {
    public ProtectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
