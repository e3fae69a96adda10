package unnamed;

import java.util.Arrays;

/**
 * Feeds a ChunkIterator the chunks of a binary XML document one at a time, starting after the
 * document header. A chunk whose declared sizes do not fit the data fails the read.
 */
public final class ChunkReader implements EventSource {
    public final byte[] data;
    public int offset;
    public ChunkIterator iterator;

    public ChunkReader(int headerSize, byte[] data, ChunkIterator iterator) {
        this.offset = headerSize;
        this.data = data;
        this.iterator = iterator;
    }

    @Override
    public final EmptyContext getSession() {
        return EmptyContext.EMPTY;
    }

    @Override
    public final void onEvent(Object o) {
        AppUtils.throwOnFailure(o);
        if (offset >= data.length) {
            iterator.onEvent(UnitValue.INSTANCE);
            return;
        }
        int size = offset + 8 > data.length ? -1 : ManifestBinaryUtils.readInt32(offset + 4, data);
        if (size < 8 || size > data.length - offset || ManifestBinaryUtils.readUInt16(offset + 2, data) > size) {
            ErrorThrower.throwIllegalArgument("Failed requirement.");
            return;
        }
        iterator.chunk = Arrays.copyOfRange(data, offset, offset + size);
        offset += size;
        iterator.source = this;
        iterator.state = 3;
    }
}
