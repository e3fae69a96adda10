/*
 * Keeps its own copy of the passed bytes along with a type number; loaded is volatile, so a write
 * to it on one thread is visible to others.
 */
package unnamed;

public final class KeyBlob {
    public volatile boolean loaded;
    public final byte[] data;
    public final int type;

    public KeyBlob(int i,byte[] bytes) {
        data = (byte[])bytes.clone();
        type = i;
    }
}
