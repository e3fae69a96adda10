/*
 * Declares one step that maps an input value to a result value.
 */
package unnamed;

public interface Transformer extends Callback {
    Object transform(Object value);

}
