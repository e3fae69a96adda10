package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stands in for the account service's billing actions at https://accounts.example/app/auto-dpi/api.php
 * (membership check and ¥1 order): an order is made per call, and a user counts as a member only
 * after the test's own pay(orderNo) call; the service never answers paid by itself. The action
 * names are the test's own made-up ones (the app's are sealed); answer() lets the account stand-in
 * hand these two actions over, serve() answers on the endpoint alone.
 */
public final class BillingService {
    public final String membershipAction;
    public final String orderAction;
    public final Map<String, String> orderToken = new ConcurrentHashMap<>();
    public final Map<String, String> orderMethod = new ConcurrentHashMap<>();
    public final Set<String> paidTokens = ConcurrentHashMap.newKeySet();

    public BillingService(String membershipAction, String orderAction) {
        this.membershipAction = membershipAction;
        this.orderAction = orderAction;
    }

    public void pay(String orderNo) {
        paidTokens.add(orderToken.get(orderNo));
    }

    /** The data answered for action, or null when the action is not a billing one. */
    public JSONObject answer(String action, JSONObject body) throws Exception {
        String token = body.optString("access_token");
        if (action.equals(membershipAction)) {
            return new JSONObject().put("membership", paidTokens.contains(token));
        }
        if (!action.equals(orderAction)) {
            return null;
        }
        String orderNo = "AD" + (orderToken.size() + 1);
        orderToken.put(orderNo, token);
        orderMethod.put(orderNo, body.optString("payment_method"));
        return new JSONObject().put("order_no", orderNo).put("target", "https://pay.example/" + body.optString("payment_method") + "/" + orderNo);
    }

    public BillingService serve() throws Exception {
        LoopbackHttps.serve("/app/auto-dpi/api.php", exchange -> {
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject data = answer(body.optString("action"), body);
                reply(exchange, data != null ? 200 : 400, data != null ? new JSONObject().put("ok", true).put("data", data)
                        : new JSONObject().put("ok", false).put("error", new JSONObject().put("code", "unknown_action").put("message", "unknown action")));
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
        });
        return this;
    }

    static void reply(HttpExchange exchange, int status, JSONObject json) throws java.io.IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
