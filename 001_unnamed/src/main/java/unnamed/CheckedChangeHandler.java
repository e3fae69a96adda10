/*
 * One checkbox listener whose kind field chooses what the toggle drives. Kind 0 shows or hides a
 * LinearLayout, and kind 1 stores the state as the keyboard preference of a MainActivity. Any
 * other kind shows or hides the phone input of a PhoneBindingView. The target is stored as
 * KeyEvent.Callback and cast for each kind, so pairing a kind with the wrong target type throws
 * ClassCastException on the first toggle.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cyvevel.autodpi.MainActivity;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public CheckedChangeHandler(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                LinearLayout layout = (LinearLayout) this.target;
                layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                DpiSettings settings = activity.settings;
                if (settings == null) {
                    AppUtils.throwUninitialized("settings");
                    throw null;
                }
                // commit() writes the keyboard flag synchronously on the thread that delivers the
                // check change.
                settings.prefs.edit().putBoolean("keyboard", isChecked).commit();
                return;
            }
            // Every kind other than 0 and 1, such as 2, takes this branch.
            default: {
                PhoneBindingView phoneView = (PhoneBindingView) this.target;
                PhoneLoginView phoneInput = phoneView.phoneInput;
                phoneInput.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Unchecking hides the phone form and discards the entered code
                if (!isChecked) {
                    phoneInput.codeInput.getText().clear();
                }
                return;
            }
        }
    }
}
