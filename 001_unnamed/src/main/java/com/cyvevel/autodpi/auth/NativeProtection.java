/*
 * Wraps a native integer-array comparison from the dpiguard library and returns null whenever it
 * cannot be used. checkAvailable loads the library and tests the native function; compareVersions
 * reads a lazily computed availability flag, and on the main thread it returns null until prewarm
 * has forced that flag and set prewarmed.
 */
package com.cyvevel.autodpi.auth;

import android.os.Looper;
import android.util.Log;

import unnamed.Failure;
import unnamed.ServiceTask;
import unnamed.AppUtils;
import unnamed.LazyValue;
import unnamed.SynchronizedLazy;

/**
 * Thin bridge over the ARMv7 version comparator inside {@code libdpiguard.so}.
 *
 * <p>{@link #compareVersions} returns {@code null} when the native library can't be used, so the
 * caller can fall back to its own comparison.
 */
public final class NativeProtection {
  public static final NativeProtection INSTANCE = new NativeProtection();

  private static final String TAG = "SyncProtection";
  private static final int MAX_VERSION_COMPONENTS = 32;

  private static volatile boolean prewarmed;
  private static final SynchronizedLazy availableDelegate = new SynchronizedLazy(new ServiceTask(7));

  private NativeProtection() {}

  public static boolean isAvailable() {
    return checkAvailable();
  }

  private static boolean checkAvailable() {
    Object result;
    try {
      // The library counts as available only if it loads and the comparator gives -1 for {1,2,3}
      // vs {1,2,4} and 1 for {2} vs {1}. Any Throwable, such as UnsatisfiedLinkError, is wrapped
      // in Failure and read as unavailable.
      System.loadLibrary("dpiguard");
      // Check both result signs of the native comparator.
      result = nativeCompareVersions(new int[] {1, 2, 3}, new int[] {1, 2, 4}) == -1
          && nativeCompareVersions(new int[] {2}, new int[] {1}) == 1;
    } catch (Throwable e) {
      result = new Failure(e);
    }
    boolean available = result instanceof Failure ? false : (Boolean) result;
    Log.w(TAG, available
        ? "ARMv7 version VM ready"
        : "ARMv7 version VM unavailable; using Kotlin fallback");
    return available;
  }

  private final boolean getAvailable() {
    return (Boolean) ((SynchronizedLazy) availableDelegate).getValue();
  }

  public final Integer compareVersions(int[] first, int[] second) {
    // Both arrays must be non-null, since their lengths are read outside the try. Returns null for
    // more than 32 entries, for a main-thread call before prewarm, or when the library is
    // unavailable; a native exception also gives null.
    if (first.length > MAX_VERSION_COMPONENTS
        || second.length > MAX_VERSION_COMPONENTS
        || !(prewarmed || !AppUtils.areEqual(Looper.myLooper(), Looper.getMainLooper()))
        || !getAvailable()) {
      return null;
    }
    Object result;
    try {
      result = nativeCompareVersions(first, second);
    } catch (Throwable e) {
      result = new Failure(e);
    }
    return result instanceof Failure ? null : (Integer) result;
  }

  /**
   * Forces the lazy availability value before setting the volatile flag, so the flag becomes true
   * only after that value has been computed.
   */
  public final void prewarm() {
    getAvailable();
    prewarmed = true;
  }

  private static native int nativeCompareVersions(int[] first, int[] second);
}
