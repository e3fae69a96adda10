/*
 * Runs one of several screen callbacks, chosen by a mode number fixed at construction. Mode 0
 * builds the local-app list screen on an AppDpiActivity. Modes 1 to 3 open the profile for a
 * DpiApp. Any other mode builds body text on an AuthActivity. The target is cast to the activity
 * type that the mode expects, so a mismatched mode and target fail with ClassCastException when
 * transform runs. Modes 0 to 3 return UnitValue.INSTANCE.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.widget.LinearLayout;

import com.cyvevel.autodpi.auth.AuthActivity;
import com.cyvevel.autodpi.pack.AppDpiActivity;

import java.util.Iterator;
import java.util.List;

public final class ActivityMethodRef implements Transformer {
    /**
     * Selects the branch in transform; any value other than 0 to 3 goes to the AuthActivity
     * branch.
     */
    public final int mode;
    public final Object target;

    public ActivityMethodRef(int callType, Object target, Class<?> clazz, String methodName, String signature, int flags, int extra, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final Object transform(Object input) {
        int actionMode = this.mode;
        UnitValue unit = UnitValue.INSTANCE;
        Object instance = this.target;

        switch (actionMode) {
            case 0:
                List appList = (List) input;
                // The getClass call throws NullPointerException on a null list before any UI work
                // is done.
                appList.getClass();

                AppDpiActivity activity0 = (AppDpiActivity) instance;

                activity0.getClass();
                // The activity's back action is replaced before the screen is built, so it is
                // already in place when buildScreen shows the list.
                activity0.backAction = new AppDpiBackAction(0, activity0, AppDpiActivity.class, "chooseImport", "chooseImport()V", 0, 0, 2);

                ViewFactory reader0 = activity0.ui;
                // If ui is null, throwUninitialized is called and the throw null ends the branch,
                // so no code below runs with a null ui; each later read of ui is checked the same
                // way.
                if (reader0 == null) {
                    AppUtils.throwUninitialized("ui");
                    throw null;
                }

                LinearLayout group = reader0.createTitle("本机应用");
                Iterator iterator0 = appList.iterator();

                while (iterator0.hasNext()) {
                    ApplicationInfo appInfo = (ApplicationInfo) iterator0.next();
                    String title = appInfo.loadLabel(activity0.getPackageManager()).toString();
                    String[] splitDirs = appInfo.splitSourceDirs;
                    boolean hasNoSplits;

                    // An app counts as split when splitSourceDirs has at least one entry; a null
                    // array and an empty array both mean a single APK.
                    if (splitDirs == null || splitDirs.length == 0) {
                        hasNoSplits = true;
                    } else {
                        hasNoSplits = false;
                    }

                    String buttonTitle = title;
                    if (!hasNoSplits) {
                        // Split apps get a second line in the button title, so a label "Foo"
                        // becomes "Foo", a newline and the split marker text.
                        buttonTitle = title + "\n分包应用";
                    }

                    ViewFactory reader1 = activity0.ui;
                    if (reader1 == null) {
                        AppUtils.throwUninitialized("ui");
                        throw null;
                    }

                    // Each button carries an ImportAppTask built from that app's split flag, the
                    // activity, its label and its ApplicationInfo; buttons are added in list
                    // order.
                    group.addView(reader1.createButton(buttonTitle, false, new ImportAppTask(!hasNoSplits, activity0, title, appInfo)));
                }

                ViewFactory reader2 = activity0.ui;
                if (reader2 == null) {
                    AppUtils.throwUninitialized("ui");
                    throw null;
                }
                // The back button is added after every app button, so it always comes last and
                // uses AppDpiButtonAction with code 8.
                group.addView(reader2.createButton("返回", false, new AppDpiButtonAction(activity0, 8)));

                ViewFactory reader3 = activity0.ui;
                if (reader3 == null) {
                    AppUtils.throwUninitialized("ui");
                    throw null;
                }

                // buildScreen takes the finished group, so every button must be added before this
                // call.
                ViewFactory.buildScreen(reader3, group);
                return unit;

            case 1:
                DpiApp entry0 = (DpiApp) input;
                entry0.getClass();

                AppDpiActivity activity1 = (AppDpiActivity) instance;

                // Modes 1, 2 and 3 all do the same thing: they show the profile of the given
                // entry.
                activity1.showProfile(entry0);
                return unit;

            case 2:
                DpiApp entry1 = (DpiApp) input;
                entry1.getClass();

                AppDpiActivity activity2 = (AppDpiActivity) instance;

                activity2.showProfile(entry1);
                return unit;

            case 3:
                DpiApp entry2 = (DpiApp) input;
                entry2.getClass();

                AppDpiActivity activity3 = (AppDpiActivity) instance;

                activity3.showProfile(entry2);
                return unit;

            default:
                String text = (String) input;
                text.getClass();

                AuthActivity activity4 = (AuthActivity) instance;

                // The default mode returns the view from createBodyText rather than unit.
                return activity4.createBodyText(text);
        }
    }
}
