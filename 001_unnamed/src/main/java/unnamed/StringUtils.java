/*
 * Wraps Kotlin's StringsKt text helpers so Java code can call them, and adds a few checks that
 * accept null. Several methods are aliases that hand off to another method here, so two names give
 * the same result.
 */
package unnamed;

import kotlin.text.StringsKt;

/**
 * Kotlin string helpers as the app calls them from Java.
 */
public final class StringUtils {
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean isNullOrBlank(CharSequence text) {
        // A null text counts as blank here, while isBlank above passes its argument straight to
        // StringsKt.
        return text == null || StringsKt.isBlank(text);
    }

    public static boolean isEmpty(CharSequence text) {
        // Both null and zero length count as empty, but whitespace does not, so " " is not empty
        // even though it is blank.
        return text == null || text.length() == 0;
    }

    public static boolean isEmptyText(CharSequence text) {
        return isEmpty(text);
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return isEmpty(text);
    }

    public static String take(String text, int count) {
        // Returns the first count characters, or the whole text if it is shorter; a negative count
        // makes the Kotlin call throw IllegalArgumentException.
        return StringsKt.take(text, count);
    }

    public static String truncate(String text, int count) {
        return StringsKt.take(text, count);
    }

    public static String removePrefix(String text, CharSequence prefix) {
        // Returns the text unchanged when it does not start with the prefix.
        return StringsKt.removePrefix(text, prefix);
    }

    /** Bit 2 of defaults means startIndex was left out and counts from 0. */
    public static int indexOf(CharSequence text, char c, int startIndex, int defaults) {
        // The search is case-sensitive. For example, with defaults 2 and startIndex 5 the search
        // starts at 0; with defaults 0 it starts at 5.
        return StringsKt.indexOf(text, c, (defaults & 2) != 0 ? 0 : startIndex, false);
    }

    public static int indexOfAny(CharSequence text, char[] chars, int startIndex, boolean ignoreCase) {
        return StringsKt.indexOfAny(text, chars, startIndex, ignoreCase);
    }

    /** Case-insensitive contains; an empty filter matches everything. */
    public static boolean matches(String text, String filter) {
        return StringsKt.contains(text, filter, true);
    }

    public static String concat(String first, String second, String third) {
        // Plain Java concatenation, so a null piece shows up as the text "null".
        return first + second + third;
    }

    public static String concatThree(String first, String second, String third) {
        return concat(first, second, third);
    }
}
