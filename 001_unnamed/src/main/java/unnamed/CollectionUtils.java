package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class CollectionUtils extends AppUtils {

    /**
     * Empty input returns the shared java.util.Collections.EMPTY_LIST. Otherwise the result is a fixed-size list
     * backed by the array.
     */
    public static List listOf(Object... elements) {
        if(elements.length>0)
        {
            List list = Arrays.asList(elements);
            list.getClass();
            return list;
        }
        else {
            return java.util.Collections.EMPTY_LIST;
        }
    }

    /** The size of a collection, or 10 for any other iterable. */
    public static int collectionSizeOrDefault(Iterable iterable) {
        return iterable instanceof java.util.Collection ? ((java.util.Collection) iterable).size() : 10;
    }
}
