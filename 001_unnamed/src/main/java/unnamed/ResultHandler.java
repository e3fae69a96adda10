/*
 * Single-method callback that takes a value and returns a result object.
 */
package unnamed;

public interface ResultHandler {
    Object handle(Object obj);
}
