/*
 * A stateless ClassFacade whose equality and hash code come from AppUtils.classOf. Its static
 * initializer pairs 23 types (three handler interfaces and twenty TypeMarker classes) with their
 * list positions and builds a map from class to index.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClassIndexMap implements ClassFacade {
    @Override
    public boolean equals(Object other) {
        // Two instances are equal when classOf gives the same class for both; any object that is
        // not a ClassIndexMap is unequal.
        return other instanceof ClassIndexMap && AppUtils.classOf(this).equals(AppUtils.classOf((ClassIndexMap) other));
    }

    @Override
    public int hashCode() {
        // Matches equals: equal instances share the same classOf result and so the same hash.
        return AppUtils.classOf(this).hashCode();
    }

    @Override
    public String toString() {
        return StringUtils.class.toString() + " (Kotlin reflection is not available)";
    }

    static {
        Iterable mapping = CollectionUtils.listOf(
                new Class[]{
                        ResultReceiver.class,
                        ResultHandler.class,
                        ServiceErrorHandler.class,
                        TypeMarker1.class,
                        TypeMarker2.class,
                        TypeMarker3.class,
                        TypeMarker4.class,
                        TypeMarker5.class,
                        TypeMarker6.class,
                        TypeMarker7.class,
                        TypeMarker8.class,
                        TypeMarker9.class,
                        TypeMarker10.class,
                        TypeMarker11.class,
                        TypeMarker12.class,
                        TypeMarker13.class,
                        TypeMarker14.class,
                        TypeMarker15.class,
                        TypeMarker16.class,
                        TypeMarker17.class,
                        TypeMarker18.class,
                        TypeMarker19.class,
                        TypeMarker20.class,
                });

        // Pair each class with its index in the list
        ArrayList pairs = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(mapping));
        int idx = 0;
        for (Object classObj : mapping) {
            int nextIdx = idx + 1;
            // idx starts at 0 and rises by one per element, so it can only turn negative through
            // int overflow, which throws instead of storing a wrong index.
            if (idx < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            // Indices follow list order: ResultReceiver 0, ResultHandler 1, ServiceErrorHandler 2, up to
            // TypeMarker20 at 22.
            pairs.add(new Pair((Class) classObj, idx));
            idx = nextIdx;
        }

        // build map of class => index; the result is not kept
        int size = pairs.size();
        // An empty list builds nothing, a single pair goes into an immutable singletonMap, and
        // larger lists use a LinkedHashMap sized by capacityFor, which keeps list order.
        if (size != 0) {
            if (size != 1) {
                Map map = new LinkedHashMap<>(MapUtils.capacityFor(pairs.size()));
                int pairCount = pairs.size();
                int i = 0;
                while (i < pairCount) {
                    Pair pair = (Pair) pairs.get(i);
                    i++;
                    map.put(pair.first, pair.second);
                }
            } else {
                Pair pair = (Pair) pairs.get(0);
                Collections.singletonMap(pair.first, pair.second);
            }
        }
    }
}
