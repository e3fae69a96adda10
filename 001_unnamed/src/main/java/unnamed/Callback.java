package unnamed;

/**
 * Marker shared by the function interfaces; declares nothing.
 */
public interface Callback {
}
