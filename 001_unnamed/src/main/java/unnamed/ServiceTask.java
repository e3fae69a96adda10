/*
 * Runs one small job picked by kind and returns its result. Every throwable, checked or not, is
 * rethrown unchanged through sneakyThrow. Kind 1 fetches the window service binder through
 * reflection and returns it converted to an IWindowManager proxy.
 */
package unnamed;

import android.os.IBinder;

import com.cyvevel.autodpi.auth.NativeProtection;

public final class ServiceTask implements ResultReceiver {
    public final int kind;

    public ServiceTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object call() {
        try {
            // kind picks the work: 0 and 2 only return the unit value, 1
            // looks up the window manager, and any other value delegates to NativeProtection.
            switch (kind) {
            case 0: {
                return UnitValue.INSTANCE;
            }
            case 1: {
                // From Android 9 non-SDK interfaces are restricted, so ServiceManager and
                // IWindowManager get hidden-API exemptions before reflection touches them.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
                    org.lsposed.hiddenapibypass.HiddenApiBypass.addHiddenApiExemptions("Landroid/os/ServiceManager;",
                                                    "Landroid/view/IWindowManager");
                }
            
                java.lang.Object[] asInterfaceArgs = new Object[1];
            
                java.lang.reflect.Method getServiceMethod = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class);
                java.lang.Object[] getServiceArgs = new Object[]{"window"};
                // getService is static, hence the null receiver; window is the name the window
                // manager service is registered under.
                Object serviceManagerObj = getServiceMethod.invoke(null, getServiceArgs);
            
                IBinder wmBinder = (IBinder) serviceManagerObj;
                asInterfaceArgs[0] = wmBinder;
                
                java.lang.reflect.Method asInterfaceMethod = Class.forName("android.view.IWindowManager$Stub")
                .getMethod("asInterface", IBinder.class);
                // asInterface wraps the binder in a proxy. A null binder yields null, which the
                // check below turns into an IllegalStateException.
                Object wmInstance = asInterfaceMethod.invoke(null, asInterfaceArgs);
            
                if (wmInstance == null) {
                    ErrorThrower.fail("\u7cfb\u7edf\u5bc6\u5ea6\u670d\u52a1\u4e0d\u53ef\u7528");
                }
                return wmInstance;
            }
            case 2: {
                return UnitValue.INSTANCE;
            }
            default:
                return NativeProtection.isAvailable();
            }
        } catch (Throwable throwable) {
            // The original exception type is kept, so reflection failures such as
            // ClassNotFoundException or InvocationTargetException reach the caller as themselves
            // and not wrapped.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked reflection exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable escape without a throws clause; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
