/*
 * Builds three link buttons and a hidden form holding a PhoneLoginView, two new-password fields
 * and a submit button. setResetMode opens the form, first hiding the caller's formChildren and
 * recording their visibilities. resetForm closes it and restores those visibilities by position.
 * The whole view's visibility follows the shown flag, which the kind 0 LoginFormCallback bound to
 * api sets. A non-null savedVisibilities marks that the outer children are currently hidden by
 * this view.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LoginView extends LinearLayout {
    public final AuthCallbackAdapter api;
    public final AuthRequestAdapter controller;
    public final List formChildren;
    public final LinearLayout formLayout;
    public final PhoneLoginView loginPanel;
    public final EditText newPasswordInput;
    public final EditText confirmPasswordInput;
    public final TextView smsLoginLink;
    public final TextView passwordLoginLink;
    public final TextView forgotPasswordLink;
    public final TextView submitButton;
    public final EditText sourceField;
    public final CharSequence hintText;
    /**
     * Visibility of each formChildren entry in list order, or null when nothing is saved.
     */
    public ArrayList savedVisibilities;
    /**
     * Chooses the password fields and submit text here, and reset_send versus login_send in
     * AuthRequestAdapter.
     */
    public boolean resetMode;
    public boolean shown;

    public LoginView(Context context, AuthCallbackAdapter api, AuthRequestAdapter controller, AuthCallbackAdapter inputFactory, AuthCallbackAdapter buttonFactory, ActivityMethodRef activityTask, List formChildren, EditText sourceField) {
        super(context);
        this.api = api;
        this.controller = controller;
        this.formChildren = formChildren;
        this.sourceField = sourceField;
        // The source field's hint at construction, restored when the view hides.
        this.hintText = sourceField.getHint();
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setVisibility(8);
        this.formLayout = linearLayout;
        // AuthRequestAdapter kind 2 makes the panel's send action call api with this view's
        // current resetMode.
        this.loginPanel = new PhoneLoginView(context, inputFactory, buttonFactory, activityTask, new AuthRequestAdapter(2, this));
        this.newPasswordInput = (EditText) inputFactory.combine("新密码（至少 6 个字符）", 129);
        this.confirmPasswordInput = (EditText) inputFactory.combine("再次输入新密码", 129);
        // ResetPasswordAction indices 0 to 3 tie each link and the submit button to its own
        // action.
        this.smsLoginLink = (TextView) buttonFactory.callWith("短信验证码登录", Boolean.FALSE, new ResetPasswordAction(this, 0));
        this.passwordLoginLink = (TextView) buttonFactory.callWith("账号密码登录", Boolean.FALSE, new ResetPasswordAction(this, 1));
        this.forgotPasswordLink = (TextView) buttonFactory.callWith("手机号找回密码", Boolean.FALSE, new ResetPasswordAction(this, 2));
        this.submitButton = (TextView) buttonFactory.callWith("验证并登录", Boolean.TRUE, new ResetPasswordAction(this, 3));
        setOrientation(1);
        setVisibility(8);
        addView(this.smsLoginLink);
        addView(this.passwordLoginLink);
        this.passwordLoginLink.setVisibility(8);
        addView(this.forgotPasswordLink);
        this.formLayout.addView(this.loginPanel);
        this.formLayout.addView(this.newPasswordInput);
        this.formLayout.addView(this.confirmPasswordInput);
        this.formLayout.addView(this.submitButton);
        addView(this.formLayout);
        // Send stays disabled until the bound kind 0 callback reports the view as shown.
        this.loginPanel.setSendEnabled(false);
        AppUtils.bind(this, api, new LoginFormCallback(this, 0));
    }

    /**
     * Restores the children only if setResetMode saved them. The list is matched by index, so
     * formChildren must not change size in between.
     */
    public final void resetForm() {
        this.formLayout.setVisibility(8);
        ArrayList visibilities = this.savedVisibilities;
        if (visibilities != null) {
            Iterator it = this.formChildren.iterator();
            int i = 0;
            while (it.hasNext()) {
                Object child = it.next();
                // Guards against overflow of the int index, which would need more than
                // Integer.MAX_VALUE children.
                if (i < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }
                ((View) child).setVisibility(((Number) visibilities.get(i)).intValue());
                i++;
            }
        }
        // Clearing the saved list lets the next setResetMode capture fresh visibilities.
        this.savedVisibilities = null;
        this.passwordLoginLink.setVisibility(8);
        this.smsLoginLink.setVisibility(0);
        this.forgotPasswordLink.setVisibility(0);
        this.loginPanel.codeInput.getText().clear();
        this.newPasswordInput.getText().clear();
        this.confirmPasswordInput.getText().clear();
    }

    public final void setResetMode(boolean reset) {
        // Ignored while hidden, so the form can't be opened on a hidden view.
        if (!this.shown) {
            return;
        }
        // Visibilities are captured only on the first entry, and switching modes keeps that
        // snapshot so resetForm restores the state before the form opened. For example, children
        // that are VISIBLE and GONE are saved as [0, 8].
        if (this.savedVisibilities == null) {
            List list = this.formChildren;
            Iterable<View> iterable = (Iterable) list;
            ArrayList visibilities = new ArrayList(CollectionUtils.collectionSizeOrDefault((Iterable) iterable));
            for (View view : iterable) {
                visibilities.add(Integer.valueOf(view.getVisibility()));
            }
            this.savedVisibilities = visibilities;
            for (View child : iterable) {
                child.setVisibility(8);
            }
        }
        // Inputs are cleared only on a mode change, so reopening the same mode keeps the typed
        // text.
        if (this.resetMode != reset) {
            this.loginPanel.codeInput.getText().clear();
            this.newPasswordInput.getText().clear();
            this.confirmPasswordInput.getText().clear();
        }
        this.resetMode = reset;
        this.formLayout.setVisibility(0);
        this.passwordLoginLink.setVisibility(0);
        // Reset mode shows both password fields and the SMS link and hides the reset link; the
        // other mode does the reverse.
        this.newPasswordInput.setVisibility(reset ? 0 : 8);
        this.confirmPasswordInput.setVisibility(reset ? 0 : 8);
        this.submitButton.setText(reset ? "确认重置密码" : "验证并登录");
        this.smsLoginLink.setVisibility(reset ? 0 : 8);
        this.forgotPasswordLink.setVisibility(reset ? 8 : 0);
    }
}
