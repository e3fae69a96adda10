/*
 * Builds one ADB frame from a command, two arguments and an optional payload. It returns a single
 * array holding the header and then the payload.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Builds one ADB frame: the 24-byte little-endian header PacketHeader reads, then the payload. */
public final class PacketCodec {
    public static final byte[] EMPTY_BYTES = new byte[0];

    public static byte[] encode(int command, byte[] payload, int arg0, int arg1) {
        // A null payload is sent as an empty one, with length and checksum 0.
        if (payload == null) payload = EMPTY_BYTES;
        int check = 0;
        // The checksum adds the bytes as unsigned values, so {0x01, 0xFF} gives 256.
        for (byte b : payload) check += b & 0xff;
        ByteBuffer frame = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        // The last header field is the bitwise complement of the command.
        frame.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(check).putInt(~command);
        return frame.put(payload).array();
    }
}
