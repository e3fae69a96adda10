package stubs;

import android.app.DownloadManager;
import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Plays the system DownloadManager's part, which Robolectric leaves out (it only keeps the
 * requests): fetches a request's URI over the network and writes its destination file, then
 * reports the request successful with its byte counts.
 */
public final class DownloadHost {
    public static void complete(Context context, long id) throws Exception {
        ShadowDownloadManager manager = Shadow.extract(context.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(manager.getRequest(id));
        byte[] body;
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            body = in.readAllBytes();
        }
        File target = new File(request.getDestination().getPath());
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), body);
        request.setTotalSize(body.length);
        request.setBytesSoFar(body.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }
}
