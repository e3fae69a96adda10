/*
 * Joins a string and the decimal form of an int, e.g. ("DPI ", 420) gives "DPI 420".
 */
package unnamed;

public abstract class TextUtil implements ResultHandler {
    public static String appendInt(String s, int i) {
        return new StringBuilder(s).append(i).toString();
    }
}
