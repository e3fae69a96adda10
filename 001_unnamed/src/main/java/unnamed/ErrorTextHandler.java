/*
 * Takes a Result from an account request. A success value goes to AppUtils.setResultText together
 * with both views. A failure puts the exception's message into the error view, or a fixed fallback
 * text when that message is null. Either way the method returns UnitValue.INSTANCE.
 */
package unnamed;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * Shows a Result's outcome in two text views. Both mode branches behave the same.
 */
public final class ErrorTextHandler implements Transformer {
    public final int mode;
    public final TextView errorView;
    public final TextView infoView;

    public ErrorTextHandler(TextView errorView, TextView infoView, int mode) {
        this.mode = mode;
        this.errorView = errorView;
        this.infoView = infoView;
    }

    @Override
    public final Object transform(Object result) {
        int currentMode = this.mode;
        UnitValue unit = UnitValue.INSTANCE;
        // Fallback text shown when the failure's exception has no message.
        String errorMessage = "暂时无法读取账号信息";

        TextView info = this.infoView;
        TextView error = this.errorView;

        // Any value that is not an Failure must be a JSONObject, or the cast below fails.
        Result wrapper = (Result) result;

        switch (currentMode) {
            case 0:
                Object rawResult0 = wrapper.value;
                // A value that is not a Failure is handed on as the success JSON; the failure path
                // below uses exceptionOrNull instead.
                if (!(rawResult0 instanceof Failure)) {
                    AppUtils.setResultText(error, info, (JSONObject) rawResult0);
                }

                Throwable exception0 = Result.exceptionOrNull(rawResult0);
                if (exception0 != null) {
                    // For example, an exception whose getMessage returns null makes the error view
                    // show the fallback text.
                    String msg = exception0.getMessage();
                    if (msg == null) {
                        msg = errorMessage;
                    }
                    error.setText(msg);
                }
                return unit;

            default:
                Object rawResult1 = wrapper.value;
                if (!(rawResult1 instanceof Failure)) {
                    AppUtils.setResultText(error, info, (JSONObject) rawResult1);
                }

                Throwable exception1 = Result.exceptionOrNull(rawResult1);
                if (exception1 != null) {
                    String msg = exception1.getMessage();
                    if (msg == null) {
                        msg = errorMessage;
                    }
                    error.setText(msg);
                }
                return unit;
        }
    }
}
