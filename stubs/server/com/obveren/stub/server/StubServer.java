// Stand-in for the app-manager and API servers the app talks to, for tests and local runs.
package com.obveren.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Loads drivers, orders and app versions from a JSON data file, answers the app's form POSTs (query
 * parameters count too) with {status, msg, data}, and keeps logins, order status changes and device
 * ids in memory. Bound to 127.0.0.1.
 */
public class StubServer {

    static final String DEFAULT_DATA = "stubs/server/data.json";

    /** Statuses each list shows. */
    private static final List<Integer> MISSION_STATUSES = Arrays.asList(1, 2, 4);
    private static final List<Integer> RECORD_STATUSES = Arrays.asList(6, 7);

    /** Keys of an order entry in the data file that are not reply fields. */
    private static final List<String> ENTRY_KEYS = Arrays.asList("kind", "driver", "orderId", "status", "use", "subs");

    /** A driver of the data file; deviceId is set by the device id upload. */
    static class Driver {
        String phone;
        String password;
        JsonObject profile;
        String deviceId;
    }

    /**
     * An order. Kind "t" is a transport order with sub-orders (kind "s"); kind "m" is a single
     * order with goods and no parent. Sub-orders belong to their parent's driver.
     */
    static class Order {
        String id;
        String kind;
        String driver;
        int status;
        JsonObject fields;
        Order parent;
        List<Order> subs = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Driver> tokens = new HashMap<>();
    private final HttpServer http;

