/*
 * Declares a final subclass of FutureState that adds no members.
 */
package unnamed;

public final class LegacyAppSession extends FutureState {
}
