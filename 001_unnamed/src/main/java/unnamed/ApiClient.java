package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 1 is the account service client (payload: the application context): JSON over HTTPS, the
 * action's name from ProtectionLoader, errors as ApiException. Kind 2 is the lines of a text and
 * ApiClient(lines) those lines trimmed; kind 3 feeds MessageDigests and kind 7 other ByteSinks.
 */
public class ApiClient implements ByteSink, IteratorSource {
    public static final String ACCOUNTS_URL = "https://accounts.example/app/auto-dpi/api.php";
    /** These codes end the local session: the stored tokens are wiped. */
    public static final List REVOKING = Arrays.asList("session_replaced", "session_revoked", "refresh_expired", "refresh_reused", "account_blocked", "token_invalid");
    public final int kind;
    public final Object payload;

    public ApiClient(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public ApiClient(ApiClient lines) {
        this(0, lines);
    }

    public static boolean isClientKeyConfigured() {
        String credential = ProtectionLoader.startupCredential;
        return credential != null && !StringUtils.isBlank(credential);
    }

    /** Mask bit 2 leaves the body out; the URL is always the accounts endpoint. */
    public static JSONObject request(ApiClient api, int action, JSONObject body, int mask) throws ApiException {
        return api.requestJson(action, (mask & 2) != 0 || body == null ? new JSONObject() : body, ACCOUNTS_URL);
    }

    public static JSONObject callApi(ApiClient api, int action, JSONObject body, int mask) throws ApiException {
        return request(api, action, body, mask);
    }

    public static JSONObject postWithDefaults(ApiClient api, int action, JSONObject body, int mask) throws ApiException {
        return request(api, action, body, mask);
    }

    public final JSONObject post(int action, JSONObject body, String url) throws ApiException {
        return requestJson(action, body, url);
    }

    /** POSTs {action, ...body} and answers the response's data; an error answer throws ApiException. */
    public final JSONObject requestJson(int action, JSONObject body, String url) throws ApiException {
        Context context = (Context) payload;
        int status = 0;
        try {
            String name = ProtectionLoader.tableLoader.getAction(context, action);
            String credential = ProtectionLoader.startupLoader.loadStartupCredential(context);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Client-Key", credential);
            connection.setRequestProperty("X-App-Id", context.getPackageName());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(body.toString()).put("action", name).toString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    byte[] buffer = new byte[8192];
                    for (int n = input.read(buffer); n >= 0; n = input.read(buffer)) {
                        text.write(buffer, 0, n);
                    }
                }
            }
            JSONObject response = new JSONObject(text.toString("UTF-8"));
            if (status < 400 && response.optBoolean("ok")) {
                JSONObject data = response.optJSONObject("data");
                return data != null ? data : new JSONObject();
            }
            JSONObject error = response.optJSONObject("error");
            error = error != null ? error : new JSONObject();
            String code = error.optString("code", "http_" + status);
            if (REVOKING.contains(code)) {
                new SessionStore(context, 1).clearSession();
            }
            throw new ApiException(code, error.optString("message", "请求失败（" + status + "）"), status, error.optBoolean("retryable", status >= 500), error.optJSONObject("data"), null, 0);
        } catch (ProtectionException e) {
            throw new ApiException("protection_unavailable", "应用保护组件不可用，无法联网认证。", 0, false, null, e, 0);
        } catch (JSONException e) {
            throw new ApiException("bad_response", "服务器响应无法解析，请稍后重试。", status, true, null, e, 0);
        } catch (IOException e) {
            throw new ApiException("network_error", "网络连接失败，请检查网络后重试。", status, true, null, e, 0);
        }
    }

    @Override
    public Iterator iterator() {
        return kind == 2 ? new LineIterator((String) payload) : new TrimmedStringIterator(this);
    }

    public final void update(byte[] bytes, int offset, int length) throws IOException {
        write(bytes, offset, length);
    }

    public final void update(ByteBuffer buffer) throws IOException {
        writeBuffer(buffer);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        writeBuffer(ByteBuffer.wrap(bytes, offset, length));
    }

    /** Each digest or sink gets the same bytes; the buffer ends consumed. */
    @Override
    public void writeBuffer(ByteBuffer buffer) throws IOException {
        int start = buffer.position();
        for (Object target : (Object[]) payload) {
            buffer.position(start);
            if (kind == 3) {
                ((MessageDigest) target).update(buffer);
            } else {
                ((ByteSink) target).writeBuffer(buffer);
            }
        }
    }
}
