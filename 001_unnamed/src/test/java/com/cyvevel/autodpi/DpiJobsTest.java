/*
 * Drives the DPI app through Robolectric as a user would: each test prepares Device with a
 * physical density, opens MainActivity or starts a service action, clicks views by their text,
 * then waits until Device.wm reports the expected base density or the page shows the expected
 * text. Consent, rules, the enabled flag and the preview deadline are kept in DpiSettings
 * preferences, which tests write directly to stage a state and read back to check a result.
 * Density changes made by the service happen after the triggering call returns, so those checks go
 * through Device.await. installApp and foreground fill the package manager and the accessibility
 * service with what a test needs.
 */
package com.cyvevel.autodpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import unnamed.DisplayDensityController;
import unnamed.DpiRule;
import unnamed.DpiSettings;
import unnamed.AppUtils;

/** Issue 4: system DPI, automatic per-app DPI and rules against the window manager stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DpiJobsTest {
    /**
     * Package-private so that StartTest and ProTest open the main page through the same
     * Device.open path.
     */
    static MainActivity open(Intent intent) {
        return Device.open(MainActivity.class, intent);
    }

    /**
     * JUnit runs this after every test, including a failing one, so Device.tearDown runs wherever
     * the test stopped.
     */
    @After
    public void tearDown() {
        Device.tearDown();
    }

    /**
     * Opens MainActivity the way a launcher does, with a plain explicit intent and no extras.
     * permissionsPageShowsEachStateAndReturns adds check_setup instead.
     */
    static MainActivity open() {
        return open(new Intent(Device.app, MainActivity.class));
    }

    static EditText field(MainActivity a) {
        // Returns the first EditText in the decor view's traversal order, which is the page's
        // field when the page has a single one. A page with no field fails the test at once
        // instead of returning null.
        for (android.widget.TextView v : Device.views(a.getWindow().getDecorView(), new ArrayList<>())) if (v instanceof EditText) return (EditText) v;
        throw new AssertionError("no field");
    }

    /**
     * Replaces the stored rules with the arguments in their given order. The ArrayList copy hands
     * saveRules a resizable list rather than the fixed-size Arrays.asList view.
     */
    static void rules(DpiSettings s, DpiRule... rules) {
        s.saveRules(new ArrayList<>(Arrays.asList(rules)));
    }

    /**
     * Registers pkg as installed with the given label and a launcher activity named pkg.Main. This
     * lets the rule picker list the app and lets "打开应用" start it.
     */
    static void installApp(String pkg, String label) {
        PackageInfo pkgInfo = new PackageInfo();
        pkgInfo.packageName = pkg;
        pkgInfo.applicationInfo = new ApplicationInfo();
        pkgInfo.applicationInfo.packageName = pkg;
        pkgInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(Device.app.getPackageManager()).installPackage(pkgInfo);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The activity gets the same label as the application, so both label lookups return it.
        shadowOf(Device.app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Device.app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The accessibility service reports pkg in the foreground, with an input-method window or not. */
    static void foreground(DpiAccessibilityService service, String pkg, boolean keyboard) {
        // The input-method window is built every time but is only handed to the service when
        // keyboard is true. Otherwise the service sees an empty window list.
        AccessibilityWindowInfo ime = AccessibilityWindowInfo.obtain();
        shadowOf(ime).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD);
        // The window list is set before the event is delivered, so the service sees the keyboard
        // state of this event while handling it.
        shadowOf(service).setWindows(keyboard ? Collections.singletonList(ime) : Collections.emptyList());
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        // The handler is called directly, so the event is handled within this call. The resulting
        // density change can still come later, which is why callers await it.
        service.onAccessibilityEvent(event);
    }

    @Test
    public void consentPage() throws Exception {
        DpiSettings s = Device.setUp(440, false);
        MainActivity a = open();
        // The privacy-policy link leaves the app through an ACTION_VIEW intent.
        Device.click(a, "隐私政策");
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        // Declining finishes the activity and records no consent, so the next launch shows the
        // consent page again.
        Device.click(a, "退出");
        assertTrue(a.isFinishing());
        MainActivity b = open();
        // Agreeing stores consent and turns the same activity into the main page, without a
        // relaunch.
        Device.click(b, "同意并继续");
        assertTrue(s.hasConsent() && Device.texts(b).contains("单应用 DPI"));
    }

    @Test
    public void mainPageReadsDensities() throws Exception {
        DpiSettings s = Device.setUp(480, true);
        // A forced 400 on display 0 over a physical 480: the default must read as the forced
        // value, while the physical density stays 480.
        Device.wm.forced.put(0, 400);
        MainActivity a = open();
        // The text is awaited rather than asserted at once, because the page shows the densities
        // some time after it opens.
        Device.await(() -> Device.texts(a).contains("400 DPI"));
        assertEquals(480, s.getPhysicalDpi());
        assertEquals(400, s.getDefaultDpi());
    }

    @Test
    public void systemDpiPagePreviewConfirmAndRestore() throws Exception {
        DpiSettings s = Device.setUp(440, true);
        // Holding Device.WSS lets the density be written. The end of the test denies it again to
        // reach the state that waits for authorisation.
        shadowOf(Device.app).grantPermissions(Device.WSS);
        MainActivity a = open();
        Device.await(() -> Device.texts(a).contains("440 DPI"));
        Device.click(a, "当前 / 默认 DPI");
        // The steps keep to the page's range, 220–640 for an original 440.
        field(a).setText("225");
        // 225 − 20 gives 205, below the 220 floor, so the step stops at 220.
        Device.click(a, "-20");
        assertEquals("220", field(a).getText().toString());
        field(a).setText("440");
        // 440 + 20 gives 460, inside the range, so the step applies in full.
        Device.click(a, "+20");
        assertEquals("460", field(a).getText().toString());
        // A preview applies 460 for now and offers the confirm button.
        Device.click(a, "预览 15 秒");
        Device.await(() -> Device.wm.baseDensity(0) == 460 && Device.texts(a).contains("确认设为默认"));
        // Confirming makes 460 the stored default and sets preview_until to 0, so no later expiry
        // takes it back.
        Device.click(a, "确认设为默认");
        assertEquals(460, s.getDefaultDpi());
        assertEquals(0, s.prefs.getLong("preview_until", -1));
        Device.click(a, "当前 / 默认 DPI");
        field(a).setText("500");
        Device.click(a, "预览 15 秒");
        Device.await(() -> Device.wm.baseDensity(0) == 500 && Device.texts(a).contains("恢复原设置"));
        // Restoring after a second preview at 500 does not write the density itself. It starts the
        // refresh action, and only once that runs does the density return to the confirmed 460.
        Device.click(a, "恢复原设置");
        assertTrue(Device.started("refresh"));
        Device.service("refresh");
        Device.await(() -> Device.wm.baseDensity(0) == 460);
        Device.click(a, "当前 / 默认 DPI");
        // 700 lies above the 640 ceiling, so the preview is refused with the range toast.
        field(a).setText("700");
        Device.click(a, "预览 15 秒");
        assertEquals("DPI 超出安全范围", ShadowToast.getTextOfLatestToast());
        // The reset button fills in the physical 440, not the confirmed default 460.
        Device.click(a, "使用系统原始 DPI");
        assertEquals("440", field(a).getText().toString());
        // Without the permission, the preview button switches the page to the state that waits for
        // system DPI authorisation.
        shadowOf(Device.app).denyPermissions(Device.WSS);
        Device.click(a, "预览 15 秒");
        assertTrue(Device.texts(a).contains("系统 DPI · 待授权"));
    }

    @Test
    public void previewExpiresThroughTheService() throws Exception {
        DpiSettings s = Device.setUp(440, true);
        shadowOf(Device.app).grantPermissions(Device.WSS);
        // Stages an expired preview: live density 500, previous value 400 and a deadline one
        // millisecond in the past. The refresh action alone, with no page open, must restore 400
        // and set the deadline to 0.
        Device.wm.forced.put(0, 500);
        s.prefs.edit().putInt("preview_previous", 400).putLong("preview_until", System.currentTimeMillis() - 1).commit();
        Device.service("refresh");
        Device.await(() -> Device.wm.baseDensity(0) == 400);
        assertEquals(0, s.prefs.getLong("preview_until", -1));
    }

    @Test
    public void stopRestoresDefaultAndServiceStops() throws Exception {
        DpiSettings s = Device.setUp(440, true);
        Device.ready(false);
        // A stored default of 400 against a live 480 makes the restore visible.
        s.prefs.edit().putInt("default_dpi", 400).commit();
        s.setEnabled(true);
        Device.wm.forced.put(0, 480);
        MainActivity a = open();
        // The stop button clears enabled straight away and leaves the density to the restore
        // action.
        Device.click(a, "停止并恢复默认 DPI");
        assertFalse(s.prefs.getBoolean("enabled", true));
        assertTrue(Device.started("restore"));
        Device.service("restore");
        Device.await(() -> Device.wm.baseDensity(0) == 400);
        // Enabled and 480 are set again so that the stop action on its own must clear enabled,
        // bring back 400 and stop itself.
        Device.wm.forced.put(0, 480);
        s.setEnabled(true);
        ServiceController<AutomationService> stop = Device.service("stop");
        Device.await(() -> shadowOf(stop.get()).isStoppedBySelf());
        assertTrue(!s.prefs.getBoolean("enabled", true) && Device.wm.baseDensity(0) == 400);
    }

    @Test
    public void automaticSwitchingAppliesTheForegroundRule() throws Exception {
        DpiSettings s = Device.setUp(440, true);
        MainActivity a = open();
        Switch auto = (Switch) Device.view(a, "自动切换");
        // Before Device.ready the switch refuses: it goes back to unchecked, enabled stays false,
        // and a toast names the cloud-control, DPI and accessibility authorisations that are
        // missing.
        auto.setChecked(true);
        assertFalse(auto.isChecked() || s.prefs.getBoolean("enabled", false));
        assertEquals("请先完成云控校验、DPI 授权和无障碍授权", ShadowToast.getTextOfLatestToast());
        assertTrue(Device.texts(a).contains("系统 DPI · 待授权"));
        Device.ready(false);
        MainActivity b = open();
        ((Switch) Device.view(b, "自动切换")).setChecked(true);
        assertTrue(s.prefs.getBoolean("enabled", false));
        // Three rules: com.a enabled at 300, com.b disabled at 320, and com.c enabled at 360.
        rules(s, new DpiRule(300, "com.a", "A", true), new DpiRule(320, "com.b", "B", false), new DpiRule(360, "com.c", "C", true));
        DpiAccessibilityService access = Robolectric.setupService(DpiAccessibilityService.class);
        access.onServiceConnected();
        Device.service("refresh");
        foreground(access, "com.a", false);
        Device.await(() -> Device.wm.baseDensity(0) == 300);
        foreground(access, "com.b", false);
        // A disabled rule counts as no rule, so com.b gets the 440 default.
        Device.await(() -> Device.wm.baseDensity(0) == 440);
        foreground(access, "com.c", false);
        // Even though com.c's rule is enabled, 360 is only applied after Device.ready(true), and
        // that needs no new accessibility event.
        Device.await(() -> Device.wm.baseDensity(0) == 440);
        Device.ready(true);
        Device.await(() -> Device.wm.baseDensity(0) == 360);
    }

    @Test
    public void inputMethodRestoresDefault() throws Exception {
        DpiSettings s = Device.setUp(440, true);
        Device.ready(false);
        s.setEnabled(true);
        // A stored default of 400, distinct from the physical 440, shows that the keyboard case
        // uses the stored default.
        s.prefs.edit().putInt("default_dpi", 400).commit();
        rules(s, new DpiRule(300, "com.a", "A", true));
        DpiAccessibilityService access = Robolectric.setupService(DpiAccessibilityService.class);
        access.onServiceConnected();
        Device.service("refresh");
        foreground(access, "com.a", false);
        Device.await(() -> Device.wm.baseDensity(0) == 300);
        // Same package, but with an input-method window open: the default 400 wins over the rule's
        // 300.
        foreground(access, "com.a", true);
        Device.await(() -> Device.wm.baseDensity(0) == 400);
        // Switching the keyboard preference off brings back 300 from the preference change alone,
        // with no new event.
        s.prefs.edit().putBoolean("keyboard", false).commit();
        Device.await(() -> Device.wm.baseDensity(0) == 300);
    }

    @Test
    public void rulesPickerAndEditor() throws Exception {
        DpiSettings s = Device.setUp(440, true);
        installApp("com.beta", "Beta");
        installApp("com.alpha", "Alpha");
        MainActivity a = open();
        Device.click(a, "+ 选择应用");
        // The picker sorts by label, so Alpha comes before Beta even though Beta was installed
        // first, and it leaves this app out.
        Device.await(() -> Device.texts(a).contains("Alpha"));
        assertTrue(Device.texts(a).indexOf("Alpha") < Device.texts(a).indexOf("Beta"));
        assertFalse(Device.texts(a).contains(a.getApplicationInfo().loadLabel(a.getPackageManager()).toString()));
        // Typing "al" filters the list. Device.idle lets the filter run before the check.
        field(a).setText("al");
        Device.idle();
        assertFalse(Device.texts(a).contains("Beta"));
        Device.click(a, "Alpha");
        // 100 is below the range, so saving is refused with the same toast as the system page.
        field(a).setText("100");
        Device.click(a, "保存规则");
        assertEquals("DPI 超出安全范围", ShadowToast.getTextOfLatestToast());
        field(a).setText("300");
        ((Switch) Device.view(a, "启用规则")).setChecked(false);
        Device.click(a, "保存规则");
        assertEquals(Collections.singletonList(new DpiRule(300, "com.alpha", "Alpha", false)), s.getRules());
        // The saved rule's row joins the label with "300 DPI · 已停用" across two lines.
        Device.click(a, "Alpha\n300 DPI · 已停用");
        Device.click(a, "打开应用");
        assertEquals("com.alpha", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        Device.click(a, "删除规则");
        assertTrue(s.getRules().isEmpty());
        // With two rules stored, the free version is full, so adding opens ProActivity instead of
        // the picker.
        rules(s, new DpiRule(300, "com.a", "A", true), new DpiRule(320, "com.b", "B", true));
        Device.click(a, "+ 选择应用");
        assertEquals(ProActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Opening the editor directly skips that check. Saving still refuses a third rule with the
        // free-limit toast, and the store keeps 2 rules.
        a.showRuleEditor(new DpiRule(360, "com.c", "C", true));
        Device.click(a, "保存规则");
        assertEquals("免费版最多 2 个应用", ShadowToast.getTextOfLatestToast());
        assertEquals(2, s.getRules().size());
    }

    @Test
    public void permissionsPageShowsEachStateAndReturns() throws Exception {
        Device.setUp(440, true);
        // The check_setup extra opens the setup page, which lists each authorisation with its own
        // action.
        MainActivity a = open(new Intent(Device.app, MainActivity.class).putExtra("check_setup", true));
        assertTrue(Device.texts(a).containsAll(Arrays.asList("系统 DPI · 待授权", "本机 ADB 授权与教程", "无障碍 · 待开启", "打开无障碍设置",
                "允许后台运行", "云控 · 待验证", "重新验证云控")));
        Device.click(a, "打开无障碍设置");
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        // Once Device.ready(false) holds, the setup page returns to the main page by itself.
        Device.ready(false);
        Device.await(() -> Device.texts(a).contains("单应用 DPI"));
    }

    @Test
    public void bootStartsTheServiceWhenNeeded() {
        DpiSettings s = Device.setUp(440, true);
        // With no pending order and enabled off, boot starts nothing.
        new BootReceiver().onReceive(Device.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(Device.app).getNextStartedService());
        // A pending order on its own is enough to start the refresh action.
        s.setPendingOrder("A1");
        new BootReceiver().onReceive(Device.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("refresh", shadowOf(Device.app).getNextStartedService().getAction());
        // With the order cleared, the enabled flag on its own also starts refresh.
        s.setPendingOrder("");
        s.setEnabled(true);
        new BootReceiver().onReceive(Device.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("refresh", shadowOf(Device.app).getNextStartedService().getAction());
    }

    @Test
    public void controllerRefusesOutOfRangeAndMissingPermission() {
        Device.setUp(440, true);
        DisplayDensityController controller = new DisplayDensityController(Device.app);
        try {
            // Without the permission, the write fails with IllegalStateException even though 300
            // is in range.
            controller.setDisplayDensity(300);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("需要 ADB 授予系统 DPI 权限", e.getMessage());
        }
        shadowOf(Device.app).grantPermissions(Device.WSS);
        // For a physical 440, 219 is one below the 220 floor and 661 lies above 640. Both throw
        // IllegalArgumentException, while 640 at the top is written.
        for (int dpi : new int[] {219, 661}) {
            try {
                controller.setDisplayDensity(dpi);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("DPI 超出安全范围", e.getMessage());
            }
        }
        controller.setDisplayDensity(640);
        assertEquals(640, Device.wm.baseDensity(0));
    }
}
