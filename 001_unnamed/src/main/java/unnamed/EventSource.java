/*
 * Exposes an EmptyContext session and receives events as untyped objects.
 */
package unnamed;

public interface EventSource {
    EmptyContext getSession();

    void onEvent(Object obj);
}
