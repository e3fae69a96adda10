package unnamed;

import java.io.Serializable;

/**
 * Error side of a Result value. cause must be non-null for equals and hashCode.
 */
public final class Failure implements Serializable {
    public final Throwable cause;

    public Failure(Throwable cause) {
        this.cause = cause;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof Failure) && this.cause.equals(((Failure) obj).cause);
    }

    public final int hashCode() {
        return this.cause.hashCode();
    }

    public final String toString() {
        return "Failure(" + this.cause + ')';
    }
}
