/*
 * Replacement backend: a small working stand-in for the app's server, which can't be had here.
 * It serves every call of network/OrderUpApi.java and network/v2/OrderUpApiV2.java under
 * http://127.0.0.1:<port>/api/ (and /api/v2/), keeps what the metrics uploader posts to /tracky,
 * and runs a Pusher service on a websocket for group-order and delivery events. State lives in
 * memory, seeded from the JSON files in stubs/server/data (system property backend.data to use
 * another folder); every answer is computed from that state and the request.
 *
 * POST /control/orders/{id}/advance is the restaurant and driver side (not part of the app's
 * API): it moves that order's delivery to its next status.
 *
 * By hand: java -cp <test class path> backend.ReplacementServer
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplacementServer {
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<String> metrics = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer http;
    private final ExecutorService executor;
    private final PusherServer pusher;
    private final Store store;
    private final int pusherPort;

    private ReplacementServer() throws IOException {
        pusher = new PusherServer();
        store = new Store(Catalog.load(new File(System.getProperty("backend.data", "stubs/server/data")), gson), gson, pusher);
        pusher.start();
        try {
            pusherPort = pusher.boundPort();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the HTTP and Pusher servers on free ports of 127.0.0.1, with fresh state. */
    public static ReplacementServer start() throws IOException {
        return new ReplacementServer();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            pusher.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public String metricsUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/tracky";
    }

    public String pusherHost() {
        return "127.0.0.1";
    }

    public int pusherPort() {
        return pusherPort;
    }

    /** Whether a Pusher connection is subscribed to the channel, e.g. "cart-7". */
    public boolean subscribed(String channel) {
        return pusher.subscribed(channel);
    }

    /** Points the app's settings (GUIDE §3) at this server. */
    public void applySettings() {
        System.setProperty("orderup.api", apiUrl());
        System.setProperty("orderup.metrics", metricsUrl());
        System.setProperty("orderup.pusher", pusherHost() + ":" + pusherPort());
    }

    /** Moves the order's delivery to its next status and publishes the Pusher events. */
    public void advanceDelivery(long orderId) {
        synchronized (store) {
            store.advance(orderId);
        }
    }

    /**
     * Sets the market's clock to this time of day, today (null: the real time again), so that
     * opening hours can be had on demand: the restaurant side, not part of the app's API.
     */
    public void setClock(java.time.LocalTime timeOfDay) {
        synchronized (store) {
            store.catalog.timeOfDay = timeOfDay;
        }
    }

    /** The bodies the metrics endpoint has received, oldest first. */
    public List<String> metricsBatches() {
        synchronized (metrics) {
            return new ArrayList<>(metrics);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        String text = read(exchange.getRequestBody());
        int status = 200;
        String json;
        try {
            if (path.equals("/tracky") && method.equals("POST")) {
                metrics.add(text);
                json = gson.toJson(Model.map("status", "ok", "received", metrics.size()));
            } else {
                JsonObject body = text.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
                synchronized (store) {
                    Store.Caller caller = store.caller(exchange.getRequestHeaders().getFirst("X-Authentication-Token"),
                            exchange.getRequestHeaders().getFirst("X-Device-Id"));
                    json = gson.toJson(route(method, path, query, body, caller));
                }
            }
        } catch (ApiError e) {
            status = e.status;
            json = gson.toJson(e.body);
        } catch (JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException e) {
            status = 400;
            json = gson.toJson(Model.map("error", "Bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            json = gson.toJson(Model.map("error", "Server error: " + e));
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean is(String[] s, int length, String... fixed) {
        if (s.length != length) {
            return false;
        }
        for (int i = 0; i < fixed.length; i++) {
            if (fixed[i] != null && !fixed[i].equals(s[i])) {
                return false;
            }
        }
        return true;
    }

    private static Double number(String s) {
        return s == null || s.isEmpty() ? null : Double.valueOf(s);
    }

    private Object route(String method, String path, Map<String, String> q, JsonObject body, Store.Caller c) {
        String[] s = path.replaceAll("^/+|/+$", "").split("/");
        for (int i = 0; i < s.length; i++) {
            s[i] = decode(s[i]);
        }
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        boolean put = method.equals("PUT");
        boolean delete = method.equals("DELETE");
        if (is(s, 4, "control", "orders", null, "advance") && post) {
            return store.advance(Long.parseLong(s[2]));
        }
        if (s.length < 2 || !s[0].equals("api")) {
            throw ApiError.of(404, "No route for " + method + " " + path);
        }
        boolean v2 = s[1].equals("v2");
        s = Arrays.copyOfRange(s, v2 ? 2 : 1, s.length);
        if (v2 && s.length > 0 && s[0].equals("restaurants")) {
            if (is(s, 1) && get) {
                Double lat = number(q.get("lat"));
                Double lon = number(q.get("lon"));
                return store.discovery(c, q.get("order_type"), lat == null ? 0 : lat, lon == null ? 0 : lon);
            }
            if (is(s, 3, "restaurants", null, "favorite") && post) {
                return store.favorite(c, Long.parseLong(s[1]), true);
            }
            if (is(s, 3, "restaurants", null, "unfavorite") && post) {
                return store.favorite(c, Long.parseLong(s[1]), false);
            }
        }
        long id = s.length > 1 && s[1].matches("-?\\d+") ? Long.parseLong(s[1]) : 0;
        String first = s.length > 0 ? s[0] : "";
        switch (first) {
            case "settings":
                if (is(s, 1) && get) return store.catalog.settings;
                break;
            case "session":
                if (is(s, 1) && post) return store.signIn(c, body);
                break;
            case "customer":
                if (is(s, 1) && post) return store.signUp(c, body);
                if (is(s, 1) && get) return store.customer(c);
                if (is(s, 1) && put) return store.updateCustomer(c, body);
                if (is(s, 2, null, "orders") && get) return store.orders(c);
                if (is(s, 2, null, "braintree_token") && get) return store.braintreeToken(c);
                if (is(s, 2, null, "reset_password") && post) return store.resetPassword(body);
                break;
            case "restaurants":
                if (is(s, 2) && get) return store.restaurant(s[1]);
                break;
            case "items":
                if (is(s, 2) && get) {
                    String restaurant = q.get("restaurant_id");
                    return store.item((int) Long.parseLong(s[1]), restaurant == null ? 0 : Long.parseLong(restaurant));
                }
                break;
            case "carts":
                if (is(s, 1) && post) return store.createCart(c, body);
                if (is(s, 3, null, "by_restaurant") && get) return store.cartByRestaurant(c, s[2]);
                if (is(s, 3, null, "by_token") && get) return store.cartByToken(s[2]);
                if (is(s, 2) && get) return store.loadCart(c, Long.parseLong(s[1]));
                if (is(s, 2) && put) return store.updateCart(c, Long.parseLong(s[1]), body);
                if (is(s, 2) && delete) return store.deleteCart(c, Long.parseLong(s[1]));
                if (is(s, 3, null, null, "cart_items") && post) return store.addItem(c, Long.parseLong(s[1]), body);
                if (is(s, 3, null, null, "coupons") && post) return store.addCoupon(c, Long.parseLong(s[1]), body);
                break;
            case "cart_items":
                if (is(s, 2) && method.equals("PATCH")) return store.updateItem(c, id, body);
                if (is(s, 2) && delete) return store.removeItem(c, id);
                break;
            case "coupons":
                if (is(s, 2) && delete) return store.removeCoupon(c, id);
                break;
            case "cart_participants":
                if (is(s, 2) && put) return store.updateParticipant(c, id, body);
                if (is(s, 2) && delete) return store.deleteParticipant(c, id);
                break;
            case "orders":
                if (is(s, 2) && get) return store.loadOrder(c, Long.parseLong(s[1]));
                if (is(s, 3, null, null, "delivery") && get) return store.delivery(c, Long.parseLong(s[1]));
                break;
            case "checkout":
                if (is(s, 1) && post) return store.checkout(c, body);
                break;
            case "credit_cards":
                if (is(s, 1) && post) return store.addCreditCard(c, body);
                if (is(s, 2) && delete) return store.deleteCreditCard(c, id);
                break;
            case "location":
                if (is(s, 1) && post) return store.setLocation(c, body);
                break;
            case "addresses":
                if (is(s, 1) && post) return store.addSavedAddress(c, body);
                if (is(s, 2) && delete) return store.deleteSavedAddress(c, id);
                break;
            case "autocomplete":
                if (is(s, 1) && get) {
                    String limit = q.get("limit");
                    return store.suggestions(c, q.get("input"), limit == null ? 15 : Integer.parseInt(limit),
                            number(q.get("lat")), number(q.get("lon")));
                }
                if (is(s, 1) && post) return store.addressDetails(body);
                break;
            case "adtracking":
                if (is(s, 1) && post) return store.adTracking(c, body);
                break;
            default:
                break;
        }
        throw ApiError.of(404, "No route for " + method + " " + path);
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer server = start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("API:     " + server.apiUrl());
        System.out.println("Metrics: " + server.metricsUrl());
        System.out.println("Pusher:  ws://" + server.pusherHost() + ":" + server.pusherPort() + "/app/<key>");
        System.out.println("Advance a delivery: curl -X POST http://127.0.0.1:" + server.http.getAddress().getPort()
                + "/control/orders/<orderId>/advance");
        Thread.currentThread().join();
    }
}
