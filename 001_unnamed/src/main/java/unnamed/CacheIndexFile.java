/*
 * Holds four numbers and stores them as a fixed 24-byte binary record: two ints followed by two
 * longs, in DataOutputStream's big-endian layout. read and write must keep the same field order.
 * equals and hashCode cover all four fields, so two records read from identical files compare
 * equal.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class CacheIndexFile {
    public final int version;
    public final int flags;
    public final long timestamp;
    public final long size;
    
    public CacheIndexFile(int i,int f,long t,long s) {
        version = i;
        flags = f;
        timestamp = t;
        size = s;
    }
    
    public static CacheIndexFile read(File file)
    throws IOException {
        // A file shorter than 24 bytes makes a read throw EOFException; try-with-resources closes
        // the stream in every case.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            return new CacheIndexFile(in.readInt(), in.readInt(), in.readLong(), in.readLong());
        }
    }
    
    public final void write(File file)
    throws IOException {
        // The delete result is ignored; FileOutputStream creates or truncates the file anyway and
        // throws if it cannot open it.
        file.delete();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(version);
            out.writeInt(flags);
            out.writeLong(timestamp);
            out.writeLong(size);
        }
    }
    
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && obj instanceof CacheIndexFile) {
            CacheIndexFile cb = (CacheIndexFile)obj;
            return flags == cb.flags && timestamp == cb.timestamp && version == cb.version && size == cb.size;
        }
        return false;
    }
    
    public final int hashCode() {
        return Objects.hash(flags, Long.valueOf(timestamp), version, Long.valueOf(size));
    }
}
