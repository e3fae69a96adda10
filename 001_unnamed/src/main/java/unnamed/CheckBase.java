package unnamed;

/**
 * Declares nothing of its own; subclasses get only what Intrinsics2 provides.
 */
public abstract class CheckBase extends Intrinsics2 {
}
