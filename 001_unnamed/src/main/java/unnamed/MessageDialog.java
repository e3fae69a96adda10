/*
 * Builds a rounded, dark dialog in code from a DialogBuilder model: an optional bold title, a
 * scrollable message and up to three buttons in one row. onCreate assembles the view tree once and
 * keeps the message view and each button view in fields, so they can be reached after creation.
 * show() then styles the window. Sizes go through dpToPx and createText, which scale by the
 * activity's display density, and by font scale for text.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class MessageDialog extends Dialog {
    public final Activity activity;
    /**
     * Button views keyed by their DialogInterface button id (-1, -2 or -3), filled in onCreate.
     */
    public final HashMap buttonViews;
    public TextView messageView;
    public final DialogBuilder model;

    public MessageDialog(Activity activity, DialogBuilder dialogBuilder) {
        super(activity);
        this.activity = activity;
        this.model = dialogBuilder;
        this.buttonViews = new HashMap();
    }

    public final int dpToPx(int i) {
        // Rounds to the nearest pixel: 14 dp at density 2.625 is 36.75 + 0.5 = 37.25, which
        // truncates to 37.
        return (int) ((this.activity.getResources().getDisplayMetrics().density * i) + 0.5f);
    }

    public final void requireModel() {
        // Acts as a null check on the model, because getClass() throws NullPointerException if the
        // model is null.
        this.model.getClass();
    }

    public final TextView createText(CharSequence charSequence, float sizeSp, float maxSizeSp) {
        Activity activity = this.activity;
        TextView view = new TextView(activity);
        view.setText(charSequence);
        view.setTextColor(-920584);
        view.setIncludeFontPadding(false);
        float fontScale = activity.getResources().getConfiguration().fontScale;
        // A font scale below 1 counts as 1, so text never shrinks; the size is capped at maxSizeSp.
        // For example, 15 at scale 1.3 is 19.5, capped to 18; at density 3 that gives 54 px.
        float sizePx = Math.min(sizeSp * (fontScale < 1.0f ? 1.0f : fontScale), maxSizeSp) * activity.getResources().getDisplayMetrics().density;
        view.setTextSize(0, sizePx);
        return view;
    }

    @Override // android.app.Dialog
    public final void onCreate(Bundle bundle) {
        // Must come before setContentView, as Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        Activity activity = this.activity;
        MaxHeightLayout maxHeightLayout = new MaxHeightLayout(this, activity);
        maxHeightLayout.setOrientation(1);
        requireModel();
        int dpToPx = dpToPx(14);
        maxHeightLayout.setPadding(dpToPx, dpToPx(15), dpToPx, dpToPx(10));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(-15263199);
        gradientDrawable.setCornerRadius(dpToPx(24));
        gradientDrawable.setStroke(dpToPx(1), -14078665);
        maxHeightLayout.setBackground(gradientDrawable);
        DialogBuilder dialogBuilder = this.model;
        String title = dialogBuilder.title;
        LinkedHashMap buttons = dialogBuilder.buttons;
        // An empty title adds no view, so the message starts right at the top padding.
        if (title.length() > 0) {
            TextView createText = createText(dialogBuilder.title, 15.0f, 18.0f);
            createText.setTypeface(createText.getTypeface(), 1);
            createText.setGravity(17);
            createText.setMaxLines(2);
            createText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            requireModel();
            layoutParams.bottomMargin = dpToPx(10);
            maxHeightLayout.addView(createText, layoutParams);
        }
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(1);
        final TextView createText2 = createText(dialogBuilder.message, 12.5f, 15.0f);
        createText2.setTextColor(-4669492);
        createText2.setLineSpacing(dpToPx(3), 1.0f);
        // Long or multi-line messages are start-aligned (8388611 is Gravity.START) and short
        // single-line ones are centred (17). A 20-character message with no '\n' found by
        // StringUtils.indexOf is centred, while a 60-character one is start-aligned.
        createText2.setGravity((dialogBuilder.message.length() >= 60 || StringUtils.indexOf(dialogBuilder.message, '\n', 0, 2) >= 0) ? 8388611 : 17);
        // An empty message is GONE (8) so it takes no space; otherwise it is VISIBLE (0).
        createText2.setVisibility(dialogBuilder.message.length() == 0 ? 8 : 0);
        this.messageView = createText2;
        linearLayout.addView(createText2, new LinearLayout.LayoutParams(-1, -2));
        final MeasuringScrollView measuringScrollView = new MeasuringScrollView(this, linearLayout, activity);
        measuringScrollView.setFillViewport(false);
        measuringScrollView.setVerticalScrollBarEnabled(true);
        requireModel();
        measuringScrollView.setScrollbarFadingEnabled(true);
        requireModel();
        measuringScrollView.setVerticalFadingEdgeEnabled(false);
        measuringScrollView.addView(linearLayout);
        requireModel();
        // Zero height with weight 1 gives the scroll view whatever height remains after the title
        // and the button row.
        maxHeightLayout.addView(measuringScrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        if (!buttons.isEmpty()) {
            requireModel();
            LinearLayout linearLayout2 = new LinearLayout(activity);
            linearLayout2.setGravity(16);
            // Buttons are added in the order negative (-2), neutral (-3), positive (-1), skipping
            // any id missing from the map.
            for (Number number : (List<Number>) ListUtil.listOf(new Integer[]{-2, -3, -1})) {
                int i = number.intValue();
                Pair pair = (Pair) buttons.get(i);
                if (pair != null) {
                    requireModel();
                    // Only the positive button is filled, and only when another button is present.
                    // With buttons -2 and -1, the positive one gets the filled background and
                    // white text. A lone -1 stays transparent and gets the text colour set further
                    // down.
                    boolean filled = i == -1 && buttons.size() > 1;
                    CharSequence label = (CharSequence) pair.first;
                    DpiStepClickListener clickAction = new DpiStepClickListener(i, 4, this, pair);
                    TextView createText3 = createText(label, 12.5f, 15.0f);
                    createText3.setGravity(17);
                    createText3.setMinHeight(dpToPx(44));
                    createText3.setPadding(dpToPx(6), dpToPx(7), dpToPx(6), dpToPx(7));
                    createText3.setTextColor(filled ? -1 : -5787715);
                    createText3.setMaxLines(3);
                    createText3.setEllipsize(TextUtils.TruncateAt.END);
                    createText3.setFocusable(true);
                    createText3.setContentDescription(label);
                    GradientDrawable content = new GradientDrawable();
                    content.setColor(filled ? -14131784 : 0);
                    content.setCornerRadius(dpToPx(22));
                    GradientDrawable mask = new GradientDrawable();
                    mask.setColor(-1);
                    mask.setCornerRadius(dpToPx(22));
                    // The mask limits the ripple to the same rounded shape, while the content
                    // drawable supplies the fill or transparency.
                    createText3.setBackground(new RippleDrawable(ColorStateList.valueOf(861899207), content, mask));
                    createText3.setOnClickListener(new ClickDispatcher(1, clickAction));
                    if (!filled && i == -1) {
                        createText3.setTextColor(-7488769);
                    }
                    this.buttonViews.put(i, createText3);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    layoutParams2.setMargins(dpToPx(2), 0, dpToPx(2), 0);
                    linearLayout2.addView(createText3, layoutParams2);
                }
            }
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
            requireModel();
            layoutParams3.topMargin = dpToPx(10);
            maxHeightLayout.addView(linearLayout2, layoutParams3);
        }
        setContentView(maxHeightLayout);
        // Back may cancel the dialog as the model allows, but touches outside never dismiss it.
        setCancelable(this.model.cancelable);
        setCanceledOnTouchOutside(false);
    }

    @Override // android.app.Dialog
    public final void show() {
        final Activity activity = this.activity;
        // Showing a dialog for a finishing or destroyed activity fails with a bad window token, so
        // the call is dropped.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        super.show();
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the rounded corners of the GradientDrawable
            // show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.72f);
            // 1026 is FLAG_FULLSCREEN | FLAG_DIM_BEHIND. The system UI visibility is copied from
            // the activity so the system bars match it.
            window.addFlags(1026);
            window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            requireModel();
            // Width is 86% of the screen, truncated, so 1080 px gives 928; height wraps the
            // content.
            window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.86f), -2);
        }
    }
}
