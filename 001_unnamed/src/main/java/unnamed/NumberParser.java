/*
 * Parses a base-10 int with an optional sign, returning null instead of throwing when the text is
 * empty, malformed or out of range.
 */
package unnamed;

public abstract class NumberParser extends AppUtils {
    public static Integer parseIntOrNull(String string) {
        AppUtils.checkRadix(10);

        int length = string.length();
        if (length != 0) {
            // the value is accumulated as a negative number to cover Integer.MIN_VALUE
            int result = 0;
            boolean isNegative;
            int index;
            int limit = -Integer.MAX_VALUE;

            char firstChar = string.charAt(0);
            // check for a leading sign
            if (firstChar < '0') {
                index = 1;
                // A lone "+" or "-" has no digits and gives null.
                if (length == 1) return null;
                if (firstChar != '+') {
                    if (firstChar == '-') {
                        isNegative = true;
                        limit = Integer.MIN_VALUE;
                    } else {
                        return null;
                    }
                } else {
                    isNegative = false;
                }
            } else {
                isNegative = false;
                index = 0;
            }

            // -Integer.MAX_VALUE / 36, refined to limit / 10 when first reached
            int localMax = -59652323;
            for (; index < length; index++) {
                // Character.digit also accepts non-ASCII Unicode decimal digits.
                int digit = Character.digit((int) string.charAt(index), 10);
                if (digit < 0) {
                    return null;
                }
                if (result < localMax) {
                    if (localMax != -59652323) return null;
                    localMax = limit / 10;
                    if (result < localMax) return null;
                }

                result = result * 10;
                // Overflow check: for "2147483648", the value after nine digits is -214748364, and
                // times 10 it is -2147483640. That is below -2147483647 + 8, so the result is
                // null.
                if (result < limit + digit) return null;

                result = result - digit;
            }
            // For example, "-5" builds -5 and returns it as it is, while "5" builds -5 and returns
            // 5.
            return isNegative ? result : -result;
        }
        return null;
    }
}
