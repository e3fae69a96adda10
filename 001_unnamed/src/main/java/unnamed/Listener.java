/*
 * Callback subtype that adds no methods of its own.
 */
package unnamed;

public interface Listener extends Callback {
}
