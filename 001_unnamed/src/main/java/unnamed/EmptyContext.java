/*
 * Serializable context value with two shared instances told apart by kind. Kind 1, EMPTY, hashes
 * to 0 and prints a fixed name, while other kinds fall back to Object's identity hashCode and
 * toString. equals is not overridden, so equality is identity.
 */
package unnamed;

import java.io.Serializable;

public final class EmptyContext implements Serializable {
    public static final EmptyContext IDENTITY = new EmptyContext(0);
    public static final EmptyContext EMPTY = new EmptyContext(1);
    public final int kind;

    public EmptyContext(int kind) {
        this.kind = kind;
    }

    public final int hashCode() {
        switch (kind) {
            case 1:
                return 0;
            default:
                return super.hashCode();
        }
    }

    public final String toString() {
        switch (kind) {
            case 1:
                return "EmptyCoroutineContext";
            default:
                return super.toString();
        }
    }
}
