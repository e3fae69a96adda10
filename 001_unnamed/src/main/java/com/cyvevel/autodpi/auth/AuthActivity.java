/*
 * Runs the account and sign-in screens, building each one in code and replacing the whole content
 * view on every change. Network work goes through SessionManager.execute, which takes a callback
 * object and a request action; the callbacks report back by calling this activity's public methods
 * and reading or writing its public fields. onCreate shows a verifying notice and then loads
 * config; onResume either re-verifies a logged-in session or loads config again. Handler tokens
 * group delayed work so onPause, back navigation and page changes can cancel it. A stored
 * CloudPolicy in appStatus takes precedence in showAccountPage and back handling.
 */
package com.cyvevel.autodpi.auth;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import com.cyvevel.autodpi.R;

import java.util.List;
import java.util.regex.Pattern;

import unnamed.ActionClickListener;
import unnamed.ResultReceiver;
import unnamed.PollAction;
import unnamed.AuthActivityTask;
import unnamed.AuthFlowTask;
import unnamed.AuthFormClickListener;
import unnamed.SessionManager;
import unnamed.AuthResultCallback;
import unnamed.AuthRequestAction;
import unnamed.CheckedChangeHandler;
import unnamed.CrossAppSource;
import unnamed.DialogClickListener;
import unnamed.DialogDismissListener;
import unnamed.DialogShowListener;
import unnamed.DispatchTask2;
import unnamed.FullscreenActivity;
import unnamed.ServiceTask;
import unnamed.ApiException;
import unnamed.ApiClient;
import unnamed.AuthSession;
import unnamed.CloudPolicy;
import unnamed.SignUpClickListener;
import unnamed.PatternHolder;
import unnamed.StringUtils;
import unnamed.UserProfile;

public final class AuthActivity extends FullscreenActivity
{
    /**
     * onActivityResult ignores any result whose request code differs from this one; the same value
     * is also published as requestCode.
     */
    private static final int REQUEST_CROSS_APP_AUTH = 7103;

    /**
     * Palette is public so the helper classes can read the same colours; notice boxes reuse these
     * as both text colour and tinted background.
     */
    public static final int BLACK = Color.rgb(28, 28, 30);
    public static final int INPUT = Color.rgb(44, 44, 46);
    public static final int TEXT = Color.rgb(255, 255, 255);
    public static final int MUTED = Color.rgb(184, 184, 190);
    public static final int HINT = Color.rgb(105, 105, 112);
    public static final int ACCENT = Color.rgb(77, 181, 255);
    public static final int GREEN = Color.rgb(0, 199, 119);
    public static final int AMBER = Color.rgb(255, 202, 102);
    public static final int ERROR = Color.rgb(255, 132, 148);
    // Names the helper classes read these colours by; colorSurface is their class-init marker.
    public static final int colorSurface = BLACK, marker = BLACK, textColor = TEXT, accentColor = ACCENT, errorColor = ERROR, warningColor = AMBER;
    public static final int colorText = TEXT, colorAccent = ACCENT, colorError = ERROR, colorWarning = AMBER, colorSuccess = GREEN, requestCode = REQUEST_CROSS_APP_AUTH;

    static
    {
        // 计算结果未被使用
        Color.rgb(31, 111, 199);
    }

    /**
     * Each token tags the Runnables posted to handler, so removeCallbacksAndMessages(token)
     * cancels one group and leaves the others queued. gateToken shares UPDATE_TOKEN, so removing
     * UPDATE_TOKEN cancels both groups.
     */
    public static final Object POLL_TOKEN = new Object();
    public static final Object RESULT_TOKEN = new Object();
    public static final Object UPDATE_TOKEN = new Object();
    public static final Object REGISTER_TOKEN = new Object();
    // The same tokens under the names the helper classes post with.
    public static final Object qrToken = POLL_TOKEN, resultToken = RESULT_TOKEN, updateToken = UPDATE_TOKEN, gateToken = UPDATE_TOKEN, homeToken = REGISTER_TOKEN;

