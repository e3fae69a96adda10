/*
 * A BaseException subtype that carries only a message.
 */
package unnamed;

public final class ServiceException extends BaseException {
    public ServiceException(String message) {
        super(message);
    }
}
