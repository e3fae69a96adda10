package unnamed;

/**
 * Marker subtype of Callback that declares no members of its own.
 */
public interface SessionContinuation extends Callback {
}
