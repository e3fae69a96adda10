package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class CollectionUtils extends Intrinsics {

    /**
     * Empty input returns the shared EmptyLists.EMPTY. Otherwise the result is a fixed-size list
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
            return EmptyLists.EMPTY;
        }
    }
}
