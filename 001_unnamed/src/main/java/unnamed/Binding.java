/*
 * Declares unbind and a getRoot accessor that returns a ByteSink.
 */
package unnamed;

public interface Binding {
	void unbind();

	ByteSink getRoot();
}
