/*
 * Reads and changes the display density by calling android.view.IWindowManager methods through
 * reflection. readDensity returns the initial and base densities as a DpiInfo. setDensity checks
 * the WRITE_SECURE_SETTINGS permission and bounds the request against the initial density. It then
 * runs a DensityTask on the main thread, forces the new density through the window manager and
 * reads it back to confirm. Every reflective call goes through invokeWindowManager, and checked
 * exceptions from any step are rethrown unchanged via sneakyThrow.
 */
package unnamed;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class DensityController {
    public Object context;
    public Serializable windowManagerProxy;

    public DensityController(ContextWrapper context) {
        this.context = context;
        LazyFactory initializer = new LazyFactory(1);
        // invokeWindowManager takes this holder's getValue() as the receiver of every reflective
        // call.
        this.windowManagerProxy = new SynchronizedLazy(initializer);
    }

    /**
     * Leaves context and windowManagerProxy null, while the other methods cast and use both
     * fields, so they must be set before any call.
     */
    public DensityController() {
    }

    public boolean canWriteSecureSettings() {
        return ((ContextWrapper) this.context).checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    public DpiInfo readDensity() {
        // Each read passes the single int 0, and a non-Integer result comes back as null and
        // reaches ErrorThrower.fail; the null returns are reached only if fail returns normally.
        Integer initialDensity = invokeWindowManager(new int[]{0}, "getInitialDisplayDensity");
        Integer physicalDpi;
        if (initialDensity != null) {
            physicalDpi = initialDensity;
            Integer currentDensity = invokeWindowManager(new int[]{0}, "getBaseDisplayDensity");
            Integer currentDpi;
            if (currentDensity != null) {
                currentDpi = currentDensity;
                return new DpiInfo(physicalDpi, currentDpi);
            }
            ErrorThrower.fail("无法读取当前 DPI");
            return null;
        }
        ErrorThrower.fail("无法读取原始 DPI");
        return null;
    }

    public void setDensity(int dpi) {
        try {
            if (!canWriteSecureSettings()) {
                ErrorThrower.fail("需要 ADB 授予系统 DPI 权限");
                return;
            }
            DpiInfo oldDensity = readDensity();
            int physicalDpi = oldDensity.physicalDpi;
            // The allowed range comes from the initial density: 440 gives max(120, 220)=220 to
            // min(640, 660)=640, and 160 gives 120 to 240.
            int minDpi = Math.max(120, physicalDpi / 2);
            int maxDpi = Math.min(640, physicalDpi * 3 / 2);
            if (dpi > maxDpi || minDpi > dpi) {
                ErrorThrower.throwIllegalArgument("DPI 超出安全范围");
                return;
            }
            // Requesting the density already in effect does nothing and returns without error.
            if (oldDensity.currentDpi != dpi) {
                Handler handler = MainThread.handler;
                ContextWrapper contextWrapper = (ContextWrapper) this.context;
                CountDownLatch latch = new CountDownLatch(1);
                DensityTask task = new DensityTask(dpi, 1, contextWrapper, latch);
                Looper currentLooper = Looper.myLooper();
                Looper mainLooper = Looper.getMainLooper();
                // On the main thread the task runs inline and the latch is dropped so nothing
                // waits; elsewhere it is posted to the main handler and this thread waits at most
                // 500 ms, continuing after a timeout since the await result is not checked.
                if (AppUtils.areEqual(currentLooper, mainLooper)) {
                    task.run();
                    latch = null;
                } else {
                    handler.post(task);
                }
                if (latch != null) {
                    latch.await(500L, TimeUnit.MILLISECONDS);
                }
                // The third argument is the Android user id, the uid divided by the per-user range
                // 100000, so uid 1010123 gives user 10; the void result becomes null and is
                // ignored.
                invokeWindowManager(new int[]{0, dpi, android.os.Process.myUid() / 100000}, "setForcedDisplayDensityForUser");
                DpiInfo currentDensity = readDensity();
                if (currentDensity.currentDpi != dpi) {
                    ErrorThrower.fail("系统未接受 DPI 修改");
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public Integer invokeWindowManager(int[] args, String methodName) {
        try {
            int[] intArgs = args;
            // One int.class type per argument, so only a public method with exactly args.length
            // int parameters is found.
            int parameterCount = intArgs.length;
            Class<?>[] paramTypes = new Class[parameterCount];
            for (int index = 0; index < parameterCount; index++) {
                Class<Integer> intType = Integer.TYPE;
                paramTypes[index] = intType;
            }
            Class<?> windowManagerClass = Class.forName("android.view.IWindowManager");
            Method method = windowManagerClass.getMethod(methodName, Arrays.copyOf(paramTypes, parameterCount));
            Object windowManager = ((SynchronizedLazy) this.windowManagerProxy).getValue();
            Integer[] boxedArgs = new Integer[intArgs.length];
            for (int index = 0; index < intArgs.length; index++) {
                boxedArgs[index] = intArgs[index];
            }
            Object result = method.invoke(windowManager, Arrays.copyOf(boxedArgs, intArgs.length));
            // Non-Integer results, including null from void methods, become null; lookup failures
            // and InvocationTargetException propagate as they are.
            return (Integer) (result instanceof Integer ? result : null);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast never fails, so the original throwable propagates; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
