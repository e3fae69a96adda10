package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stands in for the update service: GET https://updates.example/app/app-update.php?package=&version=
 * answers with the release it is given when that is newer, and
 * https://www.app-updates.example/owwapp/app-download.php?id= serves its file. Size and SHA-256 are
 * computed here from the release's bytes. A test may make the download serve other bytes
 * (servedBytes) or make checks fail (down).
 */
public final class UpdateService {
    private static int nextId = 1;
    public final String packageName;
    public final String version;
    public final String policy;
    public final byte[] apk;
    public final int id = nextId++;
    public byte[] servedBytes;
    public boolean down;

    public UpdateService(String packageName, String version, String policy, byte[] apk) throws Exception {
        this.packageName = packageName;
        this.version = version;
        this.policy = policy;
        this.apk = apk;
        this.servedBytes = apk;
        LoopbackHttps.serve("/app/app-update.php", this::check);
        LoopbackHttps.serve("/owwapp/app-download.php", this::download);
    }

    public String downloadUrl() {
        return "https://www.app-updates.example/owwapp/app-download.php?id=" + id;
    }

    /** The answer a check from installedVersion gets. */
    public JSONObject answer(String pkg, String installedVersion) throws Exception {
        JSONObject answer = new JSONObject().put("available", packageName.equals(pkg) && newer(version, installedVersion));
        if (answer.getBoolean("available")) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
                hex.append(String.format("%02x", b & 255));
            }
            answer.put("release", new JSONObject().put("package_name", packageName).put("version", version).put("download_url", downloadUrl())
                    .put("sha256", hex).put("file_size", apk.length).put("update_policy", policy).put("release_notes", "Release " + version));
        }
        return answer;
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private void check(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        try {
            reply(exchange, down ? 503 : 200, down ? new byte[0] : answer(query.get("package"), query.get("version")).toString().getBytes("UTF-8"));
        } catch (Exception e) {
            reply(exchange, 400, new byte[0]);
        }
    }

    private void download(HttpExchange exchange) throws java.io.IOException {
        boolean known = ("id=" + id).equals(exchange.getRequestURI().getRawQuery());
        reply(exchange, known ? 200 : 404, known ? servedBytes : new byte[0]);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
