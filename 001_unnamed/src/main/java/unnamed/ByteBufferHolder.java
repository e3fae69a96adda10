/*
 * Wraps bytes in a ByteBuffer; a buffer argument is sliced so the holder starts at its position.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class ByteBufferHolder {
    public final ByteBuffer buffer;

    public ByteBufferHolder(byte[] bytes) {
        this.buffer = ByteBuffer.wrap(bytes);
    }

    public ByteBufferHolder(ByteBuffer source) {
        this.buffer = source.slice();
    }
}
