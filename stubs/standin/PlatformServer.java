/*
 * Stand-in for the game platform's server, which cannot be had here: a small HTTP server (the JDK's
 * com.sun.net.httpserver) with its state in memory. It serves the game's micro-end page and its
 * files, and answers the SDK's platform calls (POST /api, a form with "method") from what it is
 * sent: game package info, device, third-party and account logins, anonymous upgrade, binds,
 * orders and their completion, pay methods and balances, the fan count and translation (no
 * translator can be had: the text comes back tagged with the target language).
 * Start it on its own with:
 * mvn -q compile exec:java -Dexec.mainClass=standin.PlatformServer -Dexec.classpathScope=compile
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the SDK's HTTP calls from maps held in memory for the life of the JVM. handle counts
 * each path, then sends /api bodies through form and answer; it also serves the micro-end page,
 * its script (gzipped when the client accepts gzip), generated solid-colour PNGs, and a pay page
 * for known orders. answer looks up the session from uid and token first, so calls that need a
 * login fail with 1004 when the pair does not match. Each login issues a new token, so an older
 * token stops working. Orders start unpaid, and a completion call can mark them paid only once.
 */
public class PlatformServer {
    /** The port that the app's platform_url setting names. */
    public static final int PORT = 18765;
    private static PlatformServer instance;

    /** The giftbags on sale: giftbag id to store product id. */
    private static final String[][] GIFTBAGS = {{"101", "gems_100"}, {"102", "gems_550"}, {"201", "vip_monthly"}};
    /** The pay methods of the "google" channel: code, name, icon, payment unique id, rebate rate. */
    private static final String[][] PAY_METHODS = {
            {"google", "Google Play", "google_play", "gp", "0"},
            {"mycard_ingame", "MyCard", "mycard", "mycard", "0"},
            {"web_atm", "WebATM", "web_atm", "webatm", "0.1"}};
    /** The pay method that keeps a balance, and its currency. */
    private static final String BALANCE_METHOD = "mycard";
    private static final String BALANCE_CURRENCY = "MC";

    private HttpServer http;
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, String> deviceUsers = new HashMap<String, String>();
    private final Map<String, String> tpUsers = new HashMap<String, String>();
    public final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
    private final Map<String, Integer> hits = new HashMap<String, Integer>();
    private int nextUid = 10001;
    private int nextOrder = 1;

    /** Starts the one server of this JVM, if it is not running yet. */
    public static synchronized PlatformServer start() throws IOException {
        if (instance == null) {
            instance = new PlatformServer();
        }
        if (instance.http == null) {
            instance.http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            instance.http.createContext("/", instance::handle);
            instance.http.start();
        }
        return instance;
    }

