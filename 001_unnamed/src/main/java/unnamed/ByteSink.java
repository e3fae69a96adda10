/*
 * Describes a destination for bytes, given either as a slice of an array or as a ByteBuffer.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ByteSink {
    public void write(byte[] byteArray, int offset, int length) throws IOException;

    public void writeBuffer(ByteBuffer buffer) throws IOException;
}
