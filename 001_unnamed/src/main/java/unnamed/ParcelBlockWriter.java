/*
 * Walks and writes a Parcel as a sequence of tagged blocks, each starting with two ints: the
 * block's size in bytes and its tag. readField steps forward block by block from position until it
 * reaches the wanted tag or a tag that sorts after it. writeFieldHeader writes a header with a
 * zero size placeholder and fills in the previous block's size when the next header begins.
 * createChild makes a nested cursor over the same Parcel that shares all three caches and indents
 * the prefix by two more spaces.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelBlockWriter extends ParcelCursor {
    public final String prefix;
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public int position;

    public final SparseIntArray offsets = new SparseIntArray();
    public int currentTag = -1;
    public int startOffset = -1;

    public ParcelBlockWriter(Parcel parcel, int start, int end, String string, IndexedMap readCache, IndexedMap writeCache, IndexedMap parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.parcel = parcel;
        this.startPosition = start;
        this.endPosition = end;
        this.position = start;
        this.prefix = string;
    }

    public ParcelBlockWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new IndexedMap(), new IndexedMap(), new IndexedMap());
    }

    @Override
    public final ParcelBlockWriter createChild() {
        Parcel parcelVal = this.parcel;
        int dataPosition = parcelVal.dataPosition();
        int position = this.position;
        int dataPos;
        // When nothing has been read yet, the child runs to the parent's end. Otherwise it ends at
        // the parent's current block position, and in both cases it starts at the Parcel's current
        // data position.
        if (position == this.startPosition) {
            dataPos = this.endPosition;
        } else {
            dataPos = position;
        }
        String newPrefix = this.prefix + "  ";
        IndexedMap mapB = this.writeCache;
        IndexedMap mapC = this.parcelizerCache;
        IndexedMap mapA = this.readCache;
        return new ParcelBlockWriter(parcelVal, dataPosition, dataPos, newPrefix, mapA, mapB, mapC);
    }

    @Override
    public final boolean readField(int targetTag) {
        int startPos;
        while (this.position < this.endPosition) {
            int tag = this.currentTag;
            if (tag == targetTag) {
                return true;
            }

            // Tags are compared as decimal strings, not as numbers. Example: with target 10 and
            // current tag 9, "9" sorts after "10", so the search stops and returns false.
            if (String.valueOf(tag).compareTo(String.valueOf(targetTag)) > 0) {
                return false;
            }

            startPos = this.position;
            Parcel parcel = this.parcel;
            parcel.setDataPosition(startPos);

            int blockSize = parcel.readInt();
            int tag2 = parcel.readInt();

            this.currentTag = tag2;
            // The stored size counts from the start of the header, so adding it lands on the next
            // block's header.
            this.position += blockSize;
        }

        int lastTag = this.currentTag;
        return lastTag == targetTag;
    }

    @Override
    public final void writeFieldHeader(int targetTag) {
        int curStart = this.startOffset;
        SparseIntArray offsetsArr = this.offsets;
        Parcel parcelVar = this.parcel;

        if (curStart >= 0) {
            int offset = offsetsArr.get(curStart);
            int dataPos = parcelVar.dataPosition();
            parcelVar.setDataPosition(offset);
            // Back-patches the open block's size. Example: a header at offset 100 with the data
            // position now at 140 writes 40 into its placeholder.
            parcelVar.writeInt(dataPos - offset);
            parcelVar.setDataPosition(dataPos);
        }

        // startOffset holds the tag of the open block, which is the key into offsets, not a byte
        // offset.
        this.startOffset = targetTag;
        int dataPos = parcelVar.dataPosition();
        offsetsArr.put(targetTag, dataPos);
        parcelVar.writeInt(0);
        parcelVar.writeInt(targetTag);
    }
}
