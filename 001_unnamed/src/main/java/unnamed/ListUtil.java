package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class ListUtil extends AppUtils {
    public static List listOf(Object... array) {
        // With no arguments, this returns the shared java.util.Collections.EMPTY_LIST. Otherwise it returns a
        // fixed-size list backed by the array.
        if (array.length > 0) {
            List list = Arrays.asList(array);
            list.getClass();
            return list;
        }
        return java.util.Collections.EMPTY_LIST;
    }
}
