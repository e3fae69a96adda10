/*
 * Reads and changes the display density by calling IWindowManager methods through reflection on a
 * lazily obtained window manager object, and also serves as an IteratorSource. setDisplayDensity
 * checks for the WRITE_SECURE_SETTINGS permission and reads the physical and current DPI. It
 * rejects targets outside a range derived from the physical DPI, runs a DispatchTask3 on the main
 * thread, then forces the new density for the calling user and reads it back to confirm. Every
 * failure surfaces as an exception, and checked ones are rethrown unchecked through sneakyThrow.
 */
package unnamed;

import android.content.ContextWrapper;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The tag only chooses the iterator. The ContextWrapper constructor sets tag 1 and the SynchronizedLazy
 * that invokeWindowManager casts serviceProvider to.
 */
public final class DisplayDensityController implements IteratorSource {
    public final int tag;
    public final Object context;
    public final Object serviceProvider;

    public DisplayDensityController(Object context, Transformer serviceProvider, int tag) {
        this.tag = tag;
        this.context = context;
        this.serviceProvider = serviceProvider;
    }

    public DisplayDensityController(ContextWrapper context) {
        tag = 1;
        this.context = context;
        ServiceTask o = new ServiceTask(1);
        this.serviceProvider = new SynchronizedLazy(o);
    }

    public void setDisplayDensity(int dpi) {
        try {
            // Without the permission the method goes no further.
            if (!hasSecureSettingsPermission()) {
                ErrorThrower.fail("需要 ADB 授予系统 DPI 权限");
                return;
            }
            DensityInfo info = getDisplayDensity();
            int initialDpi = info.physicalDpi;
            // The allowed range is half to one and a half times the physical DPI, clamped to 120
            // and 640. Example: physical 480 gives 240 to 640, and physical 320 gives 160 to 480.
            int minDpi = Math.max(120, initialDpi / 2);
            int maxDpi = Math.min(640, (initialDpi * 3) / 2);
            if (dpi > maxDpi || dpi < minDpi) {
                ErrorThrower.throwIllegalArgument("DPI 超出安全范围");
                return;
            }
            // Nothing happens when the display is already at the requested DPI.
            if (info.currentDpi != dpi) {
                ContextWrapper context = (ContextWrapper) this.context;
                CountDownLatch doneSignal = new CountDownLatch(1);
                Runnable task = new DispatchTask3(dpi, 1, context, doneSignal);
                // On the main thread the task runs inline. Otherwise it is posted to
                // DpiOverlay.handler, and the caller waits up to 500 ms; the await result is not
                // checked, so the method continues even after a timeout.
                if (AppUtils.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                    task.run();
                } else {
                    DpiOverlay.handler.post(task);
                    doneSignal.await(500, TimeUnit.MILLISECONDS);
                }
                int uid = android.os.Process.myUid();
                // Android gives each user a range of 100000 uids, so dividing gives the user id.
                // Example: uid 1010123 gives user 10.
                int userId = uid / 100000;
                // The arguments are display 0 (the default display), the new density and the user
                // id.
                invokeWindowManager(new int[]{0, dpi, userId}, "setForcedDisplayDensityForUser");
                // Reads the density back, because a change the system ignores still returns
                // normally.
                if (getDisplayDensity().currentDpi != dpi) {
                    ErrorThrower.fail("系统未接受 DPI 修改");
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public boolean hasSecureSettingsPermission() {
        ContextWrapper context = (ContextWrapper) this.context;
        int granted = context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS");
        return granted == 0;
    }

    public Integer invokeWindowManager(int[] args, String methodName) {
        try {
            // Every parameter type is primitive int, so the named method must take exactly
            // args.length ints or getMethod throws NoSuchMethodException.
            Class[] types = new Class[args.length];
            for (int index = 0; index < args.length; index++) {
                Class primitiveClass = java.lang.Integer.TYPE;
                types[index] = primitiveClass;
            }

            Class methodArgType = Class.forName("android.view.IWindowManager");
            Method declaredMethod = methodArgType.getMethod(methodName, Arrays.copyOf(types, types.length));

            Object windowManager = ((SynchronizedLazy) this.serviceProvider).getValue();

            Object[] arrayOfNullables = new Integer[args.length];
            for (int index = 0; index < args.length; index++) {
                arrayOfNullables[index] = args[index];
            }

            Object result = declaredMethod.invoke(windowManager, Arrays.copyOf(arrayOfNullables, arrayOfNullables.length));
            // Any result that is not an Integer, such as null from a void method, is returned as
            // null.
            return result instanceof Integer ? (Integer) result : null;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public DensityInfo getDisplayDensity() {
        // The initial density is read first and the base density second, and both are passed to
        // DensityInfo in that order.
        Integer initial = invokeWindowManager(new int[]{0}, "getInitialDisplayDensity");
        if (initial != null) {
            int initialValue = initial;
            Integer current = invokeWindowManager(new int[]{0}, "getBaseDisplayDensity");
            if (current != null) {
                int currentValue = current;
                return new DensityInfo(initialValue, currentValue);
            }
            // Each unreadable value fails with its own message. The null return is reached only if
            // fail returns.
            ErrorThrower.fail("无法读取当前 DPI");
            return null;
        }
        ErrorThrower.fail("无法读取原始 DPI");
        return null;
    }

    @Override
    public Iterator iterator() {
        switch (this.tag) {
            case 0:
                return new DelimiterRangeIterator(this);
            default:
                return new FilteredIterator(this);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type is never produced. It lets callers write throw
        // sneakyThrow(...) so the compiler treats the branch as ending.
        throw (T) thrown;
    }
}
