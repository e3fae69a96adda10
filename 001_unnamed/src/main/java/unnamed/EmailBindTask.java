/*
 * Handles one of two dialog actions picked by an integer mode, and both first dismiss the current
 * dialog. Mode 0 builds and shows the e-mail binding dialog: a status line, three inputs, a hint
 * and four buttons whose handlers share those views and the same client. Any other mode reopens
 * the contact options through AppUtils.openAction. After the new dialog is shown, a status request
 * goes out through the client, and LinkPollTask handles its reply.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class EmailBindTask
implements ResultReceiver {
    /**
     * 0 selects the binding dialog; every other value takes the default branch.
     */
    public final int mode;
    public final ConfirmDialog dialog;
    public final Activity activity;
    public final AuthCallbackAdapter client;

    public EmailBindTask(ConfirmDialog confirmDialog, Activity activity, AuthCallbackAdapter authCallbackAdapter, int n) {
        this.mode = n;
        this.dialog = confirmDialog;
        this.activity = activity;
        this.client = authCallbackAdapter;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            default: {
                // Back to the contact options screen.
                ((AlertDialog)this.dialog.holder).dismiss();
                AppUtils.openAction(this.activity, this.client);
                return UnitValue.INSTANCE;
            }
            // Case 0 has no body and leaves the switch into the dialog-building code below. The
            // default branch returns first, so only mode 0 reaches that code.
            case 0: 
        }
        // Opens the e-mail binding dialog.
        ((AlertDialog)this.dialog.holder).dismiss();
        Activity activity = this.activity;
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, "\u90ae\u7bb1\u5b89\u5168");
        TextView statusView = WidgetFactory.createText(activity, "\u6b63\u5728\u8bfb\u53d6\u8d26\u53f7\u90ae\u7bb1\u2026", 13.0f);
        EditText emailInput = WidgetFactory.createInput(activity, "\u90ae\u7bb1\u5730\u5740", 33, 254);
        EditText passwordInput = WidgetFactory.createInput(activity, "\u5f53\u524d\u8d26\u53f7\u5bc6\u7801", 129, 4096);
        EditText codeInput = WidgetFactory.createInput(activity, "6 \u4f4d\u90ae\u7bb1\u9a8c\u8bc1\u7801", 2, 6);
        TextView hintView = WidgetFactory.createText(activity, "\u9a8c\u8bc1\u7801 10 \u5206\u949f\u6709\u6548\u3002", 12.0f);
        hintView.setTextColor(-6378304);
        ViewGroup layout = (LinearLayout)confirmDialog.content;
        layout.addView(statusView);
        layout.addView(emailInput);
        layout.addView(passwordInput);
        layout.addView(codeInput);
        layout.addView(hintView);
        emailInput.addTextChangedListener(new EditTextWatcher(codeInput, 1));
        // Main-looper handler passed to the send task, so that task can post work to the UI
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // The send task is built before its button exists, so it gets this empty holder, which is
        // filled right after the button is created.
        PatternHolder sendRef = new PatternHolder();
        Button sendButton = WidgetFactory.createButton(activity, "\u53d1\u9001\u90ae\u7bb1\u9a8c\u8bc1\u7801", false, new FormSubmitTask(emailInput, passwordInput, hintView, sendRef, this.client, codeInput, handler, confirmDialog, 1));
        sendRef.value = sendButton;
        layout.addView(sendButton);
        // Same pattern as the send button: the bind task receives the holder before the button is
        // assigned to it.
        PatternHolder bindRef = new PatternHolder();
        Button bindButton = WidgetFactory.createButton(activity, "\u9a8c\u8bc1\u5e76\u7ed1\u5b9a / \u66f4\u6362\u90ae\u7bb1", true, new EmailBindTask2(emailInput, passwordInput, codeInput, hintView, bindRef, this.client, statusView));
        bindRef.value = bindButton;
        layout.addView(bindButton);
        // The unbind button uses the other EmailBindTask2 constructor, which takes the activity
        // but no button holder.
        layout.addView(WidgetFactory.createButton(activity, "\u89e3\u9664\u90ae\u7bb1\u7ed1\u5b9a", false, new EmailBindTask2(passwordInput, hintView, activity, this.client, emailInput, codeInput, statusView)));
        // Mode 1 reuses this class, so this button dismisses the new dialog and reopens the
        // contact options.
        layout.addView(WidgetFactory.createButton(activity, "\u8fd4\u56de\u8054\u7cfb\u65b9\u5f0f", false, new EmailBindTask(confirmDialog, activity, this.client, 1)));
        confirmDialog.showDialog();
        // Sent only after showDialog, with an empty JSON body. LinkPollTask mode 2 receives the
        // reply together with the status view.
        this.client.callWith("status", new JSONObject(), new LinkPollTask(2, statusView));
        return UnitValue.INSTANCE;
    }
}
