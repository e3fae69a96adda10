package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvevel.autodpi.DpiAccessibilityService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashSet;

/**
 * Authorizes this app through the device's own adbd on 127.0.0.1: grants WRITE_SECURE_SETTINGS
 * and enables DpiAccessibilityService, keeping the accessibility services already enabled.
 */
public final class AdbAuthorizer {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile Socket socket;
    public volatile Session session;
    public volatile CallbackTask watchdog;
    public volatile boolean closed;

    public AdbAuthorizer(Context context) {
        this.context = context;
    }

    public final void authorizeOnPort(Integer port) throws Exception {
        Socket socket = this.socket = new Socket();
        // The watchdog closes the socket, which ends any wait for a device that never answers.
        watchdog = new CallbackTask(this, socket);
        handler.postDelayed(watchdog, 35000L);
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", port));
            Session session = this.session = new Session(socket, new KeyHolder(context));
            session.connect();
            String permission = "android.permission.WRITE_SECURE_SETTINGS";
            String output = session.shell("pm grant " + context.getPackageName() + " " + permission).trim();
            if (context.checkSelfPermission(permission) != 0) {
                throw new IllegalStateException(output.isEmpty() ? "pm grant 未生效" : output);
            }
            ComponentName service = new ComponentName(context, DpiAccessibilityService.class);
            String current = session.shell("settings get secure enabled_accessibility_services").trim();
            LinkedHashSet<String> services = new LinkedHashSet<>();
            for (String entry : current.split(":")) {
                if (!entry.isEmpty() && !entry.equals("null") && !service.equals(ComponentName.unflattenFromString(entry))) {
                    services.add(entry);
                }
            }
            services.add(service.flattenToShortString());
            session.shell("settings put secure enabled_accessibility_services '" + String.join(":", services) + "'");
            session.shell("settings put secure accessibility_enabled 1");
        } catch (IOException error) {
            if (socket.isClosed() && !closed) {
                throw new IOException("35 秒内未获设备调试授权，请在系统弹窗允许调试后重试。", error);
            }
            // A null message shows the page's connection-failed text.
            throw new IOException((String) null, error);
        } finally {
            handler.removeCallbacks(watchdog);
        }
    }

    /** Closes without writing to the socket, so it is safe on the main thread and when repeated. */
    public final void close() {
        closed = true;
        CallbackTask task = watchdog;
        if (task != null) handler.removeCallbacks(task);
        try {
            Session session = this.session;
            if (session != null) session.close();
            Socket socket = this.socket;
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
