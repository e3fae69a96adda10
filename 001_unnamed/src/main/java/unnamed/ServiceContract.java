/*
 * Declares no members of its own beyond those of Callback.
 */
package unnamed;

public interface ServiceContract extends Callback {
}
