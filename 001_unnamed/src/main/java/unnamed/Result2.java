package unnamed;

import java.io.Serializable;

/**
 * Holds either a success value or a Failure. A null value is treated as a success in equals,
 * hashCode and toString.
 */
public final class Result2 implements Serializable {
    public final Object value;

    public Result2(Object value) {
        this.value = value;
    }

    /**
     * Takes the raw value, not a Result2, and returns null for anything that is not a Failure,
     * including null.
     */
    public static final Throwable exceptionOrNull(Object obj) {
        if (obj instanceof Failure) {
            return ((Failure) obj).cause;
        }
        return null;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof Result2) && Intrinsics2.areEqual(this.value, ((Result2) obj).value);
    }

    public final int hashCode() {
        Object obj = this.value;
        if (obj == null) {
            return 0;
        }
        return obj.hashCode();
    }

    public final String toString() {
        Object obj = this.value;
        return obj instanceof Failure ? obj.toString() : "Success(" + obj + ')';
    }
}
