/*
 * Stand-in for the shop's server, which can't be had here: a small working replacement on the JDK's
 * own HTTP server. It answers the actions the app calls at Globals.APP_URL
 * ("/service.php?action=NAME", form-encoded POST) from the data in stubs/server/shop.json, kept in
 * memory, and serves a plain placeholder image under /image/ and a small page under /page/.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {

    private final HttpServer http;
    private final JSONObject data;
    private final byte[] placeholderImage;
    /** Device tokens by user id, as update_device_token stores them. */
    public final Map<String, String> deviceTokens = new HashMap<>();
    /** The actions asked for, in order. */
    public final List<String> actions = Collections.synchronizedList(new ArrayList<>());
    /** Actions that fail as on a server in trouble: answered with status 500. */
    public final Set<String> failing = Collections.synchronizedSet(new HashSet<>());

    /**
     * Port and data file come from the settings shop.port (0, the default, takes a free one) and
     * shop.data (default stubs/server/shop.json).
     */
    public static ShopServer start() throws IOException, JSONException {
        ShopServer server = new ShopServer(Integer.getInteger("shop.port", 0),
                System.getProperty("shop.data", "stubs/server/shop.json"));
        server.http.start();
        return server;
    }

    private ShopServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        placeholderImage = placeholder();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/service.php", exchange -> {
            try {
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
                if (failing.contains(query.get("action"))) {
                    send(exchange, 500, "text/plain", "internal error".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String reply = answer(query.get("action"), form);
                send(exchange, reply == null ? 404 : 200, "text/plain; charset=utf-8",
                        (reply == null ? "unknown action" : reply).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        http.createContext("/image/", exchange -> send(exchange, 200, "image/png", placeholderImage));
        http.createContext("/page/", exchange -> send(exchange, 200, "text/html; charset=utf-8",
                ("<html><body><h1>" + exchange.getRequestURI().getPath() + "</h1></body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    /** The address the app reaches the server at, such as http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String answer(String action, Map<String, String> form) throws JSONException {
        actions.add(action);
        if (action == null) {
            return null;
        }
        switch (action) {
            case "get_categories": {
                JSONArray reply = new JSONArray();
                for (String name : distinct("category")) {
                    reply.put(new JSONObject().put("name", name));
                }
                return reply.toString();
            }
            case "get_colors":
                return new JSONArray(distinct("color")).toString();
            case "news":
            case "slideshow":
                return withAddresses(data.getJSONArray(action), "image", "news_url").toString();
            case "collections": {
                JSONArray reply = withAddresses(data.getJSONArray("collections"), "image");
                for (int i = 0; i < reply.length(); i++) {
                    JSONObject collection = reply.getJSONObject(i);
                    int count = 0;
                    for (JSONObject product : objects(data.getJSONArray("products"))) {
                        if (product.getInt("collection_id") == collection.getInt("id")) {
                            count++;
                        }
                    }
                    collection.put("num_art", String.valueOf(count));
                }
                return reply.toString();
            }
            case "products": {
                JSONArray reply = new JSONArray();
                for (JSONObject product : objects(data.getJSONArray("products"))) {
                    if (String.valueOf(product.getInt("collection_id")).equals(form.get("collection_id"))) {
                        reply.put(product);
                    }
                }
                return withAddresses(reply, "image", "image_large").toString();
            }
            case "search":
                return search(form).toString();
            case "offices":
                return offices(form.getOrDefault("coordinates", "")).toString();
            case "login": {
                String email = form.getOrDefault("email", ""), password = form.getOrDefault("password", "");
                if (email.isEmpty() || password.isEmpty()) {
                    return "error-empty";
                }
                JSONObject user = userBy("email", email);
                if (user == null || !user.getString("password").equals(password)) {
                    return "error";
                }
                return userReply(user);
            }
            case "register": {
                String email = form.getOrDefault("email", ""), name = form.getOrDefault("name_surname", ""),
                        password = form.getOrDefault("password", "");
                if (email.isEmpty() || name.isEmpty() || password.isEmpty()) {
                    return "error-empty";
                }
                if (userBy("email", email) != null) {
                    return "error-exist";
                }
                JSONArray users = data.getJSONArray("users");
                int id = 1;
                for (JSONObject user : objects(users)) {
                    id = Math.max(id, user.getInt("user_id") + 1);
                }
                JSONObject user = new JSONObject().put("user_id", id).put("email", email).put("name_surname", name)
                        .put("password", password).put("purchases", new JSONArray());
                users.put(user);
                return userReply(user);
            }
            case "forgot_pass":
                return userBy("email", form.getOrDefault("email", "")) == null ? "0" : "1";
            case "change_pass": {
                JSONObject user = userBy("user_id", form.get("user_id"));
                if (user == null || !user.getString("password").equals(form.get("password"))) {
                    return "0";
                }
                user.put("password", form.get("new_password"));
                return "1";
            }
            case "shoplist":
                return shoplist(userBy("user_id", form.get("user_id"))).toString();
            case "get_shoplist_price":
                return sum(shoplist(userBy("user_id", form.get("user_id")))).toPlainString();
            case "update_device_token":
                deviceTokens.put(form.get("user_id"), form.get("device_token_android"));
                return "1";
            default:
                return null;
        }
    }

    private JSONArray search(Map<String, String> form) throws JSONException {
        String category = form.getOrDefault("category", "all"), color = form.getOrDefault("color", "all");
        BigDecimal from = new BigDecimal(form.getOrDefault("price_from", "0"));
        BigDecimal to = new BigDecimal(form.getOrDefault("price_to", "999999"));
        JSONArray reply = new JSONArray();
        for (JSONObject product : objects(data.getJSONArray("products"))) {
            BigDecimal price = new BigDecimal(product.getString("price"));
            if ((category.equals("all") || category.equals(product.getString("category")))
                    && (color.equals("all") || color.equals(product.getString("color")))
                    && price.compareTo(from) >= 0 && price.compareTo(to) <= 0) {
                reply.put(product);
            }
        }
        return withAddresses(reply, "image", "image_large");
    }

    /**
     * With coordinates "lat,lng", every office gets "dist", its distance from them in km; an office
     * without gps counts as standing at 0,0, so it comes last.
     */
    private JSONArray offices(String coordinates) throws JSONException {
        JSONArray reply = withAddresses(data.getJSONArray("offices"), "image");
        if (coordinates.isEmpty()) {
            return reply;
        }
        String[] from = coordinates.split(",");
        for (JSONObject office : objects(reply)) {
            String[] to = office.getString("gps").isEmpty() ? new String[]{"0", "0"} : office.getString("gps").split(",");
            double km = distanceKm(Double.parseDouble(from[0]), Double.parseDouble(from[1]),
                    Double.parseDouble(to[0]), Double.parseDouble(to[1]));
            office.put("dist", String.format(Locale.ROOT, "%.1f", km));
        }
        return reply;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A user's purchases as the app reads them, each priced from its product. */
    private JSONArray shoplist(JSONObject user) throws JSONException {
        JSONArray reply = new JSONArray();
        if (user == null) {
            return reply;
        }
        for (JSONObject purchase : objects(user.getJSONArray("purchases"))) {
            JSONObject product = null;
            for (JSONObject candidate : objects(data.getJSONArray("products"))) {
                if (candidate.getInt("id") == purchase.getInt("product_id")) {
                    product = candidate;
                }
            }
            BigDecimal unit = new BigDecimal(product.getString("price"));
            reply.put(new JSONObject()
                    .put("time", purchase.getLong("time"))
                    .put("price_em", unit.toPlainString())
                    .put("price", unit.multiply(BigDecimal.valueOf(purchase.getInt("num"))).toPlainString())
                    .put("img", url() + product.getString("image"))
                    .put("title", product.getString("title"))
                    .put("code", product.getString("code"))
                    .put("num", purchase.getInt("num"))
                    .put("office", purchase.getString("office")));
        }
        return reply;
    }

    private static BigDecimal sum(JSONArray purchases) throws JSONException {
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject purchase : objects(purchases)) {
            sum = sum.add(new BigDecimal(purchase.getString("price")));
        }
        return sum;
    }

    private String userReply(JSONObject user) throws JSONException {
        String hash = String.format(Locale.ROOT, "%010d", user.getString("email").hashCode() & 0x7fffffff);
        return new JSONObject()
                .put("user_id", user.getInt("user_id"))
                .put("email", user.getString("email"))
                .put("name_surname", user.getString("name_surname"))
                .put("hash", hash)
                .put("sum_price", sum(shoplist(user)).toPlainString())
                .toString();
    }

    private JSONObject userBy(String key, String value) throws JSONException {
        for (JSONObject user : objects(data.getJSONArray("users"))) {
            if (user.get(key).toString().equals(value)) {
                return user;
            }
        }
        return null;
    }

    private LinkedHashSet<String> distinct(String key) throws JSONException {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (JSONObject product : objects(data.getJSONArray("products"))) {
            values.add(product.getString(key));
        }
        return values;
    }

    /** Copies of the items with the given fields turned into addresses on this server. */
    private JSONArray withAddresses(JSONArray items, String... keys) throws JSONException {
        JSONArray copy = new JSONArray();
        for (JSONObject item : objects(items)) {
            JSONObject out = new JSONObject(item.toString());
            for (String key : keys) {
                if (out.has(key)) {
                    out.put(key, url() + out.getString(key));
                }
            }
            copy.put(out);
        }
        return copy;
    }

    private static JSONObject[] objects(JSONArray array) throws JSONException {
        JSONObject[] items = new JSONObject[array.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = array.getJSONObject(i);
        }
        return items;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static byte[] placeholder() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xC8, 0x1E, 0x6E));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
