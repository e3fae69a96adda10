/*
 * SdkException subtype that carries only a message string.
 */
package unnamed;

public final class ServerException extends SdkException {
    public ServerException(String message) {
        super(message);
    }
}
