/*
 * Marker interface that extends Callback and adds no members of its own.
 */
package unnamed;

public interface AppCallback extends Callback {
}
