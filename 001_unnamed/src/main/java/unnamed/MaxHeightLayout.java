package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical layout whose height never exceeds 82% of the display.
 */
public final class MaxHeightLayout
extends LinearLayout {
    public final MessageDialog dialog;

    public MaxHeightLayout(MessageDialog messageDialog, Activity activity) {
        super(activity);
        this.dialog = messageDialog;
    }

    /**
     * The AT_MOST mode lets the content be shorter than the cap. For
     * example, a 2400 px screen gives a cap of 1968 px.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MessageDialog messageDialog = this.dialog;
        messageDialog.requireModel();
        // Caps the height at 82% of the screen height.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.min(View.MeasureSpec.getSize(heightMeasureSpec), (int)(messageDialog.activity.getResources().getDisplayMetrics().heightPixels * 0.82f)), View.MeasureSpec.AT_MOST));
    }
}
