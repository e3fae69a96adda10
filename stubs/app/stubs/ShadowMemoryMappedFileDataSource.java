package stubs;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the memory mapping of the platform's APK signature check (ART wraps an mmap in a
 * java.nio.DirectByteBuffer, which the JVM does not let other packages build): the same file region
 * is read into a buffer and handed to the digester. Enabled through robolectric.properties (shadows).
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object md, long offset, int size) throws IOException {
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // Not closed: the descriptor belongs to the caller.
        FileChannel channel = new FileInputStream(ReflectionHelpers.<FileDescriptor>getField(real, "mFd")).getChannel();
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new EOFException();
            }
        }
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(md, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
}
