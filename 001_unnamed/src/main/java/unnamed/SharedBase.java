package unnamed;

/**
 * Adds no members to AppUtils.
 */
public abstract class SharedBase extends AppUtils {
}
