/*
 * A mutable boolean holder, false until set, shared by the polling callbacks; toString prints its
 * value.
 */
package unnamed;

import java.io.Serializable;

public final class MutableFlag implements Serializable {
    public boolean active;

    @Override
    public final String toString() {
        return String.valueOf(active);
    }
}
