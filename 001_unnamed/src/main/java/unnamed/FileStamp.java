/*
 * Holds four numbers that describe a file: a version code, flags, a size and a modified time. They
 * are stored as a fixed 24-byte binary record, two ints and then two longs, in DataOutputStream's
 * big-endian order. readFrom must read the fields in the same order that writeTo writes them.
 * Equality and hashing cover all four fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class FileStamp {
    public final int versionCode;
    public final int flags;
    public final long sizeBytes;
    public final long modifiedTime;
    
    public FileStamp (int versionCode, int flags, long sizeBytes, long modifiedTime) {
      this.versionCode = versionCode;
      this.flags = flags;
      this.sizeBytes = sizeBytes;
      this.modifiedTime = modifiedTime;
    }

    public static FileStamp readFrom(File source) throws IOException
    {
      // A file shorter than 24 bytes ends in an EOFException from the DataInputStream. Any bytes
      // after the record are ignored.
      try(DataInputStream input = new DataInputStream(new FileInputStream(source))){
        return new FileStamp(input.readInt(), input.readInt(), input.readLong(), input.readLong());
      }
    }
    public void writeTo(File target) throws IOException {
      // Removes any existing file first. If that does not happen, FileOutputStream still truncates
      // the file when it opens it.
      target.delete();
      try(DataOutputStream output = new DataOutputStream(new FileOutputStream(target))) {
        output.writeInt(versionCode);
        output.writeInt(flags);
        output.writeLong(sizeBytes);
        output.writeLong(modifiedTime);
      }
    }
    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (other == null || !(other instanceof FileStamp)) return false;
      FileStamp o = (FileStamp) other;

      // Two stamps are equal only when all four fields match, so a change in size or time alone
      // makes them differ.
      return flags == o.flags && sizeBytes == o.sizeBytes && versionCode == o.versionCode && modifiedTime == o.modifiedTime;
    }
    @Override
    public int hashCode() {
      return Objects.hash(flags, sizeBytes, versionCode, modifiedTime);
    }

  }
