/*
 * Collects the items a FilteredIterator yields from a DisplayDensityController into a list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class IterableUtil extends CheckBase {
    public static List toList(DisplayDensityController itemSource) {
        FilteredIterator it = new FilteredIterator(itemSource);
        if (!it.hasNext()) {
            // Zero or one item returns a shared immutable list, so only results with two or more
            // items can be modified.
            return java.util.Collections.EMPTY_LIST;
        }
        Object single = it.next();
        if (!it.hasNext()) {
            return Collections.singletonList(single);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(single);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }
}
