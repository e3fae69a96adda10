/*
 * Accessibility service that tracks the foreground app and whether an input-method window is
 * visible, publishing both through static AppUtils fields while consent and enabled are both set.
 * On connect it marks accessibility as connected, registers itself as DpiOverlay.service and posts
 * pollTask. It also asks AutomationService to refresh when rules are active. On destroy it clears
 * those flags, dismisses the overlay only if this instance owns it, and, when consent is stored,
 * starts AutomationService with restore.
 */
package com.cyvevel.autodpi;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import unnamed.DelayedTask;
import unnamed.DpiOverlay;
import unnamed.Failure;
import unnamed.StringUtils;
import unnamed.AppUtils;
import unnamed.CollectionUtils;
import unnamed.MapUtils;

/**
 * Records the last foreground package in AppUtils.foregroundPackage and keyboard-window visibility in AppUtils.keyboardShown for other
 * components to read.
 */
public final class DpiAccessibilityService extends AccessibilityService {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on connect; onDestroy removes it with every other callback on mainHandler.
     */
    public final DelayedTask pollTask = new DelayedTask(this, 3);

    /**
     * Does nothing unless both consent and enabled are set. In that case AppUtils.foregroundPackage and AppUtils.keyboardShown keep their
     * previous values.
     */
    public void handleEvent(AccessibilityEvent accessibilityEvent) {
        Object windows;
        Object fallback = java.util.Collections.EMPTY_LIST;
        SharedPreferences sharedPreferences = getSharedPreferences("dpi_settings", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("consent", false) && sharedPreferences.getBoolean("enabled", false)) {
            try {
                // Both a null result and a thrown error are turned into an empty window list, so
                // the rest of the method still runs.
                windows = getWindows();
                if (windows == null) {
                    windows = fallback;
                }
            } catch (Throwable err) {
                windows = new Failure(err);
            }
            List list = (List) (windows instanceof Failure ? fallback : windows);
            // Window type 2 is an input method window
            boolean isInputMethodWindowVisible = false;
            // The scan stops at the first input-method window found.
            if (!list.isEmpty()) {
                Iterator it = list.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    if (((AccessibilityWindowInfo) it.next()).getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                        isInputMethodWindowVisible = true;
                        break;
                    }
                }
            }
            Object systemService = getSystemService("input_method");
            systemService.getClass();
            InputMethodManager inputMethodManager = (InputMethodManager) systemService;
            Iterable inputMethodList = inputMethodManager.getInputMethodList();
            inputMethodList.getClass();
            // Package names of installed input methods; events from these packages never become
            // the foreground package.
            ArrayList inputMethodPackages = new ArrayList(CollectionUtils.collectionSizeOrDefault(inputMethodList));
            for (InputMethodInfo inputMethodInfo : (Iterable<InputMethodInfo>) inputMethodList) {
                inputMethodPackages.add(inputMethodInfo.getPackageName());
            }
            // Empty set for no input methods, singleton for one, LinkedHashSet otherwise; only
            // membership is used afterwards.
            Set inputMethodPackagesSet = java.util.Collections.EMPTY_SET;
            int size = inputMethodPackages.size();
            if (size != 0) {
                if (size != 1) {
                    inputMethodPackagesSet = new LinkedHashSet<>((MapUtils.capacityFor(inputMethodPackages.size())));
                    CollectionsKt.toCollection(inputMethodPackages, inputMethodPackagesSet);
                } else {
                    inputMethodPackagesSet = Collections.singleton(inputMethodPackages.get(0));
                    inputMethodPackagesSet.getClass();
                }
            }
            CharSequence eventPackageName;
            String packageName;
            // A null event or null package name becomes an empty string, which is later rejected
            // as a foreground package.
            eventPackageName = accessibilityEvent != null ? accessibilityEvent.getPackageName() : null;
            if (eventPackageName != null) {
                packageName = eventPackageName.toString();
            } else {
                packageName = null;
            }
            if (packageName == null) {
                packageName = "";
            }
            // Events from an accessibility overlay window (type 4) do not change the foreground package
            boolean isOverlayWindowEvent = false;
            if (!list.isEmpty()) {
                Iterator<AccessibilityWindowInfo> it2 = list.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    AccessibilityWindowInfo accessibilityWindowInfo = it2.next();
                    // Matches the event's own window by id; only that window being an
                    // accessibility overlay marks the event as one.
                    if (accessibilityEvent != null && accessibilityWindowInfo.getId() == accessibilityEvent.getWindowId() && accessibilityWindowInfo.getType() == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY) {
                        isOverlayWindowEvent = true;
                        break;
                    }
                }
            }
            // For example, a window-state change from an on-screen keyboard's package leaves the
            // earlier foreground package in place.
            if (!isOverlayWindowEvent && accessibilityEvent != null && accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && !StringUtils.isEmptyText(packageName)) {
                if (!inputMethodPackagesSet.contains(packageName)) {
                    if (!packageName.equals("com.android.systemui")) {
                        AppUtils.foregroundPackage = packageName;
                    }
                }
            }
            // Written on every handled event of any type, not only on window-state changes.
            AppUtils.keyboardShown = isInputMethodWindowVisible;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        handleEvent(accessibilityEvent);
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        // Only the instance that registered itself clears the shared overlay, so another
        // instance's registration survives.
        if (DpiOverlay.service == this) {
            DpiOverlay.dismiss();
            DpiOverlay.service = null;
        }
        AppUtils.accessibilityConnected = false;
        AppUtils.keyboardShown = false;
        // With consent stored, the restore action makes AutomationService reapply the default DPI
        // after this service stops.
        if (getSharedPreferences("dpi_settings", MODE_PRIVATE).getBoolean("consent", false)) {
            Intent intent = new Intent(this, AutomationService.class);
            Intent action = intent.setAction("restore");
            startForegroundService(action);
        }
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        // An interruption clears the keyboard flag, but the foreground package keeps its last
        // value.
        AppUtils.keyboardShown = false;
    }

    @Override
    public void onServiceConnected() {
        // AuthorizationActivity reads AppUtils.accessibilityConnected as the accessibility check.
        AppUtils.accessibilityConnected = true;
        DpiOverlay.service = this;
        mainHandler.post(pollTask);
        SharedPreferences prefs = getSharedPreferences("dpi_settings", MODE_PRIVATE);
        // Refresh is requested only when both consent and enabled are set, the same gate that
        // handleEvent uses.
        if (prefs.getBoolean("consent", false) && prefs.getBoolean("enabled", false)) {
            Intent intent2 = new Intent(this, AutomationService.class).setAction("refresh");
            startForegroundService(intent2);
        }
    }
}