    /**
     * Bound to the main looper, so every posted poll or update runs on the UI thread and can touch
     * views directly.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created in onCreate before any screen reads sessionStore, and released in onDestroy.
     */
    public SessionManager repository;
    /**
     * showAppStatus keeps the shown dialog here and refuses to build a second one while it is
     * still showing.
     */
    public AlertDialog currentDialog;

    /**
     * ticket drives launchNextTarget; it is set to null when the user cancels or every candidate
     * host has failed.
     */
    public String ticket;
    /**
     * The QR ticket being polled; schedulePoll returns without posting anything when it is null,
     * so clearing it stops further polls.
     */
    public String pendingTicket;
    /**
     * Once set, showAccountPage and onBackPressed show the policy again instead of navigating.
     */
    public CloudPolicy appStatus;
    public int screen = 1; // 1=账号，3=注册，4=扫码登录
    /**
     * Delay onResume passes to schedulePoll to restart QR polling that onPause cancelled.
     */
    public int pollDelaySeconds = 2;

    /**
     * Starts empty, so a launch before candidates are filled in finds size() == 0 and clears
     * ticket at once.
     */
    public List<CrossAppSource> targetActivities = java.util.Collections.EMPTY_LIST;
    /**
     * Index of the next candidate host to try; it only moves forward.
     */
    public int targetIndex;

    public boolean resumed;
    /**
     * Guard for requestAuthTicket: nothing in this class sets it back to false.
     */
    public boolean authRequested;
    /**
     * Set while a session check is running, so verifySession does not start a second one.
     */
    public boolean verifying;
    public boolean loggedIn;
    /**
     * Guard for loadConfig: it stops onCreate and the onResume that follows from both sending a
     * config request.
     */
    public boolean loadingConfig;

    @Override
    public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Must come before showVerifying and loadConfig, because the later screens and requests
        // use repository.
        repository = new SessionManager(this);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
        if (controller != null)
        {
            // Both system bars are hidden; with this behaviour a swipe shows them briefly and they
            // hide again.
            controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        // Mask 3 has bit 1 set, so the fixed signature-and-policy text is shown and the null
        // message is never used.
        showVerifying(this, null, 3);
        // Without a client key the screen becomes a warning notice with a retry button, and no
        // config request is made.
        if (!ApiClient.isClientKeyConfigured()) {
            showNotice("此构建未配置统一云控，无法继续使用。", true);
            return;
        }
        loadConfig();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        resumed = true;
        // A logged-in user gets a session check on each return to the foreground; otherwise config
        // loading is tried again, and loadConfig's guards stop any duplicate request.
        if (loggedIn) {
            verifySession();
        } else {
            loadConfig();
        }
        // onPause removed the pending poll, so it is posted again only if the QR screen is still
        // showing with a ticket.
        if (screen == 4 && pendingTicket != null) schedulePoll(pollDelaySeconds);
    }

    @Override
    public final void onPause()
    {
        resumed = false;
        // Poll, result and update callbacks stay cancelled while paused; REGISTER_TOKEN work is
        // left queued.
        handler.removeCallbacksAndMessages(POLL_TOKEN);
        handler.removeCallbacksAndMessages(RESULT_TOKEN);
        handler.removeCallbacksAndMessages(UPDATE_TOKEN);
        // Cleared so the verifySession call in the next onResume can start a fresh check.
        verifying = false;
        super.onPause();
    }

    @Override
    public final void onDestroy()
    {
        // A null token removes every callback and message on this handler, whatever token it was
        // posted with.
        handler.removeCallbacksAndMessages(null);
        repository.release();
        super.onDestroy();
    }

