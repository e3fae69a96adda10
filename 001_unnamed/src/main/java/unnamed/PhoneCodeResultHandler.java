package unnamed;

import org.json.JSONObject;

/**
 * The answer to one phone-code request of PhoneLoginView. An answer for an older request (the view's
 * serial moved on) is dropped; a sent code starts the cooldown (retry_after, default 60 s).
 */
public final class PhoneCodeResultHandler implements Transformer {
    public final PhoneLoginView view;
    public final int serial;

    public PhoneCodeResultHandler(PhoneLoginView view, int serial) {
        this.view = view;
        this.serial = serial;
    }

    @Override
    public Object transform(Object result) {
        if (serial != view.requestSerial) {
            return UnitValue.INSTANCE;
        }
        view.sending = false;
        Object value = ((Result) result).value;
        Throwable error = Result.exceptionOrNull(value);
        if (error == null) {
            JSONObject answer = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
            view.cooldownSeconds = AppUtils.coerceIn(answer.optInt("retry_after", 60), 1, 600);
            view.hintView.setText("验证码已发送，5 分钟内有效。");
            view.handler.removeCallbacks(view.countdownTask);
            view.countdownTask.run();
        } else {
            view.hintView.setText(com.cyvevel.autodpi.auth.AuthActivity.errorMessage(error));
            view.sendCodeButton.setEnabled(view.enabled);
        }
        return UnitValue.INSTANCE;
    }
}
