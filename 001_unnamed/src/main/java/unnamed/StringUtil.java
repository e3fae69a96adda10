/*
 * Prefix test that throws NullPointerException on a null obj before startsWith is called.
 */
package unnamed;

public abstract class StringUtil extends AppUtils {
    public static boolean startsWith(String obj, String str) {
        obj.getClass();
        return obj.startsWith(str);
    }
}
