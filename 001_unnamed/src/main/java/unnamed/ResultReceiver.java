/*
 * A Callback whose no-argument call returns a result object.
 */
package unnamed;

public interface ResultReceiver extends Callback {
    Object call();
}
