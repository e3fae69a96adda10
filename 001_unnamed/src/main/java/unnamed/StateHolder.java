/*
 * Serializable, mutable holder for one ActivityTask whose string form is that task's.
 */
package unnamed;

import java.io.Serializable;

public final class StateHolder implements Serializable {
    public ActivityTask state;

    @Override
    public final String toString() {
        return String.valueOf(this.state);
    }
}
