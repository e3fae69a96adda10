/*
 * Holds what is needed to load one bundled asset and hands results back through an executor. The
 * constructor stores the asset path, cache file, executor and listener and picks a key by OS
 * level. openAssetStream opens an asset through its file descriptor, and postResult queues a
 * DispatchTask3 of kind 0 so the listener gets the value on the executor's thread.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class BundledAssetLoader {
    public final String assetPath;
    public final File cacheFile;
    public final Executor executor;
    public final byte[] key;
    public final ValueCallback listener;
    public Object[] pendingCallbacks = null;
    public boolean ready = false;
    public byte[] verificationKey = null;

    public BundledAssetLoader(final AssetManager manager, final Executor executor, final ValueCallback listener, final String assetPath, final File cacheFile) {
        this.executor = executor;
        this.listener = listener;
        this.assetPath = assetPath;
        this.cacheFile = cacheFile;
        byte[] key = null;
        // The key depends on the OS level: SDK 30 uses AppUtils.PROFILE_VERSION_010, 31 to 33 use AppUtils.PROFILE_VERSION_015, and all others
        // leave key null.
        switch (Build.VERSION.SDK_INT) {
            case 30:
                key = AppUtils.PROFILE_VERSION_010;
                break;
            case 31:
            case 32:
            case 33:
                key = AppUtils.PROFILE_VERSION_015;
                break;
            default:
                break;
        }
        this.key = key;
    }

    /**
     * AssetManager.openFd works only for assets stored uncompressed in the package. A
     * FileNotFoundException here turns into a null return, so callers must check for null; any
     * other IOException still reaches the caller.
     */
    public final FileInputStream openAssetStream(AssetManager assets, String assetKey) throws IOException {
        try {
            AssetFileDescriptor fd = assets.openFd(assetKey);
            return fd.createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null) {
                message.contains("compressed");
            }
            return null;
        }
    }

    /**
     * The task is built with value n and kind 0, so DispatchTask3 calls listener.onValue(n, data)
     * on the executor rather than on the caller's thread.
     */
    public final void postResult(final int n, final Serializable data) {
        this.executor.execute(new DispatchTask3(n, 0, this, data));
    }
}
