/*
 * A vertical panel with a checkbox and a PhoneLoginView for an optional phone binding. The panel,
 * the phone input and its send action all start hidden or disabled. The checkbox's change listener
 * is a CheckedChangeHandler that receives this view. The getters hand back the typed phone and
 * code only while bindingEnabled is true and the box is checked.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.cyvevel.autodpi.auth.AuthActivity;

public final class PhoneBindingView extends LinearLayout {
    public final PhoneLoginView phoneInput;
    public final CheckBox bindCheckBox;
    public boolean bindingEnabled;

    public PhoneBindingView(AuthActivity context, AuthInputHandler onError) {
        super(context);

        phoneInput = new PhoneLoginView(context, null, null, null, onError);

        CheckBox checkBoxBinding = new CheckBox(context);
        checkBoxBinding.setText("绑定手机号（选填）");
        // Colors are ARGB ints with full alpha.
        checkBoxBinding.setTextColor(0xffe7edf7);
        checkBoxBinding.setButtonTintList(ColorStateList.valueOf(0xff60a5fa));
        checkBoxBinding.setTextSize(13.0f);
        checkBoxBinding.setMinHeight(AppUtils.dp(context, 38));
        bindCheckBox = checkBoxBinding;

        setOrientation(VERTICAL);
        setVisibility(GONE);
        // The send action starts disabled and the phone input starts hidden, so only the checkbox
        // shows once the panel becomes visible.
        phoneInput.setSendEnabled(false);
        setPadding(
            AppUtils.dp(context, 8),
            AppUtils.dp(context, 4),
            AppUtils.dp(context, 8),
            AppUtils.dp(context, 5)
        );
        setBackground(AppUtils.roundedBackground(0xff101827, 12, context));
        phoneInput.setVisibility(GONE);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the checkbox spans the width at its
        // natural height.
        addView(checkBoxBinding, new LayoutParams(-1, -2));
        addView(phoneInput);

        checkBoxBinding.setOnCheckedChangeListener(new CheckedChangeHandler(this, 2));
    }

    public final String getPhoneNumber() {
        // bindingEnabled starts false, so until it is set both getters return an empty string even
        // when the box is checked.
        return bindingEnabled && bindCheckBox.isChecked() ? phoneInput.getPhone() : "";
    }

    public final String getPhoneCode() {
        return bindingEnabled && bindCheckBox.isChecked() ? phoneInput.getCode() : "";
    }
}
