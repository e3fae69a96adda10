package unnamed;

import com.cyvevel.autodpi.pack.AppDpiActivity;

/**
 * Back action bound to a screen method of AppDpiActivity: mode 2 is chooseImport (the import
 * menu), every other mode showHome.
 */
public final class AppDpiBackAction implements ResultReceiver {
    public final AppDpiActivity target;
    public final String methodName;
    public final int mode;

    public AppDpiBackAction(int arity, Object target, Class<?> owner, String methodName, String signature, int flags, int extra, int mode) {
        this.target = (AppDpiActivity) target;
        this.methodName = methodName;
        this.mode = mode;
    }

    @Override
    public final Object call() {
        if (mode == 2) {
            target.showImportMenu();
        } else {
            target.showHome();
        }
        return UnitValue.INSTANCE;
    }
}
