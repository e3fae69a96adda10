/*
 * Reads the resource id of an Icon passed as an Object; any other type fails the cast.
 */
package unnamed;

import android.graphics.drawable.Icon;

public abstract class IconUtil {
    public static int getResourceId(Object obj) {
        return ((Icon) obj).getResId();
    }
}
