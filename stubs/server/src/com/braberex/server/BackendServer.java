// Stand-in for the app's backend (HTTP API, image store, QR codes, chat server, WeChat Pay), which cannot be had.
package com.braberex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * One process, data in memory. HTTP: POST /<route>/ (JSON in, JSON out), GET /getImage/..., GET /getQRCode/...,
 * uploads, WeChat Pay order and notify. Chat: a WebSocket server on its own port.
 */
public class BackendServer {
    /** Only tests set this; the billing stand-in answers unpaid otherwise. */
    public static volatile Predicate<JsonObject> wxpayPaid = order -> false;

    public final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    public final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    public final JsonObject reference;
    /** Set by MoneyRoutes: receives the decrypted Payment of a paid topup, with the paid order's amount. */
    public Consumer<JsonObject> onTopupPaid = p -> { };
    /** Orders the billing stand-in answered paid and not yet credited, by out_trade_no. */
    private final Map<String, JsonObject> paidOrders = new ConcurrentHashMap<>();

    private final Map<String, Function<JsonObject, Object>> routes = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ChatServer chat;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    public final SocialRoutes social;
    public final MoneyRoutes money;

    public BackendServer(int httpPort, int chatPort) throws IOException {
        reference = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        chat = new ChatServer(new InetSocketAddress("127.0.0.1", chatPort));
        images.put("groupA50", png(50, 50, 0x2E7D32));
        images.put("announcement50", png(50, 50, 0xF57C00));
        social = new SocialRoutes(this);
        money = new MoneyRoutes(this);
    }

    public void start() throws InterruptedException {
        http.start();
        chat.start();
        chat.started.await(10, TimeUnit.SECONDS);
    }

