// Stand-in for the game's servers: one small local HTTP server (JDK com.sun.net.httpserver) on
// 127.0.0.1:18765 answering the paths the client code calls, from the request and its own state.
//
//   /auth/getGameConfig                  POST signed JSON; {code:gameConfigCode ("0"),msg,data:gameConfigs[productId]},
//                                        else "4040"
//   /auth/activation/code/request        POST signed JSON (authInfo checked too); "0" / "4000" when the
//                                        uid is in accountsNeedingCode / "4003" when in blockedAccounts
//   /auth/activation/code/exchange       POST signed JSON; "0" when activationCode is in acceptedCodes
//                                        (the code is used up, the uid leaves accountsNeedingCode), else "4001"
//   /auth/qq/group/join                  POST signed JSON; "0" with {groupId}
//   /auth/account/behavior/request       GET signed query; "0" with data accountBehaviors[uid], else "4004"
//   /recharge/pay/create-order/<ch>/<app> GET signed query; "0" with order data signed like the client
//                                        checks it (key orderSignKey, null = the app's key); "2001" when
//                                        productId is in offSaleProducts; "1004" when the path and query differ
//   /recharge/pay/cancel-order/<ch>/<app>, /recharge/pay/testchannel-notify/<app>
//                                        GET signed query; orderStatus[tradeNo] becomes cancelled / paid, else "3004"
//   /activity/push/gift/exchange         POST signed JSON; "0" with {giftCode,gift,roleId} for a code in
//                                        giftCodes (then moved to usedGiftCodes), "4101" used, "4100" unknown
//   /push/data                           POST body signed like MessageMonitor signs it ("null" values unsigned); "0"
//   /report                              POST signed JSON (XGReporter); "0"
//   /whale/data                          kept; "0"
//   /privacy, /service?gid=..            small HTML pages: the privacy policy; the online service for account gid
//   /whale/config/<BtAppId>              {code:0,msg,data:{stime,enable_bt,enable_gdt,enable_ocean,allow_send}}
//                                        from whaleEnableBt/Gdt/Ocean, whaleAllowSend, whaleServerTime (0 = now)
// Signing (the client's rule): HMAC-SHA1 hex of the key-sorted "k=v&k=v" of the non-empty params
// except sign, keyed with the app's key from apps (app 10001: "stubAppKey10001"). A bad sign answers
// code "1001", an unknown app "1003", a bad authInfo "1002". Any path starting with a key of
// failPaths answers that HTTP status instead. Every request is kept (received, clear).
// Plain JDK only, so main() runs outside Robolectric too: no org.json / android classes here, and the
// HMAC is javax.crypto's (HMACSHA1Util's class needs org.json to load). start() waits up to 2 min
// for the port while another JVM holds it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    public static final int PORT = 18765;

    /** One kept request. */
    public static final class Request {
        public final String method, path, query, body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** Decoded query params, then the body's: a flat JSON object's members or a form. */
        public Map<String, String> params() {
            Map<String, String> m = form(query);
            String b = body.trim();
            m.putAll(b.startsWith("{") ? parseJson(b) : form(b));
            return m;
        }
    }

    private static StubServer instance;

    private final List<Request> kept = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private long orderSeq;

    /** App id to app key, the server's app registry. */
    public final Map<String, String> apps = new ConcurrentHashMap<>(Map.of("10001", "stubAppKey10001"));
    /** Product id to the config JSON object answered as data of /getGameConfig. */
    public final Map<String, String> gameConfigs = new ConcurrentHashMap<>(Map.of("1001", "{\"openActivationCode\":false}"));
    public volatile String gameConfigCode = "0";
    public final Set<String> accountsNeedingCode = ConcurrentHashMap.newKeySet();
    public final Set<String> blockedAccounts = ConcurrentHashMap.newKeySet();
    public final Set<String> acceptedCodes = ConcurrentHashMap.newKeySet();
    /** Uid to the behaviour data (JSON) of /account/behavior/request. */
    public final Map<String, String> accountBehaviors = new ConcurrentHashMap<>();
    /** Unused gift code to its gift, and the codes already exchanged. */
    public final Map<String, String> giftCodes = new ConcurrentHashMap<>();
    public final Set<String> usedGiftCodes = ConcurrentHashMap.newKeySet();
    /** Product id to the prepay id put into its orders (none: no prepayId). */
    public final Map<String, String> prepayIds = new ConcurrentHashMap<>();
    public final Set<String> offSaleProducts = ConcurrentHashMap.newKeySet();
    /** Trade number to "created", "cancelled" or "paid". */
    public final Map<String, String> orderStatus = new ConcurrentHashMap<>();
    /** Key the order data is signed with; null signs with the app's own key. */
    public volatile String orderSignKey;
    public volatile String whaleEnableBt = "1", whaleEnableGdt = "0", whaleEnableOcean = "0", whaleAllowSend = "1";
    public volatile long whaleServerTime;
    /** Path prefix to the HTTP status answered there instead of the normal answer. */
    public final Map<String, Integer> failPaths = new ConcurrentHashMap<>();

    /** Starts the server once (per class loader; a server left by another one is stopped first). */
    public static synchronized StubServer start() {
        if (instance != null) {
            return instance;
        }
        Object old = System.getProperties().get("stubserver.http");
        if (old instanceof HttpServer) {
            ((HttpServer) old).stop(0);
        }
        StubServer s = new StubServer();
        for (int tries = 1; s.http == null; tries++) { // another JVM may hold the port for a while: wait up to 2 min
            try {
                s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (IOException e) {
                if (!(e instanceof BindException) || tries == 480) {
                    throw new IllegalStateException("stub server cannot listen on " + PORT, e);
                }
                LockSupport.parkNanos(250_000_000L);
            }
        }
        s.http.createContext("/", s::handle);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        s.http.start();
        System.getProperties().put("stubserver.http", s.http);
        return instance = s;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server listening on http://127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    /** The kept requests whose path starts with pathPrefix, in order. */
    public List<Request> received(String pathPrefix) {
        return kept.stream().filter(r -> r.path.startsWith(pathPrefix)).collect(Collectors.toList());
    }

    public void clear() {
        kept.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                buf.toString(StandardCharsets.UTF_8));
        kept.add(r);
        int status = 200;
        String text;
        for (Map.Entry<String, Integer> e : failPaths.entrySet()) {
            status = r.path.startsWith(e.getKey()) ? e.getValue() : status;
        }
        synchronized (this) {
            text = status != 200 ? "stub failure " + status : route(r);
        }
        if (text == null) {
            status = 404;
            text = ans("404", "no such path " + r.path, null);
        }
        boolean html = r.path.startsWith("/privacy") || r.path.startsWith("/service");
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String route(Request r) {
        String path = r.path;
        Map<String, String> p = r.params();
        if (path.startsWith("/privacy")) {
            return page("Privacy policy", "What the game keeps about you and why: account id, device id and pay records, "
                    + "kept to run the game and its payments.");
        } else if (path.startsWith("/service")) {
            return page("Online Service", "Help for account " + p.get("gid") + ": questions about the game, "
                    + "your account and your payments.");
        } else if (path.startsWith("/whale/config/")) {
            if (path.length() == "/whale/config/".length()) {
                return obj("code", 1, "msg", "no app id");
            }
            return obj("code", 0, "msg", "ok", "data", raw(obj("stime", whaleServerTime != 0 ? whaleServerTime
                    : System.currentTimeMillis(), "enable_bt", whaleEnableBt, "enable_gdt", whaleEnableGdt,
                    "enable_ocean", whaleEnableOcean, "allow_send", whaleAllowSend)));
        } else if (path.startsWith("/whale/data")) {
            return ans("0", "ok", null);
        }
        if (path.equals("/push/data")) {
            p.values().removeIf("null"::equals); // MessageMonitor writes absent values as "null" and signs without them
        }
        String key = apps.get(p.getOrDefault("xgAppId", p.getOrDefault("appId", "")));
        if (key == null) {
            return path.startsWith("/auth/") || path.startsWith("/recharge/") || path.startsWith("/activity/")
                    || path.equals("/push/data") || path.equals("/report") ? ans("1003", "unknown app", null) : null;
        }
        if (!sign(p, key).equals(p.get("sign"))) {
            return ans("1001", "sign error", null);
        }
        String uid = p.get("uid");
        switch (path) {
            case "/push/data":
            case "/report":
                return ans("0", "ok", null);
            case "/auth/getGameConfig": {
                String config = gameConfigs.get(p.getOrDefault("productId", ""));
                return config == null ? ans("4040", "unknown product", null) : ans(gameConfigCode, "ok", raw(config));
            }
            case "/auth/activation/code/request": {
                Map<String, String> auth;
                try {
                    auth = parseJson(new String(Base64.getMimeDecoder().decode(p.getOrDefault("authInfo", "")), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    auth = new LinkedHashMap<>();
                }
                if (!sign(auth, key).equals(auth.get("sign")) || uid == null || !uid.equals(auth.get("uid"))) {
                    return ans("1002", "invalid auth info", null);
                } else if (blockedAccounts.contains(uid)) {
                    return ans("4003", "account " + uid + " is blocked", null);
                } else if (accountsNeedingCode.contains(uid)) {
                    return ans("4000", "please enter an activation code", null);
                }
                return ans("0", "ok", raw(obj("uid", uid)));
            }
            case "/auth/activation/code/exchange":
                if (!acceptedCodes.remove(p.getOrDefault("activationCode", ""))) {
                    return ans("4001", "activation code " + p.get("activationCode") + " is not valid", null);
                }
                accountsNeedingCode.remove(uid);
                return ans("0", "ok", raw(obj("uid", uid)));
            case "/auth/qq/group/join":
                return ans("0", "ok", raw(obj("groupId", p.get("groupId"))));
            case "/auth/account/behavior/request": {
                String data = uid == null ? null : accountBehaviors.get(uid);
                return data == null ? ans("4004", "no behavior for account " + uid, null) : ans("0", "ok", raw(data));
            }
            case "/activity/push/gift/exchange": {
                String code = p.getOrDefault("giftCode", "");
                if (usedGiftCodes.contains(code)) {
                    return ans("4101", "gift code " + code + " has been used", null);
                }
                String gift = giftCodes.remove(code);
                if (gift == null) {
                    return ans("4100", "gift code " + code + " does not exist", null);
                }
                usedGiftCodes.add(code);
                return ans("0", "ok", raw(obj("giftCode", code, "gift", gift, "roleId", p.get("roleId"))));
            }
            default:
                return pay(path, p, key);
        }
    }

    private String pay(String path, Map<String, String> p, String key) {
        String[] seg = path.split("/");
        if (path.startsWith("/recharge/pay/create-order/")) {
            if (seg.length != 6 || !seg[4].equals(p.get("channelId")) || !seg[5].equals(p.get("xgAppId"))) {
                return ans("1004", "path does not match the signed query", null);
            }
            String productId = p.getOrDefault("productId", "");
            if (offSaleProducts.contains(productId)) {
                return ans("2001", "product " + productId + " is not on sale", null);
            }
            String tradeNo = "XG" + p.getOrDefault("ts", "") + String.format("%06d", ++orderSeq);
            Map<String, String> d = new LinkedHashMap<>();
            for (String k : new String[]{"channelAppId", "xgAppId", "channelId", "planId", "uid", "customInfo", "gameTradeNo"}) {
                d.put(k, p.get(k));
            }
            d.put("tradeNo", tradeNo);
            d.put("prepayId", prepayIds.get(productId));
            d.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
            d.put("submitTime", p.get("ts"));
            d.values().removeIf(v -> v == null);
            d.put("sign", sign(d, orderSignKey != null ? orderSignKey : key));
            orderStatus.put(tradeNo, "created");
            return ans("0", "ok", raw(obj(d)));
        }
        boolean cancel = path.startsWith("/recharge/pay/cancel-order/") && seg.length == 6;
        if (cancel || path.startsWith("/recharge/pay/testchannel-notify/") && seg.length == 5) {
            String tradeNo = p.getOrDefault("tradeNo", "");
            if (!"created".equals(orderStatus.get(tradeNo))) {
                return ans("3004", "no open order " + tradeNo, null);
            }
            orderStatus.put(tradeNo, cancel ? "cancelled" : "paid");
            return ans("0", "ok", raw(obj("tradeNo", tradeNo, "status", orderStatus.get(tradeNo))));
        }
        return null;
    }

    /** HMAC-SHA1 hex of the key-sorted "k=v&..." of the non-empty params except sign. */
    static String sign(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!"sign".equals(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
                text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return HexFormat.of().formatHex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
    }

    private static String ans(String code, String msg, Object data) {
        return obj("code", code, "msg", msg, "data", data);
    }

    /** JSON text kept as it is inside obj(). */
    private static Object raw(String json) {
        return new StringBuilder(json);
    }

    private static String obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return obj(m);
    }

    /** A JSON object of the non-null values: strings quoted, raw() and numbers as they are. */
    private static String obj(Map<String, ?> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : m.entrySet()) {
            Object v = e.getValue();
            if (v != null) {
                sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':')
                        .append(v instanceof String ? quote((String) v) : v.toString());
            }
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    // not a form pair
                }
            }
        }
        return m;
    }

    /** Members of a JSON object: strings unescaped, other values (numbers, objects...) as their text; null left out. */
    static Map<String, String> parseJson(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        int[] at = {s.indexOf('{') + 1};
        try {
            while (at[0] > 0 && skip(s, at) != '}') {
                String k = string(s, at);
                skip(s, at);
                at[0]++;
                skip(s, at);
                int from = at[0];
                String v = s.charAt(from) == '"' ? string(s, at) : null;
                for (int depth = 0; v == null; at[0]++) {
                    char c = s.charAt(at[0]);
                    if (c == '"') {
                        string(s, at);
                        at[0]--;
                    } else if (c == '{' || c == '[') {
                        depth++;
                    } else if (c == '}' || c == ']' ? depth-- == 0 : c == ',' && depth == 0) {
                        v = s.substring(from, at[0]).trim();
                        at[0]--;
                    }
                }
                if (!v.equals("null") || s.charAt(from) == '"') {
                    m.put(k, v);
                }
                if (skip(s, at) == ',') {
                    at[0]++;
                }
            }
        } catch (RuntimeException e) {
            // not JSON: the members read so far
        }
        return m;
    }

    private static char skip(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return s.charAt(at[0]);
    }

    private static String string(String s, int[] at) {
        StringBuilder sb = new StringBuilder();
        at[0] = s.indexOf('"', at[0]) + 1;
        for (char c; (c = s.charAt(at[0]++)) != '"'; ) {
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            c = s.charAt(at[0]++);
            int i = "bfnrt".indexOf(c);
            if (c == 'u') {
                sb.append((char) Integer.parseInt(s.substring(at[0], at[0] += 4), 16));
            } else {
                sb.append(i >= 0 ? "\b\f\n\r\t".charAt(i) : c);
            }
        }
        return sb.toString();
    }
}
