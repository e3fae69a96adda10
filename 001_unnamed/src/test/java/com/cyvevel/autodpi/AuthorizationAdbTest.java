/*
 * Robolectric tests for AuthorizationActivity connecting to a local adbd on a typed port, getting
 * debug authorization, granting WRITE_SECURE_SETTINGS and enabling the accessibility service, then
 * moving on to MainActivity. connect types the port, clicks connect and steps the main looper
 * until the attempt ends, returning the hint text. The adbd's constructor flag decides whether it
 * authorizes the key, and prompts counts how often it asked. Other tests cover input and
 * connection errors, the guide page's copy buttons and the status poll that rebuilds the panel.
 */
package com.cyvevel.autodpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidKeyStoreProvider;
import stubs.StandInAdbd;
import unnamed.EncryptedLicenseStore;
import unnamed.AppUtils;

/** Issue 5: ADB self-authorization through AuthorizationActivity against the stand-in adbd. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationAdbTest {
    static final String WSS = "android.permission.WRITE_SECURE_SETTINGS";
    Application app;
    StandInAdbd adbd;

    @Before
    public void setUp() {
        // The keystore provider has to be installed before any activity creates or loads keys.
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        // Resets the static flag so an accessibility connection from an earlier test does not
        // carry over.
        AppUtils.accessibilityConnected = false;
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that started an adbd have one to close.
        if (adbd != null) adbd.close();
    }

    static List<TextView> texts(View view, List<TextView> found) {
        // Unlike Device.views, this also collects views that are not visible.
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    static TextView view(AuthorizationActivity a, String text) {
        // Needs an exact text match and throws if none is found.
        for (TextView v : texts(a.getWindow().getDecorView(), new ArrayList<>())) if (v.getText().toString().equals(text)) return v;
        throw new AssertionError("no view " + text);
    }

    AuthorizationActivity open() {
        return Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
    }

    /** Types the port, presses connect and runs the main looper until the page has the outcome. */
    String connect(AuthorizationActivity a, String port, Runnable whileWaiting) throws Exception {
        for (TextView v : texts(a.adbContent, new ArrayList<>())) if (v instanceof EditText) v.setText(port);
        a.connectButton.performClick();
        // Runs while a.connected stays set, for at most 20 s of wall clock, calling whileWaiting
        // and idling the looper every 20 ms.
        for (long end = System.currentTimeMillis() + 20000; a.connected && System.currentTimeMillis() < end; Thread.sleep(20)) {
            whileWaiting.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Whatever the outcome, the connect button has to be usable again.
        assertTrue(a.connectButton.isEnabled());
        return a.authorizationHint.getText().toString();
    }

    @Test
    public void connectsAuthorizesAndReturnsToMain() throws Exception {
        adbd = new StandInAdbd(app, true);
        // An existing service must be kept, with ours appended after a colon.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "other.app/.Reader");
        AuthorizationActivity a = open();
        assertTrue(connect(a, "" + adbd.port(), () -> { }).startsWith("DPI 已授权。无障碍正在连接"));
        assertEquals(0, app.checkSelfPermission(WSS));
        assertEquals("other.app/.Reader:com.cyvevel.autodpi/.DpiAccessibilityService",
                Settings.Secure.getString(app.getContentResolver(), "enabled_accessibility_services"));
        // The system binds the enabled service; battery and cloud checks are satisfied.
        Robolectric.setupService(DpiAccessibilityService.class).onServiceConnected();
        shadowOf((PowerManager) app.getSystemService("power")).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        new EncryptedLicenseStore(app).saveLicense(true, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("check_setup", false) && a.isFinishing());
    }

    @Test
    public void secondRunUsesStoredKeyWithoutPrompt() throws Exception {
        adbd = new StandInAdbd(app, true);
        connect(open(), "" + adbd.port(), () -> { });
        // Takes the grant away so the second run has to authorize and grant again.
        shadowOf(app).denyPermissions(WSS);
        assertTrue(connect(open(), "" + adbd.port(), () -> { }).startsWith("DPI 已授权"));
        // Only one prompt across both runs shows that the second run reused the stored key.
        assertEquals(1, adbd.prompts.get());
        assertEquals(0, app.checkSelfPermission(WSS));
    }

    @Test
    public void errorsAreShownAndButtonReenabled() throws Exception {
        AuthorizationActivity a = open();
        // An empty port, 0 and 70000 are rejected with the range message before any connection is
        // tried.
        for (String bad : new String[] {"", "0", "70000"}) assertEquals("请输入 1–65535 范围内的端口", connect(a, bad, () -> { }));
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            // The socket is closed when the try ends, so this port is very likely to have nothing
            // listening and the connection fails.
            closedPort = s.getLocalPort();
        }
        assertEquals("连接失败，请检查端口与系统调试授权，或使用电脑授权。", connect(a, "" + closedPort, () -> { }));
        adbd = new StandInAdbd(app, false);
        String hint = connect(a, "" + adbd.port(), () -> {
            // An adbd built with false never authorizes; once it has prompted once, the looper is
            // moved 35 s ahead so the page's authorization timeout fires.
            if (adbd.prompts.get() == 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        });
        assertTrue(hint, hint.startsWith("35 秒内未获设备调试授权"));
        // -1 is PERMISSION_DENIED: a failed attempt grants nothing.
        assertEquals(-1, app.checkSelfPermission(WSS));
    }

    @Test
    public void guidePageCopiesCommandsAndBackReturns() {
        AuthorizationActivity a = open();
        view(a, "开启方式教程").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService("clipboard");
        for (String command : new String[] {"adb tcpip 5555", "adb shell pm grant com.cyvevel.autodpi " + WSS, "adb usb"}) {
            List<TextView> all = texts(a.getWindow().getDecorView(), new ArrayList<>());
            // Each command's copy button is the next text view after it in tree order.
            all.get(all.indexOf(view(a, command)) + 1).performClick();
            assertEquals(command, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("命令已复制", ShadowToast.getTextOfLatestToast());
        }
        a.onBackPressed();
        assertEquals("本机 ADB 授权", a.title.getText().toString());
        assertEquals(View.VISIBLE, a.adbContent.getVisibility());
    }

    @Test
    public void statusPollRebuildsPanelWhenGrantAppears() {
        AuthorizationActivity a = open();
        view(a, "开启方式教程").performClick();
        // The grant appears while the guide page is showing, and one second of looper time lets
        // the status poll see it.
        shadowOf(app).grantPermissions(WSS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("权限检查", a.title.getText().toString());
        assertEquals(View.GONE, a.adbContent.getVisibility());
    }
}
