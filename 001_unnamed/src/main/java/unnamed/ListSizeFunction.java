/*
 * Maps each element, cast to an apksig DataSource, to its size() as a long; any other type throws
 * ClassCastException.
 */
package unnamed;

import com.android.apksig.util.DataSource;

import java.util.function.ToLongFunction;

public final class ListSizeFunction implements ToLongFunction {

    @Override // java.util.function.ToLongFunction
    public final long applyAsLong(Object obj) {
        return ((DataSource) obj).size();
    }
}
