/*
 * Parses one frame from a stream: a fixed 24-byte little-endian header of six ints, followed by a
 * payload whose size is the header's length field. Both the header and the payload are read in
 * loops because InputStream.read may return fewer bytes than requested, and reaching end of stream
 * early raises IOException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PacketHeader {
    public int id;
    public int flags;
    public int sequence;
    public int length;
    public int dataChecksum;
    public int magic;
    public byte[] payload;

    public static PacketHeader read(InputStream input) throws IOException {
        PacketHeader frame = new PacketHeader();
        int count;
        ByteBuffer headerBuffer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        int readBytes = 0;
        // Loops until all 24 header bytes arrive, each pass filling from the current offset; read
        // returns -1 at end of stream.
        do {
            count = input.read(headerBuffer.array(), readBytes, 24 - readBytes);
            if (count < 0) {
                throw new IOException("Stream closed");
            }
            readBytes += count;
        } while (readBytes < 24);
        // Nothing was put into the buffer, so reads start at position 0 and advance by 4: id,
        // flags, sequence, length, checksum and magic sit at offsets 0, 4, 8, 12, 16 and 20.
        frame.id = headerBuffer.getInt();
        frame.flags = headerBuffer.getInt();
        frame.sequence = headerBuffer.getInt();
        frame.length = headerBuffer.getInt();
        frame.dataChecksum = headerBuffer.getInt();
        frame.magic = headerBuffer.getInt();
        // A negative length fails; zero leaves payload null rather than empty.
        if (frame.length < 0) {
            throw new IOException("Invalid payload length");
        }
        if (frame.length != 0) {
            frame.payload = readPayload(input, frame.length);
        }
        return frame;
    }

    private static byte[] readPayload(InputStream input, int length) throws IOException {
        // Initial capacity is capped at 8192, so a large declared length is not allocated up
        // front; the output grows as bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int count = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if (count < 0) {
                throw new IOException("Stream closed");
            }
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }
}
