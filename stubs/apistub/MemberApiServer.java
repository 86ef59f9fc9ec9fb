package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the member API and payment API servers, which can't be had here: a small HTTP
 * server on loopback keeping members, tokens, cards, offers, rewards, balances and transactions
 * in memory and carrying out each request. Point the app's base URL settings at getBaseUrl().
 * Offers and locations are added with addOffer / addLocation.
 */
public class MemberApiServer {
    private final HttpServer server;
    private final Map<String, JSONObject> members = new HashMap<>();
    private final Map<String, String> memberRefreshTokens = new HashMap<>();
    private final Map<String, String> apiRefreshTokens = new HashMap<>();
    private final JSONArray offers = new JSONArray();
    private final JSONArray locations = new JSONArray();
    private int nextId = 1000;

    public MemberApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public synchronized void addOffer(JSONObject offer) { offers.put(offer); }

    public synchronized void addLocation(JSONObject location) { locations.put(location); }

    /** Points earned at a store (outside the API), recorded as an EARN transaction. */
    public synchronized void addPoints(String accountNumber, int points) throws Exception {
        JSONObject member = members.get(accountNumber);
        member.put("points", member.getInt("points") + points);
        member.getJSONArray("transactions").put(new JSONObject().put("referenceId", String.valueOf(nextId++))
                .put("type", "EARN").put("points", points));
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject out;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String text = read(exchange.getRequestBody());
            JSONObject body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject(parseForm(text));
            synchronized (this) {
                out = route(exchange.getRequestMethod(), path.split("/"), query, body, exchange);
            }
        } catch (Exception e) {
            out = error("SERVER_ERROR", String.valueOf(e));
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject route(String method, String[] p, Map<String, String> query, JSONObject body, HttpExchange exchange) throws Exception {
        String first = p[0];
        if (first.equals("accesstokens")) {
            String refresh = exchange.getRequestHeaders().getFirst("refresh_token");
            if ("refresh_token".equals(body.optString("grant_type")) && !apiRefreshTokens.containsKey(refresh)) {
                return error("INVALID_REFRESH_TOKEN", "Unknown refresh token");
            }
            String token = newToken();
            apiRefreshTokens.put(token + "-r", token);
            return success().put("accessToken", token).put("refreshToken", token + "-r").put("expiresIn", 3600);
        }
        if (first.equals("login")) {
            JSONObject member = findByEmail(body.optString("userId"));
            if (member == null || !member.optString("password").equals(body.optString("password"))) {
                return error("INVALID_CREDENTIALS", "Wrong user id or password");
            }
            return withToken(member);
        }
        if (first.equals("offers")) {
            return p.length > 1 ? find(offers, "offerId", p[1]) : success().put("offers", offers);
        }
        if (first.equals("categories")) {
            JSONArray categories = new JSONArray();
            for (int i = 0; i < offers.length(); i++) {
                String category = offers.getJSONObject(i).optString("category");
                if (!category.isEmpty() && !categories.toString().contains("\"" + category + "\"")) {
                    categories.put(new JSONObject().put("categoryId", category));
                }
            }
            return success().put("categories", categories);
        }
        if (first.equals("locations")) {
            return success().put("locations", locations);
        }
        if (first.equals("settings")) {
            return success().put("versionNumber", query.get("versionNumber"));
        }
        if (!first.equals("members")) {
            return error("NOT_FOUND", method + " " + String.join("/", p));
        }
        if (p.length == 1 && method.equals("POST")) {
            if (findByEmail(body.optString("emailAddress")) != null) {
                return error("DUPLICATE_MEMBER", "The e-mail address is taken");
            }
            JSONObject member = new JSONObject(body.toString());
            member.put("accountNumber", String.valueOf(nextId++)).put("points", 0)
                    .put("cards", new JSONArray()).put("offerIds", new JSONArray()).put("transactions", new JSONArray());
            members.put(member.getString("accountNumber"), member);
            return withToken(member);
        }
        JSONObject member = members.get(p.length > 1 ? p[1] : "");
        if (member == null) {
            return error("MEMBER_NOT_FOUND", "No member " + (p.length > 1 ? p[1] : ""));
        }
        String sub = p.length > 2 ? p[2] : "";
        switch (sub) {
            case "":
                if (method.equals("PUT")) {
                    for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        member.put(key, body.get(key));
                    }
                } else if (method.equals("DELETE")) {
                    members.remove(member.getString("accountNumber"));
                    return success();
                }
                JSONObject profile = new JSONObject(member.toString());
                profile.remove("password");
                return success().put("member", profile);
            case "token":
                if (!member.getString("accountNumber").equals(memberRefreshTokens.get(body.optString("memberRefreshToken")))) {
                    return error("INVALID_REFRESH_TOKEN", "Unknown member refresh token");
                }
                return withToken(member);
            case "balances":
                return success().put("points", member.getInt("points"))
                        .put("rewardDetails", new JSONObject().put("totalRewards", member.getInt("points")));
            case "cards":
                return success().put("retailerCards", member.getJSONArray("cards"));
            case "paymentcard":
                return paymentCard(member, p.length > 3 ? p[3] : "", body);
            case "offerids":
                JSONObject offer = find(offers, "offerId", p.length > 3 ? p[3] : "");
                if (offer.has("offerId")) {
                    member.getJSONArray("offerIds").put(offer.getString("offerId"));
                }
                return offer;
            case "rewardsInProgress":
                JSONArray details = new JSONArray();
                for (int i = 0; i < offers.length(); i++) {
                    if (member.getJSONArray("offerIds").toString().contains("\"" + offers.getJSONObject(i).optString("offerId") + "\"")) {
                        details.put(offers.getJSONObject(i));
                    }
                }
                return success().put("offerRewardDetails", details);
            case "convert":
                int points = body.optInt("points", 0);
                if (points <= 0 || points > member.getInt("points")) {
                    return error("INSUFFICIENT_POINTS", "Not enough points");
                }
                member.put("points", member.getInt("points") - points);
                String authId = String.valueOf(nextId++);
                member.getJSONArray("transactions").put(new JSONObject(body.toString()).put("referenceId", authId).put("type", "REDEEM"));
                return success().put("authId", authId).put("points", member.getInt("points"));
            case "txnhistory":
                return success().put("transactions", member.getJSONArray("transactions"));
            case "txndetail":
                return find(member.getJSONArray("transactions"), "referenceId", p.length > 3 ? p[3] : "");
            default:
                return error("NOT_FOUND", method + " " + String.join("/", p));
        }
    }

