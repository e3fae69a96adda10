package unnamed;

import java.util.Arrays;

public abstract class ByteArrays extends RuntimeSupport {
  /** Returns a new array that contains bytes from {@code fromIndex} inclusive to {@code toIndex} exclusive. */
  public static byte[] copyRange(byte[] array, int fromIndex, int toIndex) {
    int length = array.length;
    // Only an upper bound past the array gets this message; Arrays.copyOfRange rejects a negative
    // or reversed fromIndex itself.
    if (toIndex > length) {
      throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + length + ").");
    } else {
      byte[] result = Arrays.copyOfRange(array, fromIndex, toIndex);

      return result;
    }
  }
}
