/*
 * Adds no methods to Callback; it only gives its implementers a separate type.
 */
package unnamed;

public interface ContentMarker extends Callback {
}
