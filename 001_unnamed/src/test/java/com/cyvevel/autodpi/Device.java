/*
 * Static helpers shared by the Robolectric tests. setUp must run first: it installs the keystore
 * provider and a FakeWindowManager with the given physical dpi, resets AppUtils' static flags and
 * stores consent. ready then meets every requirement of the automation. The view helpers search
 * the screen by visible text, and await steps the main looper while background threads get real
 * time. open and service record their controllers in opened, and tearDown destroys them.
 */
package com.cyvevel.autodpi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.AndroidKeyStoreProvider;
import stubs.FakeWindowManager;
import unnamed.AuthSession;
import unnamed.DpiSettings;
import unnamed.EncryptedLicenseStore;
import unnamed.AppUtils;
import unnamed.SessionStore;
import unnamed.UserProfile;

/** Test helpers: the device stand-ins, a signed-in user with a licence, and the screen's texts. */
final class Device {
    static final String WSS = "android.permission.WRITE_SECURE_SETTINGS";
    static Application app;
    static FakeWindowManager wm;
    static final List<Object> opened = new ArrayList<>();

    /**
     * Returns the settings so a test can change more preferences before opening screens.
     */
    static DpiSettings setUp(int physicalDpi, boolean consent) {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        wm = FakeWindowManager.install(physicalDpi);
        AppUtils.accessibilityConnected = false;
        // These statics outlive a test, so they are cleared every time.
        AppUtils.foregroundPackage = null;
        AppUtils.keyboardShown = false;
        DpiSettings settings = new DpiSettings(app);
        settings.prefs.edit().putBoolean("consent", consent).commit();
        return settings;
    }

    /** Everything the automation needs: permission, accessibility, battery exemption, a user and a licence. */
    static void ready(boolean pro) throws Exception {
        shadowOf(app).grantPermissions(WSS);
        AppUtils.accessibilityConnected = true;
        shadowOf((PowerManager) app.getSystemService("power")).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        long hour = 3600000L, now = System.currentTimeMillis();
        // The session's access token expires an hour from now and its refresh token in 24 hours,
        // that is now + 3,600,000 and now + 86,400,000 ms.
        new SessionStore(app, 1).saveSession(new AuthSession("access", "refresh", "s1", now + hour, now + 24 * hour,
                new UserProfile(7L, "user7", "用户七", "", "", true)));
        // pro is passed to the licence unchanged, so tests choose the tier.
        new EncryptedLicenseStore(app).saveLicense(true, pro);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, 100 ms of its clock a step, until the condition holds (background work posts back to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Limited to 10 s of wall clock, with a 10 ms sleep each step, so at most about 1000
        // steps. The looper is idled before the first check, so work is stepped even when the
        // condition already holds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("condition not reached");
    }

    static List<TextView> views(View view, List<TextView> found) {
        // Visibility is checked on each TextView alone, so a visible view inside a hidden parent
        // is still found.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    static List<String> texts(Activity a) {
        List<String> texts = new ArrayList<>();
        // Reads only the activity's content view, so dialog texts are not included, whereas view
        // searches the whole decor view.
        for (TextView v : views(a.findViewById(android.R.id.content), new ArrayList<>())) texts.add(v.getText().toString());
        return texts;
    }

    static TextView view(Activity a, String text) {
        // Returns the first view in tree order whose text starts with the given text, so a short
        // prefix can match a longer label.
        for (TextView v : views(a.getWindow().getDecorView(), new ArrayList<>())) if (v.getText().toString().startsWith(text)) return v;
        throw new AssertionError("no view " + text + " in " + texts(a));
    }

    static void click(Activity a, String text) {
        view(a, text).performClick();
        idle();
    }

    /** Whether the app has asked to start AutomationService with this action (the queue is drained). */
    static boolean started(String action) {
        boolean found = false;
        // Drains the whole queue of started services and reports whether any of them had the
        // action, so a second call only sees later starts.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) found |= action.equals(i.getAction());
        return found;
    }

    /** Starts AutomationService the way AppUtils.sendServiceCommand does, with that action. */
    static ServiceController<AutomationService> service(String action) {
        // Creates the service and delivers one start with flags 0 and start id 1.
        ServiceController<AutomationService> service = Robolectric.buildService(AutomationService.class, new Intent(app, AutomationService.class).setAction(action)).create().startCommand(0, 1);
        opened.add(service);
        return service;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        opened.add(activity);
        return activity.get();
    }

    /** Ends what a test opened, so no executor or handler of it runs into the next test. */
    static void tearDown() {
        for (Object c : opened) {
            // Activities that are already destroyed are skipped, so a test that destroyed one
            // itself does not break tearDown.
            if (c instanceof ActivityController && !((ActivityController<?>) c).get().isDestroyed()) ((ActivityController<?>) c).pause().stop().destroy();
            if (c instanceof ServiceController) ((ServiceController<?>) c).destroy();
        }
        opened.clear();
        // Runs the work that was posted while the controllers were being destroyed.
        idle();
    }
}
