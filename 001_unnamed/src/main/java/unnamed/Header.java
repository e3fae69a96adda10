package unnamed;

/** A chunked content digest: its JCA algorithm name and output size in bytes (PacketBuffer slots). */
public enum Header {
    CHUNKED_SHA256("SHA-256", 32),
    CHUNKED_SHA512("SHA-512", 64);

    public final String algorithm;
    public final int size;

    Header(String algorithm, int size) {
        this.algorithm = algorithm;
        this.size = size;
    }
}
