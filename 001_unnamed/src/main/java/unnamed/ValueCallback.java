/*
 * Callback that receives a value together with its integer index.
 */
package unnamed;

public interface ValueCallback {
    void onValue(int index, Object value);
}