    private JSONObject paymentCard(JSONObject member, String action, JSONObject body) throws Exception {
        JSONArray cards = member.getJSONArray("cards");
        String number = body.optString("cardNumber");
        if (action.equals("link")) {
            if (number.isEmpty()) {
                return error("INVALID_CARD", "No card number");
            }
            cards.put(new JSONObject(body.toString()).put("cardType", "payment"));
            return success().put("linkResult", "linked");
        }
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).optString("cardNumber").equals(number)) {
                if (action.equals("unlink")) {
                    cards.remove(i);
                    return success().put("linkResult", "unlinked");
                }
                JSONObject card = cards.getJSONObject(i);
                for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    card.put(key, body.get(key));
                }
                return success().put("card", card);
            }
        }
        return error("CARD_NOT_FOUND", "No card " + number);
    }

    private JSONObject withToken(JSONObject member) throws Exception {
        String access = newToken();
        memberRefreshTokens.put(access + "-r", member.getString("accountNumber"));
        JSONObject token = new JSONObject().put("memberAccessToken", access).put("memberRefreshToken", access + "-r").put("ttl", 3600);
        return success().put("accountNumber", member.getString("accountNumber"))
                .put("emailAddress", member.optString("emailAddress")).put("token", token);
    }

    private JSONObject findByEmail(String email) {
        for (JSONObject member : members.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(member.optString("emailAddress"))) {
                return member;
            }
        }
        return null;
    }

    private JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                return success().put("data", list.getJSONObject(i)).put(key, value);
            }
        }
        return error("NOT_FOUND", key + " " + value);
    }

    private String newToken() {
        return UUID.randomUUID().toString();
    }

    private static JSONObject success() {
        try {
            return new JSONObject().put("responseCode", "SUCCESS");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("responseCode", "ERROR")
                    .put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
