package stubs;

import android.os.IInterface;
import android.view.IWindowManager;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stands in for the system window manager service ("window", IWindowManager): keeps the display's
 * initial density and a forced density per user; the base density read back is the forced one of
 * the calling user, else the initial one. Methods the app does not call answer their type's default.
 */
public final class FakeWindowManager {
    public final int initialDensity;
    public final Map<Integer, Integer> forced = new ConcurrentHashMap<>();
    public final IWindowManager service;

    public FakeWindowManager(int initialDensity) {
        this.initialDensity = initialDensity;
        this.service = (IWindowManager) Proxy.newProxyInstance(IWindowManager.class.getClassLoader(), new Class<?>[] {IWindowManager.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getInitialDisplayDensity": return initialDensity;
                case "getBaseDisplayDensity": return baseDensity(android.os.Process.myUid() / 100000);
                case "setForcedDisplayDensityForUser": forced.put((Integer) args[2], (Integer) args[1]); return null;
                case "clearForcedDisplayDensityForUser": forced.remove((Integer) args[1]); return null;
                case "asBinder": return null;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return "FakeWindowManager(" + initialDensity + ", " + forced + ")";
                default: return defaultValue(method.getReturnType());
            }
        });
    }

    public int baseDensity(int userId) {
        return forced.getOrDefault(userId, initialDensity);
    }

    /** Registers this window manager as the "window" service for the current test. */
    public static FakeWindowManager install(int initialDensity) {
        FakeWindowManager wm = new FakeWindowManager(initialDensity);
        ShadowServiceManager.addBinderService("window", IWindowManager.class, (IInterface) wm.service);
        return wm;
    }

    static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) return null;
        if (type == boolean.class) return false;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == char.class) return '\0';
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        return 0;
    }
}