    /** Stops listening; the state stays for the next start. */
    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** How many requests reached this path. */
    public synchronized int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("platform stand-in listening on http://localhost:" + PORT + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.put(path, hits(path) + 1);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/api")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                send(exchange, 200, "application/json", answer(form(new String(body, StandardCharsets.UTF_8)), base).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/micro/index.html")) {
                send(exchange, 200, "text/html; charset=utf-8", page().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/micro/game.js")) {
                exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
                byte[] js = GAME_JS.getBytes(StandardCharsets.UTF_8);
                String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
                if (accept != null && accept.contains("gzip")) {
                    ByteArrayOutputStream packed = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                        gzip.write(js);
                    }
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                    js = packed.toByteArray();
                }
                send(exchange, 200, "application/javascript; charset=utf-8", js);
            } else if (path.startsWith("/micro/") && path.endsWith(".png") || path.startsWith("/icons/")) {
                exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
                send(exchange, 200, "image/png", image(path));
            } else if (path.startsWith("/pay/") && orders.containsKey(path.substring(5))) {
                send(exchange, 200, "text/html; charset=utf-8", ("<html><body>Pay order " + path.substring(5) + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A solid image in a colour taken from its name. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(162, 72, BufferedImage.TYPE_INT_RGB);
        int colour = path.hashCode() & 0xFFFFFF;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String page() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Game</title>"
                + "<script src=\"/micro/game.js\"></script></head>"
                + "<body><img src=\"/micro/logo.png\" alt=\"logo\"><div id=\"log\"></div></body></html>";
    }

    private static final String GAME_JS = "function onAppCallback(text) {\n"
            + "  var message = JSON.parse(text);\n"
            + "  document.getElementById('log').textContent += message.method + '\\n';\n"
            + "}\n"
            + "window.onload = function () {\n"
            + "  androidApp.hideLoading('{}');\n"
            + "  androidApp.autoLogin('{}');\n"
            + "};\n";

    private static JSONObject result(int code, String msg, Object data) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("error_code", code);
        result.put("error_msg", msg);
        result.put("data", data == null ? new JSONObject() : data);
        return result;
    }

    private static String str(Map<String, String> form, String key) {
        return form.getOrDefault(key, "");
    }

    /** The user whose uid and token the call carries; null when they do not match. */
    private JSONObject sessionUser(Map<String, String> form) {
        JSONObject user = users.get(str(form, "uid"));
        return user != null && user.optString("token").equals(str(form, "token")) ? user : null;
    }

    private JSONObject newUser(int userType) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("uid", String.valueOf(nextUid++));
        user.put("email", "");
        user.put("password", "");
        user.put("user_type", userType);
        user.put("binds", new JSONObject());
        user.put("logins", 0);
        users.put(user.getString("uid"), user);
        return user;
    }

    /** A new session for the user; the answer shows the user without the password. */
    private static JSONObject login(JSONObject user) throws JSONException {
        user.put("token", UUID.randomUUID().toString());
        user.put("sid", UUID.randomUUID().toString().substring(0, 8));
        user.put("logins", user.getInt("logins") + 1);
        return userView(user);
    }

    private static JSONObject userView(JSONObject user) throws JSONException {
        JSONObject view = new JSONObject();
        for (String key : new String[]{"uid", "email", "user_type", "token", "sid"}) {
            view.put(key, user.get(key));
        }
        return view;
    }

    private static boolean knownTpType(String tpType) {
        return tpType.equals("fb") || tpType.equals("google") || tpType.equals("line");
    }

    private static String product(String giftbagId) {
        for (String[] giftbag : GIFTBAGS) {
            if (giftbag[0].equals(giftbagId)) {
                return giftbag[1];
            }
        }
        return null;
    }

    private static boolean payMethodCode(String code) {
        for (String[] method : PAY_METHODS) {
            if (method[0].equals(code)) {
                return true;
            }
        }
        return code.equals("amazon") || code.equals("onestore");
    }

    private JSONObject answer(Map<String, String> form, String base) throws JSONException {
        String method = str(form, "method");
        JSONObject user = sessionUser(form);
        String tpType = str(form, "tp_type");
        String tpKey = tpType + ":" + str(form, "tp_uid");
        switch (method) {
            case "get_game_package_info": {
                JSONObject data = new JSONObject();
                data.put("micro_end_url", base + "/micro/index.html");
                data.put("onestore_app_id", "OA" + str(form, "game_id"));
                data.put("onestore_public_key", "key-" + str(form, "package_name"));
                data.put("purchase_extra", "1");
                return result(0, "", data);
            }
            case "device_login": {
                String deviceId = str(form, "device_id");
                if (deviceId.isEmpty()) {
                    return result(1001, "device_id is missing", null);
                }
                if (!deviceUsers.containsKey(deviceId)) {
                    deviceUsers.put(deviceId, newUser(0).getString("uid"));
                }
                return result(0, "", login(users.get(deviceUsers.get(deviceId))));
            }
            case "tp_login": {
                if (!knownTpType(tpType) || str(form, "tp_uid").isEmpty()) {
                    return result(1002, "unknown third-party account", null);
                }
                if (!tpUsers.containsKey(tpKey)) {
                    JSONObject tpUser = newUser(1);
                    tpUser.getJSONObject("binds").put(tpType, str(form, "tp_uid"));
                    tpUsers.put(tpKey, tpUser.getString("uid"));
                }
                return result(0, "", login(users.get(tpUsers.get(tpKey))));
            }
            case "account_login": {
                for (JSONObject account : users.values()) {
                    if (!str(form, "email").isEmpty() && account.getString("email").equals(str(form, "email"))
                            && account.getString("password").equals(str(form, "password"))) {
                        return result(0, "", login(account));
                    }
                }
                return result(1003, "wrong email or password", null);
            }
            case "anony_upgrade": {
                if (user == null) {
                    return result(1004, "not logged in", null);
                }
                if (str(form, "email").isEmpty() || str(form, "password").isEmpty()) {
                    return result(1005, "email and password are required", null);
                }
                if (!str(form, "password").equals(str(form, "repassword"))) {
                    return result(1006, "the passwords differ", null);
                }
                for (JSONObject account : users.values()) {
                    if (account.getString("email").equals(str(form, "email"))) {
                        return result(1007, "the email is taken", null);
                    }
                }
                user.put("email", str(form, "email"));
                user.put("password", str(form, "password"));
                user.put("user_type", 2);
                return result(0, "", userView(user));
            }
            case "tp_bind": {
                if (user == null) {
                    return result(1004, "not logged in", null);
                }
                if (!knownTpType(tpType) || str(form, "tp_uid").isEmpty()) {
                    return result(1002, "unknown third-party account", null);
                }
                String owner = tpUsers.get(tpKey);
                if (owner != null && !owner.equals(user.getString("uid"))) {
                    return result(1008, "the account is bound to another user", null);
                }
                tpUsers.put(tpKey, user.getString("uid"));
                user.getJSONObject("binds").put(tpType, str(form, "tp_uid"));
                return result(0, "", null);
            }
            case "tp_unbind": {
                if (user == null) {
                    return result(1004, "not logged in", null);
                }
                Object tpUid = user.getJSONObject("binds").remove(tpType);
                if (tpUid == null) {
                    return result(1009, "the type is not bound", null);
                }
                tpUsers.remove(tpType + ":" + tpUid);
                return result(0, "", null);
            }
            case "get_binded_tp_types": {
                if (user == null) {
                    return result(1004, "not logged in", null);
                }
                JSONArray types = new JSONArray();
                for (java.util.Iterator<String> it = user.getJSONObject("binds").keys(); it.hasNext(); ) {
                    types.put(it.next());
                }
                return result(0, "", types);
            }
            case "get_tp_user_game_info": {
                JSONObject owner = users.get(tpUsers.get(tpKey));
                if (owner == null) {
                    return result(1010, "no user has this account", null);
                }
                JSONObject info = new JSONObject();
                info.put("uid", owner.getString("uid"));
                info.put("server_id", str(form, "server_id"));
                info.put("logins", owner.getInt("logins"));
                return result(0, "", info);
            }
            case "initial_unique_order": {
                if (user == null) {
                    return result(1004, "not logged in", null);
                }
                String product = product(str(form, "giftbag_id"));
                if (product == null || str(form, "server_id").isEmpty()) {
                    return result(1011, "unknown giftbag or server", null);
                }
                String payType = str(form, "pay_type");
                if (!payMethodCode(payType)) {
                    return result(1012, "unknown pay type", null);
                }
                JSONObject order = new JSONObject();
                order.put("order_sn", "ORD" + (nextOrder++));
                order.put("uid", user.getString("uid"));
                order.put("pay_type", payType);
                order.put("server_id", str(form, "server_id"));
                order.put("giftbag_id", str(form, "giftbag_id"));
                order.put("third_product_id", product);
                order.put("channel_id", str(form, "channel_id"));
                order.put("extra", str(form, "extra"));
                order.put("is_subscription", str(form, "is_subscription").equals("1"));
                order.put("paid", false);
                orders.put(order.getString("order_sn"), order);
                JSONObject data = new JSONObject();
                data.put("order_sn", order.getString("order_sn"));
                data.put("third_product_id", product);
                if (!payType.equals("google") && !payType.equals("amazon") && !payType.equals("onestore")) {
                    data.put("pay_url", base + "/pay/" + order.getString("order_sn"));
                }
                return result(0, "", data);
            }
            case "complete_google_order":
            case "complete_onestore_order_new": {
                JSONObject order = orders.get(str(form, "order_sn"));
                String payType = method.equals("complete_google_order") ? "google" : "onestore";
                if (order == null || !order.getString("pay_type").equals(payType)
                        || !order.getString("third_product_id").equals(str(form, "third_product_id"))) {
                    return result(1013, "no such order", null);
                }
                if (order.getBoolean("paid")) {
                    return result(1014, "the order is completed already", null);
                }
                order.put("paid", true);
                order.put("purchase", str(form, payType.equals("google") ? "purchase_token" : "purchase_id"));
                return result(0, "", null);
            }
            case "get_pay_methods": {
                if (!str(form, "channel").equals("google")) {
                    return result(1015, "unknown channel", null);
                }
                JSONArray methods = new JSONArray();
                for (String[] row : PAY_METHODS) {
                    JSONObject payMethod = new JSONObject();
                    payMethod.put("method_code", row[0]);
                    payMethod.put("method_name", row[1]);
                    payMethod.put("method_icon", row[2]);
                    payMethod.put("payment_unique_id", row[3]);
                    payMethod.put("rebate_rate", Double.parseDouble(row[4]));
                    payMethod.put("icon_url", base + "/icons/" + row[2] + ".png");
                    methods.put(payMethod);
                }
                JSONObject currency = new JSONObject();
                currency.put("currency_id", BALANCE_CURRENCY);
                currency.put("currency_count", user == null ? 0 : user.optLong("balance", 0));
                JSONObject balance = new JSONObject();
                balance.put("payment_unique_id", BALANCE_METHOD);
                balance.put("currencies", new JSONArray().put(currency));
                JSONObject data = new JSONObject();
                data.put("methods", methods);
                data.put("balances", new JSONArray().put(balance));
                return result(0, "", data);
            }
            case "get_fan_count": {
                int fans = 0;
                for (String key : tpUsers.keySet()) {
                    fans += key.startsWith("fb:") ? 1 : 0;
                }
                JSONObject data = new JSONObject();
                data.put("fan_count", fans);
                return result(0, "", data);
            }
            case "translate": {
                if (str(form, "text").isEmpty() || str(form, "target").isEmpty()) {
                    return result(1016, "text and target are required", null);
                }
                JSONObject data = new JSONObject();
                data.put("msgID", str(form, "msg_id"));
                data.put("time", str(form, "time"));
                data.put("sid", str(form, "sid"));
                data.put("source", str(form, "source"));
                data.put("target", str(form, "target"));
                data.put("text", "[" + str(form, "target") + "] " + str(form, "text"));
                return result(0, "", data);
            }
            default:
                return result(1000, "unknown method " + method, null);
        }
    }
}
