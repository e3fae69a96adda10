/*
 * Validates the phone-login form and, when it passes and a current password is entered, sends a
 * bind_complete request through the adapter with the phone, code and password. Otherwise the
 * validation message, or a prompt for the password, goes to the presenter's hint view. The reply
 * is handled by a BindCompleteCallback built with the same views.
 */
package unnamed;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class PhoneBindTask implements ResultReceiver {
	public final PhoneLoginView presenter;
	public final EditText passwordInput;
	public final AuthCallbackAdapter adapter;
	public final TextView statusView;
	public final TextView errorView;
	
	public PhoneBindTask(AuthCallbackAdapter adapter, PhoneLoginView presenter, EditText passwordInput, TextView statusView, TextView errorView){
		super();
		this.presenter = presenter;
		this.passwordInput = passwordInput;
		this.adapter = adapter;
		this.statusView = statusView;
		this.errorView = errorView;
	}
	
	@Override
	public final Object call() {
		// JSONObject.put declares the checked JSONException, which call() cannot declare, so
		// everything is caught and rethrown unwrapped.
		try {
			PhoneLoginView view = this.presenter;
			String error = view.validationError();
			if (error == null) {
				CharSequence password = this.passwordInput.getText();
				// This is reached only when there is no validation error, so an empty password
				// shows the password prompt rather than null.
				if (password != null && password.length() != 0) {
					JSONObject params = (new JSONObject())
							.put("phone", view.getPhone())
							.put("phone_code", view.getCode())
							.put("current_password", this.passwordInput.getText().toString());

					BindCompleteCallback callback = new BindCompleteCallback(this.passwordInput, view, this.statusView, this.errorView, 1);
					this.adapter.callWith("bind_complete", params, callback);
					return UnitValue.INSTANCE;
				}
			}

			view.hintView.setText(error == null ? "请先输入当前账号密码。" : error);
			return UnitValue.INSTANCE;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows the original throwable (including checked JSON errors) without wrapping it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
