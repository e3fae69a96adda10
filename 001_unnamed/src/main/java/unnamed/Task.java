/*
 * Marker interface: a Callback with no members of its own.
 */
package unnamed;

public interface Task extends Callback {
}
