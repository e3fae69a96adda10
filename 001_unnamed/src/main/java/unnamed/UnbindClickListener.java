/*
 * Dialog button handler that sends an unbind request carrying the current password the user typed.
 * It builds a JSON body and passes it to the adapter's callWith, together with an
 * UnbindResultHandler holding the same views and account.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class UnbindClickListener implements DialogInterface.OnClickListener {
    public final PhoneLoginView account;
    public final AuthCallbackAdapter api;
    public final TextView errorView;
    public final EditText passwordInput;
    public final TextView statusView;

    public UnbindClickListener(AuthCallbackAdapter authCallbackAdapter, PhoneLoginView phoneLoginView, EditText editText, TextView textView, TextView textView2) {
        this.api = authCallbackAdapter;
        this.passwordInput = editText;
        this.account = phoneLoginView;
        this.statusView = textView;
        this.errorView = textView2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        try {
            JSONObject jSONObject = new JSONObject();
            EditText editText = this.passwordInput;
            // The password is sent untrimmed. JSONObject.put declares the checked JSONException,
            // which the catch rethrows unchanged through sneakyThrow.
            JSONObject request = jSONObject.put("current_password", editText.getText().toString());
            UnbindResultHandler unbindResultHandler = new UnbindResultHandler(editText, this.account, this.statusView, this.errorView, 0);
            this.api.callWith("unbind", request, unbindResultHandler);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows the original throwable unchanged, including checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