    private StubServer(int port, String dataFile) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(dataFile)), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, JsonObject.class);
        }
        for (JsonElement e : data.getAsJsonArray("drivers")) {
            JsonObject o = e.getAsJsonObject();
            Driver d = new Driver();
            d.phone = o.get("phone").getAsString();
            d.password = o.get("password").getAsString();
            d.profile = o.getAsJsonObject("profile");
            drivers.put(d.phone, d);
        }
        for (JsonElement e : data.getAsJsonArray("orders")) {
            addOrder(e.getAsJsonObject(), null);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /** Starts on the given port (0 picks a free one) with the data file under the working directory. */
    public static StubServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    public static StubServer start(int port, String dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    /** "http://127.0.0.1:PORT". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The stored status of an order; throws for an unknown id. */
    public synchronized int orderStatus(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("unknown order " + orderId);
        }
        return order.status;
    }

    /** The device id last uploaded for the driver with this phone, or null. */
    public synchronized String deviceId(String phone) {
        Driver d = drivers.get(phone);
        return d == null ? null : d.deviceId;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println(start(port).baseUrl());
    }

    private void addOrder(JsonObject entry, Order parent) {
        Order order = new Order();
        order.id = entry.get("orderId").getAsString();
        order.status = entry.get("status").getAsInt();
        order.parent = parent;
        order.kind = parent != null ? "s" : entry.get("kind").getAsString();
        order.driver = parent != null ? parent.driver : entry.get("driver").getAsString();
        // Fields: the kind's defaults, then the named templates, then the entry's own values.
        order.fields = data.getAsJsonObject("defaults").getAsJsonObject("t".equals(order.kind) ? "t" : "s").deepCopy();
        if (entry.has("use")) {
            for (JsonElement name : entry.getAsJsonArray("use")) {
                merge(order.fields, data.getAsJsonObject("templates").getAsJsonObject(name.getAsString()));
            }
        }
        merge(order.fields, entry);
        orders.put(order.id, order);
        if (parent != null) {
            parent.subs.add(order);
        }
        if (entry.has("subs")) {
            for (JsonElement sub : entry.getAsJsonArray("subs")) {
                addOrder(sub.getAsJsonObject(), order);
            }
        }
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (!ENTRY_KEYS.contains(e.getKey())) {
                into.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/download/")) {
                sendFile(exchange, download(path.substring("/download/".length())), "application/vnd.android.package-archive");
            } else if (path.startsWith("/photo/")) {
                sendFile(exchange, photo(path), "image/png");
            } else {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(readBody(exchange.getRequestBody())));
                JsonObject reply;
                synchronized (this) {
                    reply = handle(path, params);
                }
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, byte[] bytes, String type) throws IOException {
        if (bytes == null) {
            send(exchange, 404, "application/json; charset=utf-8",
                    gson.toJson(reply(404, "文件不存在", null)).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, type, bytes);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Parses "a=1&b=2" (URL-encoded, UTF-8). */
    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static JsonObject reply(int status, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("msg", msg);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    // ---- endpoints ----

    private JsonObject handle(String path, Map<String, String> p) {
        switch (path) {
            case "/system/init":
                return init(p);
            case "/system/checkUpdate":
                return checkUpdate(p);
            case "/driver/login":
                return login(p);
            case "/driver/info":
            case "/driver/uploadDeviceId":
            case "/order/missionList":
            case "/order/transportRecords":
            case "/order/details":
            case "/order/subOrders":
            case "/order/updateStatus":
                break;
            default:
                return reply(404, "接口不存在", null);
        }
        Driver driver = p.get("token") == null ? null : tokens.get(p.get("token"));
        if (driver == null) {
            return reply(401, "登录失效，请重新登录", null);
        }
        switch (path) {
            case "/driver/info":
                return reply(200, "成功", profile(driver));
            case "/driver/uploadDeviceId":
                if (isEmpty(p.get("deviceId"))) {
                    return reply(400, "设备号不能为空", null);
                }
                driver.deviceId = p.get("deviceId");
                return reply(200, "上传成功", null);
            case "/order/missionList":
                return page(driver, p, MISSION_STATUSES);
            case "/order/transportRecords":
                return page(driver, p, RECORD_STATUSES);
            case "/order/details":
                return details(find(driver, p.get("orderid")));
            case "/order/subOrders":
                return subOrders(find(driver, p.get("orderId")));
            default:
                return updateStatus(driver, p);
        }
    }

    /** Data {host, apiVersion, update, versionCode}; update is 1 only for a newer version marked must. */
    private JsonObject init(Map<String, String> p) {
        if (!data.get("app").getAsString().equals(p.get("app"))) {
            return reply(400, "未知的应用", null);
        }
        JsonObject newest = newestVersion();
        JsonObject d = new JsonObject();
        d.addProperty("host", baseUrl());
        d.addProperty("apiVersion", data.get("apiVersion").getAsInt());
        d.addProperty("update", mustUpdate(newest, p.get("version")) ? 1 : 0);
        d.addProperty("versionCode", newest.get("versionCode").getAsInt());
        return reply(200, "成功", d);
    }

    /** The newest version; must is 1 only when that version is newer than the one sent and marked must. */
    private JsonObject checkUpdate(Map<String, String> p) {
        JsonObject newest = newestVersion();
        JsonObject d = new JsonObject();
        d.addProperty("address", baseUrl() + "/download/" + newest.get("file").getAsString());
        d.addProperty("versionCode", newest.get("versionCode").getAsInt());
        d.addProperty("versionName", newest.get("versionName").getAsString());
        d.addProperty("description", newest.get("description").getAsString());
        d.addProperty("must", mustUpdate(newest, p.get("version")) ? 1 : 0);
        return reply(200, "成功", d);
    }

    private JsonObject newestVersion() {
        JsonObject newest = null;
        for (JsonElement e : data.getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            if (newest == null || v.get("versionCode").getAsInt() > newest.get("versionCode").getAsInt()) {
                newest = v;
            }
        }
        return newest;
    }

    private static boolean mustUpdate(JsonObject newest, String sentVersion) {
        return newest.get("versionCode").getAsInt() > toInt(sentVersion, 0) && newest.get("must").getAsInt() == 1;
    }

    /** Bytes of a version's file: its name repeated; null for a name no version has. */
    private byte[] download(String name) {
        for (JsonElement e : data.getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("file").getAsString().equals(name)) {
                StringBuilder content = new StringBuilder();
                for (int i = 0; i < 512; i++) {
                    content.append(v.get("versionName").getAsString()).append('\n');
                }
                return content.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** A small one-colour PNG for a photo path that some driver's profile names; null otherwise. */
    private synchronized byte[] photo(String path) throws IOException {
        for (Driver d : drivers.values()) {
            for (Map.Entry<String, JsonElement> e : d.profile.entrySet()) {
                if (e.getKey().endsWith("Pic") && path.equals(e.getValue().getAsString())) {
                    BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                    int rgb = new Color(path.hashCode() & 0xFFFFFF).getRGB();
                    for (int x = 0; x < image.getWidth(); x++) {
                        for (int y = 0; y < image.getHeight(); y++) {
                            image.setRGB(x, y, rgb);
                        }
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", out);
                    return out.toByteArray();
                }
            }
        }
        return null;
    }

    /** Data {token}; 400 when phone or password is empty or does not match a driver. */
    private JsonObject login(Map<String, String> p) {
        String phone = p.get("phone");
        String password = p.get("password");
        if (isEmpty(phone) || isEmpty(password)) {
            return reply(400, "手机号和密码不能为空", null);
        }
        Driver driver = drivers.get(phone);
        if (driver == null || !driver.password.equals(password)) {
            return reply(400, "手机号或密码错误", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, driver);
        JsonObject d = new JsonObject();
        d.addProperty("token", token);
        return reply(200, "登录成功", d);
    }

    /** The driver's profile; photo paths become addresses on this server. */
    private JsonObject profile(Driver driver) {
        JsonObject d = driver.profile.deepCopy();
        for (Map.Entry<String, JsonElement> e : driver.profile.entrySet()) {
            String value = e.getValue().getAsString();
            if (value.startsWith("/")) {
                d.addProperty(e.getKey(), baseUrl() + value);
            }
        }
        return d;
    }

    /**
     * The driver's transport orders in the list's statuses, paged: "offset" is the page number from
     * 1 and "limit" the page size.
     */
    private JsonObject page(Driver driver, Map<String, String> p, List<Integer> statuses) {
        List<Order> matching = new ArrayList<>();
        for (Order o : orders.values()) {
            if ("t".equals(o.kind) && o.driver.equals(driver.phone) && statuses.contains(o.status)) {
                matching.add(o);
            }
        }
        int limit = Math.max(1, toInt(p.get("limit"), 10));
        int from = (Math.max(1, toInt(p.get("offset"), 1)) - 1) * limit;
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(from + limit, matching.size()); i++) {
            list.add(listEntry(matching.get(i)));
        }
        JsonObject d = new JsonObject();
        d.addProperty("total", matching.size());
        d.add("list", list);
        return reply(200, "成功", d);
    }

    /** A transport order as a list row; orderNum, weight and volume are summed over its sub-orders. */
    private static JsonObject listEntry(Order t) {
        JsonObject row = t.fields.deepCopy();
        row.addProperty("orderId", t.id);
        row.addProperty("status", t.status);
        double weight = 0;
        double volume = 0;
        for (Order s : t.subs) {
            for (JsonElement g : s.fields.getAsJsonArray("goodsjson")) {
                weight += toDouble(g.getAsJsonObject().get("weight"));
                volume += toDouble(g.getAsJsonObject().get("volume"));
            }
        }
        row.addProperty("orderNum", String.valueOf(t.subs.size()));
        row.addProperty("weight", number(weight));
        row.addProperty("volume", number(volume));
        return row;
    }

    /** OrderDetails data of an order with goods (kind s or m); goodsNumber is the sum of pieces. */
    private JsonObject details(Order o) {
        if (o == null || "t".equals(o.kind)) {
            return reply(400, "订单不存在", null);
        }
        JsonObject d = o.fields.deepCopy();
        double pieces = 0;
        for (JsonElement g : o.fields.getAsJsonArray("goodsjson")) {
            pieces += toDouble(g.getAsJsonObject().get("piece"));
        }
        d.addProperty("goodsNumber", number(pieces));
        return reply(200, "成功", d);
    }

    /** SOrderItem data: the sub-orders of a transport order. */
    private JsonObject subOrders(Order t) {
        if (t == null || !"t".equals(t.kind)) {
            return reply(400, "订单不存在", null);
        }
        JsonArray list = new JsonArray();
        for (Order s : t.subs) {
            JsonObject row = s.fields.deepCopy();
            row.addProperty("orderId", s.id);
            row.addProperty("status", s.status);
            list.add(row);
        }
        return reply(200, "成功", list);
    }

    /**
     * Moves an order (orderid) to status, if its current status allows it:
     * type 1, a transport order: 1 to 2 (confirm), 2 to 4 (start);
     * type 2, a sub-order: 1 (on the road) to 6 (delivered) or 7 (returned);
     * no type, an order with goods: 1 to 2 (confirm), 2 to 3 (loaded), 3 to 4 (start),
     * 4 to 5 (arrived), 5 to 6 or 7.
     * A transport order on the road is completed once each of its sub-orders is 6 or 7: it takes 6
     * if any sub-order was delivered, else 7.
     */
    private JsonObject updateStatus(Driver driver, Map<String, String> p) {
        Order o = find(driver, p.get("orderid"));
        if (o == null) {
            return reply(400, "订单不存在", null);
        }
        int to = toInt(p.get("status"), -1);
        String type = p.get("type") == null ? "" : p.get("type");
        int from = o.status;
        boolean allowed;
        if ("1".equals(type)) {
            allowed = "t".equals(o.kind) && ((from == 1 && to == 2) || (from == 2 && to == 4));
        } else if ("2".equals(type)) {
            allowed = "s".equals(o.kind) && from == 1 && (to == 6 || to == 7);
        } else {
            allowed = type.isEmpty() && !"t".equals(o.kind)
                    && ((from >= 1 && from <= 5 && to == from + 1) || (from == 5 && to == 7));
        }
        if (!allowed) {
            return reply(400, "订单当前状态不允许此操作", null);
        }
        o.status = to;
        Order t = o.parent;
        if (t != null && t.status == 4) {
            boolean done = true;
            boolean delivered = false;
            for (Order s : t.subs) {
                done &= s.status == 6 || s.status == 7;
                delivered |= s.status == 6;
            }
            if (done) {
                t.status = delivered ? 6 : 7;
            }
        }
        return reply(200, "操作成功", null);
    }

    /** The driver's order with this id, or null. */
    private Order find(Driver driver, String orderId) {
        Order o = orderId == null ? null : orders.get(orderId);
        return o != null && o.driver.equals(driver.phone) ? o : null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double toDouble(JsonElement e) {
        try {
            return e == null ? 0 : Double.parseDouble(e.getAsString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** 120.0 as "120", 1.30 as "1.3". */
    private static String number(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
