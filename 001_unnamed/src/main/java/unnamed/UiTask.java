/*
 * A Runnable whose kind picks one of several unrelated jobs, with arg0 and arg1 cast to the types
 * that job needs. Kinds 0, 3, 5 and the default do blocking work on the calling thread and hand
 * the outcome on: to a handler, to runOnUiThread, or to a Phaser. Kinds 1, 2 and 4 update screens
 * and are posted with a finished result, often a Failure or a value read through
 * Result.exceptionOrNull. Kinds 2 and 4 first check that the activity is still alive. Missing
 * views or stores go through AppUtils.throwUninitialized.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.DpiTransferActivity;
import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.auth.AuthActivity;
import com.cyvevel.oww.update.AppUpdateActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Phaser;

import org.json.JSONObject;

public final class UiTask implements Runnable {
    public final Object arg0;
    public final Object arg1;
    public final int kind;

    /**
     * A mismatch between kind and argument types shows up only in run, as a ClassCastException.
     */
    public UiTask(Object first, Object second, int kind) {
        this.kind = kind;
        arg0 = first;
        arg1 = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AppUpdateActivity activity = (AppUpdateActivity) arg0;
                File apkPath = (File) arg1;

                Object e = null;

                // The download blocks the current thread, and any Exception is captured so the
                // outcome, null on success, is always posted to the activity's handler.
                try {
                    UpdateMetadata apkInfo = activity.release;
                    ApkDownloader.download(apkInfo.downloadUrl, apkInfo.sha256, apkInfo.fileSize, apkPath, new AuthRequestAdapter(0, activity));
                } catch (Exception ex) {
                    e = ex;
                }

                activity.handler.post(new DispatchTask2(activity, e, 0));
                return;
            }

            case 1: {
                SessionManager session = (SessionManager) arg0;
                AuthTask task = (AuthTask) arg1;
                // Once the session manager is closed the account page is no longer shown.
                if (!session.closed) {
                    AuthActivity authActivity = task.activity;
                    authActivity.showAccountPage("已安全退出账号。");
                    return;
                }
                return;
            }

            case 2: {
                AuthorizationActivity activity = (AuthorizationActivity) arg0;
                Object value = arg1;

                // A destroyed or finishing activity gets no update, since its views may be gone.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    activity.connected = false;
                    TextView tc = activity.connectButton;
                    if (tc != null) {
                        tc.setEnabled(true);
                        activity.refreshStatus();
                        TextView outView = activity.authorizationHint;
                        if (outView != null) {
                            // A null throwable means success; on failure with the permission
                            // granted, the message is prefixed with the authorized notice; without
                            // it, the message replaces the default text unless it is null.
                            Throwable th = Result.exceptionOrNull(value);
                            String eMessage = "连接失败，请检查端口与系统调试授权，或使用电脑授权。";
                            if (th == null) {
                                eMessage = "DPI 已授权。无障碍正在连接，可关闭调试后返回使用。";
                            } else {
                                if (activity.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                                    eMessage = th.getMessage();
                                    if (eMessage == null) {
                                        eMessage = "";
                                    }
                                    eMessage = "DPI 已授权。".concat(eMessage);
                                } else {
                                    String message = th.getMessage();
                                    if (message != null) eMessage = message;
                                }
                            }
                            outView.setText(eMessage);
                            return;
                        }
                        // throw null is reached only if throwUninitialized returns, and then
                        // raises NullPointerException.
                        AppUtils.throwUninitialized("result");
                        throw null;
                    }
                    AppUtils.throwUninitialized("connect");
                    throw null;
                }
                return;
            }

            case 3: {
                DpiTransferActivity activity = (DpiTransferActivity) arg0;
                String cloudId = (String) arg1;

                Object result;
                try {
                    JSONObject raw = (JSONObject) DpiTransferActivity.apiRequest("poll", cloudId, new ArchiveMapper(4));

                    // Any state other than ready yields a Pair with a null file, so the UI side
                    // receives the raw poll response alone.
                    if (!AppUtils.areEqual(raw.optString("state"), "ready")) {
                        result = new Pair(raw, null);
                    } else {
                        // Missing bytes or sha256 fields throw JSONException, which becomes a
                        // Failure like any download error.
                        long size = raw.getLong("bytes");
                        String sha256 = raw.getString("sha256");

                        File file = activity.downloadApk(cloudId, size, sha256);
                        result = new Pair(raw, file);
                    }
                } catch (Throwable ex) {
                    result = new Failure(ex);
                }

                // The Pair or Failure is handed to the UI thread as a TaskRunnable of kind 8,
                // together with the cloud id.
                activity.runOnUiThread(new TaskRunnable(activity, result, cloudId, 8));
                return;
            }

            case 4: {
                MainActivity activity = (MainActivity) arg0;
                // Cleared before the destroyed check, so the flag resets even when the screen is
                // gone.
                activity.updateChecked = false;
                if (!activity.isDestroyed()) {
                    // arg1 is either a DensityInfo or a Failure.
                    if (!(arg1 instanceof Failure)) {
                        DensityInfo density = (DensityInfo) arg1;
                        DpiSettings settingsStore = activity.settings;
                        if (settingsStore != null) {
                            // commit writes synchronously on this thread before the title is
                            // updated.
                            settingsStore.prefs.edit().putInt("physical_dpi", density.physicalDpi).commit();
                            DpiSettings settingsStore2 = activity.settings;
                            if (settingsStore2 != null) {
                                // default_dpi is written only while it is still 0: with current
                                // 400 it becomes 400, and a later current of 360 leaves it at 400.
                                if (settingsStore2.getDefaultDpi() == 0) {
                                    settingsStore2 = activity.settings;
                                    if (settingsStore2 != null) {
                                        settingsStore2.prefs.edit().putInt("default_dpi", density.currentDpi).commit();
                                    } else {
                                        AppUtils.throwUninitialized("settings");
                                        throw null;
                                    }
                                }
                                String body = density.currentDpi + " DPI";
                                TextView textView = activity.titleView;
                                CharSequence text;
                                String textViewText;
                                if (textView != null && (text = textView.getText()) != null) {
                                    textViewText = text.toString();
                                } else {
                                    textViewText = null;
                                }
                                // setText is called only when the text differs, avoiding redundant
                                // updates.
                                if (!AppUtils.areEqual(textViewText, body)) {
                                    TextView textView2 = activity.titleView;
                                    if (textView2 != null) {
                                        textView2.setText(body);
                                    }
                                }
                            } else {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                        } else {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                    }
                    // A failure shows its message, or an empty string, in the title instead of the
                    // density.
                    Throwable result1 = Result.exceptionOrNull(arg1);
                    if (result1 != null) {
                        String result1String = result1.getMessage();
                        String result2 = result1String != null ? result1String : "";
                        TextView textView = activity.titleView;
                        CharSequence text;
                        String textViewText;
                        if (textView != null && (text = textView.getText()) != null) {
                            textViewText = text.toString();
                        } else {
                            textViewText = null;
                        }
                        if (!AppUtils.areEqual(textViewText, result2)) {
                            TextView textView2 = activity.titleView;
                            if (textView2 != null) {
                                textView2.setText(result2);
                            }
                        }
                    }
                    String v = "";
                    DpiSettings settingsStore = activity.settings;
                    if (settingsStore != null) {
                        // Both success and failure reach this point: a stored non-blank error
                        // wins; otherwise the subtitle is built from the default density, the
                        // accessibility flag, cloud verification and the enabled preference.
                        String string = settingsStore.prefs.getString("error", "");
                        if (string == null) string = "";
                        if (!StringUtils.isBlank(string)) {
                            settingsStore = activity.settings;
                            if (settingsStore != null) {
                                v = settingsStore.prefs.getString("error", "");
                                if (v == null) v = "";
                            } else {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                        } else {
                            if ((settingsStore = activity.settings) != null) {
                                int defaultDpi = settingsStore.getDefaultDpi();
                                String str = AppUtils.accessibilityConnected ? "无障碍已连接" : "无障碍未授权";
                                EncryptedLicenseStore cloudClient = activity.cloud;
                                if (cloudClient != null) {
                                    String str2 = cloudClient.isVerified() ? "云控已验证" : "等待云控验证";
                                    DpiSettings settingsStore2 = activity.settings;
                                    if (settingsStore2 != null) {
                                        // With a default of 400 the first line starts with 400;
                                        // the newline puts the cloud state and automation state on
                                        // a second line.
                                        v = "默认 " + defaultDpi + " · " + str + '\n' + str2 + " · " + (settingsStore2.prefs.getBoolean("enabled", false) ? "自动化运行中" : "自动化已停止");
                                    } else {
                                        AppUtils.throwUninitialized("settings");
                                        throw null;
                                    }
                                } else {
                                    AppUtils.throwUninitialized("cloud");
                                    throw null;
                                }
                            } else {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                        }
                        TextView textView2 = activity.subtitleView;
                        String subtitleText = null;
                        if (textView2 != null) {
                            CharSequence text = textView2.getText();
                            if (text != null) {
                                subtitleText = text.toString();
                            }
                        }
                        if (!AppUtils.areEqual(subtitleText, v)) {
                            TextView textView3 = activity.subtitleView;
                            if (textView3 != null) {
                                textView3.setText(v);
                            }
                        }
                        return;
                    }
                    AppUtils.throwUninitialized("settings");
                    throw null;
                }
                return;
            }

            case 5:
                MainActivity activity = (MainActivity) arg0;
                Integer dpi = (Integer) arg1;

                Object result;
                try {
                    DpiSettings settingsStore = activity.settings;
                    if (settingsStore != null) {
                        DisplayDensityController controller = activity.deviceManager;
                        if (controller != null) {
                            int value = controller.getDisplayDensity().currentDpi;

                            // The current density is stored before the change, so it is recorded
                            // even if setDisplayDensity later fails.
                            settingsStore.prefs.edit().putInt("preview_previous", value).commit();
                            settingsStore = activity.settings;
                            if (settingsStore != null) {
                                // The preview window lasts 15000 ms from now, and the refresh
                                // command is sent before the density is changed.
                                settingsStore.setPreviewUntil(System.currentTimeMillis() + 15000L);
                                AppUtils.sendServiceCommand(activity, "refresh");
                                controller = activity.deviceManager;
                                if (controller != null) {
                                    // dpi is unboxed here, so a null arg1 throws
                                    // NullPointerException, which is caught below as a Failure.
                                    controller.setDisplayDensity(dpi);
                                    result = UnitValue.INSTANCE;
                                } else {
                                    AppUtils.throwUninitialized("controller");
                                    throw null;
                                }
                            } else {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                        } else {
                            AppUtils.throwUninitialized("controller");
                            throw null;
                        }
                    } else {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                } catch (Throwable ex) {
                    result = new Failure(ex);
                }

                // Result (Unit) or Failure is posted together with the requested density.
                activity.mainHandler.post(new TaskRunnable(activity, result, dpi, 10));
                return;

            default: {
                AuthInputHandler handler = (AuthInputHandler) arg0;
                Phaser phaser = (Phaser) arg1;

                // The chunk task runs synchronously on this worker thread.
                new DigestChunkTask((ChunkSupplier) handler.target, (ArrayList) handler.extra).run();
                // This arrival is what lets ParallelRunner.runAll move past arriveAndAwaitAdvance
                // once every task has arrived.
                phaser.arriveAndDeregister();
                return;
            }
        }
    }
}
