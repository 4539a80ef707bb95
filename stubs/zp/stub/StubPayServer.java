/*
 * A stand-in for the SDK's payment server, for tests and the example on this machine.
 * It keeps orders in memory, and an order stays unpaid unless a caller of setOrderState sets it.
 * It speaks HTTPS on 127.0.0.1 with a self-signed certificate made at start (see StubTls);
 * clientSocketFactory() trusts exactly that certificate, and startForSdk() points the SDK at it.
 */
package zp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.transsion.zepay.utils.DialogFactory;
import com.transsion.zepay.utils.KeyCodec;
import com.transsion.zepay.utils.PayCipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import zp.ZpConfig;

public class StubPayServer {

    private static final String DATA_FILE = "server-data.json";
    private static final String PNG_FILE = "placeholder.png";
    private static final String SOURCE_DIR = "stubs/zp/stub/";

    /** One order as the stub remembers it. */
    private static final class Order {
        final String orderId;
        final String cpOrderId;
        final double amount;
        final String currency;
        final long spId;
        volatile String state = "unpaid";

        Order(String orderId, String cpOrderId, double amount, String currency, long spId) {
            this.orderId = orderId;
            this.cpOrderId = cpOrderId;
            this.amount = amount;
            this.currency = currency;
            this.spId = spId;
        }
    }

    /** A refusal: answered as {"code":N,"message":"..."}. */
    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final int port;
    private final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
    private final AtomicLong orderCounter = new AtomicLong();
    private volatile String lastOrderId;
    private HttpsServer server;
    private ExecutorService executor;
    private StubTls tls;
    private String baseUrl;
    private JSONObject data;
    private byte[] png;

    /** A server on an ephemeral port of 127.0.0.1. */
    public StubPayServer() {
        this(0);
    }

    public StubPayServer(int port) {
        this.port = port;
    }

