/*
 * Dialog button handler that sends an email_unbind request. AppUtils.buildRequest builds the JSON
 * body from the email, password and code fields, and the body is posted through the
 * AuthCallbackAdapter. An UnbindResultHandler that holds the password field and both text views
 * receives the reply.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class UnbindEmailClickListener implements DialogInterface.OnClickListener {
    public final AuthCallbackAdapter client;
    public final EditText emailInput;
    public final EditText passwordInput;
    public final EditText codeInput;
    public final TextView statusText;
    public final TextView hintText;

    public UnbindEmailClickListener(AuthCallbackAdapter authCallbackAdapter, EditText editText, EditText editText2, EditText editText3, TextView textView, TextView textView2) {
        this.client = authCallbackAdapter;
        this.emailInput = editText;
        this.passwordInput = editText2;
        this.codeInput = editText3;
        this.statusText = textView;
        this.hintText = textView2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The button index i is ignored, so any dialog button wired to this listener sends the
        // request.
        JSONObject jSONObject = AppUtils.buildRequest(this.emailInput, this.passwordInput, this.codeInput);
        // The handler is built for each click, so every request gets its own result handler.
        UnbindResultHandler unbindResultHandler = new UnbindResultHandler(this.passwordInput, this.statusText, this.hintText, 2);
        this.client.post("email_unbind", jSONObject, unbindResultHandler);
    }
}
