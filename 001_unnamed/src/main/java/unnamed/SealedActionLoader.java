package unnamed;

/**
 * Marker values: logger marks a lazy value not computed yet; other kinds mark entries such as an
 * initializer that is scheduled.
 */
public final class SealedActionLoader {
    public static final SealedActionLoader logger = new SealedActionLoader(0);
    public final int kind;

    public SealedActionLoader(int kind) {
        this.kind = kind;
    }
}
