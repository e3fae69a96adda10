/*
 * Looks up Throwable's public addSuppressed(Throwable) once at class load and caches it in
 * addSuppressedMethod, which stays null when the runtime has no such method.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class ThrowableHelper {
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        Method found = null;

        for (Method candidate : methods) {
            if (AppUtils.areEqual(candidate.getName(), "addSuppressed")) {
                Class<?>[] paramTypes = candidate.getParameterTypes();

                // Requires exactly one parameter of type Throwable, so only that signature is
                // accepted.
                if (paramTypes.length == 1 && AppUtils.areEqual(paramTypes[0], Throwable.class)) {
                    found = candidate;
                    break;
                }
            }
        }
        addSuppressedMethod = found;

        // getSuppressed is searched for as well, but the result is not kept
        for (int i = 0; i < methods.length; i++) {
            if (AppUtils.areEqual(methods[i].getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
