/*
 * A Callback subtype that adds no members of its own.
 */
package unnamed;

public interface DpiPlugin extends Callback {
}
