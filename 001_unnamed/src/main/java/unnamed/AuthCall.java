package unnamed;

import org.json.JSONObject;

/** One account operation by name with its JSON parameters (as text), sent the way BackgroundTask2 kind 3 sends it. */
public final class AuthCall implements ResultReceiver {
    public final SessionManager manager;
    public final String operation;
    public final String params;
    public final int kind;

    public AuthCall(SessionManager manager, String operation, String params, int kind) {
        this.manager = manager;
        this.operation = operation;
        this.params = params;
        this.kind = kind;
    }

    @Override
    public Object call() {
        try {
            return new BackgroundTask2(new JSONObject(params), operation, manager, 3).call();
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
