/*
 * Declares no members of its own and only extends Callback under a separate type.
 */
package unnamed;

public interface ManifestSink extends Callback {
}
