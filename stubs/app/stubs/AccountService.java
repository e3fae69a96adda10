/*
 * Serves JSON actions over loopback HTTPS. handle checks X-Client-Key, maps the action name to its
 * index in actions, and wraps answer's result in the ok/data envelope. A Refusal becomes its own
 * status and error code; any other exception becomes a retryable 500 server_error. Every action
 * except policy is refused while the policy is maintenance or app_signature_invalid. Sessions are
 * keyed by "userId|app" and indexed by access and refresh token. Ending or rotating a session
 * moves its tokens into retired, so later use of them answers with the code recorded there instead
 * of token_invalid.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

/**
 * Stands in for the account service (https://accounts.example/app/auto-dpi/api.php, and the transfer
 * action at https://api.example/app/auto-dpi/apk-api.php) and does the work from what the client
 * sends: users with salted PBKDF2 password hashes, e-mail codes, one session per user and app (a new
 * login replaces the old one, which then answers session_replaced), access and refresh tokens with
 * expiry and rotation (a reused refresh token revokes the session), device tickets, a switchable app
 * policy, a membership flag that stays false unless the test's own call sets it, and orders
 * (BillingService). Requests are {"action": name, ...} with the client key in X-Client-Key; answers
 * are {"ok":true,"data":{..}} or {"ok":false,"error":{code,message,retryable,data}}. The action names
 * are the test's own made-up ones, by index: 0 policy, 1 login, 2 e-mail code, 3 register, 4 device
 * start, 5 device poll, 6 me, 7 refresh, 9 logout, 10 membership, 11 order, 12 link approve,
 * 13 account operation, 14 transfer.
 */
public final class AccountService {
    public final List<String> actions;
    public final String clientKey;
    public final BillingService billing;
    /** allowed, update_required, maintenance or app_signature_invalid. */
    public volatile String policy = "allowed";
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, String> emailCodes = new ConcurrentHashMap<>();
    public final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>(), byAccess = new ConcurrentHashMap<>(), byRefresh = new ConcurrentHashMap<>();
    /** Tokens of ended sessions, with the code they now answer. */
    final Map<String, String> retired = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();

    public static final class User {
        public long id;
        public String username, email;
        public boolean member;
        byte[] salt, hash;
    }

    public static final class Session {
        public String id, app, access, refresh;
        public long accessUntil, refreshUntil;
        public User user;
    }

    public static final class Ticket {
        public String app, status = "pending", userCode;
        public long until;
        public User approvedBy;
    }

    static final class Refusal extends Exception {
        final int status;
        final String code;
        final JSONObject data;

        Refusal(int status, String code, String message, JSONObject data) {
            super(message);
            this.status = status;
            this.code = code;
            this.data = data;
        }
    }

    public AccountService(List<String> actions, String clientKey) {
        this.actions = actions;
        this.clientKey = clientKey;
        this.billing = new BillingService(actions.get(10), actions.get(11));
    }

    public AccountService serve() throws Exception {
        LoopbackHttps.serve("/app/auto-dpi/api.php", this::handle);
        LoopbackHttps.serve("/app/auto-dpi/apk-api.php", this::handle);
        return this;
    }

    public User addUser(String username, String password, String email) throws Exception {
        User user = new User();
        user.id = users.size() + 1;
        user.username = username;
        user.email = email;
        user.salt = new byte[16];
        random.nextBytes(user.salt);
        user.hash = hash(password, user.salt);
        users.put(username, user);
        return user;
    }

    public void approve(String ticket, String username) {
        tickets.get(ticket).approvedBy = users.get(username);
    }

    public void expire(String ticket) {
        tickets.get(ticket).until = 0;
    }

    /** Every access token issued so far is past its expiry. */
    public void expireAccessTokens() {
        for (Session session : sessions.values()) session.accessUntil = 0;
    }

    public Session session(String username, String app) {
        return sessions.get(users.get(username).id + "|" + app);
    }

