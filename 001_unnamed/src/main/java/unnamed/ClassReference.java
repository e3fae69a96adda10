/*
 * Value wrapper around a Class whose equality and hash follow the wrapped Class, while toString
 * appends a fixed suffix.
 */
package unnamed;

public final class ClassReference {
    public final Class type;

    public ClassReference(Class type) {
        this.type = type;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof ClassReference) && this.type.equals(((ClassReference) obj).type);
    }

    public final int hashCode() {
        return this.type.hashCode();
    }

    public final String toString() {
        return this.type.toString() + " (Kotlin reflection is not available)";
    }
}
