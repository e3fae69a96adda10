/*
 * Singleton whose only behavior is a fixed toString text.
 */
package unnamed;

public final class Unit2 {
    public static final Unit2 instance = new Unit2();

    public final String toString() {
        return "kotlin.Unit";
    }
}
