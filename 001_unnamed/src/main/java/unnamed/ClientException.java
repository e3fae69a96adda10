/*
 * Checked exception with a message and an optional cause.
 */
package unnamed;

public final class ClientException extends Exception {
    public ClientException(String str) {
        super(str);
    }

    public ClientException(String str, Throwable th) {
        super(str, th);
    }
}
