/*
 * Runs one action on a DPI rule from the main screen, picked by the action code. 0 deletes every
 * rule with the same package name and redraws the main page. 1 launches that package. 2 opens the
 * editor on the saved rule for the package. Any other code opens the editor on the given rule
 * itself.
 */
package unnamed;

import android.content.Intent;

import com.cyvevel.autodpi.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class AppAction implements ResultReceiver {
    public final MainActivity activity;
    public final DpiRule app;
    public final int action;

    public AppAction(MainActivity activity, DpiRule rule, int action) {
        this.action = action;
        this.activity = activity;
        this.app = rule;
    }

    @Override
    public final Object call() {
        switch(action) {
        case 0:
            DpiSettings settings = activity.settings;
            // The list is rebuilt without the matching package rather than edited in place, so
            // every duplicate for that package is dropped and saveRules receives the complete new
            // list.
            ArrayList<DpiRule> remaining = new ArrayList<>();
            for (Object item : settings.getRules()) {
                if (!((DpiRule) item).packageName.equals(app.packageName)) {
                    remaining.add((DpiRule) item);
                }
            }
            settings.saveRules(remaining);
            activity.showMainPage();
            
            return UnitValue.INSTANCE;
        case 1:
            
            Intent intent = activity.getPackageManager()
            .getLaunchIntentForPackage(app.packageName);
            
            
            // getLaunchIntentForPackage returns null when the package has no launchable activity
            // or is no longer installed, so a toast is shown instead of a launch.
            if(intent != null){
            	activity.startActivity(intent);
            }else{
            	activity.showToast("\u5e94\u7528\u5df2\u5378\u8f7d");
            }
            
            return UnitValue.INSTANCE;
        case 2:
        	
            DpiRule rule = null;
            Iterator iterator = activity.settings.getRules().iterator();
            while (iterator.hasNext()) {
                DpiRule candidate = (DpiRule) iterator.next();
                if (candidate.packageName.equals(app.packageName)) {
                    rule = candidate;
                    break;
                }
            }
            // When settings hold no rule for this package, the passed rule is used instead, so the
            // editor always receives a non-null rule.
            if(rule == null){
            	rule = app;
            }
            activity.showRuleEditor(rule);
            
            return UnitValue.INSTANCE;
        default:
            
            activity.showRuleEditor(app);
            
            return UnitValue.INSTANCE;
        }
    }
}
