package unnamed;

/**
 * Adds no members to Intrinsics2.
 */
public abstract class SharedBase extends Intrinsics2 {
}
