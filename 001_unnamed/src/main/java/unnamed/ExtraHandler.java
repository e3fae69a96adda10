/*
 * Declares no members of its own and only extends Callback.
 */
package unnamed;

public interface ExtraHandler extends Callback {
}
