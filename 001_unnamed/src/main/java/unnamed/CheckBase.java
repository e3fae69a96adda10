package unnamed;

/**
 * Declares nothing of its own; subclasses get only what i3 provides.
 */
public abstract class CheckBase extends i3 {
}