    public void stop() {
        http.stop(0);
        try {
            chat.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String chatUrl() {
        return "ws://127.0.0.1:" + chat.getPort();
    }

    /** True while a chat connection is announced for this uuid. */
    public boolean chatOnline(String uuid) {
        return chat.online.containsKey(uuid);
    }

    /** AppInfo.notifyUrl: the client appends API.getAESEncrypt(payment) to it. */
    public String notifyUrl() {
        return url() + "/wxpayNotify/?p=";
    }

    public void route(String name, Function<JsonObject, Object> handler) {
        routes.put(name, handler);
    }

    public JsonObject user(String uuid) {
        return uuid == null ? null : users.get(uuid);
    }

    public static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A solid-colour PNG, the placeholder for images nobody uploads. */
    public static byte[] png(int width, int height, int rgb) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        return encodePng(img);
    }

    private static byte[] encodePng(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (parts[0].equals("wxpay") && parts.length > 1 && parts[1].equals("order")) {
                reply(ex, 200, "application/json", wxpayOrder(JsonParser.parseString(
                        new String(body, StandardCharsets.UTF_8)).getAsJsonObject()));
                return;
            }
            synchronized (this) {
                switch (parts[0]) {
                    case "getImage":
                        getImage(ex, path.substring("/getImage/".length()).replaceAll("/+$", ""));
                        break;
                    case "getQRCode":
                        reply(ex, 200, "image/png", qrCode(parts[1] + ":" + parts[2]));
                        break;
                    case "UploadUserImage":
                    case "uploadBlogImage":
                    case "UploadRedbagBanner":
                        upload(parts[0], ex.getRequestHeaders().getFirst("tag"), body);
                        reply(ex, 200, "application/json", "true");
                        break;
                    case "wxpayNotify":
                        JsonObject payment = decrypt(query(ex, "p"));
                        JsonObject paid = paidOrders.remove(str(payment, "transactionID"));
                        if (paid != null) {
                            payment.addProperty("amount", new BigDecimal(str(paid, "total_fee")).movePointLeft(2));
                            onTopupPaid.accept(payment);
                        }
                        reply(ex, 200, "text/plain", "SUCCESS");
                        break;
                    default:
                        Function<JsonObject, Object> handler = routes.get(parts[0]);
                        if (handler == null) {
                            reply(ex, 404, "text/plain", "no route " + path);
                            return;
                        }
                        String text = new String(body, StandardCharsets.UTF_8).trim();
                        JsonObject req = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                        Object result = handler.apply(req);
                        reply(ex, 200, "application/json", gson.toJson(result == null ? JsonNull.INSTANCE : result));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void getImage(HttpExchange ex, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "jpg" : name.substring(dot + 1).toLowerCase();
        String id = (dot < 0 ? name : name.substring(0, dot)).split("\\*")[0];
        byte[] bytes = images.get(id);
        if (bytes == null) {
            reply(ex, 404, "text/plain", "no image " + id);
        } else {
            reply(ex, 200, ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : "image/jpeg", bytes);
        }
    }

    /** Tags: "<uuid>;1" (avatar), "<uuid>;<blogID>;<imageID>;1" (blog image), "<redbagID>" (red bag banner). */
    private void upload(String route, String tag, byte[] body) {
        String[] t = tag.split(";");
        if (route.equals("UploadUserImage")) {
            images.put(t[0], body);
            JsonObject u = user(t[0]);
            if (u != null) {
                u.addProperty("image", t[0]);
            }
        } else if (route.equals("uploadBlogImage")) {
            images.put(t[2], body);
            social.addBlogImage(t[0], t[1], t[2]);
        } else {
            images.put(t[0], body);
        }
    }

    private byte[] qrCode(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return encodePng(img);
    }

    /** WeChat Pay stand-in: unpaid unless a test's hook says paid; then it calls the order's notify_url itself. */
    private String wxpayOrder(JsonObject order) throws IOException {
        // Real WeChat Pay answers an order with a prepay id and sends the notify later, once the
        // user has paid. Here the notify URL is fetched with a GET before this reply returns.
        if (!wxpayPaid.test(order)) {
            return "{\"paid\":false}";
        }
        paidOrders.put(str(order, "out_trade_no"), order);
        HttpURLConnection c = (HttpURLConnection) new URL(str(order, "notify_url")).openConnection();
        int code = c.getResponseCode();
        c.disconnect();
        return "{\"paid\":" + (code == 200) + "}";
    }

    /** Reverse of API.getAESEncrypt: AES/ECB/PKCS5Padding, key "braberexpaykey16", URL-safe Base64 without padding. */
    private JsonObject decrypt(String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("braberexpaykey16".getBytes(StandardCharsets.US_ASCII), "AES"));
        byte[] plain = cipher.doFinal(Base64.getUrlDecoder().decode(token));
        return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            if (kv.startsWith(key + "=")) {
                return URLDecoder.decode(kv.substring(key.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        reply(ex, code, type + (type.startsWith("image") ? "" : "; charset=UTF-8"), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Chat: frames are Base64(UTF-8 JSON of a Chattor); routing as the client expects (inventory chat.md 2.5). */
    private static class ChatServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        final Map<String, WebSocket> online = new ConcurrentHashMap<>();

        ChatServer(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.send(encode("{\"action\":1}"));
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            JsonObject f = JsonParser.parseString(new String(Base64.getDecoder().decode(message.trim()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String sender = str(f, "senderID");
            int action = f.has("action") ? f.get("action").getAsInt() : 0;
            int type = f.has("type") ? f.get("type").getAsInt() : 0;
            if (action == 1 && sender != null) {
                WebSocket old = online.put(sender, conn);
                if (old != null && old != conn) {
                    old.close();
                }
            } else if (action == 3 && sender != null) {
                online.remove(sender);
            } else if (action == 2 && (type == 3 || type == 5 || type == 8)) {
                if (type != 8) {
                    for (String k : new String[]{"blockID", "unblockID"}) {
                        if (str(f, k) == null) {
                            f.addProperty(k, "");
                        }
                    }
                }
                String out = encode(f.toString());
                online.forEach((uuid, c) -> {
                    if (!uuid.equals(sender) && c != conn && c.isOpen()) {
                        c.send(out);
                    }
                });
            } else if (action == 2 && type != 9) {
                WebSocket to = online.get(String.valueOf(str(f, "receiverID")));
                if (to != null && to.isOpen()) {
                    to.send(encode(f.toString()));
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            online.values().remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
            started.countDown();
        }

        private static String encode(String json) {
            return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] a) throws Exception {
        BackendServer s = new BackendServer(a.length > 0 ? Integer.parseInt(a[0]) : 8080,
                a.length > 1 ? Integer.parseInt(a[1]) : 8081);
        s.start();
        System.out.println(s.url());
        System.out.println(s.chatUrl());
    }
}