    /** Starts a server, points the SDK at it (zepay.server) and makes HTTPS trust its certificate. */
    public static StubPayServer startForSdk() throws IOException {
        StubPayServer stub = new StubPayServer().start();
        System.setProperty("zepay.server", stub.getBaseUrl());
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.clientSocketFactory());
        return stub;
    }

    public synchronized StubPayServer start() throws IOException {
        if (server != null) {
            return this;
        }
        String json = new String(readResource(DATA_FILE), StandardCharsets.UTF_8);
        png = readResource(PNG_FILE);
        tls = StubTls.create();
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls.serverContext));
        baseUrl = "https://127.0.0.1:" + s.getAddress().getPort();
        try {
            data = new JSONObject(json.replace("{base}", baseUrl));
        } catch (JSONException e) {
            s.stop(0);
            throw new IOException("bad " + DATA_FILE, e);
        }
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-pay-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", this::handle);
        startAsDaemon(s);
        server = s;
        return this;
    }

    /**
     * Starts the server from a daemon thread: its dispatcher thread inherits that, so a forgotten
     * stop() does not keep the JVM (a test run or the example) alive.
     */
    private static void startAsDaemon(final HttpsServer s) throws IOException {
        Thread starter = new Thread(s::start, "stub-pay-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** https://127.0.0.1:PORT, known once started. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** A socket factory that trusts exactly this server's certificate. */
    public SSLSocketFactory clientSocketFactory() {
        if (tls == null) {
            throw new IllegalStateException("server not started");
        }
        return tls.clientContext.getSocketFactory();
    }

    // ---- test control --------------------------------------------------------------------

    /** Sets an order's state to "paid" or "failed" (or back to "unpaid"). */
    public void setOrderState(String orderId, String state) {
        if (!"paid".equals(state) && !"failed".equals(state) && !"unpaid".equals(state)) {
            throw new IllegalArgumentException("state must be paid or failed: " + state);
        }
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("unknown order: " + orderId);
        }
        order.state = state;
    }

    /** The id of the most recently created order, null when none. */
    public String lastOrderId() {
        return lastOrderId;
    }

    public int orderCount() {
        return orders.size();
    }

    // ---- HTTP ----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/ads")) {
                readAll(ex.getRequestBody());
                sendText(ex, 200, "application/json; charset=utf-8", ads(ex).toString());
            } else if (path.startsWith("/static/")) {
                if (path.equals("/static/" + PNG_FILE)) {
                    send(ex, 200, "image/png", png);
                } else {
                    sendText(ex, 404, "text/plain", "not found");
                }
            } else if (path.startsWith("/web/")) {
                web(ex, path);
            } else {
                encrypted(ex, path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            sendText(ex, 500, "application/json", "\"server error\"");
        } finally {
            ex.close();
        }
    }

    private void encrypted(HttpExchange ex, String path) throws IOException, JSONException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (!"POST".equals(ex.getRequestMethod())) {
            sendText(ex, 405, "application/json", "\"method not allowed\"");
            return;
        }
        int index;
        byte[] bytes;
        JSONObject request;
        try {
            index = Integer.parseInt(ex.getRequestHeaders().getFirst("Encrypt-Index").trim());
            bytes = Base64.getDecoder().decode(body);
        } catch (RuntimeException e) {
            badRequest(ex, "bad request");
            return;
        }
        if (!DialogFactory.digest(bytes).equals(ex.getRequestHeaders().getFirst("Encrypt-Digest"))) {
            badRequest(ex, "digest mismatch");
            return;
        }
        try {
            byte[] plain = new PayCipher(KeyCodec.decode(ZpConfig.KEYS[index])).decrypt(bytes);
            request = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) { // IllegalStateException from PayCipher, a bad index, bad JSON
            badRequest(ex, "bad request");
            return;
        }

        JSONObject answer = new JSONObject();
        try {
            JSONObject result;
            if (path.equals("/config")) {
                result = config(request);
            } else if (path.equals("/order/create")) {
                result = createOrder(request);
            } else if (path.equals("/order/query")) {
                result = orderData(findOrder(request));
            } else if (path.equals("/order/confirm")) {
                result = confirmOrder(request);
            } else {
                sendText(ex, 404, "application/json", "\"not found\"");
                return;
            }
            answer.put("code", 0).put("message", "ok").put("data", result);
        } catch (Refused r) {
            answer.put("code", r.code).put("message", r.getMessage());
        }

        byte[] encBytes = new PayCipher(KeyCodec.decode(ZpConfig.KEYS[index])).encrypt(answer.toString());
        ex.getResponseHeaders().set("Encrypted", "true");
        ex.getResponseHeaders().set("Encrypt-Index", String.valueOf(index));
        ex.getResponseHeaders().set("Encrypt-Digest", DialogFactory.digest(encBytes));
        sendText(ex, 200, "application/json; charset=utf-8", "\"" + Base64.getEncoder().encodeToString(encBytes) + "\"");
    }

    private static void badRequest(HttpExchange ex, String message) throws IOException {
        sendText(ex, 400, "application/json", "\"" + message + "\"");
    }

    // ---- endpoints -----------------------------------------------------------------------

    private JSONObject config(JSONObject req) throws Refused, JSONException {
        JSONObject cp = findCp(req);
        JSONObject cpInfo = new JSONObject().put("name", cp.opt("name")).put("icon", cp.opt("icon"));
        return new JSONObject()
                .put("cp", cpInfo)
                .put("feeRate", data.get("feeRate"))
                .put("countries", data.getJSONArray("countries"));
    }

    private JSONObject createOrder(JSONObject req) throws Refused, JSONException {
        findCp(req);
        JSONObject sp = findSp(req.optString("countryCode", ""), number(req.opt("spId")));
        String currency = req.optString("currency", "");
        JSONArray currencies = sp.getJSONArray("currencies");
        boolean served = false;
        for (int i = 0; i < currencies.length(); i++) {
            served |= currencies.getString(i).equals(currency);
        }
        if (!served) {
            throw new Refused(3, "unsupported currency");
        }
        Double amount = number(req.opt("amount"));
        if (amount == null || !(amount >= sp.getDouble("minAmount") && amount <= sp.getDouble("maxAmount"))) {
            throw new Refused(4, "amount out of range");
        }

        String id = "ZP" + System.currentTimeMillis() + String.format("%04d", orderCounter.incrementAndGet());
        Order order = new Order(id, req.optString("cpOrderId", ""), amount, currency, sp.getLong("spId"));
        orders.put(id, order);
        lastOrderId = id;

        int payType = sp.getInt("payType");
        JSONObject result = new JSONObject().put("orderId", id).put("payType", payType);
        if (payType == 2) {
            result.put("payWebUrl", baseUrl + "/web/pay?orderId=" + id); // ids are "ZP" + digits
        }
        return result;
    }

    private JSONObject confirmOrder(JSONObject req) throws Refused, JSONException {
        Order order = findOrder(req);
        Double spId = number(req.opt("spId"));
        if (spId == null || spId.longValue() != order.spId) {
            throw new Refused(6, "sp does not match");
        }
        return orderData(order);
    }

    private static JSONObject orderData(Order order) throws JSONException {
        return new JSONObject()
                .put("orderId", order.orderId)
                .put("cpOrderId", order.cpOrderId)
                .put("amount", order.amount)
                .put("currency", order.currency)
                .put("spId", order.spId)
                .put("state", order.state);
    }

    /** The ads of the file when cc is a known country, else an empty array. */
    private JSONArray ads(HttpExchange ex) throws JSONException, IOException {
        String cc = queryParam(ex.getRequestURI().getRawQuery(), "cc");
        if (cc == null || findCountry(cc) == null) {
            return new JSONArray();
        }
        return data.getJSONArray("ads");
    }

    private void web(HttpExchange ex, String path) throws IOException {
        readAll(ex.getRequestBody());
        String html;
        if (path.equals("/web/pay")) {
            String id = queryParam(ex.getRequestURI().getRawQuery(), "orderId");
            id = id == null ? "" : id;
            String link = "https://test.pay.example/txn/paypal/payment/callback?orderId=" + URLEncoder.encode(id, "UTF-8");
            html = "<!DOCTYPE html><html><head><title>Pay</title></head><body><h1>Pay order " + escape(id)
                    + "</h1><p><a href=\"" + escape(link) + "\">Pay now</a></p></body></html>";
        } else if (path.equals("/web/ad")) {
            html = "<!DOCTYPE html><html><head><title>Ad</title></head><body><h1>Demo ad</h1>"
                    + "<p>An ad page of the stub pay server.</p></body></html>";
        } else {
            sendText(ex, 404, "text/plain", "not found");
            return;
        }
        sendText(ex, 200, "text/html; charset=utf-8", html);
    }

    // ---- lookups -------------------------------------------------------------------------

    private JSONObject findCp(JSONObject req) throws Refused, JSONException {
        String appKey = req.optString("appKey", "");
        String cpId = req.optString("cpId", "");
        JSONArray cps = data.getJSONArray("cps");
        for (int i = 0; i < cps.length(); i++) {
            JSONObject cp = cps.getJSONObject(i);
            if (!appKey.isEmpty() && appKey.equals(cp.optString("appKey")) && cpId.equals(cp.optString("cpId"))) {
                return cp;
            }
        }
        throw new Refused(-4, "unknown appKey or cpId");
    }

    private JSONObject findCountry(String countryCode) throws JSONException {
        JSONArray countries = data.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.getJSONObject(i);
            if (country.optString("countryCode").equalsIgnoreCase(countryCode)) {
                return country;
            }
        }
        return null;
    }

    private JSONObject findSp(String countryCode, Double spId) throws Refused, JSONException {
        JSONObject country = findCountry(countryCode);
        if (country != null && spId != null) {
            JSONArray sps = country.getJSONArray("sps");
            for (int i = 0; i < sps.length(); i++) {
                if (sps.getJSONObject(i).getLong("spId") == spId.longValue()) {
                    return sps.getJSONObject(i);
                }
            }
        }
        throw new Refused(2, "unsupported sp");
    }

    private Order findOrder(JSONObject req) throws Refused {
        Order order = orders.get(req.optString("orderId", ""));
        if (order == null) {
            throw new Refused(5, "unknown order");
        }
        return order;
    }

    // ---- helpers -------------------------------------------------------------------------

    /** A number sent either as a JSON number or as a string; null when missing or not a number. */
    private static Double number(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        try {
            return Double.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String queryParam(String rawQuery, String name) throws IOException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, "UTF-8").equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendText(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A file next to this class on the class path, else stubs/zp/stub/NAME below the working dir. */
    private static byte[] readResource(String name) throws IOException {
        InputStream in = StubPayServer.class.getResourceAsStream(name);
        if (in == null) {
            File file = new File(SOURCE_DIR + name);
            if (!file.isFile()) {
                throw new IOException("cannot find " + name + " on the class path or at " + file.getAbsolutePath());
            }
            in = new FileInputStream(file);
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
