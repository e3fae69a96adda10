/*
 * Checked exception with a message and an optional underlying cause.
 */
package unnamed;

public class ActionException
extends Exception {
    public ActionException(String string) {
        super(string);
    }

    public ActionException(String string, Throwable throwable) {
        super(string, throwable);
    }
}
