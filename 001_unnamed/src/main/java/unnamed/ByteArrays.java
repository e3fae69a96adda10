package unnamed;

import java.util.Arrays;

public abstract class ByteArrays extends AppUtils {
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

  /** Joins the bytes, each mapped by the transformer, with no separator. */
  public static String joinToString(byte[] bytes, Transformer transform) {
    StringBuilder builder = new StringBuilder();
    for (byte b : bytes) {
      builder.append(transform.transform(Byte.valueOf(b)));
    }
    return builder.toString();
  }
}
