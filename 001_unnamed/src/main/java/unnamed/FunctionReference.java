package unnamed;

/**
 * A function reference: the name and JVM signature of the function it stands for.
 */
public abstract class FunctionReference {
    public final String name;
    public final String signature;

    public FunctionReference(String name, String signature) {
        this.name = name;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return name + " (" + signature + ")";
    }
}
