// Stand-in for the school's web API, which can't be had here: the two endpoints the app posts to,
// api/v2/popup/get/ and api/v2/token/upd/, served on a free loopback port. It keeps the popups
// waiting for each parent user and the token and device data each user sent. Used by the start
// and the tests only.
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SchoolServer {

    private final HttpServer server;
    private final Map<String, JSONArray> popups = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    public SchoolServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v2/popup/get/", exchange -> answer(exchange, () -> getPopups(exchange)));
        server.createContext("/api/v2/token/upd/", exchange -> answer(exchange, () -> updateToken(exchange)));
        server.start();
    }

    /**
     * The address to store as the school's domain, ending in "/" as the app expects.
     */
    public String getDomain() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    /**
     * Keeps a popup (title, url, multiUser, data) for the parent user until the app fetches it.
     */
    public void addPopup(String idParentUser, JSONObject popup) {
        popups.computeIfAbsent(idParentUser, id -> new JSONArray()).put(popup);
    }

    /**
     * The token and device data last sent for the user, or null.
     */
    public JSONObject getDevice(String idUser) {
        return devices.get(idUser);
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject getPopups(HttpExchange exchange) throws IOException, JSONException {
        String idParentUser = read(exchange).optString("idParentUser");
        JSONArray waiting = popups.remove(idParentUser);
        if (waiting == null) {
            return error("No popups for user " + idParentUser);
        }
        return new JSONObject().put("data", waiting);
    }

    private JSONObject updateToken(HttpExchange exchange) throws IOException, JSONException {
        JSONObject device = read(exchange);
        if (device.optString("idUser").isEmpty() || device.optString("token").isEmpty()) {
            return error("idUser and token are required");
        }
        devices.put(device.getString("idUser"), device);
        return new JSONObject().put("data", new JSONObject().put("idUser", device.getString("idUser")));
    }

    private static JSONObject read(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JSONObject error(String detail) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("detail", detail));
    }

    private interface Reply {
        JSONObject get() throws IOException, JSONException;
    }

    // Errors are answered with status 200 and an "error" object, as the app reads them.
    private static void answer(HttpExchange exchange, Reply reply) throws IOException {
        String body;
        try {
            body = reply.get().toString();
        } catch (JSONException e) {
            body = "{\"error\":{\"detail\":\"Malformed request\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
