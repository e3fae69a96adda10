/*
 * Marker interface that adds no members to Callback.
 */
package unnamed;

public interface ActionContinuation extends Callback {
}
