package unnamed;

public final class PacketBuffer {
    public final Header source;
    public final int size;
    public final byte[] buffer;

    public PacketBuffer(Header source2, int packets) {
        this.source = source2;
        this.size = source2.size;
        // The buffer holds five bytes ahead of the packet data. For example, size 20 with 3
        // packets gives 65 bytes.
        this.buffer = new byte[(source2.size * packets) + 5];
        byte[] bArr = this.buffer;
        bArr[0] = 90;
        Intrinsics2.writeLength(packets, bArr);
    }
}
