/*
 * Names two digest algorithms, holding the standard names SHA-1 and SHA-256 in algorithm.
 */
package unnamed;

public enum AlgorithmKind {
    SHA1("SHA-1"),
    SHA256("SHA-256");

    public static final ComparatorKind algorithmLookup = new ComparatorKind(3);
    public final String  algorithm;

    AlgorithmKind(String algorithm) {
        this.algorithm = algorithm;
    }
}
