/*
 * Applies the Result of three different asynchronous calls to screen views, with kind choosing the
 * branch and thus how target, view and statusView are cast. Mode 0 rebuilds an AppDpiActivity
 * layout from a session lookup. It shows a login prompt when logged out, otherwise account and
 * import buttons plus one row per imported app with its DPI and a settings button, and it always
 * ends with a back button. Mode 1 handles a registration email send on an AuthActivity and starts
 * a resend countdown. The remaining mode reports unbinding an email. Every branch returns
 * UnitValue.INSTANCE.
 */
package unnamed;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.autodpi.auth.AuthActivity;
import com.cyvevel.autodpi.pack.AppDpiActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class SettingsBinder implements Transformer {
    // Selects which of the three callbacks this instance serves.
    public final int kind;
    public final KeyEvent.Callback target;
    public final TextView statusView;
    public final View view;

    /**
     * Serves modes 1 and above, and the caller supplies kind along with the matching target and
     * view types.
     */
    public SettingsBinder(KeyEvent.Callback target, TextView statusView, TextView view, int kind) {
        this.kind = kind;
        this.target = target;
        this.statusView = statusView;

        this.view = view;
    }

    /**
     * Mode 0 only: target is the activity and view is the container that gets rebuilt.
     */
    public SettingsBinder(AppDpiActivity activity, LinearLayout view, TextView statusView) {
        this.kind = 0;
        this.target = activity;
        this.view = view;
        this.statusView = statusView;
    }

    @Override
    public final Object transform(Object input) {
        int kind = this.kind;
        UnitValue unit = UnitValue.INSTANCE;
        View view = this.view;
        TextView status = this.statusView;
        KeyEvent.Callback target = this.target;
        switch (kind) {
            case 0: {
                AppDpiActivity activity = (AppDpiActivity) target;
                LinearLayout layout = (LinearLayout) view;
                Result entry = (Result) input;
                // A result that arrives after the activity began finishing is dropped, so no views
                // are added to a torn-down screen.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    break;
                }

                // The status view is removed first so that the rebuilt content replaces it in the
                // container.
                layout.removeView(status);
                Object value = entry.value;
                // An Failure is handled the same as having no session, and the expiry check
                // compares epoch seconds.
                AuthSession session = (AuthSession) (value instanceof Failure ? null : value);
                // An expired session is treated as logged out.
                if (session == null || System.currentTimeMillis() / (long)1000 >= session.refreshExpiresAt) {
                    session = null;
                }

                // activity.ui is re-read and null-checked before each use. A null means the field
                // was never set, and throwUninitialized is expected to throw, with throw null as a
                // fallback NullPointerException.
                ViewFactory ui = activity.ui;
                TextView button;
                if (session == null) {
                    if (ui == null) {
                        AppUtils.throwUninitialized("ui");
                        throw null;
                    }

                    ui.addLabel(layout, "登录 Example 统一账号后即可导入应用和设置 DPI。");
                    ui = activity.ui;
                    if (ui == null) {
                        AppUtils.throwUninitialized("ui");
                        throw null;
                    }

                    button = ui.createButton("登录 Example 统一账号", true, new AppDpiButtonAction(activity, 2));
                    layout.addView((View) button);
                } else {
                    if (ui == null) {
                        AppUtils.throwUninitialized("ui");
                        throw null;
                    }

                    button = ui.createButton("账号 · ".concat(session.user.displayName), false, new AppDpiButtonAction(activity, 3));
                    layout.addView((View) button);
                    ui = activity.ui;
                    if (ui == null) {
                        AppUtils.throwUninitialized("ui");
                        throw null;
                    }

                    button = ui.createButton("导入 APK", true, new AppDpiButtonAction(activity, 4));
                    layout.addView((View) button);
                    ApkImporter library = activity.library;
                    if (library == null) {
                        AppUtils.throwUninitialized("library");
                        throw null;
                    }

                    // Every preference key is treated as a record key, and a null from loadRecord
                    // skips that key, so keys without a record produce no row.
                    Iterable keys = library.prefs.getAll().keySet();
                    ArrayList found = new ArrayList<>();

                    for (String key : (Iterable<String>) keys) {
                        DpiApp element = library.loadRecord(key);
                        if (element != null) {
                            found.add(element);
                        }
                    }

                    // sortedWith returns a new sorted list and leaves found untouched. An empty
                    // result adds a placeholder label instead of rows.
                    List sorted = kotlin.collections.CollectionsKt.sortedWith(found, new ComparatorKind(4));
                    if (sorted.isEmpty()) {
                        ui = activity.ui;
                        if (ui == null) {
                            AppUtils.throwUninitialized("ui");
                            throw null;
                        }

                        ui.addLabel(layout, "还没有导入应用");
                    }

                    for (DpiApp e : (List<DpiApp>) sorted) {
                        LinearLayout row = new LinearLayout(activity);
                        // 16 is Gravity.CENTER_VERTICAL, which lines up the app button and the
                        // settings button within the row.
                        row.setGravity(16);
                        ui = activity.ui;
                        if (ui == null) {
                            AppUtils.throwUninitialized("ui");
                            throw null;
                        }

                        TextView label = ui.createButton(e.label + "\n" + e.dpi + " DPI", false, new DpiTask(activity, e, 0));
                        // Width 0 with weight 1 and WRAP_CONTENT height (-2) lets the app button
                        // take all the width that the fixed 48dp settings button leaves.
                        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
                        ui = activity.ui;
                        if (ui == null) {
                            AppUtils.throwUninitialized("ui");
                            throw null;
                        }

                        int top = ui.dp(6);
                        ui = activity.ui;
                        if (ui == null) {
                            AppUtils.throwUninitialized("ui");
                            throw null;
                        }

                        int right = ui.dp(7);
                        ui = activity.ui;
                        if (ui == null) {
                            AppUtils.throwUninitialized("ui");
                            throw null;
                        }

                        // The margins are in dp converted by ui.dp: 6 on top, 7 on the right to
                        // separate the button from the settings button, and 5 at the bottom.
                        params.setMargins(0, top, right, ui.dp(5));
                        row.addView((View) label, params);
                        ui = activity.ui;
                        if (ui == null) {
                            AppUtils.throwUninitialized("ui");
                            throw null;
                        }

                        // Both buttons wrap the same DpiApp in a DpiTask, told apart by the last
                        // argument, 0 or 1.
                        View settings = ui.createButton("设置", false, new DpiTask(activity, e, 1));
                        settings.setContentDescription("设置 " + e.label + " 的 DPI");
                        ui = activity.ui;
                        if (ui == null) {
                            AppUtils.throwUninitialized("ui");
                            throw null;
                        }

                        int width = ui.dp(48);
                        ViewGroup.MarginLayoutParams settingsParams = new LinearLayout.LayoutParams(width, -2);
                        ui = activity.ui;
                        if (ui == null) {
                            AppUtils.throwUninitialized("ui");
                            throw null;
                        }

                        top = ui.dp(6);
                        ui = activity.ui;
                        if (ui == null) {
                            AppUtils.throwUninitialized("ui");
                            throw null;
                        }

                        settingsParams.setMargins(0, top, 0, ui.dp(5));
                        row.addView(settings, settingsParams);
                        layout.addView((View) row);
                    }
                }

                // The back button is appended in both the logged-out and the logged-in layouts.
                ViewFactory backUi = activity.ui;
                if (backUi == null) {
                    AppUtils.throwUninitialized("ui");
                    throw null;
                }

                button = backUi.createButton("返回", false, new AppDpiButtonAction(activity, 5));
                layout.addView((View) button);
                break;
            }
            case 1: {
                AuthActivity authActivity = (AuthActivity) target;
                TextView sendView = (TextView) view;
                Result result = (Result) input;
                // Results are applied only while screen is 3; otherwise they are ignored and the
                // views are left untouched.
                if (authActivity.screen == 3) {
                    Object value = result.value;
                    if (!(value instanceof Failure)) {
                        RegistrationEmailResult sent = (RegistrationEmailResult) value;
                        String message = StringUtils.concatThree("验证码已发送至 ", sent.maskedEmail, "。");
                        int color = AuthActivity.colorSuccess;
                        status.setText((CharSequence) message);
                        status.setTextColor(color);
                        int retryAfter = sent.retryAfterSeconds;
                        // Pending callbacks and messages tagged with AuthActivity.homeToken are
                        // removed before the countdown is started.
                        authActivity.handler.removeCallbacksAndMessages(AuthActivity.homeToken);
                        // The deadline is in uptime milliseconds: retryAfter 60 at now 10000 gives
                        // 10000 + 60 * 1000 = 70000. The int from coerceIn (bounds 1 and 600) is
                        // widened to long by the multiplication.
                        long now = SystemClock.uptimeMillis();
                        (new CountdownTicker(authActivity, now
                                + AppUtils.coerceIn(retryAfter, 1, 600) * (long) 1000, sendView))
                                .run();
                    }

                    // The send view is re-enabled and made opaque only on failure; on success its
                    // state is left to the CountdownTicker that received it.
                    Throwable error = Result.exceptionOrNull(value);
                    if (error != null) {
                        sendView.setEnabled(true);
                        sendView.setAlpha(1.0F);
                        String message = AuthActivity.messageOf(error);
                        int color = AuthActivity.colorError;
                        status.setText((CharSequence) message);
                        status.setTextColor(color);
                    }
                }
                break;
            }
            default: {
                // Remaining modes: target is the email input and view is the account display.
                EditText field = (EditText) target;
                TextView accountView = (TextView) view;
                Object value = ((Result) input).value;
                if (!(value instanceof Failure)) {
                    // On success the returned JSONObject refreshes the account view, the input is
                    // cleared and a confirmation is shown.
                    AppUtils.showAccountInfo(accountView, (JSONObject) value);
                    field.getText().clear();
                    status.setText((CharSequence) "已解除邮箱绑定。");
                }

                Throwable error = Result.exceptionOrNull(value);
                if (error != null) {
                    // A failure without a message falls back to a fixed unbinding-failed text.
                    String message = error.getMessage();
                    status.setText((CharSequence) (message == null ? "解绑失败" : message));
                }
            }
        }

        // Every branch, including the early break for a finishing activity, ends here with the
        // Unit value.
        return unit;
    }
}
