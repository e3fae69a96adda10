/*
 * Declares a callback that combines two values into one result.
 */
package unnamed;

public interface Combiner extends Callback {
    Object combine(Object obj, Object obj2);
}
