/*
 * Map helpers: an initial-capacity rule and a builder for insertion-ordered maps made from pairs.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapUtils extends AppUtils {
    /**
     * Negative input comes back unchanged and 2 gives 3. 4 gives 4/0.75+1 = 6.33, truncated to 6,
     * and 2^30 or more gives Integer.MAX_VALUE.
     */
    public static final int capacityFor(int numElements) {
        if (numElements < 0) {
            return numElements;
        }
        return numElements < 3 ? numElements + 1 : numElements < 1073741824 ? (int)((float)numElements / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }

    /**
     * A later pair overwrites an earlier one with an equal key, and no pairs returns the shared
     * immutable EMPTY_MAP.
     */
    public static Map mapOfPairs(Pair... pairs) {
        Map map;
        if (pairs.length > 0) {
            map = new LinkedHashMap(MapUtils.capacityFor(pairs.length));
            int length = pairs.length;
            for (int i = 0; i < length; ++i) {
                Pair pair = pairs[i];
                map.put(pair.first, pair.second);
            }
        } else {
            map = java.util.Collections.EMPTY_MAP;
        }
        return map;
    }
}
