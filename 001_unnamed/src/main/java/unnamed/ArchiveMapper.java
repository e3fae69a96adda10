/*
 * Applies one of six conversions, chosen by the mode fixed at construction, to zip entries, bytes,
 * HTTPS connections or any object. Modes 0 and 3 read the ABI folder from native library paths.
 * Mode 1 hex-formats a byte, mode 2 keeps only non-directory entries, mode 4 reads a JSON
 * response, and every other mode tests for null. Any failure, checked or not, is rethrown from
 * transform without being wrapped.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.ZipEntry;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ArchiveMapper implements Transformer {
    public final int mode;

    public ArchiveMapper(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object transform(Object obj) {
        try {
            switch (this.mode) {
                case 0: {
                    // ABI directory of a native library entry (lib/<abi>/<name>.so)
                    String name = ((ZipEntry) obj).getName();
                    String abi = null;
                    if (name.startsWith("lib/") && name.endsWith(".so")) {
                        // Searches for the slash that follows "lib/". Requiring slash > 4 rejects
                        // an empty ABI such as "lib//a.so", and the second search rejects deeper
                        // paths. So "lib/arm64-v8a/libx.so" yields "arm64-v8a", while
                        // "lib/x86/sub/a.so" yields null.
                        int slash = StringUtils.indexOf(name, '/', 4, 4);
                        if (slash > 4 && StringUtils.indexOf(name, '/', slash + 1, 4) < 0) {
                            abi = name.substring(4, slash);
                        }
                    }
                    return abi;
                }
                case 1:
                    // Masking with 255 maps the signed byte into 0..255 before formatting, so -1
                    // becomes "ff" and 10 becomes "0a".
                    return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));
                case 2:
                    return Boolean.valueOf(!((ZipEntry) obj).isDirectory());
                case 3: {
                    ZipEntry zipEntry = (ZipEntry) obj;
                    String name2 = zipEntry.getName();
                    int slash;
                    String abi;
                    // Uses the same path test as mode 0, but returns the ABI paired with its
                    // entry, or null for entries outside lib/<abi>/.
                    if (name2.startsWith("lib/") && name2.endsWith(".so") && (slash = StringUtils.indexOf(name2, '/', 4, 4)) > 4
                            && StringUtils.indexOf(name2, '/', slash + 1, 4) < 0) {
                        abi = name2.substring(4, slash);
                    } else {
                        abi = null;
                    }
                    if (abi != null) {
                        return new Pair(abi, zipEntry);
                    }
                    return null;
                }
                case 4: {
                    InputStream inputStream = ((HttpsURLConnection) obj).getInputStream();
                    Charset charset = java.nio.charset.StandardCharsets.UTF_8;
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    String text;
                    // If the read fails, the reader and the failure go to AppUtils.closeFinally
                    // before the failure propagates; on success the reader is closed just below.
                    try {
                        text = AppUtils.readText(bufferedReader);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            AppUtils.closeFinally(bufferedReader, th);
                        }
                    }
                    bufferedReader.close();
                    // getJSONObject throws a JSONException when the body has no "data" object, and
                    // that exception reaches the caller through the catch below.
                    return new JSONObject(text).getJSONObject("data");
                }
                default:
                    return Boolean.valueOf(obj == null);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
