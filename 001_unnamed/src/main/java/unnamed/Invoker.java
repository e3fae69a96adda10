/*
 * Callback that can also be called with a text, a value and another callback.
 */
package unnamed;

public interface Invoker extends Callback {
    Object callWith(String text, Object value, Callback callback);
}
