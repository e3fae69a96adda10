/*
 * Streams an HTTPS connection's response body into a file while feeding each chunk to the supplied
 * digest, and returns the byte count as a Long. Reading stops with an exception if the thread is
 * interrupted or the body grows past maxSize. Both streams are closed on success and on failure,
 * and any throwable, checked or not, leaves transform through sneakyThrow.
 */
package unnamed;


import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public final class DownloadToFile implements Transformer {
    public final long maxSize;
    public final MessageDigest digester;
    public final File file;

    public DownloadToFile(File file, long maxSize, MessageDigest messageDigest) {
        this.file = file;
        this.maxSize = maxSize;
        this.digester = messageDigest;
    }

    @Override
    public final Object transform(Object connection) {
        try {
            // A connection that is not HTTPS fails here with ClassCastException, which is rethrown
            // like any other failure.
            HttpsURLConnection httpConnection = (HttpsURLConnection) connection;
            InputStream inputStream = httpConnection.getInputStream();
            long streamSize = 0;
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(Objects.requireNonNull(this.file));
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 8192);
                try {
                    byte[] buffer = new byte[65536];
                    while (true) {
                        // Checked before each read, so an interrupt is noticed between 64 KiB
                        // chunks, not during a blocking read.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IllegalStateException("已取消");
                        }
                        int read = inputStream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        // A body of exactly maxSize bytes passes; with maxSize 100, a total of 101
                        // fails before that chunk is hashed or written.
                        streamSize += read;
                        // Abort once the download grows beyond the expected size
                        if (streamSize > maxSize) {
                            throw new IllegalStateException("Check failed.");
                        }
                        this.digester.update(buffer, 0, read);
                        bufferedOutputStream.write(buffer, 0, read);
                    }
                } catch (Throwable th) {
                    // Closing the buffered stream also closes the file stream beneath it before
                    // the error propagates to the outer handler.
                    AppUtils.closeFinally(bufferedOutputStream, th);
                    throw th;
                }
                // close flushes the last buffered bytes; if that fails, the outer handler still
                // closes the input stream.
                bufferedOutputStream.close();
            } catch (Throwable th) {
                AppUtils.closeFinally(inputStream, th);
                throw th;
            }
            AppUtils.closeFinally(inputStream, null);
            return Long.valueOf(streamSize);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass through a method that declares none.
        throw (T) thrown;
    }
}
