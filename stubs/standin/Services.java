// STAND-IN for the outside web services the game server calls: the wallet API (POST /api,
// GET /lwGetWeaponIds/<name>), the price API (POST /price) and the Discord webhook (POST /webhook).
// Not the real services: one local HTTP server keeping everything in memory. Its billing never
// reports a bill as paid ("check" always answers false); a test may subclass and override check().
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Services {

    private HttpServer http;
    /** Answer of POST /price. */
    public volatile String price = "0.01";
    /** Bodies received on POST /webhook, oldest first. */
    public final List<String> webhooks = new CopyOnWriteArrayList<>();
    /** Numbers sent with "register". */
    public final Set<String> registered = ConcurrentHashMap.newKeySet();
    /** Bills made by "request": code -> request body. */
    protected final Map<String, JsonObject> bills = new ConcurrentHashMap<>();
    private final Map<String, BigDecimal> balances = new ConcurrentHashMap<>(); // "number/coin" -> amount
    private final Map<String, String> links = new ConcurrentHashMap<>();        // game name -> number

    /** Starts on 127.0.0.1 (port 0 = any free port) with price 0.01. */
    public static Services start(int port) throws IOException {
        return start(port, "0.01");
    }

    public static Services start(int port, String price) throws IOException {
        Services s = new Services();
        s.price = price;
        return s.listen(port);
    }

    /** Binds and starts this instance (use it to start a subclass). */
    public Services listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public double balance(String number, String coin) {
        return balances.getOrDefault(number + "/" + coin.toLowerCase(), BigDecimal.ZERO).doubleValue();
    }

    /** The "check" method of the wallet API: a bill is never paid here. */
    protected String check(JsonObject body) {
        return "false";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("services: " + path + " " + body);
        try {
            if (path.equals("/api")) {
                api(ex, JsonParser.parseString(body).getAsJsonObject());
            } else if (path.startsWith("/lwGetWeaponIds/")) {
                reply(ex, 200, "[]");
            } else if (path.equals("/price")) {
                reply(ex, 200, price);
            } else if (path.equals("/webhook")) {
                System.out.println("webhook: " + body);
                webhooks.add(body);
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else {
                reply(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) { // bad JSON or a missing field
            reply(ex, 400, "{\"error\":" + new JsonPrimitive(String.valueOf(e)) + "}");
        }
    }

    private void api(HttpExchange ex, JsonObject b) throws IOException {
        String method = b.has("method") ? b.get("method").getAsString() : "";
        String ok = "{\"success\":true}";
        switch (method) {
            case "request" -> {
                String code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                bills.put(code, b);
                reply(ex, 200, "{\"error\":null,\"code\":\"" + code + "\"}");
            }
            case "check" -> reply(ex, 200, check(b));
            case "award" -> {
                balances.merge(key(b), b.get("amount").getAsBigDecimal(), BigDecimal::add);
                reply(ex, 200, ok);
            }
            case "balance" -> reply(ex, 200,
                    balances.getOrDefault(key(b), BigDecimal.ZERO).stripTrailingZeros().toPlainString());
            case "register" -> {
                registered.add(b.get("phone").getAsString());
                reply(ex, 200, ok);
            }
            case "gameuser" -> {
                String user = b.get("user").getAsString();
                String number = links.get(user);
                // exact shape: the server takes split(":")[2].split(",")[0] as the number
                reply(ex, 200, "{\"user\":" + new JsonPrimitive(user) + ",\"number\":" + number
                        + ",\"linked\":" + (number != null) + "}");
            }
            case "link" -> { // stands for the wallet web page where a player links his number
                links.put(b.get("user").getAsString(), b.get("number").getAsString());
                reply(ex, 200, ok);
            }
            default -> reply(ex, 400, "{\"error\":\"unknown method\"}");
        }
    }

    private static String key(JsonObject b) {
        return b.get("number").getAsString() + "/" + b.get("coin").getAsString().toLowerCase();
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        Services s = start(Integer.parseInt(StandIns.env("STANDIN_SERVICES_PORT", "8089")),
                StandIns.env("STANDIN_DIVI_PRICE", "0.01"));
        s.printSettings();
    }

    void printSettings() {
        String base = "http://127.0.0.1:" + port();
        System.out.println("WALLET_API_URL=" + base);
        System.out.println("PRICE_API_URL=" + base + "/price");
        System.out.println("DISCORD_WEBHOOK_URL=" + base + "/webhook");
    }
}
