/*
 * Collects a dialog's title, message, cancelable flag and labelled buttons with their click
 * listeners; the activity argument is not stored.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.LinkedHashMap;

public final class DialogBuilder {
    public boolean cancelable;
    public String message;
    /**
     * Keys -1 and -2 match DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE, so setting a
     * button again replaces its entry but keeps its first position.
     */
    public final LinkedHashMap buttons = new LinkedHashMap();
    public String title;

    public DialogBuilder(Activity activity) {
        this.title = "";
        this.message = "";
        this.cancelable = true;
    }

    public final void setNegativeButton(String str, DialogInterface.OnClickListener onClickListener) {
        this.buttons.put(-2, new Pair(str, onClickListener));
    }

    public final void setPositiveButton(String str, DialogInterface.OnClickListener onClickListener) {
        this.buttons.put(-1, new Pair(str, onClickListener));
    }
}
