/*
 * Stand-in for the taxi service's server and for the geocoder, neither of which can be had here.
 * It answers every method of the taxi caller API over HTTPS on 127.0.0.1, from its own state (SMS
 * codes, tokens, orders) and a data file (office info, tariffs, news, options, crew groups and
 * services, crews, addresses with coordinates), and answers geocoder requests over plain HTTP
 * (reached through the JVM's http proxy setting). It is a plain stand-in for the dispatcher's
 * side: orders change state only when told, by a line on its console or by moveOrder in tests.
 * The SMS codes it would send are printed.
 *
 * Run: java taxiserver.TaxiServer <data file> <api port> <geocoder port> <certificate folder>
 */
package taxiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiServer {
    public static final int OK = 0, MISSING_PARAMETER = 8, INVALID_PARAMETER = 9, AUTH_ERROR = 100,
            INVALID_PHONE_NUMBER = 101, INVALID_AUTH_CODE = 102, TOO_OLD_AUTH_CODE = 103;
    public static final long CODE_LIFETIME_MS = 5 * 60 * 1000;
    public static final String PASSWORD = "changeit";
    private static final String API_PATH = "/taxi_caller_api/1.0/", TIME_FORMAT = "yyyyMMddHHmmss";

    private final JSONObject mData;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mCodes = new HashMap<String, String>();
    private final Map<String, Long> mCodeTimes = new HashMap<String, Long>();
    private final Map<String, String> mTokenPhones = new HashMap<String, String>();
    private final Map<Integer, JSONObject> mOrders = new TreeMap<Integer, JSONObject>();
    private int mLastOrderId = 0;
    private HttpsServer mApi;
    private HttpServer mGeocoder;

    /** Thrown by a request's handling to answer with an error code (and a parameter name). */
    static class ApiError extends Exception {
        final int mCode;
        final String mName;

        ApiError(int code, String name) {
            super("error " + code + (name == null ? "" : " (" + name + ")"));
            mCode = code;
            mName = name;
        }
    }

    public TaxiServer(File dataFile) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public void start(int apiPort, int geocoderPort, File certificateFolder) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mApi = HttpsServer.create(new InetSocketAddress(loopback, apiPort), 0);
        mApi.setHttpsConfigurator(new HttpsConfigurator(serverSslContext(certificateFolder)));
        mApi.createContext(API_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        mApi.setExecutor(Executors.newCachedThreadPool());
        mApi.start();
        mGeocoder = HttpServer.create(new InetSocketAddress(loopback, geocoderPort), 0);
        mGeocoder.createContext("/1.x/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleGeocoder(exchange);
            }
        });
        mGeocoder.start();
    }

    public int getApiPort() {
        return mApi.getAddress().getPort();
    }

    public int getGeocoderPort() {
        return mGeocoder.getAddress().getPort();
    }

    public void stop() {
        mApi.stop(0);
        mGeocoder.stop(0);
    }

    /**
     * A key pair for 127.0.0.1 and localhost made by the JDK's keytool on first use, with a trust
     * store holding its certificate for the app's JVM (javax.net.ssl.trustStore).
     */
    private static SSLContext serverSslContext(File folder) throws Exception {
        File keyStore = new File(folder, "server.p12"), certificate = new File(folder, "server.crt");
        if (!keyStore.exists()) {
            folder.mkdirs();
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                    "-file", certificate.getPath());
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", certificate.getPath(), "-storetype", "PKCS12",
                    "-keystore", new File(folder, "truststore.p12").getPath(), "-storepass", PASSWORD);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String argument : arguments) command.add(argument);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + new String(output));
    }

    // ---------------------------------------------------------------- the API

    private void handleApi(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(API_PATH.length());
        JSONObject reply = new JSONObject();
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject post = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (!mData.getString("program_key").equals(exchange.getRequestHeaders().getFirst("program_key")))
                throw new ApiError(INVALID_PARAMETER, "program_key");
            JSONObject data = call(method, query, post, exchange.getRequestHeaders().getFirst("auth_token"));
            if (data == null) {
                send(exchange, 404, "text/plain", "no such method: " + method);
                return;
            }
            reply.put("code", OK).put("descr", "OK").put("data", data);
        } catch (ApiError e) {
            try {
                reply.put("code", e.mCode).put("descr", e.getMessage());
                if (e.mName != null) reply.put("data", new JSONObject().put("name", e.mName));
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", "bad request: " + e.getMessage());
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply's data for one API method, or null for a method the API does not have. */
    synchronized JSONObject call(String method, Map<String, String> query, JSONObject post, String token)
            throws ApiError, JSONException {
        switch (method) {
        case "start_auth":
            return startAuth(required(query, "phone"));
        case "finish_auth":
            return finishAuth(required(query, "phone"), required(query, "code"));
        case "check_auth":
            phoneOf(token);
            return new JSONObject();
        case "get_server_time":
            return new JSONObject().put("server_time", new SimpleDateFormat(TIME_FORMAT).format(new java.util.Date()));
        case "get_options":
            return mData.getJSONObject("options");
        case "get_crew_groups":
            return new JSONObject().put("crew_groups", mData.getJSONArray("crew_groups"));
        case "get_requirements":
            return new JSONObject().put("crew_props", mData.getJSONArray("crew_props"));
        case "get_taxi_info":
            return mData.getJSONObject("taxi_info");
        case "get_news_version":
            return new JSONObject().put("version", mData.getInt("news_version"));
        case "get_news":
            return new JSONObject().put("version", mData.getInt("news_version")).put("news", mData.getJSONArray("news"));
        case "get_my_orders":
            return myOrders(phoneOf(token));
        case "create_order":
            return createOrder(phoneOf(token), post);
        case "get_order_state":
            return orderState(ownOrder(phoneOf(token), required(query, "order_id")));
        case "cancel_order":
            return cancelOrder(ownOrder(phoneOf(token), post.optString("order_id", null)));
        case "feed_back":
            return feedBack(ownOrder(phoneOf(token), post.optString("order_id", null)), post.opt("rating"));
        default:
            return null;
        }
    }

    private static String required(Map<String, String> query, String name) throws ApiError {
        String value = query.get(name);
        if (value == null || value.length() == 0) throw new ApiError(MISSING_PARAMETER, name);
        return value;
    }

    private String phoneOf(String token) throws ApiError {
        String phone = token == null ? null : mTokenPhones.get(token);
        if (phone == null) throw new ApiError(AUTH_ERROR, null);
        return phone;
    }

    private JSONObject startAuth(String phone) throws ApiError {
        if (!phone.matches("\\+?\\d{11,15}")) throw new ApiError(INVALID_PHONE_NUMBER, null);
        String code = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
        mCodes.put(phone, code);
        mCodeTimes.put(phone, System.currentTimeMillis());
        System.out.println("SMS to " + phone + ": code " + code);
        return new JSONObject();
    }

    private JSONObject finishAuth(String phone, String code) throws ApiError, JSONException {
        if (!code.equals(mCodes.get(phone))) throw new ApiError(INVALID_AUTH_CODE, null);
        mCodes.remove(phone);
        if (System.currentTimeMillis() - mCodeTimes.remove(phone) > CODE_LIFETIME_MS)
            throw new ApiError(TOO_OLD_AUTH_CODE, null);
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b & 0xff));
        mTokenPhones.put(token.toString(), phone);
        return new JSONObject().put("auth_token", token.toString());
    }

    private static boolean isActive(JSONObject order) {
        String state = order.optString("state");
        return !state.equals("finished") && !state.equals("aborted");
    }

    private JSONObject myOrders(String phone) throws JSONException {
        JSONArray orders = new JSONArray();
        for (JSONObject order : mOrders.values())
            if (order.getString("phone").equals(phone) && isActive(order))
                orders.put(new JSONObject().put("id", order.getInt("order_id"))
                        .put("source", order.getJSONArray("addresses").getJSONObject(0).getString("address"))
                        .put("source_time", order.getString("source_time")).put("state", order.getString("state")));
        return new JSONObject().put("orders", orders);
    }

    private JSONObject createOrder(String phone, JSONObject post) throws ApiError, JSONException {
        JSONArray addresses = post.optJSONArray("addresses");
        if (addresses == null || addresses.length() == 0) throw new ApiError(MISSING_PARAMETER, "addresses");
        for (int i = 0; i < addresses.length(); i++)
            if (addresses.optJSONObject(i) == null || !addresses.getJSONObject(i).has("address"))
                throw new ApiError(INVALID_PARAMETER, "addresses");
        String time = post.optString("source_time", null);
        if (time == null) throw new ApiError(MISSING_PARAMETER, "source_time");
        try {
            new SimpleDateFormat(TIME_FORMAT).parse(time);
        } catch (ParseException e) {
            throw new ApiError(INVALID_PARAMETER, "source_time");
        }
        if (post.has("crew_group") && find(mData.getJSONArray("crew_groups"), "id", post.optInt("crew_group", -1)) == null)
            throw new ApiError(INVALID_PARAMETER, "crew_group");
        JSONArray requirements = post.optJSONArray("requirements");
        for (int i = 0; requirements != null && i < requirements.length(); i++)
            if (find(mData.getJSONArray("crew_props"), "id", requirements.optInt(i, -1)) == null)
                throw new ApiError(INVALID_PARAMETER, "requirements");
        JSONObject order = new JSONObject().put("order_id", ++mLastOrderId).put("phone", phone).put("state", "new")
                .put("source_time", time).put("source_time_is_now", post.optBoolean("source_time_is_now"))
                .put("addresses", addresses).put("crew_group", post.opt("crew_group"))
                .put("requirements", requirements == null ? new JSONArray() : requirements)
                .put("comment", post.opt("comment"));
        mOrders.put(mLastOrderId, order);
        System.out.println("New order: " + order);
        return new JSONObject().put("order_id", mLastOrderId);
    }

    private static JSONObject find(JSONArray items, String key, int value) {
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i) != null && items.optJSONObject(i).optInt(key, -1) == value) return items.optJSONObject(i);
        return null;
    }

    private JSONObject ownOrder(String phone, String orderId) throws ApiError, JSONException {
        if (orderId == null || orderId.length() == 0) throw new ApiError(MISSING_PARAMETER, "order_id");
        JSONObject order = null;
        try {
            order = mOrders.get(Integer.parseInt(orderId));
        } catch (NumberFormatException e) {
            // not an order id
        }
        if (order == null || !order.getString("phone").equals(phone)) throw new ApiError(INVALID_PARAMETER, "order_id");
        return order;
    }

    private static JSONObject orderState(JSONObject order) throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : new String[] { "order_id", "state", "source_time", "addresses", "crew_info", "bill" })
            if (order.has(key)) result.put(key, order.get(key));
        return result;
    }

    private JSONObject cancelOrder(JSONObject order) throws ApiError, JSONException {
        if (!isActive(order)) throw new ApiError(INVALID_PARAMETER, "order_id");
        order.put("state", "aborted");
        System.out.println("Cancelled by the client: " + order);
        return new JSONObject();
    }

    private static JSONObject feedBack(JSONObject order, Object rating) throws ApiError, JSONException {
        if (rating == null) throw new ApiError(MISSING_PARAMETER, "rating");
        if (!(rating instanceof Integer) || (Integer) rating < 1 || (Integer) rating > 5)
            throw new ApiError(INVALID_PARAMETER, "rating");
        order.put("rating", rating);
        System.out.println("Rated " + rating + ": " + order);
        return new JSONObject();
    }

    // ---------------------------------------------------------------- the dispatcher's side

    /** A copy of an order as the server holds it, or null. */
    public synchronized JSONObject getOrder(int orderId) throws JSONException {
        JSONObject order = mOrders.get(orderId);
        return order == null ? null : new JSONObject(order.toString());
    }

    /** The SMS code last sent to a phone number and not yet used, or null. */
    public synchronized String getCode(String phone) {
        return mCodes.get(phone);
    }

    /**
     * Moves an order on as the dispatcher would: crew_assigned (the next free crew, near the
     * pickup), crew_at_place, client_inside, finished (with the bill) or aborted.
     */
    public synchronized void moveOrder(int orderId, String state) throws JSONException {
        JSONObject order = mOrders.get(orderId);
        if (order == null) throw new IllegalArgumentException("no order " + orderId);
        JSONObject from = order.getJSONArray("addresses").getJSONObject(0);
        switch (state) {
        case "crew_assigned":
            JSONArray crews = mData.getJSONArray("crews");
            // Whether a crew is free or near the pickup is not checked. Crews are taken from the
            // data file in turn by order id, at index (orderId - 1) % crews.length(), so with
            // three crews order 4 gets the first crew again. When the pickup has coordinates, the
            // copied crew is then placed 0.01 degrees of latitude and 0.01 of longitude off it.
            JSONObject crew = new JSONObject(crews.getJSONObject((orderId - 1) % crews.length()).toString());
            if (located(from)) crew.put("lat", from.getDouble("lat") + 0.01).put("lon", from.getDouble("lon") + 0.01);
            order.put("crew_info", crew);
            break;
        case "crew_at_place":
            if (located(from) && order.has("crew_info"))
                order.getJSONObject("crew_info").put("lat", from.getDouble("lat")).put("lon", from.getDouble("lon"));
            break;
        case "client_inside":
            order.put("inside_time", System.currentTimeMillis());
            break;
        case "finished":
            order.put("bill", bill(order));
            break;
        case "aborted":
            break;
        default:
            throw new IllegalArgumentException("no state " + state);
        }
        order.put("state", state);
        System.out.println("Order moved: " + order);
    }

    /** Distance along the addresses that have coordinates, time since the client got in, and the crew group's tariff. */
    private JSONObject bill(JSONObject order) throws JSONException {
        JSONArray addresses = order.getJSONArray("addresses");
        double meters = 0;
        JSONObject previous = null;
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject address = addresses.getJSONObject(i);
            if (!located(address)) continue;
            if (previous != null) meters += distance(previous, address);
            previous = address;
        }
        JSONArray groups = mData.getJSONArray("crew_groups");
        JSONObject group = find(groups, "id", order.optInt("crew_group", -1));
        if (group == null) group = groups.getJSONObject(0);
        double sum = Math.round((group.getDouble("base") + group.getDouble("per_km") * meters / 1000) * 100) / 100.0;
        long seconds = order.has("inside_time") ? (System.currentTimeMillis() - order.getLong("inside_time")) / 1000 : 0;
        return new JSONObject().put("sum", sum).put("trip_time", seconds).put("trip_distance", Math.round(meters));
    }

    /** Whether the address has coordinates; the app sends 0, 0 for an address it could not locate. */
    private static boolean located(JSONObject address) {
        return address.optDouble("lat", 0) != 0 || address.optDouble("lon", 0) != 0;
    }

    /** Great-circle distance in meters. */
    static double distance(JSONObject a, JSONObject b) throws JSONException {
        double lat1 = Math.toRadians(a.getDouble("lat")), lat2 = Math.toRadians(b.getDouble("lat"));
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.getDouble("lon") - a.getDouble("lon"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---------------------------------------------------------------- the geocoder

    private void handleGeocoder(HttpExchange exchange) throws IOException {
        String query = parseQuery(exchange.getRequestURI().getRawQuery()).get("geocode");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ymaps><GeoObjectCollection>");
        try {
            for (JSONObject address : geocode(query == null ? "" : query))
                xml.append("<featureMember><GeoObject><name>").append(escape(address.getString("name")))
                        .append("</name><description>").append(escape(address.getString("city")))
                        .append("</description><Point><pos>").append(address.getDouble("lon")).append(' ')
                        .append(address.getDouble("lat")).append("</pos></Point></GeoObject></featureMember>");
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
            return;
        }
        send(exchange, 200, "text/xml; charset=utf-8", xml.append("</GeoObjectCollection></ymaps>\n").toString());
    }

    /**
     * For "lon,lat" the nearest address; otherwise the addresses whose name and city hold every
     * word of the query.
     */
    List<JSONObject> geocode(String query) throws JSONException {
        JSONArray addresses = mData.getJSONArray("addresses");
        List<JSONObject> result = new ArrayList<JSONObject>();
        String[] point = query.trim().split("\\s*,\\s*");
        if (point.length == 2 && point[0].matches("-?\\d+(\\.\\d+)?") && point[1].matches("-?\\d+(\\.\\d+)?")) {
            JSONObject target = new JSONObject().put("lon", Double.parseDouble(point[0])).put("lat", Double.parseDouble(point[1]));
            JSONObject nearest = null;
            for (int i = 0; i < addresses.length(); i++)
                if (nearest == null || distance(target, addresses.getJSONObject(i)) < distance(target, nearest))
                    nearest = addresses.getJSONObject(i);
            if (nearest != null) result.add(nearest);
            return result;
        }
        String[] words = query.toLowerCase(Locale.ROOT).split("[\\s,.]+");
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject address = addresses.getJSONObject(i);
            String text = (address.getString("name") + ", " + address.getString("city")).toLowerCase(Locale.ROOT);
            boolean matches = query.trim().length() > 0;
            for (String word : words)
                matches &= text.contains(word);
            if (matches) result.add(address);
        }
        return result;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- the console

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: TaxiServer <data file> <api port> <geocoder port> <certificate folder>");
            System.exit(2);
        }
        TaxiServer server = new TaxiServer(new File(args[0]));
        server.start(Integer.parseInt(args[1]), Integer.parseInt(args[2]), new File(args[3]));
        System.out.println("API on https://127.0.0.1:" + server.getApiPort() + API_PATH + ", geocoder on http://127.0.0.1:"
                + server.getGeocoderPort() + "/1.x/");
        System.out.println("Dispatcher: 'orders', or '<state> <order id>' with state crew_assigned, crew_at_place, "
                + "client_inside, finished or aborted; 'quit' stops.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("quit");) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("orders")) {
                    synchronized (server) {
                        for (JSONObject order : server.mOrders.values()) System.out.println(order);
                    }
                } else if (words.length == 2) {
                    server.moveOrder(Integer.parseInt(words[1]), words[0]);
                } else if (words[0].length() > 0) {
                    System.out.println("?");
                }
            } catch (RuntimeException | JSONException e) {
                System.out.println(e.getMessage());
            }
        }
        server.stop();
    }
}
