package stubs;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test support: FileProvider keeps each authority's roots in a static cache, while Robolectric
 * gives every test its own data directories; a test that shares files clears it first.
 */
public final class FileProviderReset {
    public static void reset() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map) cache.get(null)).clear();
        }
    }
}
