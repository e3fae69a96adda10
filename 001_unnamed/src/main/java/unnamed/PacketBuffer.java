/*
 * Preallocates a buffer for a number of equal-size packets, setting byte 0 and handing the count
 * to AppUtils.writeLength.
 */
package unnamed;

public final class PacketBuffer {
    public final Header source;
    public final int size;
    public final byte[] buffer;

    public PacketBuffer(Header digest, int packets) {
        this.source = digest;
        this.size = digest.size;
        // Five bytes beyond the payload: 4 packets of size 32 give 32*4+5 = 133 bytes.
        this.buffer = new byte[(digest.size * packets) + 5];
        byte[] bArr = this.buffer;
        bArr[0] = 90;
        AppUtils.writeLength(packets, bArr);
    }
}
