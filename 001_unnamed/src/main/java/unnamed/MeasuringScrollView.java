/*
 * A ScrollView that calls dialog.requireModel after every measure pass; the root layout passed in
 * is not stored.
 */
package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class MeasuringScrollView extends ScrollView {

    public final MessageDialog dialog;

    public MeasuringScrollView(MessageDialog dialog, LinearLayout root, Activity activity) {
        super(activity);
        this.dialog = dialog;
    }

    public final void onMeasure(int w, int h) {
        // super.onMeasure runs first, so the measured size is already set when the dialog is
        // called.
        super.onMeasure(w, h);
        dialog.requireModel();
    }
}