    void handle(HttpExchange exchange) throws java.io.IOException {
        JSONObject answer;
        int status = 200;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            if (!clientKey.equals(exchange.getRequestHeaders().getFirst("X-Client-Key"))) {
                throw new Refusal(401, "client_key_invalid", "客户端密钥无效。", null);
            }
            String app = String.valueOf(exchange.getRequestHeaders().getFirst("X-App-Id"));
            answer = new JSONObject().put("ok", true).put("data", answer(actions.indexOf(body.optString("action")), body, app));
        } catch (Refusal r) {
            status = r.status;
            answer = error(r.code, r.getMessage(), r.data);
        } catch (Exception e) {
            status = 500;
            answer = error("server_error", String.valueOf(e), null);
        }
        BillingService.reply(exchange, status, answer);
    }

    static JSONObject error(String code, String message, JSONObject data) {
        try {
            return new JSONObject().put("ok", false).put("error", new JSONObject().put("code", code).put("message", message).put("retryable", code.equals("server_error")).put("data", data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data for one request of app (the X-App-Id); a refusal throws. */
    public JSONObject answer(int action, JSONObject body, String app) throws Exception {
        JSONObject policyJson = policyJson();
        if (action == 0) return new JSONObject().put("policy", policyJson);
        if (!policyJson.getBoolean("allowed")) {
            throw new Refusal(403, policy, policyJson.getString("message"), new JSONObject().put("policy", policyJson));
        }
        switch (action) {
            case 1: {
                User user = users.get(body.optString("identifier"));
                for (User u : users.values()) if (user == null && body.optString("identifier").equalsIgnoreCase(u.email)) user = u;
                if (user == null || !java.util.Arrays.equals(user.hash, hash(body.optString("password"), user.salt))) {
                    throw new Refusal(401, "invalid_credentials", "账号或密码错误。", null);
                }
                return login(user, app);
            }
            case 2: {
                if (users.containsKey(body.optString("username"))) throw new Refusal(409, "username_taken", "该账号已被注册。", null);
                String email = body.getString("email");
                emailCodes.put(email, String.format("%06d", random.nextInt(1000000)));
                return new JSONObject().put("masked_email", email.replaceAll("(?<=.).(?=[^@]*@)", "*")).put("retry_after", 60);
            }
            case 3: {
                String username = body.optString("username"), password = body.optString("password"), email = body.optString("email");
                if (!username.matches("[A-Za-z0-9]{3,32}") || password.length() < 6 || !password.equals(body.optString("password_confirm"))) {
                    throw new Refusal(400, "invalid_input", "账号或密码不符合要求。", null);
                }
                if (users.containsKey(username)) throw new Refusal(409, "username_taken", "该账号已被注册。", null);
                if (!email.isEmpty() && !emailCodes.remove(email, body.optString("email_code"))) {
                    throw new Refusal(400, "email_code_invalid", "邮箱验证码错误或已过期。", null);
                }
                return login(addUser(username, password, email.isEmpty() ? null : email), app);
            }
            case 4: {
                Ticket ticket = new Ticket();
                ticket.app = app;
                ticket.until = now() + 300;
                ticket.userCode = token().substring(0, 8).toUpperCase();
                String id = token();
                tickets.put(id, ticket);
                return new JSONObject().put("ticket", id).put("user_code", ticket.userCode).put("expires_in", 300).put("poll_interval", 1)
                        .put("verification_uri_complete", "https://accounts.example/device?code=" + ticket.userCode);
            }
            case 5: {
                Ticket ticket = tickets.get(body.optString("ticket"));
                if (ticket == null) throw new Refusal(404, "ticket_invalid", "登录票据无效。", null);
                if (ticket.status.equals("pending") && ticket.until < now()) ticket.status = "expired";
                if (ticket.status.equals("pending") && ticket.approvedBy != null) {
                    ticket.status = "consumed";
                    return login(ticket.approvedBy, ticket.app).put("status", "authenticated").put("authenticated", true);
                }
                return new JSONObject().put("status", ticket.status).put("expires_in", Math.max(0, ticket.until - now())).put("poll_interval", 1);
            }
            case 6:
                return new JSONObject().put("user", userJson(signedIn(body).user)).put("app_policy", policyJson);
            case 7: {
                String refresh = body.optString("refresh_token");
                Session session = byRefresh.remove(refresh);
                if (session == null) {
                    String code = retired.getOrDefault(refresh, "token_invalid");
                    throw new Refusal(401, code, code.equals("refresh_reused") ? "登录凭据已被重复使用，请重新登录。" : "登录状态已失效，请重新登录。", null);
                }
                if (session.refreshUntil < now()) {
                    end(session, "refresh_expired");
                    throw new Refusal(401, "refresh_expired", "登录已过期，请重新登录。", null);
                }
                retired.put(refresh, "refresh_reused");
                byAccess.remove(session.access);
                issue(session);
                return sessionJson(session);
            }
            case 9:
                end(signedIn(body), "session_revoked");
                return new JSONObject();
            case 10:
            case 11: {
                JSONObject data = billing.answer(actions.get(action), body.put("access_token", signedIn(body).access));
                return action == 10 && signedIn(body).user.member ? data.put("membership", true) : data;
            }
            case 12: {
                Session session = signedIn(body);
                Ticket ticket = tickets.get(body.optString("ticket"));
                if (ticket == null || !ticket.status.equals("pending") || ticket.until < now()) {
                    throw new Refusal(404, "ticket_invalid", "登录请求已失效，请返回目标应用重试。", null);
                }
                ticket.approvedBy = session.user;
                return new JSONObject().put("approved", true);
            }
            case 13:
                return new JSONObject().put("user", userJson(signedIn(body).user)).put("sms_available", false);
            case 14:
                signedIn(body);
                return TransferService.create(900);
            default:
                throw new Refusal(400, "unknown_action", "未知操作。", null);
        }
    }

    Session signedIn(JSONObject body) throws Refusal {
        String access = body.optString("access_token");
        Session session = byAccess.get(access);
        if (session == null) {
            String code = retired.getOrDefault(access, "token_invalid");
            throw new Refusal(401, code, code.equals("session_replaced") ? "账号已在另一台设备登录。" : "登录状态已失效，请重新登录。", null);
        }
        if (session.accessUntil < now()) throw new Refusal(401, "access_expired", "访问令牌已过期。", null);
        return session;
    }

    /** A new session for the user in this app; an older one there ends as session_replaced. */
    JSONObject login(User user, String app) throws Exception {
        Session old = sessions.get(user.id + "|" + app);
        if (old != null) end(old, "session_replaced");
        Session session = new Session();
        session.id = token();
        session.app = app;
        session.user = user;
        session.refreshUntil = now() + 15552000L;
        sessions.put(user.id + "|" + app, session);
        issue(session);
        return sessionJson(session);
    }

    void issue(Session session) {
        session.access = token();
        session.refresh = token();
        session.accessUntil = now() + 900;
        byAccess.put(session.access, session);
        byRefresh.put(session.refresh, session);
    }

    void end(Session session, String code) {
        sessions.remove(session.user.id + "|" + session.app, session);
        byAccess.remove(session.access);
        byRefresh.remove(session.refresh);
        retired.put(session.access, code);
        retired.put(session.refresh, code);
    }

    JSONObject sessionJson(Session s) throws Exception {
        return new JSONObject().put("access_token", s.access).put("refresh_token", s.refresh).put("session_id", s.id)
                .put("access_expires_in", Math.max(0, s.accessUntil - now())).put("refresh_expires_in", s.refreshUntil - now()).put("user", userJson(s.user));
    }

    static JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("user_id", u.id).put("username", u.username).put("display_name", u.username)
                .put("email_masked", u.email == null ? JSONObject.NULL : u.email.replaceAll("(?<=.).(?=[^@]*@)", "*")).put("email_verified", u.email != null);
    }

    JSONObject policyJson() throws Exception {
        boolean allowed = policy.equals("allowed") || policy.equals("update_required");
        String message = policy.equals("maintenance") ? "服务维护中，请稍后再试。" : policy.equals("app_signature_invalid") ? "安装包签名与发布记录不符，请安装官方版本。" : "";
        return new JSONObject().put("allowed", allowed).put("reason", policy.equals("allowed") ? "ok" : policy).put("status", allowed ? "active" : "blocked")
                .put("client_version", "1.0.1").put("minimum_version", policy.equals("update_required") ? "2.0.0" : "1.0.0").put("latest_version", "2.0.0")
                .put("update_available", true).put("update_required", policy.equals("update_required")).put("update_policy", policy.equals("update_required") ? "force" : "optional")
                .put("update_url", "https://www.app-updates.example/autodpi/").put("release_notes", "").put("message", message);
    }

    String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static byte[] hash(String password, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
    }
}
