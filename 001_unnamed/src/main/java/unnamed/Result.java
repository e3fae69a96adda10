package unnamed;

import java.io.Serializable;

/**
 * Holds either a success value or a Failure. A null value is treated as a success in equals,
 * hashCode and toString.
 */
public final class Result implements Serializable {
    public final Object value;

    public Result(Object value) {
        this.value = value;
    }

    /**
     * Takes the raw value, not a Result, and returns null for anything that is not a Failure,
     * including null.
     */
    public static final Throwable exceptionOrNull(Object obj) {
        if (obj instanceof Failure) {
            return ((Failure) obj).cause;
        }
        return null;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof Result) && AppUtils.areEqual(this.value, ((Result) obj).value);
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
