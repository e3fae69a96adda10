/*
 * Runs one of four small jobs chosen by an integer tag, with the job's single argument in payload:
 * tag 0 invokes a ResultReceiver, tag 1 closes a socket, tag 2 reads the display density and posts
 * the outcome back to MainActivity's handler as a DispatchTask2 with tag 4, and any other tag
 * refreshes a ProActivity's entitlements.
 */
package unnamed;

import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.ProActivity;

import java.net.Socket;

public final class CallbackTask implements Runnable {
    public final int tag;
    public final Object payload;

    public CallbackTask(int tag, Object payload) {
        this.tag = tag;
        this.payload = payload;
    }

    /**
     * The authorizer argument is not stored; only the socket is kept, and the tag is fixed at 1 so
     * that run closes it.
     */
    public CallbackTask(AdbAuthorizer authorizer, Socket socket) {
        this.tag = 1;
        this.payload = socket;
    }

    @Override
    public final void run() {
        // Each tag casts payload to a different type, so the tag and payload must be paired as run
        // expects or the cast throws ClassCastException.
        switch (this.tag) {
            case 0: {
                ResultReceiver callback = (ResultReceiver) this.payload;
                callback.call();
                return;
            }
            case 1: {
                Socket socket = (Socket) this.payload;
                try {
                    socket.close();
                } catch (Throwable ignored) {
                    // closing is best effort
                }
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) this.payload;
                Object result;
                try {
                    DisplayDensityController controller = mainActivity.deviceManager;
                    if (controller == null) {
                        AppUtils.throwUninitialized("controller");
                        throw null;
                    }
                    result = controller.getDisplayDensity();
                } catch (Throwable th) {
                    // Failures, including a missing controller, are wrapped in Failure, so
                    // DispatchTask2 tag 4 always runs and clears updateChecked.
                    result = new Failure(th);
                }
                // Tag 4 in DispatchTask2 consumes either a DensityInfo or a Failure.
                mainActivity.handler.post(new DispatchTask2(mainActivity, result, 4));
                return;
            }
            default: {
                ProActivity proActivity = (ProActivity) this.payload;
                int defaultValue = ProActivity.DEFAULT_MODE;
                proActivity.refreshEntitlements();
                return;
            }
        }
    }
}
