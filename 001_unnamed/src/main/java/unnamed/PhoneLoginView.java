/*
 * Builds a vertical phone sign-in form: a phone field, a row with a code field and a send-code
 * button, and a hint line, each made by an optional factory or by AppUtils defaults. requestCode
 * validates the phone, disables the button and passes the number to the Combiner together with a
 * PhoneCodeResultHandler tagged with requestSerial. setSendEnabled(false) resets the form and
 * bumps the serial, so handlers from earlier requests carry an outdated number. countdownTask runs
 * on the main-thread handler and is removed on reset and on detach.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

public final class PhoneLoginView extends LinearLayout {
    public final Combiner listener;
    public final EditText codeInput;
    public final Handler handler;
    public final TextView hintView;
    public final EditText phoneInput;
    public final TextView sendCodeButton;

    /**
     * Posted through handler; removal in setSendEnabled(false) and onDetachedFromWindow stops
     * pending runs.
     */
    public final RepeatingTask countdownTask;
    public boolean enabled;
    /**
     * True from requestCode until a reset; while set, requestCode returns early and the button
     * stays disabled.
     */
    public boolean sending;
    public int cooldownSeconds;
    /**
     * Incremented per request and per disable, so each handler's serial can be compared with the
     * current one.
     */
    public int requestSerial;

    public PhoneLoginView(Context context, AuthCallbackAdapter inputFactory, AuthCallbackAdapter buttonFactory, ActivityMethodRef hintFactory, Combiner combiner) {
        super(context);
        this.listener = combiner;
        this.handler = new Handler(Looper.getMainLooper());
        String phoneHint = "中国大陆手机号";
        this.phoneInput = inputFactory != null ? (EditText) inputFactory.combine(phoneHint, 3) : AppUtils.createEditText(context, phoneHint, 3, 18);
        // The filter is applied after either creation path, so factory-made fields are also capped
        // at 18 characters.
        this.phoneInput.setFilters(new InputFilter.LengthFilter[] {new InputFilter.LengthFilter(18)});
        this.phoneInput.setSingleLine(true);

        String codeHint = "6 位验证码";
        this.codeInput = inputFactory != null ? (EditText) inputFactory.combine(codeHint, 2) : AppUtils.createEditText(context, codeHint, 2, 6);
        this.codeInput.setFilters(new InputFilter.LengthFilter[] {new InputFilter.LengthFilter(6)});
        this.codeInput.setSingleLine(true);

        String hintText = "5 分钟有效 · 60 秒一次 · 每天 10 次";
        this.hintView = hintFactory != null ? (TextView) hintFactory.transform(hintText) : AppUtils.createTextView(context, hintText, 12.0f);
        if (hintFactory == null) {
            // Only the default hint view gets this fixed color; a factory-made view keeps its own
            // styling.
            this.hintView.setTextColor(-6378304);
        }

        String buttonHint = "获取验证码";
        this.sendCodeButton = buttonFactory != null ? (TextView) buttonFactory.callWith(buttonHint, Boolean.FALSE, new SendCodeListener(this, 0)) : AppUtils.createButton(context, buttonHint, false, new SendCodeListener(this, 1));

        this.enabled = true;
        this.countdownTask = new RepeatingTask(4, this);

        // Vertical, full width, height wrapping its content.
        setOrientation(1);
        setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        addView(this.phoneInput);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(0);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        int h;
        // The row takes the code field's own positive layout height, else 42 dp, and the button
        // uses the same height so both line up.
        ViewGroup.LayoutParams lp = this.codeInput.getLayoutParams();
        if (lp != null) {
            Integer num = lp.height;
            if (num.intValue() > 0) {
                h = num.intValue();
            } else {
                h = AppUtils.dp(context, 42);
            }
        } else {
            h = AppUtils.dp(context, 42);
        }

        // Zero width with weight 1 gives the code field whatever width the 92 dp button leaves.
        LinearLayout.LayoutParams lpCode = new LinearLayout.LayoutParams(0, h, 1.0f);
        lpCode.setMarginEnd(AppUtils.dp(context, 4));
        ll.addView(this.codeInput, lpCode);

        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(AppUtils.dp(context, 92), h);
        ll.addView(this.sendCodeButton, lpBtn);

        addView(ll);
        addView(this.hintView);

        this.phoneInput.addTextChangedListener(new EditTextWatcher(this, 0));
    }

    /**
     * Text size is copied in raw pixels (unit 0 is COMPLEX_UNIT_PX) to match getTextSize; the
     * minimum height is raised to at least 40 dp.
     */
    public static final void copyStyle(PhoneLoginView phoneLoginView, EditText target, EditText source) {
        target.setTextColor(source.getTextColors());
        target.setHintTextColor(source.getHintTextColors());
        target.setTextSize(0, source.getTextSize());

        Drawable background = source.getBackground();
        if (background != null) {
            Drawable.ConstantState cs = background.getConstantState();
            // newDrawable plus mutate gives the target its own background copy; without constant
            // state the target keeps its current background.
            Drawable drawable = cs != null ? cs.newDrawable() : null;
            Drawable mutate = drawable != null ? drawable.mutate() : null;
            if (mutate != null) {
                target.setBackground(mutate);
            }
        }

        target.setPadding(source.getPaddingLeft(), source.getPaddingTop(), source.getPaddingRight(), source.getPaddingBottom());
        int minH = source.getMinimumHeight();
        Context context = phoneLoginView.getContext();

        target.setMinimumHeight(Math.max(minH, AppUtils.dp(context, 40)));
    }

    /**
     * Returns the first message found, phone checked before code, or null when both pass; the
     * whole code must be six digits 0-9, so "12345" and "12345a" both fail.
     */
    public final String validationError() {
        if (!AppUtils.isValidPhone(getPhone())) {
            return "请输入有效的中国大陆手机号。";
        }
        String code = getCode();
        Pattern compile = Pattern.compile("[0-9]{6}");
        if (!compile.matcher(code).matches()) {
            return "请输入 6 位短信验证码。";
        }
        return null;
    }

    public final String getPhone() {
        return StringUtils.trim(this.phoneInput.getText().toString()).toString();
    }

    /**
     * Returns silently while disabled, already sending or cooling down; an invalid phone only
     * updates the hint and focuses the field.
     */
    public final void requestCode() {
        if (this.enabled && !this.sending && this.cooldownSeconds <= 0) {
            String phone = getPhone();
            if (!AppUtils.isValidPhone(phone)) {
                this.hintView.setText("请输入有效手机号。");
                this.phoneInput.requestFocus();
                return;
            }

            this.sending = true;
            this.sendCodeButton.setEnabled(false);
            this.hintView.setText("正在请求验证码…");
            // The serial is raised before the call, so this request's handler holds the newest
            // number until another request or a disable.
            int currentSerial = ++this.requestSerial;

            Combiner listener = this.listener;
            PhoneCodeResultHandler callback = new PhoneCodeResultHandler(this, currentSerial);
            listener.combine(phone, callback);
        }
    }

    /**
     * Enabling keeps any ongoing send or cooldown; disabling clears both, stops the countdown and
     * empties the fields.
     */
    public final void setSendEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            this.requestSerial++;
            this.sending = false;
            this.cooldownSeconds = 0;
            this.handler.removeCallbacks(this.countdownTask);
            this.phoneInput.getText().clear();
            this.codeInput.getText().clear();
            this.sendCodeButton.setText("获取验证码");
            this.hintView.setText("5 分钟有效 · 60 秒一次 · 每天 10 次");
        }
        // The button is clickable only when enabled, not sending and with no cooldown left.
        this.sendCodeButton.setEnabled(enabled && !this.sending && this.cooldownSeconds <= 0);
    }

    public final String getCode() {
        return StringUtils.trim(this.codeInput.getText().toString()).toString();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Removing the task before detaching keeps the countdown from updating a view that has
        // left its window.
        this.handler.removeCallbacks(this.countdownTask);
        super.onDetachedFromWindow();
    }
}
