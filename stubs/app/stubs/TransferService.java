package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stands in for the phone-upload transfer service: create() is what the account service answers to
 * the transfer action (token, url, expires_in); the phone POSTs the APK to the url
 * (transfer.example/app/auto-dpi/receive.php?t=token); the watch polls and downloads it from
 * api.autodpi.example/owwapp/auto-dpi/apk-api.php?action=poll|download with the token as Bearer.
 */
public final class TransferService {
    static final Map<String, JSONObject> STATES = new ConcurrentHashMap<>();
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** A new transfer, answered as the account service's data object. */
    public static JSONObject create(int expiresIn) throws Exception {
        LoopbackHttps.serve("/app/auto-dpi/receive.php", TransferService::receive);
        LoopbackHttps.serve("/owwapp/auto-dpi/apk-api.php", TransferService::api);
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = hex(MessageDigest.getInstance("SHA-256").digest(random));
        STATES.put(token, new JSONObject().put("state", "waiting").put("expires_in", expiresIn));
        return new JSONObject().put("token", token).put("url", "https://transfer.example/app/auto-dpi/receive.php?t=" + token).put("expires_in", expiresIn);
    }

    /** The service's verdict on an upload it refuses. */
    public static void reject(String token, String message) throws Exception {
        STATES.put(token, new JSONObject().put("state", "rejected").put("message", message));
    }

    static void receive(HttpExchange exchange) throws java.io.IOException {
        String token = exchange.getRequestURI().getQuery().replaceFirst("^t=", "");
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !STATES.containsKey(token)) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            byte[] apk = exchange.getRequestBody().readAllBytes();
            FILES.put(token, apk);
            STATES.put(token, new JSONObject().put("state", "ready").put("bytes", apk.length)
                    .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk))));
            reply(exchange, 200, "{\"ok\":true}".getBytes("UTF-8"));
        } catch (Exception e) {
            reply(exchange, 500, new byte[0]);
        }
    }

    static void api(HttpExchange exchange) throws java.io.IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        String action = exchange.getRequestURI().getQuery().replaceFirst("^action=", "");
        JSONObject state = STATES.get(token);
        if (state == null) {
            reply(exchange, 401, new byte[0]);
        } else if (action.equals("poll")) {
            reply(exchange, 200, ("{\"data\":" + state + "}").getBytes("UTF-8"));
        } else if (action.equals("download") && FILES.containsKey(token)) {
            reply(exchange, 200, FILES.get(token));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 255));
        }
        return text.toString();
    }
}
