/*
 * Robolectric tests that drive sign-in, registration, QR and one-tap login, account linking,
 * session checks and cloud verification through AuthActivity, AccountLinkActivity,
 * DpiAccountActivity, MainActivity and ApiClient, against a local AccountService. setUp prepares
 * the device, hands one list of 16 action names and a client key to both ProtectionLoader and the
 * service, and registers one user. tearDown clears the key and closes what Device opened. Helpers
 * find fields by hint and views by text, click them and step the main looper until a condition
 * holds. Each test then checks the visible texts, the session stored through SessionManager and
 * the state on the service.
 */
package com.cyvevel.autodpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cyvevel.autodpi.auth.AccountLinkActivity;
import com.cyvevel.autodpi.auth.AuthActivity;

import stubs.AccountService;
import stubs.LoopbackHttps;
import unnamed.ApiClient;
import unnamed.ApiException;
import unnamed.AuthRequestAction;
import unnamed.AuthSession;
import unnamed.DpiSettings;
import unnamed.EncryptedLicenseStore;
import unnamed.AppUtils;
import unnamed.LoginTask;
import unnamed.ProtectionLoader;
import unnamed.SessionManager;

/** Issue 6: sign-in, sessions and cloud verification through the screens, ApiClient and the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String APP = "com.cyvevel.autodpi";
    AccountService service;
    SessionManager repo;

    /** Behind the sealed protection: the test's own action names and client key, handed to the stand-in. */
    @Before
    public void setUp() throws Exception {
        // 440 physical dpi with consent already given.
        Device.setUp(440, true);
        List<String> names = new ArrayList<>();
        // The same list goes to the app and to the service, so an action index (1, 4, 6 and 7 are
        // used below) names the same action on both sides.
        for (int i = 0; i < 16; i++) names.add("acct-test-" + i);
        ProtectionLoader.cachedActions = names;
        ProtectionLoader.startupCredential = "test-client-key";
        // The service is serving before any screen opens, so the first requests find it.
        service = new AccountService(names, "test-client-key").serve();
        service.addUser("alice", "secret1", "alice@example.com");
        // Uses the same application as the screens, so repo.store reads the session that the
        // screens save.
        repo = new SessionManager(Device.app);
    }

    @After
    public void tearDown() {
        ProtectionLoader.startupCredential = null;
        Device.tearDown();
    }

    AuthSession signIn() {
        // Signs in on the test thread without any screen: LoginTask kind 1 runs synchronously and
        // returns the session.
        return (AuthSession) new LoginTask(repo, "alice", "secret1", 1).call();
    }

    static AuthActivity auth() throws Exception {
        AuthActivity a = Device.open(AuthActivity.class, null);
        // Waits until the screen has either found a signed-in user or loaded the app status, so a
        // test acts only after the first answer has arrived.
        Device.await(() -> a.loggedIn || a.appStatus != null);
        return a;
    }

    static void type(Activity a, String hint, String text) {
        for (android.widget.TextView v : Device.views(a.getWindow().getDecorView(), new ArrayList<>())) {
            // Matches the hint exactly and sets every field with that hint, not only the first
            // one.
            if (v instanceof EditText && hint.contentEquals(v.getHint())) v.setText(text);
        }
    }

    /** Clicks the view showing text, or the row around it that holds the click listener. */
    static void press(Activity a, String text) {
        android.view.View v = Device.view(a, text);
        while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton)) v = (android.view.View) v.getParent();
        v.performClick();
        Device.idle();
    }

    static String dialogText() {
        // Reads the message of the most recently shown dialog, even if an earlier test step opened
        // it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void policyGate() throws Exception {
        // Under the default policy the password-login entry is offered.
        assertTrue(Device.texts(auth()).contains("账号密码登录"));
        // The service reads policy on every request, so each new auth() sees the change.
        service.policy = "maintenance";
        auth();
        assertEquals("服务维护中，请稍后再试。", dialogText());
        service.policy = "update_required";
        AuthActivity a = auth();
        android.widget.Button update = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        // performClick returns true only when a listener handled the click, so this also proves
        // the button is wired.
        assertTrue(dialogText().contains("2.0.0") && update.getText().toString().equals("打开更新页") && update.performClick());
        assertEquals("https://www.app-updates.example/autodpi/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void noStartupKeyStopsAtTheNotice() {
        // Opened directly rather than through auth(), because auth() waits for loggedIn or
        // appStatus.
        ProtectionLoader.startupCredential = null;
        AuthActivity a = Device.open(AuthActivity.class, null);
        assertTrue(Device.texts(a).contains("此构建未配置统一云控，无法继续使用。"));
    }

    @Test
    public void passwordLogin() throws Exception {
        AuthActivity a = auth();
        press(a, "账号密码登录");
        press(a, "登录");
        // The empty form is rejected on the device, and no session exists on the service.
        assertTrue(Device.texts(a).contains("请填写账号和密码。") && service.session("alice", APP) == null);
        type(a, "账号或邮箱", "alice");
        type(a, "密码", "wrong1");
        press(a, "登录");
        Device.await(() -> Device.texts(a).contains("账号或密码错误。"));
        // The error line must use the screen's ERROR colour, not only the right text.
        assertEquals(AuthActivity.ERROR, Device.view(a, "账号或密码错误。").getCurrentTextColor());
        type(a, "密码", "secret1");
        press(a, "登录");
        Device.await(a::isFinishing);
        // The token saved on the device must be the one the service issued for this app.
        assertEquals(service.session("alice", APP).access, repo.store.loadSession().accessToken);
    }

    @Test
    public void register() throws Exception {
        AuthActivity a = auth();
        press(a, "注册新账号");
        type(a, "账号（3–32 位字母或数字）", "bob42");
        type(a, "密码（至少 6 个字符）", "secret2");
        type(a, "再次输入密码", "secret2");
        // This press reveals the email fields that are typed into next.
        press(a, "绑定邮箱（可选）");
        type(a, "邮箱地址", "bob@example.com");
        Device.click(a, "发送验证码");
        // The address appears masked, and the 60-second resend countdown has started.
        Device.await(() -> Device.texts(a).contains("验证码已发送至 b**@example.com。") && Device.texts(a).contains("60 秒"));
        // Picks a code certain to be wrong: if the service issued 000000 it types 111111,
        // otherwise 000000.
        type(a, "6 位验证码", service.emailCodes.get("bob@example.com").equals("000000") ? "111111" : "000000");
        press(a, "创建并登录");
        Device.await(() -> Device.texts(a).contains("邮箱验证码错误或已过期。"));
        type(a, "密码（至少 6 个字符）", "secret2");
        type(a, "6 位验证码", service.emailCodes.get("bob@example.com"));
        press(a, "创建并登录");
        Device.await(a::isFinishing);
        assertEquals("bob42", repo.store.loadSession().user.username);
    }

    @Test
    public void qrLogin() throws Exception {
        AuthActivity a = auth();
        press(a, "手机扫描登录");
        Device.await(() -> a.pendingTicket != null);
        // The code shown on screen must equal the userCode of the service ticket the screen is
        // polling.
        assertTrue(Device.texts(a).contains("校验码 " + service.tickets.get(a.pendingTicket).userCode));
        service.approve(a.pendingTicket, "alice");
        Device.await(a::isFinishing);
        // Clears the stored session so the second screen shows the login options again.
        repo.store.clearSession();
        AuthActivity b = auth();
        press(b, "手机扫描登录");
        Device.await(() -> b.pendingTicket != null);
        // The expired ticket has to surface as the refresh prompt while the screen polls.
        service.expire(b.pendingTicket);
        Device.await(() -> Device.texts(b).contains("二维码已失效，请刷新。"));
    }

    @Test
    public void oneTapThroughSiblingApp() throws Exception {
        // Keeps a copy of the names so the original list can be restored after the refused case.
        List<String> names = new ArrayList<>(ProtectionLoader.cachedActions);
        ProtectionLoader.cachedActions = new ArrayList<>(names);
        // Replaces action 4 with a name the service does not know, so the one-tap ticket request
        // fails.
        ProtectionLoader.cachedActions.set(4, "acct-test-unknown"); // the server refuses the device code
        AuthActivity refused = auth();
        Device.await(() -> Device.texts(refused).contains("一键登录暂时不可用，请选择其他登录方式。"));
        ProtectionLoader.cachedActions = names;
        AuthActivity a = auth();
        Device.await(() -> a.ticket != null);
        // The screen starts the sibling app for a result, with the ticket in the extras.
        Intent sibling = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(a.ticket, sibling.getStringExtra("ticket"));
        service.approve(a.ticket, "alice");
        // Returning RESULT_OK after approval lets the screen finish the one-tap sign-in.
        shadowOf(a).receiveResult(sibling, Activity.RESULT_OK, null);
        Device.await(a::isFinishing);
        assertEquals("alice", repo.store.loadSession().user.username);
    }

    @Test
    public void accountLinkApprovesASiblingLogin() throws Exception {
        // Creates a one-tap ticket through action 4 on behalf of the sibling app's id.
        String ticket = service.answer(4, new JSONObject(), "com.example.oww.aichat").getString("ticket");
        Intent request = new Intent(Device.app, AccountLinkActivity.class).putExtra("target_app_id", "com.example.oww.aichat").putExtra("ticket", ticket);
        DpiJobsTest.installApp("com.example.oww.aichat", "Chat");
        DpiJobsTest.installApp("com.example.other", "Other");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(Device.app.getPackageManager());
        // Our app and the chat app share one signature, and the other app has a different one, so
        // linking depends on the caller's signature.
        android.content.pm.Signature[] ours = {new android.content.pm.Signature("0a0b0c")};
        pm.getInternalMutablePackageInfo(APP).signatures = ours;
        pm.getInternalMutablePackageInfo("com.example.oww.aichat").signatures = ours;
        pm.getInternalMutablePackageInfo("com.example.other").signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("0d0e0f")};
        AccountLinkActivity none = startedBy("com.example.oww.aichat", AccountLinkActivity.class, request);
        // With no one signed in, the link answers link_unavailable.
        assertTrue(shadowOf(none).getResultIntent().getBooleanExtra("link_unavailable", false));
        signIn();
        // Even when signed in, a caller whose signature differs is refused.
        assertTrue(shadowOf(startedBy("com.example.other", AccountLinkActivity.class, request)).getResultIntent().getBooleanExtra("link_unavailable", false));
        AccountLinkActivity link = startedBy("com.example.oww.aichat", AccountLinkActivity.class, request);
        Device.click(link, "一键登录");
        Device.await(link::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        // The service records the signed-in user as the one who approved the sibling's ticket.
        assertEquals("alice", service.tickets.get(ticket).approvedBy.username);
    }

    /** An activity as the calling app starts it for a result. */
    static <T extends Activity> T startedBy(String caller, Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent);
        // The calling package is set before setup, so the activity sees the caller already in
        // onCreate.
        shadowOf(c.get()).setCallingPackage(caller);
        // Registered so Device.tearDown destroys it after the test.
        Device.opened.add(c);
        return c.setup().get();
    }

    @Test
    public void verifySessionAndReplacedSession() throws Exception {
        signIn();
        AuthActivity a = auth();
        Device.click(a, "↻  立即验证登录状态");
        Device.await(() -> Device.texts(a).contains("登录状态有效，账号资料已刷新。"));
        // A second password login for alice through action 1 replaces the app's session, so the
        // next check ends in a forced sign-out.
        service.answer(1, new JSONObject().put("identifier", "alice").put("password", "secret1"), APP);
        Device.click(a, "↻  立即验证登录状态");
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(dialogText().startsWith("本设备已自动退出。"));
        // The forced sign-out also clears the locally stored session.
        assertNull(repo.store.loadSession());
    }

    @Test
    public void signOutAlsoWhenUnreachable() throws Exception {
        signIn();
        AuthActivity a = auth();
        Device.click(a, "退出当前账号");
        Device.await(() -> Device.texts(a).contains("已安全退出账号。"));
        assertTrue(repo.store.loadSession() == null && service.session("alice", APP) == null);
        signIn();
        AuthActivity b = auth();
        // Every request to the API path now gets a closed connection and no answer, so sign-out
        // has to go the unreachable-server path.
        LoopbackHttps.serve("/app/auto-dpi/api.php", exchange -> exchange.close());
        Device.click(b, "退出当前账号");
        Device.await(() -> Device.texts(b).contains("服务器暂时不可达，本地登录凭据已清除。"));
        // Local credentials are cleared even though the server never confirmed the sign-out.
        assertNull(repo.store.loadSession());
    }

    @Test
    public void packedAppAsksForItsDensity() throws Exception {
        unnamed.DpiApp record = new unnamed.DpiApp("com.example.game", "Game", "ab12", 320, 0, null);
        // Saves a record with density 320 whose hash the guest's metadata repeats below, so the
        // record and the guest match.
        new unnamed.ApkImporter(Device.app).saveRecord(record);
        android.content.pm.PackageInfo guest = new android.content.pm.PackageInfo();
        guest.packageName = record.resolveLocalPath();
        // SigningInfo is built by reflection and given its signatures through its shadow.
        guest.signingInfo = org.robolectric.util.ReflectionHelpers.callConstructor(android.content.pm.SigningInfo.class);
        ((org.robolectric.shadows.ShadowSigningInfo) org.robolectric.shadow.api.Shadow.extract(guest.signingInfo)).setSignatures(new android.content.pm.Signature[] {new android.content.pm.Signature("0a0b0c")});
        guest.applicationInfo = new android.content.pm.ApplicationInfo();
        guest.applicationInfo.packageName = guest.packageName;
        guest.applicationInfo.metaData = new android.os.Bundle();
        guest.applicationInfo.metaData.putString("com.cyvevel.autodpi.guest", "com.example.game");
        guest.applicationInfo.metaData.putString("com.cyvevel.autodpi.guest.sha256", "ab12");
        shadowOf(Device.app.getPackageManager()).installPackage(guest);
        String signer = unnamed.SignatureUtils.packageSignatureHash(Device.app.getPackageManager(), guest.packageName);
        // Stores the guest's computed signer hash under dpi-signer, the value the account page
        // compares a caller against.
        Device.app.getSharedPreferences("dpi-signer", 0).edit().putString("hash", signer).commit();
        DpiAccountActivity signedOut = packed(guest.packageName);
        Intent login = shadowOf(signedOut).getNextStartedActivityForResult().intent;
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        // Cancelling the login that was asked for makes the page finish with account_error.
        shadowOf(signedOut).receiveResult(login, Activity.RESULT_CANCELED, null);
        Device.await(signedOut::isFinishing);
        assertTrue(shadowOf(signedOut).getResultIntent().hasExtra("account_error"));
        signIn();
        // After signing in, the same guest gets back the density 320 from its record.
        assertEquals(320, shadowOf(packed(guest.packageName)).getResultIntent().getIntExtra("com.cyvevel.autodpi.guest.density", 0));
        // A caller with no record or package gets account_error.
        assertTrue(shadowOf(packed("com.example.unknown")).getResultIntent().hasExtra("account_error"));
    }

    /** DpiAccountActivity as a packed app calls it, once it has answered or asked for a login. */
    static DpiAccountActivity packed(String caller) throws Exception {
        DpiAccountActivity a = startedBy(caller, DpiAccountActivity.class, null);
        // waitingFor becomes nonzero once the page has started an activity and is waiting for its
        // result.
        Device.await(() -> a.isFinishing() || a.waitingFor != 0);
        return a;
    }

    @Test
    public void cloudVerification() throws Exception {
        DpiSettings s = new DpiSettings(Device.app);
        Device.ready(false);
        // Saves a licence that is not valid, so the page has to verify with the cloud to show the
        // verified state.
        new EncryptedLicenseStore(Device.app).saveLicense(false, false);
        signIn();
        MainActivity m = Device.open(MainActivity.class, null);
        Device.await(() -> String.join("\n", Device.texts(m)).contains("云控已验证"));
        assertTrue(new EncryptedLicenseStore(Device.app).isLicenseValid());
        // Turns the feature on so the test can see the failed check turn it off.
        s.setEnabled(true);
        service.policy = "app_signature_invalid";
        new unnamed.MainTask(m, 6).call(); // the "重新验证云控" button's action
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("安装包签名与发布记录不符，请安装官方版本。", dialogText());
        // A signature failure switches the feature off and shows a dialog that cannot be
        // dismissed.
        assertTrue(!s.prefs.getBoolean("enabled", true) && !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
    }

    @Test
    public void errorMapping() throws Exception {
        try {
            ApiClient.request(repo.api, 1, new JSONObject().put("identifier", "alice").put("password", "bad"), 4);
            fail();
        } catch (ApiException e) {
            // A wrong password maps to code invalid_credentials, status 401, not retryable, and
            // the screen's error text.
            assertTrue(e.code.equals("invalid_credentials") && e.status == 401 && !e.retryable && e.message.equals("账号或密码错误。"));
        }
        service.policy = "maintenance";
        try {
            ApiClient.request(repo.api, 6, new JSONObject(), 4);
            fail();
        } catch (ApiException e) {
            // Under maintenance the 403 error carries a policy whose reason policyFromError
            // extracts.
            assertTrue(e.status == 403 && AppUtils.policyFromError(e).reason.equals("maintenance"));
        }
    }

    @Test
    public void tokenRefreshAndRevokingCodes() throws Exception {
        AuthSession first = signIn();
        service.expireAccessTokens();
        // With the access tokens expired, AuthRequestAction kind 2 refreshes and stores a new
        // session.
        new AuthRequestAction(repo, 2).call();
        AuthSession refreshed = repo.store.loadSession();
        assertNotEquals(first.refreshToken, refreshed.refreshToken);
        try {
            // Sends the old, already-rotated refresh token again through action 7.
            ApiClient.request(repo.api, 7, new JSONObject().put("refresh_token", first.refreshToken), 4);
            fail();
        } catch (ApiException e) {
            assertEquals("refresh_reused", e.code);
        }
        // After the reuse error the client no longer has a stored session.
        assertNull(repo.store.loadSession());
    }
}
