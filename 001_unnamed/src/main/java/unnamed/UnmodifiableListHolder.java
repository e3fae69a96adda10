/*
 * Holds a read-only copy of a list, so later changes to the source list are not seen here.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnmodifiableListHolder {
    public final List list;
    public volatile boolean loaded;

    public UnmodifiableListHolder(ArrayList it) {
        this.list = Collections.unmodifiableList(new ArrayList<>(it));
    }
}
