// Stands in for the member API and the payment API servers, which can't be had here: a small in-memory
// server on the JDK's com.sun.net.httpserver, listening on loopback. Point the app's "apiBaseUrl" config
// value (AppConfig.getConfigValue, read by app.auth.ApiRequest.join) at http://127.0.0.1:<port>/.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

public class StubApiServer {
    private HttpServer server;
    private final AtomicLong seq = new AtomicLong(1000);
    /** members by account number; tokens map token -> [accountNumber, expiry ms]. */
    final Map<String, Map<String, Object>> members = new LinkedHashMap<>();
    final Map<String, Object[]> memberTokens = new HashMap<>();
    final Map<String, Object[]> memberRefresh = new HashMap<>();
    final Map<String, Long> apiTokens = new HashMap<>();
    final Map<String, Long> apiRefresh = new HashMap<>();
    final Map<String, String> securityCodes = new HashMap<>();
    final List<Map<String, Object>> offers = new ArrayList<>(), retailers = new ArrayList<>(), locations = new ArrayList<>(),
            catalog = new ArrayList<>(), categories = new ArrayList<>(), questions = new ArrayList<>();
    final Map<String, Map<String, Object>> payTxns = new HashMap<>();
    public long memberTokenTtlSeconds = 3600;

    public static void main(String[] args) throws Exception {
        StubApiServer s = new StubApiServer();
        System.out.println(s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    public StubApiServer() { seed(); }

    /** Starts the server unless it runs already; returns its port. */
    public synchronized int start(int port) throws java.io.IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", this::handle);
            server.start();
        }
        return port();
    }
    public synchronized void stop() { if (server != null) server.stop(0); server = null; }
    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    // ---------------------------------------------------------------- data
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }
    private void seed() {
        categories.add(m("categoryId", "1", "name", "Fuel", "displayName", "Fuel"));
        categories.add(m("categoryId", "2", "name", "Food", "displayName", "Food"));
        retailers.add(m("retailerId", "R1", "participantUDK", "49004", "name", "Corner Fuel", "rules", new ArrayList<>(List.of("Earn 1 point per gallon"))));
        retailers.add(m("retailerId", "R2", "participantUDK", "51000", "name", "Corner Cafe", "rules", new ArrayList<>()));
        locations.add(m("siteId", "S1", "name", "Store 1", "latitude", 29.76, "longitude", -95.37, "address", "1 Main St", "retailerId", "R1", "zipLine", true));
        locations.add(m("siteId", "S2", "name", "Store 2", "latitude", 29.80, "longitude", -95.40, "address", "2 Oak Ave", "retailerId", "R2", "zipLine", false));
        offers.add(m("offerId", "O1", "title", "10 cents off per gallon", "categoryId", "1", "retailerId", "R1", "siteIds", List.of("S1"), "rank", 2, "rewardType", "AMT_OFF", "rewardAmount", 0.10, "unitType", "GALLON", "points", 100, "requirements", m("Q1", "No")));
        offers.add(m("offerId", "O2", "title", "Free coffee", "categoryId", "2", "retailerId", "R2", "siteIds", List.of("S2"), "rank", 1, "rewardType", "PERCNT_OFF", "rewardAmount", 100, "unitType", "ITEM", "points", 50, "requirements", m()));
        catalog.add(m("rewardId", "C1", "name", "Car wash", "points", 200, "participantUDK", "49004"));
        catalog.add(m("rewardId", "C2", "name", "Coffee", "points", 50, "participantUDK", "49004"));
        questions.add(m("questionId", "1", "question", "Name of your first pet?"));
        questions.add(m("questionId", "2", "question", "City you were born in?"));
    }

    // ---------------------------------------------------------------- HTTP
    static final class Req {
        String method, path; String[] seg; Map<String, String> q = new HashMap<>(); Map<String, Object> body = new HashMap<>();
        Map<String, List<String>> headers; String acct; Map<String, Object> member;
        String s(String k) { Object v = body.containsKey(k) ? body.get(k) : q.get(k); return v == null ? null : String.valueOf(v); }
    }
    static final class Err extends RuntimeException {
        final int status; final String code;
        Err(int status, String code, String msg) { super(msg); this.status = status; this.code = code; }
    }

    private void handle(HttpExchange ex) {
        int status = 200; Object out;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            r.path = ex.getRequestURI().getPath().replaceAll("/+$", "").replaceAll("^/+", "");
            r.seg = r.path.isEmpty() ? new String[0] : r.path.split("/");
            for (int i = 0; i < r.seg.length; i++) r.seg[i] = URLDecoder.decode(r.seg[i], StandardCharsets.UTF_8);
            r.q = form(ex.getRequestURI().getRawQuery());
            r.headers = ex.getRequestHeaders();
            String raw = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            if (raw.startsWith("{")) r.body = Json.obj(raw); else r.body.putAll(form(raw));
            synchronized (this) { out = route(r); }
        } catch (Err e) {
            status = e.status; out = m("errors", List.of(m("errorCode", e.code, "message", e.getMessage())));
        } catch (Exception e) {
            status = 500; out = m("errors", List.of(m("errorCode", "SERVER_ERROR", "message", String.valueOf(e))));
        }
        try {
            byte[] b = Json.write(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (java.io.IOException ignored) { }
        ex.close();
    }
    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(); in.transferTo(bo); return bo.toByteArray();
    }
    static Map<String, String> form(String s) {
        Map<String, String> r = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return r;
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) r.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    // ---------------------------------------------------------------- tokens
    /** Header values that name a token we issued (header names are config, so every header is looked at). */
    private Object[] memberSession(Req r, boolean required) {
        for (List<String> vs : r.headers.values()) for (String v : vs) {
            String t = v.startsWith("Bearer ") ? v.substring(7) : v;
            Object[] s = memberTokens.get(t);
            if (s != null) {
                if ((Long) s[1] < System.currentTimeMillis()) throw new Err(401, "INVALID_TOKEN", "Session expired");
                return s;
            }
            if (t.startsWith("mt-")) throw new Err(401, "INVALID_TOKEN", "Session expired");
        }
        if (required) throw new Err(401, "INVALID_TOKEN", "Session expired");
        return null;
    }
    private String header(Req r, String name) {
        for (Map.Entry<String, List<String>> e : r.headers.entrySet())
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
        return null;
    }
    private Map<String, Object> issueMemberToken(String acct) {
        String at = "mt-" + UUID.randomUUID(), rt = "mr-" + UUID.randomUUID();
        memberTokens.put(at, new Object[]{acct, System.currentTimeMillis() + memberTokenTtlSeconds * 1000});
        memberRefresh.put(rt, new Object[]{acct});
        return m("memberAccessToken", at, "memberRefreshToken", rt, "ttl", memberTokenTtlSeconds);
    }
    /** Signs a member in as the login request does, for tests: returns its access token. */
    public synchronized String tokenFor(String acct) { return (String) issueMemberToken(acct).get("memberAccessToken"); }
    /** Expires every member token (tests use it to reach the session-expired path). */
    public synchronized void expireMemberTokens() { for (Object[] s : memberTokens.values()) s[1] = 0L; }

    private Map<String, Object> accessTokens(Req r) {
        String grant = r.s("grant_type");
        if ("refresh_token".equals(grant)) {
            String rt = r.s("refresh_token"); if (rt == null) rt = header(r, "refresh_token");
            if (rt == null || !apiRefresh.containsKey(rt)) throw new Err(401, "INVALID_REFRESH_TOKEN", "Unknown refresh token");
        } else if (!"client_credentials".equals(grant)) throw new Err(400, "INVALID_GRANT", "Unsupported grant_type");
        String at = "at-" + UUID.randomUUID(), rt = "ar-" + UUID.randomUUID();
        apiTokens.put(at, System.currentTimeMillis() + 3600_000L); apiRefresh.put(rt, 0L);
        return m("accessToken", at, "refreshToken", rt, "expiresIn", 3600, "tokenType", "Bearer");
    }

    // ---------------------------------------------------------------- routing
    private Map<String, Object> member(String acct) {
        Map<String, Object> mem = members.get(acct);
        if (mem == null) throw new Err(404, "MEMBER_NOT_FOUND", "No member " + acct);
        return mem;
    }
    private Map<String, Object> byEmail(String email) {
        for (Map<String, Object> mem : members.values()) if (String.valueOf(mem.get("emailAddress")).equalsIgnoreCase(email)) return mem;
        return null;
    }
    static Map<String, Object> ok(Object... kv) { Map<String, Object> r = m(kv); r.put("responseCode", "SUCCESS"); return r; }
    @SuppressWarnings("unchecked") static List<Map<String, Object>> list(Map<String, Object> mem, String k) {
        return (List<Map<String, Object>>) mem.computeIfAbsent(k, x -> new ArrayList<>());
    }
    static boolean is(String[] s, int n, String... parts) {
        if (s.length != n) return false;
        for (int i = 0; i < parts.length; i++) if (parts[i] != null && !parts[i].equalsIgnoreCase(s[i])) return false;
        return true;
    }

    private volatile Map<String, Object> content;

    Object route(Req r) {
        String[] s = r.seg; String mth = r.method;
        if (s.length == 0) return ok("service", "stub");
        String head = s[0].toLowerCase();
        switch (head) {
            case "accesstokens": return accessTokens(r);
            case "content":
                if (content == null) throw new Err(404, "NOT_FOUND", "No content");
                return m("projectDetails", content);
            case "login": return login(r);
            case "settings": return ok("settings", m("minAppVersion", "1.0", "pointsPerDollar", 1, "supportPhone", "555-0100"));
            case "categories": return ok("categories", categories);
            case "card": return ok("cardRanges", List.of(m("low", "400000", "high", "499999", "type", "VISA", "participant", m("participantUDK", "49004", "terms", m("url", "")))));
            case "paymentcard": return ok("terms", List.of(m("participantUDK", "49004", "text", "Payment card terms apply.")));
            case "offers": return s.length > 1 ? offerDetails(s[1]) : ok("offers", filterOffers(r));
            case "retailer":
                if (s.length > 1 && s[1].equalsIgnoreCase("offers")) return ok("offers", filterOffers(r));
                return ok("retailer", find(retailers, "retailerId", s[s.length - 1]));
            case "retailers": return ok("retailers", retailers);
            case "locations": return ok("locations", filterLocations(r));
            case "promocodevalidation": return ok("valid", s.length > 1 && s[s.length - 1].toUpperCase().startsWith("PROMO"));
            case "promocodeactivation": {
                if (s.length < 2 || !s[s.length - 1].toUpperCase().startsWith("PROMO")) throw new Err(400, "INVALID_PROMO_CODE", "Invalid code");
                return ok("activated", true, "code", s[s.length - 1]);
            }
            case "cardlink": return ok("linkResult", "unlink".equalsIgnoreCase(r.s("action")) ? "unlinked" : "linked");
            case "cardfulfillment": return ok("orderId", "F" + seq.incrementAndGet());
            case "zipline": return zipLine(r);
            case "members": return members(r);
            default: throw new Err(404, "NOT_FOUND", "No handler for " + mth + " /" + r.path);
        }
    }

    private Map<String, Object> login(Req r) {
        Map<String, Object> mem = byEmail(String.valueOf(r.s("userName") != null ? r.s("userName") : r.s("emailAddress")));
        if (mem == null || !String.valueOf(mem.get("password")).equals(r.s("password"))) throw new Err(401, "INVALID_CREDENTIALS", "Wrong e-mail or password");
        if ("INACT".equals(mem.get("memberIdStatus"))) throw new Err(403, "MEMBER_INACTIVE", "Account inactive");
        return ok("accountNumber", mem.get("accountNumber"), "token", issueMemberToken((String) mem.get("accountNumber")), "member", pub(mem));
    }
    static Map<String, Object> pub(Map<String, Object> mem) {
        Map<String, Object> p = new LinkedHashMap<>(mem); p.remove("password"); p.remove("securityAnswers"); return p;
    }

    @SuppressWarnings("unchecked")
    private Object members(Req r) {
        String[] s = r.seg; String mth = r.method;
        if (s.length == 1 && mth.equals("POST")) return signUp(r);
        if (s.length >= 2) switch (s[1].toLowerCase()) {
            case "mail": return ok("available", byEmail(s[2]) == null);
            case "phone": {
                for (Map<String, Object> mem : members.values()) if (s[2].equals(mem.get("phoneNumber"))) return ok("available", false);
                return ok("available", true);
            }
            case "security":
                if (s.length == 3) return ok("questions", questions);
                return validateAnswers(r);
            case "password":
                if (s.length == 3) return securityCode(r);
                return changePassword(r);
            case "attributes": {
                Object[] sess = memberSession(r, true);
                Map<String, Object> mem = member((String) sess[0]);
                Map<String, Object> a = new LinkedHashMap<>(r.body); a.putIfAbsent("attributeId", "14");
                list(mem, "attributes").add(a);
                return ok("attributes", mem.get("attributes"));
            }
            case "cardlink": case "cardunlink": {
                Object[] sess = memberSession(r, true);
                Map<String, Object> mem = member((String) sess[0]);
                String num = r.s("cardNumber");
                if (s[1].equalsIgnoreCase("cardlink")) {
                    if (num == null || num.isEmpty()) throw new Err(400, "INVALID_CARD", "Card number required");
                    list(mem, "cards").add(m("cardNumber", num, "cardType", r.s("cardType") == null ? "LOYALTY" : r.s("cardType"), "participantUDK", r.s("participantUDK"), "status", "linked"));
                } else list(mem, "cards").removeIf(c -> String.valueOf(c.get("cardNumber")).equals(num));
                return ok("cards", mem.get("cards"));
            }
        }
        // members/{acct}/...
        String acct = s[1];
        Map<String, Object> mem = member(acct);
        String sub = s.length > 2 ? s[2].toLowerCase() : "";
        if (sub.equals("token")) {   // member token by refresh token
            Object[] ref = memberRefresh.get(r.s("memberRefreshToken"));
            if (ref == null || !acct.equals(ref[0])) throw new Err(401, "INVALID_REFRESH_TOKEN", "Unknown member refresh token");
            return ok("token", issueMemberToken(acct));
        }
        Object[] sess = memberSession(r, true);
        if (!acct.equals(sess[0])) throw new Err(403, "INVALID_TOKEN", "Token is for another member");
        switch (sub) {
            case "": {
                if (mth.equals("GET")) return ok("member", pub(mem), "accountNumber", acct);
                if (mth.equals("DELETE")) {
                    members.remove(acct);
                    memberTokens.values().removeIf(t -> acct.equals(t[0])); memberRefresh.values().removeIf(t -> acct.equals(t[0]));
                    return ok("deleted", true);
                }
                String email = r.s("emailAddress");
                if (email != null && byEmail(email) != null && byEmail(email) != mem) throw new Err(409, "EMAIL_EXISTS", "E-mail already taken");
                for (Map.Entry<String, Object> e : r.body.entrySet())
                    if (!e.getKey().equals("password") && !e.getKey().equals("accountNumber")) mem.put(e.getKey(), e.getValue());
                return ok("member", pub(mem));
            }
            case "verify": mem.put("eligible", true); return ok("eligible", true);
            case "attributes": return ok("attributes", list(mem, "attributes"));
            case "preferences": {
                List<Map<String, Object>> prefs = list(mem, "preferences");
                if (s.length > 3) {
                    Map<String, Object> p = find(prefs, "preferenceId", s[3]);
                    p.put("optin", r.s("optin"));
                }
                return ok("preferences", prefs);
            }
            case "balances": {   // one participant, whose points convert at 500 points to 5.00, at most 1000 points a visit
                Map<String, Object> fuel = m("participantUdk", "49004", "totalRewards", mem.get("points"), "redeemableRewards", mem.get("points"),
                        "conversion", m("sourceCurrencyValue", 500, "sourceCurrencyLimit", 1000, "destinationCurrencyValue", 5));
                return ok("points", mem.get("points"), "rewardDetails", m("rewardsByParticipant", List.of(fuel),
                        "balanceByRewardType", m("POINTS", m("rewardsByParticipant", m("49004", fuel)))));
            }
            case "balance": return ok("balanceDetails", list(mem, "transactions"), "points", mem.get("points"));
            case "txnhistory": {
                List<Map<String, Object>> t = list(mem, "transactions");
                int size = parse(r.s("PageSize"), 20), page = parse(r.s("PageNumber"), 1);
                int from = Math.min(t.size(), (page - 1) * size), to = Math.min(t.size(), from + size);
                return ok("transactions", new ArrayList<>(t.subList(from, to)), "totalCount", t.size());
            }
            case "txndetail": return ok("transaction", find(list(mem, "transactions"), "referenceId", s[3]));
            case "txntoken": {
                String tok = String.format("%06d", (int) (Math.random() * 1_000_000));
                mem.put("txnToken", tok); return ok("transactionToken", tok, "expiresIn", 300);
            }
            case "rewardsinprogress": {
                String earn = r.s("earnFlag"); List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> o : (List<Map<String, Object>>) (List<?>) list(mem, "optedOffers")) {
                    boolean earned = Boolean.TRUE.equals(o.get("earned"));
                    if ("Y".equalsIgnoreCase(earn) == earned) out.add(o);
                }
                return ok("offerRewardDetails", out);
            }
            case "offerids": {
                Map<String, Object> o = new LinkedHashMap<>(find(offers, "offerId", s[3]));
                list(mem, "optedOffers").removeIf(x -> s[3].equals(x.get("offerId")));
                o.put("optedIn", true); o.put("earned", false); list(mem, "optedOffers").add(o);
                return ok("offerId", s[3], "optedIn", true);
            }
            case "personalprice": return ok("personalPrices", List.of(m("product", "Regular", "price", 3.09, "discount", 0.10)));
            case "retailers": {
                String udk = s[3];
                if (s.length > 4 && s[4].equalsIgnoreCase("cards")) {
                    List<Map<String, Object>> out = new ArrayList<>();
                    for (Map<String, Object> c : list(mem, "cards")) if (udk.equals(c.get("participantUDK"))) out.add(c);
                    return ok("cards", out);
                }
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> c : catalog) if (udk.equals(c.get("participantUDK"))) out.add(c);
                return ok(s.length > 5 ? "rewards" : "catalog", out, "points", mem.get("points"));
            }
            case "convert": {   // points redemption
                Map<String, Object> c = find(catalog, "rewardId", r.s("rewardId"));
                int pts = ((Number) c.get("points")).intValue(), bal = ((Number) mem.get("points")).intValue();
                if (bal < pts) throw new Err(400, "INSUFFICIENT_POINTS", "Not enough points");
                mem.put("points", bal - pts);
                String ref = addTxn(mem, "REDEEM", -pts, "Redeemed " + c.get("name"));
                list(mem, "rewardCodes").add(m("rewardId", c.get("rewardId"), "code", "RC" + seq.incrementAndGet()));
                return ok("referenceId", ref, "points", mem.get("points"));
            }
            case "paymentcard": {
                List<Map<String, Object>> cards = list(mem, "cards"); String num = r.s("cardNumber");
                switch (s[3].toLowerCase()) {
                    case "link":
                        if (num == null || num.length() < 12) throw new Err(400, "INVALID_CARD", "Card number invalid");
                        cards.add(m("cardNumber", num, "cardType", "PAYMENT", "enrollmentStatus", r.s("enrollmentStatus") == null ? "" : r.s("enrollmentStatus"), "optIn", "Y")); break;
                    case "unlink": cards.removeIf(c -> String.valueOf(c.get("cardNumber")).equals(num)); break;
                    default: find(cards, "cardNumber", num).put("optIn", r.s("optIn") == null ? "Y" : r.s("optIn"));
                }
                return ok("cards", cards);
            }
            case "cards": {
                if (s.length > 3) { find(list(mem, "cards"), "cardNumber", r.s("cardNumber")).put("singleSwipe", r.s("singleSwipe")); }
                return ok("cards", list(mem, "cards"));
            }
            case "achcard": {
                Map<String, Object> c = m("cardNumber", "7" + (100000000000L + seq.incrementAndGet()), "cardType", "ACH", "enrollmentStatus", "Zipline");
                list(mem, "cards").add(c); return ok("card", c);
            }
            case "sweepstake": list(mem, "sweepstakes").add(new LinkedHashMap<>(r.body)); return ok("entered", true);
            case "checkin": {
                mem.put("points", ((Number) mem.get("points")).intValue() + 10);
                return ok("referenceId", addTxn(mem, "CHECKIN", 10, "Check-in " + r.s("siteId")), "points", mem.get("points"));
            }
            case "permissions": case "locationclick": mem.put(sub, new LinkedHashMap<>(r.body)); return ok();
            case "retailerrules": {
                if (!mth.equals("GET")) mem.put("retailerRules", new LinkedHashMap<>(r.body));
                return ok("rules", mem.getOrDefault("retailerRules", m()));
            }
            default: throw new Err(404, "NOT_FOUND", "No handler for " + mth + " /" + r.path);
        }
    }

    private Map<String, Object> signUp(Req r) {
        String email = r.s("emailAddress"), pw = r.s("password");
        if (email == null || pw == null) throw new Err(400, "MISSING_FIELDS", "emailAddress and password are required");
        if (byEmail(email) != null) throw new Err(409, "EMAIL_EXISTS", "E-mail already taken");
        String acct = String.valueOf(seq.incrementAndGet() + 7_000_000_000L);
        Map<String, Object> mem = new LinkedHashMap<>(r.body);
        mem.put("accountNumber", acct); mem.put("points", 500); mem.put("memberIdStatus", "ACT");
        mem.put("preferences", new ArrayList<>(List.of(m("preferenceId", "EMAIL", "optin", "Y"), m("preferenceId", "SMS", "optin", "N"))));
        members.put(acct, mem);
        addTxn(mem, "BONUS", 500, "Welcome bonus");
        if ("true".equalsIgnoreCase(String.valueOf(r.s("verificationRequired")))) {
            mem.put("memberIdStatus", "PENDING");
            return ok("accountNumber", acct, "nextStep", "login");
        }
        return ok("accountNumber", acct, "token", issueMemberToken(acct), "member", pub(mem));
    }
    private Map<String, Object> securityCode(Req r) {
        Map<String, Object> mem = byEmail(String.valueOf(r.s("emailAddress") != null ? r.s("emailAddress") : r.s("userName")));
        if (mem == null) throw new Err(404, "MEMBER_NOT_FOUND", "No member with that e-mail");
        String code = String.format("%06d", (int) (Math.random() * 1_000_000));
        securityCodes.put((String) mem.get("accountNumber"), code);
        return ok("userId", mem.get("accountNumber"), "deliveredVia", r.s("deliveryMethod") == null ? "EMAIL" : r.s("deliveryMethod"));
    }
    /** The last security code sent to a member (what the e-mail or SMS would carry); tests read it. */
    public synchronized String securityCodeFor(String accountNumber) { return securityCodes.get(accountNumber); }
    private Map<String, Object> changePassword(Req r) {
        String acct = r.s("userId");
        Map<String, Object> mem = acct != null ? members.get(acct) : byEmail(String.valueOf(r.s("emailAddress")));
        if (mem == null) throw new Err(404, "MEMBER_NOT_FOUND", "No such member");
        String code = securityCodes.get((String) mem.get("accountNumber"));
        if (r.s("securityCode") != null) {
            if (!r.s("securityCode").equals(code)) throw new Err(400, "INVALID_SECURITY_CODE", "Bad security code");
        } else if (!String.valueOf(mem.get("password")).equals(r.s("oldPassword"))) throw new Err(401, "INVALID_PASSWORD", "Wrong password");
        String np = r.s("newPassword");
        if (np == null || np.length() < 6) throw new Err(400, "INVALID_NEW_PASSWORD", "Password too short");
        mem.put("password", np); securityCodes.remove((String) mem.get("accountNumber"));
        return ok("changed", true);
    }
    @SuppressWarnings("unchecked")
    private Map<String, Object> validateAnswers(Req r) {
        Map<String, Object> mem = byEmail(String.valueOf(r.s("emailAddress")));
        if (mem == null) throw new Err(404, "MEMBER_NOT_FOUND", "No such member");
        Map<String, Object> answers = (Map<String, Object>) mem.getOrDefault("securityAnswers", m());
        String q = r.s("questionId"), a = r.s("answer");
        if (a == null || !a.equalsIgnoreCase(String.valueOf(answers.get(q)))) throw new Err(400, "INVALID_SECURITY_ANSWER", "Answer does not match");
        String code = String.format("%06d", (int) (Math.random() * 1_000_000));
        securityCodes.put((String) mem.get("accountNumber"), code);
        return ok("valid", true, "userId", mem.get("accountNumber"), "securityCode", code);
    }

    private String addTxn(Map<String, Object> mem, String type, int points, String desc) {
        String ref = "T" + seq.incrementAndGet();
        list(mem, "transactions").add(0, m("referenceId", ref, "type", type, "points", points, "description", desc, "date", System.currentTimeMillis()));
        return ref;
    }
    private Map<String, Object> offerDetails(String id) {
        Map<String, Object> o = find(offers, "offerId", id);
        return ok("offerDetails", o, "locations", filterBy(locations, "siteId", o.get("siteIds")));
    }
    private List<Map<String, Object>> filterOffers(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        String cat = r.s("categoryIds"), ret = r.s("retailerId"), site = r.s("siteId");
        for (Map<String, Object> o : offers) {
            if (cat != null && !Arrays.asList(cat.split(",")).contains(String.valueOf(o.get("categoryId")))) continue;
            if (ret != null && !ret.equals(o.get("retailerId"))) continue;
            if (site != null && !((List<?>) o.get("siteIds")).contains(site)) continue;
            out.add(o);
        }
        return out;
    }
    private List<Map<String, Object>> filterLocations(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        Double n = dbl(r.s("north")), so = dbl(r.s("south")), e = dbl(r.s("east")), w = dbl(r.s("west"));
        String offer = r.s("offerId");
        List<?> sites = offer != null ? (List<?>) find(offers, "offerId", offer).get("siteIds") : null;
        for (Map<String, Object> l : locations) {
            double lat = (Double) l.get("latitude"), lng = (Double) l.get("longitude");
            if (n != null && so != null && (lat > n || lat < so)) continue;
            if (e != null && w != null && (lng > e || lng < w)) continue;
            if (sites != null && !sites.contains(l.get("siteId"))) continue;
            out.add(l);
        }
        return out;
    }
    static List<Map<String, Object>> filterBy(List<Map<String, Object>> l, String k, Object ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> x : l) if (ids instanceof List && ((List<?>) ids).contains(x.get(k))) out.add(x);
        return out;
    }
    static Map<String, Object> find(List<Map<String, Object>> l, String k, Object v) {
        for (Map<String, Object> x : l) if (String.valueOf(x.get(k)).equals(String.valueOf(v))) return x;
        throw new Err(404, "NOT_FOUND", k + " " + v + " not found");
    }
    static int parse(String s, int d) { try { return Integer.parseInt(s); } catch (Exception e) { return d; } }
    static Double dbl(String s) { try { return Double.parseDouble(s); } catch (Exception e) { return null; } }

    // ---------------------------------------------------------------- payment API
    private Map<String, Object> zipLine(Req r) {
        String cmd = r.seg.length > 1 ? r.seg[1].toLowerCase() : "";
        String email = r.s("Email");
        switch (cmd) {
            case "usertoken": {
                Map<String, Object> mem = email == null ? null : byEmail(email);
                if (mem == null || r.s("PIN") == null || !r.s("PIN").equals(String.valueOf(mem.getOrDefault("pin", "1234"))))
                    return m("Error", m("ID", "101", "Message", "Invalid PIN"));
                String tok = "zu-" + UUID.randomUUID();
                mem.put("zipLineUserToken", tok);
                return m("UserToken", tok, "TokenExpiration", new java.text.SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86_400_000L * 30)), "PublicKey", "", "KeyID", "1");
            }
            case "transactiontoken": case "paymentauthtoken":
                return m("SessionID", "zs-" + UUID.randomUUID(), "Token", String.format("%06d", (int) (Math.random() * 1_000_000)));
            case "stores": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> l : locations) if (Boolean.TRUE.equals(l.get("zipLine"))) out.add(m("StoreID", l.get("siteId"), "Name", l.get("name"), "Latitude", l.get("latitude"), "Longitude", l.get("longitude")));
                return m("Stores", out);
            }
            case "preauth": case "authoutdoor": case "activatepump": {
                String id = "ZT" + seq.incrementAndGet();
                String amount = r.s("AuthAmount") == null ? "75.00" : r.s("AuthAmount");
                Map<String, Object> t = m("TransactionID", id, "Status", cmd.equals("preauth") ? "PreAuthorized" : "InProgress", "StoreID", r.s("StoreID"), "PumpNumber", r.s("PumpNumber"), "AuthAmount", amount);
                payTxns.put(id, t); return new LinkedHashMap<>(t);
            }
            case "transactionresult": {
                Map<String, Object> t = payTxns.get(r.s("TransactionID"));
                if (t == null) return m("Error", m("ID", "404", "Message", "Unknown transaction"));
                if ("InProgress".equals(t.get("Status"))) t.put("Status", "Completed");   // the fueling finishes on the next poll
                return new LinkedHashMap<>(t);
            }
            case "cancel": {
                Map<String, Object> t = payTxns.get(r.s("TransactionID"));
                if (t != null) t.put("Status", "Canceled");
                return m("Status", "Canceled", "TransactionID", r.s("TransactionID"));
            }
            case "validatecard": return m("Valid", r.s("CardNumber") != null && r.s("CardNumber").length() >= 12);
            case "replacecard": return m("CardNumber", "7" + (100000000000L + seq.incrementAndGet()), "Status", "Replaced");
            case "enrollhtml": case "resetpinhtml":
                return m("Html", "<html><body><h1>" + (cmd.equals("enrollhtml") ? "Enroll" : "Reset PIN") + "</h1></body></html>");
            default: return m("Error", m("ID", "404", "Message", "Unknown command " + cmd));
        }
    }

    /** The project content served at content: {"projectContent": {...}, "components": {...}}. */
    public void setContent(String projectDetails) {
        content = Json.obj(projectDetails);
    }

    /** Tests may preload a member: returns its account number. */
    public synchronized String addMember(String email, String password, int points) {
        String acct = String.valueOf(seq.incrementAndGet() + 7_000_000_000L);
        Map<String, Object> mem = m("accountNumber", acct, "emailAddress", email, "password", password, "points", points,
                "memberIdStatus", "ACT", "firstName", "Test", "lastName", "Member", "securityAnswers", m("1", "Rex"), "pin", "1234",
                "preferences", new ArrayList<>(List.of(m("preferenceId", "EMAIL", "optin", "Y"))));
        members.put(acct, mem);
        return acct;
    }
}
