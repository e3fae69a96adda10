package unnamed;

/**
 * Singleton marker returned by callbacks that have nothing to return; its text is kotlin.Unit.
 */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