    @Override
    public final void onBackPressed()
    {
        // Checked in order: an active policy shows its dialog again; before login, finishAffinity
        // closes every activity in the task; on the account page the activity finishes; any other
        // page drops the QR ticket and polls and returns to the account page.
        if (appStatus != null) showAppStatus(appStatus);
        else if (!loggedIn) finishAffinity();
        else if (screen == 1) finish();
        else { pendingTicket = null; handler.removeCallbacksAndMessages(POLL_TOKEN); showAccountPage(null); }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CROSS_APP_AUTH) return;
        if (resultCode != RESULT_OK)
        {
            // A failed result marked link_unavailable moves on to the next candidate; any other
            // failure or a cancel gives up on the cross-app flow.
            if (data != null && data.getBooleanExtra("link_unavailable", false))
            {
                // 目标应用不可用该链路时，尝试下一个候选宿主。
                targetIndex += 1;
                launchNextTarget();
                return;
            }
            ticket = null;
            // Clearing ticket first means a later launchNextTarget call returns at once.
            showAccountPage(null);
            return;
        }
        final String value = ticket;
        if (value != null)
        {
            // The holder is filled with the task after it is built, so the running PollAction can
            // reach itself through the holder it was given.
            PatternHolder holder = new PatternHolder();
            PollAction task = new PollAction(this, value, holder);
            holder.value = task;
            task.run();
        }
    }

    public final void loadConfig()
    {
        // Nothing is sent while a load is in flight, after login, or without a client key.
        if (loadingConfig || loggedIn || !ApiClient.isClientKeyConfigured()) return;
        loadingConfig = true;
        repository.execute(new AuthActivityTask(this, 2), new AuthRequestAction(repository, 4));
    }

    public final void verifySession()
    {
        // verifying is set before the request, and refreshSession clears it again if the session
        // has disappeared by then.
        if (loggedIn && !verifying && repository.sessionStore.current() != null)
        {
            verifying = true;
            refreshSession(false);
        }
    }

    /**
     * Unlike verifySession this ignores the verifying flag, so callers can force a check; the flag
     * is passed to AuthResultCallback unchanged.
     */
    public final void refreshSession(final boolean retryIndulgently)
    {
        if (!loggedIn || repository.sessionStore.current() == null) {
            verifying = false;
            return;
        }
        repository.execute(new AuthResultCallback(this, retryIndulgently), new AuthRequestAction(repository, 2));
    }

    public final void requestAuthTicket()
    {
        // No ticket is requested when a session already exists or when a request was already made.
        if (authRequested || repository.sessionStore.current() != null
                || !ApiClient.isClientKeyConfigured()) return;
        authRequested = true;
        repository.execute(new AuthActivityTask(this, 5), new AuthRequestAction(repository, 0));
    }

    public final void schedulePoll(int seconds)
    {
        // The ticket is read now and handed to DispatchTask2, so each poll stays tied to the
        // ticket that was current when it was scheduled.
        final String value = pendingTicket;
        if (value == null) return;
        // Removing earlier polls first leaves at most one poll queued under POLL_TOKEN.
        handler.removeCallbacksAndMessages(POLL_TOKEN);
        // Values below one second are raised to one; for example 0 fires 1000 ms after
        // uptimeMillis and 5 fires 5000 ms after it.
        final int delay = seconds < 1 ? 1 : seconds;
        handler.postAtTime(
                new DispatchTask2(this, value, 1),
                POLL_TOKEN,
                SystemClock.uptimeMillis() + (long) delay * 1000L);
    }

    /**
     * Tries the candidate hosts one after another by recursion. For example, with three candidates
     * where the first throws ActivityNotFoundException, index 1 is launched next; if all three
     * fail, the index reaches 3, ticket is cleared and no screen changes.
     */
    public final void launchNextTarget()
    {
        final String value = ticket;
        if (value == null) return;
        if (targetIndex >= targetActivities.size()) {
            ticket = null;
            return;
        }
        CrossAppSource target = targetActivities.get(targetIndex);
        // The explicit component plus the ticket extra lets the host activity know which request
        // it is answering.
        Intent intent = new Intent()
                .setClassName(target.packageName, target.className)
                .putExtra("target_app_id", "com.example.autodpi")
                .putExtra("target_display_name", "AUTO_DPI")
                .putExtra("ticket", value);
        try
        {
            // The result comes back through onActivityResult, which may call this method again
            // with a higher index.
            startActivityForResult(intent, REQUEST_CROSS_APP_AUTH);
        }
        catch (ActivityNotFoundException | SecurityException ex)
        {
            targetIndex += 1;
            launchNextTarget();
        }
    }

    public final void showAccountPage(String notice)
    {
        // A stored policy, or not being logged in yet, replaces this page with the dialog or the
        // verifying notice.
        if (appStatus != null) { showAppStatus(appStatus); return; }
        if (!loggedIn) {
            showVerifying(this, null, 3);
            return;
        }
        screen = 1;
        pendingTicket = null;
        // Clears any queued QR polls and register-page work so it cannot fire after leaving those
        // pages.
        handler.removeCallbacksAndMessages(POLL_TOKEN);
        handler.removeCallbacksAndMessages(REGISTER_TOKEN);

        LinearLayout root = createHeader("账号与登录", "ACME 统一账号");
        if (!ApiClient.isClientKeyConfigured()) {
            root.addView(createNoticeBox("此调试构建尚未配置启动密钥，联网认证不可用。生产构建门禁会阻止缺少密钥的发布包。", AMBER));
        }
        // A notice is shown only if it is non-null and not blank.
        if (notice != null && !StringUtils.isBlank(notice)) {
            root.addView(createNoticeBox(notice, ACCENT));
        }

        AuthSession session = repository.sessionStore.current();
        // With no session the page offers three ways to sign in; otherwise it shows a profile card
        // with options to re-check or log out.
        if (session == null) {
            LinearLayout card = createCard();
            card.addView(createHeadline("◎", ACCENT));
            card.addView(createTitleView("尚未登录"));
            card.addView(createBodyText("可直接登录或在手表注册账号，也可让手机扫描二维码完成授权。"));
            root.addView(card);
            root.addView(createIconButton("账号密码登录", true, R.drawable.ic_account_login, new AuthActivityTask(this, 8)));
            root.addView(createIconButton("注册新账号", false, R.drawable.ic_account_register, new AuthActivityTask(this, 11)));
            root.addView(createIconButton("手机扫描登录", false, R.drawable.ic_phone_connection, new AuthActivityTask(this, 12)));
        } else {
            UserProfile user = session.user;
            String name = user.displayName;
            LinearLayout card = createCard();
            // The avatar is the first character of the display name, e.g. "Alice" gives "A"; a
            // blank name falls back to "S".
            String first = StringUtils.take(name, 1);
            String avatarText = StringUtils.isBlank(first) ? "S" : first;
            card.addView(createHeadline(avatarText, GREEN));
            card.addView(createTitleView(name));
            card.addView(createBodyText("@" + user.username));
            String email = user.emailMasked;
            card.addView(createBodyText(email != null
                    ? "邮箱：" + email + (user.emailVerified ? "（已验证）" : "") : "未绑定邮箱"));
            // Only the first 8 characters of the session id are shown, followed by an ellipsis.
            card.addView(createBodyText("本应用会话：" + StringUtils.take(session.sessionId, 8) + "…"));
            root.addView(card);
            root.addView(createNoticeBox("账号已登录。应用处于前台时每 30 秒验证一次；如果同账号在本应用的另一台设备登录，本设备会自动退出。", GREEN));
            root.addView(createButton("↻  立即验证登录状态", true, new AuthActivityTask(this, 13)));
            root.addView(createButton("退出当前账号", false, new AuthActivityTask(this, 14)));
        }
        root.addView(createNoticeBox("禁止共享账号。同一账号在同一应用仅保留一个设备授权令牌；不同 ACME 应用之间互不影响。", AMBER));
        root.addView(createButton("‹  返回应用", false, new AuthActivityTask(this, 15)));
        showScreen(root, false);
    }

    public final void showQrLogin()
    {
        // Sets screen to 4 first so onResume knows to restart polling; pendingTicket stays null
        // until a ticket arrives.
        screen = 4;
        pendingTicket = null;
        LinearLayout root = createHeader("手机扫描登录", "二维码将在 5 分钟后失效");
        TextView status = createBodyText("正在生成一次性授权二维码…");
        status.setGravity(Gravity.CENTER);
        root.addView(status);
        root.addView(createButton("‹  返回", false, new AuthActivityTask(this, 1)));
        showScreen(root, false);
        // The status view is handed to AuthFlowTask so the request's outcome can be written into
        // this screen in place.
        repository.execute(new AuthFlowTask(this, status, 0), new AuthRequestAction(repository, 0));
    }

    public final void showRegisterPage()
    {
        screen = 3;
        pendingTicket = null;
        handler.removeCallbacksAndMessages(POLL_TOKEN);
        handler.removeCallbacksAndMessages(REGISTER_TOKEN);
        LinearLayout root = createHeader("注册账号", "仅账号和密码即可，邮箱可选");
        EditText username = createInputField("账号（3–32 位字母或数字）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
        username.setSingleLine(true);
        username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        username.setAutofillHints("newUsername");
        EditText password = createInputField("密码（至少 6 个字符）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setSingleLine(true); password.setAutofillHints("newPassword");
        EditText confirm = createInputField("再次输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirm.setSingleLine(true); confirm.setAutofillHints("newPassword");
        root.addView(username); root.addView(password); root.addView(confirm);

        // The email fields start GONE; CheckedChangeHandler receives the section so toggling the
        // checkbox can change its visibility.
        LinearLayout emailSection = new LinearLayout(this); emailSection.setOrientation(LinearLayout.VERTICAL); emailSection.setVisibility(View.GONE);
        EditText email = createInputField("邮箱地址", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setSingleLine(true); email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        EditText code = createInputField("6 位验证码", InputType.TYPE_CLASS_NUMBER);
        code.setSingleLine(true); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // Zero width with weight 1 lets the code field take all the row width left beside the 96
        // dp send button.
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(0, dp(42), 1.0f);
        codeParams.setMarginEnd(dp(3)); code.setLayoutParams(codeParams);
        // createButton installs a click listener for ServiceTask(0); the setOnClickListener call
        // further down replaces it, because a view holds only one click listener.
        TextView sendCode = createButton("发送验证码", false, new ServiceTask(0));
        sendCode.setTag("oww-register-email-button");
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(96), dp(42));
        buttonParams.setMarginStart(dp(3)); sendCode.setLayoutParams(buttonParams);
        LinearLayout codeRow = new LinearLayout(this); codeRow.setOrientation(LinearLayout.HORIZONTAL); codeRow.setGravity(Gravity.CENTER_VERTICAL);
        codeRow.addView(code); codeRow.addView(sendCode); codeRow.setLayoutParams(buildLayoutParams(MATCH_PARENT, 48, 3, 3));
        emailSection.addView(email); emailSection.addView(codeRow);
        CheckBox checkbox = new CheckBox(this); checkbox.setText("绑定邮箱（可选）"); checkbox.setTextSize(13); checkbox.setTextColor(TEXT);
        checkbox.setButtonTintList(ColorStateList.valueOf(ACCENT)); checkbox.setPadding(dp(8), dp(3), dp(8), dp(3)); checkbox.setLayoutParams(buildLayoutParams(MATCH_PARENT, 38, 3, 2));
        checkbox.setOnCheckedChangeListener(new CheckedChangeHandler(emailSection, 0));
        root.addView(checkbox); root.addView(emailSection);

        // The status line and the send button carry tags, which give other code a way to look them
        // up by tag.
        TextView status = createBodyText(""); status.setGravity(Gravity.CENTER); status.setTag("oww-register-status"); root.addView(status);
        sendCode.setOnClickListener(new AuthFormClickListener(username, email, this, status, sendCode));
        LinearLayout submit = createIconButton("创建并登录", true, R.drawable.ic_account_register, new ServiceTask(0));
        // The submit listener receives every field, the checkbox and the status line, so it reads
        // the whole form when clicked.
        submit.setOnClickListener(new SignUpClickListener(username, password, confirm, checkbox, email, code, this, status, submit));
        root.addView(submit);
        root.addView(createButton("‹  返回", false, new AuthActivityTask(this, 6)));
        showScreen(root, false);
    }

    public final void showNotice(String message, boolean warning)
    {
        LinearLayout root = createHeader("账号安全校验", "AUTO_DPI");
        // A warning uses amber and adds a retry button; an informational notice uses the accent
        // colour and has no button.
        root.addView(createNoticeBox(message, warning ? AMBER : ACCENT));
        if (warning) root.addView(createButton("重新校验", true, new AuthActivityTask(this, 0)));
        showScreen(root, true);
    }

    public static void showVerifying(AuthActivity activity, String message, int mask)
    {
        // Bit 1 of mask picks the fixed verification text and ignores message: mask 3 shows the
        // fixed text, while showAppStatus passes 2 so its message is shown.
        activity.showNotice((mask & 1) != 0 ? "正在校验发布签名与云控策略" : message, false);
    }

    public final void showScreen(LinearLayout content, boolean centered)
    {
        // Builds a new view tree on every call, so state held in the views of the previous screen
        // is lost.
        FrameLayout framer = new FrameLayout(this);
        framer.setBackgroundColor(Color.BLACK);
        // 底部额外留出屏幕高度的一半作为滚动余量。
        int bottomExtra = getResources().getDisplayMetrics().heightPixels / 2;
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setVerticalScrollBarEnabled(!centered);
        // The top padding of 25 or 28 dp keeps content clear of the 25 dp clock strip that is
        // overlaid at the top.
        if (centered) scroll.setPadding(dp(12), dp(25), dp(12), dp(8) + bottomExtra);
        else scroll.setPadding(dp(12), dp(28), dp(12), dp(24) + bottomExtra);
        // With clipping off, content stays visible while it scrolls through the padded area.
        scroll.setClipToPadding(false);
        scroll.addView(content, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        framer.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        TextClock clock = new TextClock(this);
        clock.setFormat12Hour("HH:mm");
        clock.setFormat24Hour("HH:mm");
        clock.setGravity(Gravity.CENTER);
        clock.setIncludeFontPadding(false);
        clock.setTextSize(12);
        clock.setTextColor(TEXT);
        clock.setBackgroundColor(Color.BLACK);
        framer.addView(clock, new FrameLayout.LayoutParams(MATCH_PARENT, dp(25), Gravity.TOP));
        setContentView(framer);
    }

    public final void showAppStatus(CloudPolicy status)
    {
        // Ends the login state and cancels update work and QR polling, then stores the policy so
        // later navigation shows it again.
        if (isFinishing() || isDestroyed()) return;
        loggedIn = false;
        loadingConfig = false;
        verifying = false;
        handler.removeCallbacksAndMessages(UPDATE_TOKEN);
        pendingTicket = null;
        handler.removeCallbacksAndMessages(POLL_TOKEN);
        appStatus = status;
        String message = status.message;
        boolean updateRequired = status.updateRequired;
        String reason = status.reason;
        // Mask 2 leaves bit 1 clear, so the screen behind the dialog shows the policy message, or
        // the default text when the message is blank.
        showVerifying(this, StringUtils.isBlank(message) ? "当前应用暂不可用" : message, 2);
        // Only the screen behind is refreshed while a dialog is already up; no second dialog is
        // stacked.
        if (currentDialog != null && currentDialog.isShowing()) return;

        String text;
        // reason is dereferenced here, so every policy passed in must carry one. A signature or
        // seal failure only ever offers the exit button, even when an update is marked as
        // required.
        boolean securityFailure = reason.equals("app_signature_invalid")
                || reason.equals("app_seal_invalid");
        // update_required names the latest version; maintenance and every other reason use the
        // policy message and fall back to their own default text when it is blank.
        text = reason.equals("update_required")
                ? "当前版本 1.0.1 已停止使用，请更新到 " + status.latestVersion + "。"
                : (reason.equals("maintenance")
                ? (StringUtils.isBlank(message) ? "服务正在维护，请稍后再试。" : message)
                : (StringUtils.isBlank(message) ? "此应用版本当前不可使用。" : message));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(securityFailure ? "安装包校验失败" : "应用云控提示")
                .setMessage(text)
                .setCancelable(false);
        if (updateRequired && !securityFailure)
        {
            // The builder gives this button no listener; the DialogShowListener set after create()
            // receives the status, the dialog and the text once the dialog is shown.
            builder.setPositiveButton("打开更新页", null).setNegativeButton("退出",
                    new DialogClickListener(this, 0));
        }
        else
        {
            builder.setPositiveButton("退出", new DialogClickListener(this, 1));
        }
        AlertDialog dialog = builder.create();
        if (updateRequired && !securityFailure)
        {
            dialog.setOnShowListener(new DialogShowListener(status, dialog, this, text));
        }
        currentDialog = dialog;
        // The dismiss listener is set on every dialog, whichever buttons it got.
        dialog.setOnDismissListener(new DialogDismissListener(this));
        dialog.show();
    }

    /**
     * These aliases keep the names the helper classes call and forward without adding any logic.
     */
    public final void showHomeScreen(String notice) { showAccountPage(notice); }

    public final void showBlockedDialog(CloudPolicy status) { showAppStatus(status); }

    public final void scheduleQrRefresh(int seconds) { schedulePoll(seconds); }

    public static String messageOf(Throwable error) { return errorMessage(error); }

    public static String errorMessage(Throwable error) {
        // Only ApiException carries a message meant for display; every other error becomes the
        // generic network-failure text.
        if (error instanceof ApiException) return ((ApiException) error).message;
        return "操作失败，请检查网络后重试。";
    }

    public final LinearLayout createHeader(String title, String subtitle)
    {
        LinearLayout container = new LinearLayout(this); container.setOrientation(LinearLayout.VERTICAL); container.setGravity(Gravity.CENTER_HORIZONTAL);
        // Width -2 is WRAP_CONTENT; mask 2 also wraps the height, with a 4 dp top and 2 dp bottom
        // margin. For the subtitle, mask 6 also sets the top margin to zero and keeps an 8 dp
        // bottom margin.
        TextView headline = createHeadline(title, TEXT); container.addView(headline, marginParams(this, -2, 0, 4, 2, 2));
        TextView label = createBodyText(subtitle); label.setGravity(Gravity.CENTER); container.addView(label, marginParams(this, -2, 0, 0, 8, 6));
        return container;
    }

    public final LinearLayout createCard()
    {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER);
        card.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Mask 2 wraps the height; the margins are 5 dp above and 7 dp below.
        card.setBackground(createRoundedBackground(BLACK, 18)); card.setLayoutParams(marginParams(this, MATCH_PARENT, 0, 5, 7, 2)); return card;
    }

    public final TextView createHeadline(String text, int color)
    {
        TextView headline = new TextView(this); headline.setText(text); headline.setTextSize(19); headline.setTextColor(color);
        headline.setGravity(Gravity.CENTER); headline.setTypeface(headline.getTypeface(), Typeface.BOLD); return headline;
    }

    public final TextView createTitleView(String text)
    {
        TextView label = new TextView(this); label.setText(text); label.setTextSize(15); label.setTextColor(TEXT);
        label.setGravity(Gravity.CENTER); label.setTypeface(label.getTypeface(), Typeface.BOLD); label.setPadding(0, dp(4), 0, dp(2)); return label;
    }

    public final TextView createBodyText(String text)
    {
        TextView label = new TextView(this); label.setText(text); label.setTextSize(11.5f); label.setTextColor(MUTED);
        label.setGravity(Gravity.START); label.setLineSpacing(dp(1), 1.0f); label.setPadding(dp(4), dp(3), dp(4), dp(3)); return label;
    }

    public final TextView createNoticeBox(String text, int color)
    {
        TextView label = createBodyText(text);
        label.setTextColor(color);
        // The background is the same colour at alpha 62 of 255, about 24 % opacity; for GREEN that
        // is argb(62, 0, 199, 119).
        label.setBackground(createRoundedBackground(Color.argb(62, Color.red(color), Color.green(color), Color.blue(color)), 12));
        label.setPadding(dp(10), dp(7), dp(10), dp(7));
        label.setLayoutParams(marginParams(this, MATCH_PARENT, 0, 6, 6, 2));
        return label;
    }

    public final TextView createLabel(String text, float sizeSp, int color)
    {
        TextView label = new TextView(this); label.setText(text); label.setTextSize(sizeSp); label.setTextColor(color);
        label.setGravity(Gravity.CENTER); label.setIncludeFontPadding(false); label.setMaxLines(1); label.setEllipsize(TextUtils.TruncateAt.END);
        // The width is already in pixels from dp(150) because buildLayoutParams converts only
        // height; mask 12 sets both margins to zero, and the height of 18 becomes dp(18).
        label.setLayoutParams(marginParams(this, dp(150), 18, 0, 0, 12)); return label;
    }

    public final TextView createButton(String text, boolean primary, ResultReceiver action)
    {
        TextView button = new TextView(this); button.setText(text); button.setTextSize(13); button.setGravity(Gravity.CENTER);
        button.setTextColor(primary ? Color.BLACK : TEXT); button.setTypeface(button.getTypeface(), Typeface.BOLD);
        // Primary buttons are green with black text; the others are dark with white text. In both,
        // the ripple is drawn over a 22 dp rounded shape.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? GREEN : HINT), createRoundedBackground(primary ? GREEN : BLACK, 22), null));
        // Removes a leading run of characters other than ASCII letters, digits and CJK ideographs,
        // plus the spaces after it, so "‹  返回" is read out as "返回".
        String description = Pattern.compile("^[^A-Za-z0-9\\u4e00-\\u9fff]+\\s*").matcher(text).replaceAll("");
        button.setContentDescription(description);
        button.setOnClickListener(new ActionClickListener(action, 2));
        button.setLayoutParams(buildLayoutParams(MATCH_PARENT, 43, 3, 3)); return button;
    }

    public final LinearLayout createIconButton(String text, boolean primary, int drawableRes, ResultReceiver action)
    {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? GREEN : HINT), createRoundedBackground(primary ? GREEN : BLACK, 22), null));
        ImageView icon = new ImageView(this); icon.setImageResource(drawableRes);
        // The icon is tinted to match the label colour, and the row reads out the full label text.
        icon.setColorFilter(primary ? Color.BLACK : TEXT); icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(20), dp(20)); iconParams.setMarginEnd(dp(8)); row.addView(icon, iconParams);
        TextView label = new TextView(this); label.setText(text); label.setTextSize(13); label.setIncludeFontPadding(false); label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextColor(primary ? Color.BLACK : TEXT); label.setTypeface(label.getTypeface(), Typeface.BOLD); row.addView(label, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        row.setContentDescription(text); row.setOnClickListener(new ActionClickListener(action, 1)); row.setLayoutParams(buildLayoutParams(MATCH_PARENT, 43, 3, 3)); return row;
    }

    public final EditText createInputField(String hint, int type)
    {
        EditText input = new EditText(this); input.setHint(hint); input.setInputType(type); input.setTextSize(13); input.setTextColor(TEXT); input.setHintTextColor(HINT);
        // Every input is 43 dp high with 3 dp margins above and below, set through
        // buildLayoutParams.
        input.setBackground(createRoundedBackground(INPUT, 13)); input.setPadding(dp(12), 0, dp(12), 0); input.setLayoutParams(buildLayoutParams(MATCH_PARENT, 43, 3, 3)); return input;
    }

    /** mask 的位 2、4、8 分别让高度取 WRAP_CONTENT、上边距取 0、下边距取 0。 */
    public static LinearLayout.LayoutParams marginParams(AuthActivity activity, int width, int height, int topMargin, int bottomMargin, int mask)
    {
        // For example, mask 6 wraps the height and sets the top margin to zero, but keeps the
        // given bottom margin.
        int resolvedHeight = (mask & 2) != 0 ? WRAP_CONTENT : height;
        int resolvedTop = (mask & 4) != 0 ? 0 : topMargin;
        int resolvedBottom = (mask & 8) != 0 ? 0 : bottomMargin;
        return activity.buildLayoutParams(width, resolvedHeight, resolvedTop, resolvedBottom);
    }

    public final LinearLayout.LayoutParams buildLayoutParams(int width, int height, int top, int bottom)
    {
        // Only positive heights are treated as dp; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 pass
        // through unchanged. Width is never converted, and both margins are always converted from
        // dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height > 0 ? dp(height) : height);
        params.topMargin = dp(top); params.bottomMargin = dp(bottom); return params;
    }

    public final GradientDrawable createRoundedBackground(int color, float radius)
    {
        // The radius is converted from dp and rounded: 22 dp at density 2.0 gives (int) 44.5 = 44
        // px.
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius((int) ((radius * getResources().getDisplayMetrics().density) + 0.5f)); return drawable;
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest for positive values: 43 dp at density 1.5
     * is 64.5 + 0.5 = 65 px.
     */
    public final int dp(int value) { return (int) ((value * getResources().getDisplayMetrics().density) + 0.5f); }
}
