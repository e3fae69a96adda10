/*
 * Builds the app's screen in code for an Activity: text views, titles, labels, captions and
 * rounded ripple buttons, plus a root layout with a scrolling content area and a clock strip
 * across the top. Every size passes through dp, which scales by display density. Label text uses
 * the muted textColor, and captions and primary buttons use accentColor. Every builder casts
 * context to Activity.
 */
package unnamed;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import java.nio.ByteBuffer;

public final class ViewFactory {
	// Also used as a chunk holder: textColor is the chunk index, accentColor its size and context its buffer
	public final int textColor;
	public final Object context;
	public final int accentColor;

	/**
	 * Here context holds a ByteBuffer, so calling a view builder on such an instance fails at the
	 * Activity cast.
	 */
	public ViewFactory(int index, int size, ByteBuffer buffer) {
		textColor = index;
		context = buffer;
		accentColor = size;
	}

	public ViewFactory(Activity activity) {
		super();
		context = activity;
		textColor = Color.rgb(174, 181, 194);
		accentColor = Color.rgb(66, 212, 174);
	}

	public final TextView createButton(String label, boolean primary, ResultReceiver action) {
		TextView button = createTextView(label, 12.0F, -1);
		button.setGravity(17);
		button.setMinimumHeight(dp(39));
		button.setPadding(dp(6), dp(6), dp(6), dp(6));
		// Primary and secondary buttons differ in text colour and in fill: accentColor for
		// primary, a dark rgb(29, 32, 38) otherwise.
		button.setTextColor(primary ? -16777216 : -1);
		ColorStateList rippleColor = ColorStateList.valueOf(-7829368);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(primary ? accentColor : Color.rgb(29, 32, 38));
		bg.setCornerRadius((float) dp(6));
		RippleDrawable rippleBg = new RippleDrawable(rippleColor, bg, null);
		button.setBackground(rippleBg);
		// The parameters are MATCH_PARENT wide and WRAP_CONTENT high, so buttons span the parent's
		// width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.topMargin = dp(7);
		params.bottomMargin = dp(5);
		button.setLayoutParams(params);
		button.setOnClickListener(new ActionClickListener(action, 4));
		return button;
	}

	public static void buildScreen(ViewFactory viewFactory, LinearLayout content) {
		Activity activity = (Activity) viewFactory.context;
		FrameLayout root = new FrameLayout(activity);
		root.setBackgroundColor(Color.rgb(9, 10, 12));
		int sidePadding;
		// Round screens get 30 dp of side padding instead of 18, keeping content further from the
		// edges.
		if (activity.getResources().getConfiguration().isScreenRound()) {
			sidePadding = 30;
		} else {
			sidePadding = 18;
		}
		ScrollView scrollView = new ScrollView(activity);
		// With clipping off, content scrolls through the 34 dp top and 54 dp bottom padding
		// instead of being cut at it.
		scrollView.setClipToPadding(false);
		scrollView.setFillViewport(true);
		scrollView.setVerticalScrollBarEnabled(true);
		scrollView.setPadding(viewFactory.dp(sidePadding), viewFactory.dp(34), viewFactory.dp(sidePadding), viewFactory.dp(54));
		scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));
		root.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
		TextClock clock = new TextClock(activity);
		clock.setFormat12Hour("HH:mm");
		clock.setFormat24Hour("HH:mm");
		clock.setTextSize(12.0F);
		clock.setGravity(17);
		clock.setTextColor(-1);
		clock.setBackgroundColor(Color.rgb(9, 10, 12));
		clock.setClickable(false);
		clock.setFocusable(false);
		// The 25 dp clock is added after the scroll view, so it is drawn over the top of the
		// scroll area on the same background colour.
		root.addView(clock, new FrameLayout.LayoutParams(-1, viewFactory.dp(25), 48));
		activity.setContentView(root);
	}

	public final int dp(int value) {
		Activity activity = (Activity) context;
		// Rounds to the nearest pixel: 39 dp at density 2.75 gives 107.25 + 0.5 = 107.75,
		// truncated to 107.
		return (int) ((float) value * activity.getResources().getDisplayMetrics().density + 0.5F);
	}

	public final void addLabel(LinearLayout layout, String text) {
		TextView label = createTextView(text, 10.5F, textColor);
		layout.addView(label);
	}

	public final LinearLayout createTitle(String text) {
		LinearLayout box = new LinearLayout((Activity) context);
		box.setOrientation(LinearLayout.VERTICAL);
		TextView title = createTextView(text, 20.0F, -1);
		title.setGravity(17);
		title.setTypeface(title.getTypeface(), 1);
		box.addView(title);
		return box;
	}

	public final void addCaption(LinearLayout layout, String text) {
		TextView caption = createTextView(text, 12.0F, accentColor);
		// Captions get 12 dp above and 5 dp below, which separates sections from the views before
		// them.
		caption.setPadding(0, dp(12), 0, dp(5));
		layout.addView(caption);
	}

	public final TextView createTextView(String text, float size, int color) {
		TextView textView = new TextView((Activity) context);
		textView.setText(text);
		textView.setTextSize(size);
		textView.setTextColor(color);
		// Font padding is turned off and replaced with 3 dp above and below, so spacing depends
		// only on the set sizes.
		textView.setIncludeFontPadding(false);
		textView.setPadding(0, dp(3), 0, dp(3));
		return textView;
	}
}
