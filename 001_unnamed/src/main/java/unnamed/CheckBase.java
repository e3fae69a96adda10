package unnamed;

/**
 * Declares nothing of its own; subclasses get only what AppUtils provides.
 */
public abstract class CheckBase extends AppUtils {
}
