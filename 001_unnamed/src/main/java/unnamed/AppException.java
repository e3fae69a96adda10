/*
 * Unchecked exception that carries either a message or a wrapped cause.
 */
package unnamed;

public final class AppException extends RuntimeException {
	public AppException(String message) {
		super(message);
	}

	public AppException(Throwable throwable) {
		super(throwable);
	}

}
