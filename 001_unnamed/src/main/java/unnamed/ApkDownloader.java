package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

/** Downloads an APK over HTTPS into a file and checks its size and SHA-256 (UiTask kind 0). */
public final class ApkDownloader {
    public static void download(String url, String sha256, long size, File file, Combiner listener) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            long written = (Long) new DownloadToFile(file, size, digest).transform(connection);
            if (written != size || !ByteArrays.joinToString(digest.digest(), new ArchiveMapper(1)).equals(sha256)) {
                file.delete();
                throw new IOException("校验失败，请重新下载");
            }
        } finally {
            connection.disconnect();
        }
    }
}
