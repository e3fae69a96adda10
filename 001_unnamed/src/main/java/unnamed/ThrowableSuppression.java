package unnamed;

import java.lang.reflect.Method;

/** Utility class for {@link Throwable#addSuppressed(Throwable)}. */
public abstract class ThrowableSuppression {
  /** The method {@link Throwable#addSuppressed(Throwable)}, or {@code null} if not present. */
  public static final Method addSuppressedMethod;

  static {
    // Stays null when Throwable has no single-argument addSuppressed(Throwable), so callers must
    // check before invoking it.
    Method thisAddSuppressedMethod = null;
    Method[] methods = Throwable.class.getMethods();

    for (Method method : methods) {
      if (method.getName().equals("addSuppressed")) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        // An overload with another parameter count yields null, which never equals
        // Throwable.class, so it is skipped.
        Object parameterType = parameterTypes.length == 1 ? parameterTypes[0] : null;
        if (AppUtils.areEqual(parameterType, Throwable.class)) {
          thisAddSuppressedMethod = method;
          break;
        }
      }
    }

    addSuppressedMethod = thisAddSuppressedMethod;
    // getSuppressed is looked up too, but the result is not kept.
    for (int i = 0; i < methods.length && !methods[i].getName().equals("getSuppressed"); i++) {
    }
  }
}
