// Stand-in for the remote config server that com.norvomex.remote.DataManager calls: the remote-config, A/B and
// user-info endpoints, answered from JSON files in one folder, with "data" encrypted as EncryptUtil.decrypt reads it.
package configserver;

import android.content.Context;

import com.norvomex.base.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves, from the folder it is given:
 * <ul>
 *   <li>POST .../remote_config/edata: {"data": encrypted remote_config.json}</li>
 *   <li>POST .../ab_config/edata: {"data": encrypted ab_config.json}</li>
 *   <li>GET .../user/info?app_id=..&user_id=..: {"code":0,"data": user_info.json}, or a non-zero code</li>
 * </ul>
 * The files are read on every request, so a changed file is served at once. The key is the one the
 * app's signing certificate gives (Util.encodeParams), so the server runs beside the app it serves.
 */
public final class ConfigServer {

    private static final String PATH = "/api/external/v1/distribution/";

    private final Context context;
    private final File dir;
    private HttpServer server;

    public ConfigServer(Context context, File dir) {
        this.context = context;
        this.dir = dir;
    }

    /**
     * Starts on the loopback address (port 0 picks a free port) and returns the base URL to give
     * DataManager.setServerBaseUrl.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH + "remote_config/edata", exchange -> encrypted(exchange, "remote_config.json"));
        server.createContext(PATH + "ab_config/edata", exchange -> encrypted(exchange, "ab_config.json"));
        server.createContext(PATH + "user/info", this::userInfo);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void encrypted(HttpExchange exchange, String file) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{}");
                return;
            }
            String body = read(exchange.getRequestBody());
            new JSONObject(body);
            String json = readFile(file);
            if (json == null) {
                send(exchange, 404, "{}");
                return;
            }
            JSONObject answer = new JSONObject();
            answer.put("data", Util.encodeParams(context, json));
            send(exchange, 200, answer.toString());
        } catch (Exception e) {
            send(exchange, 400, "{}");
        }
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JSONObject answer = new JSONObject();
            String json = readFile("user_info.json");
            if (isEmpty(query.get("app_id")) || isEmpty(query.get("user_id"))) {
                answer.put("code", 1).put("msg", "app_id and user_id are required");
            } else if (json == null) {
                answer.put("code", 2).put("msg", "no user info");
            } else {
                answer.put("code", 0).put("data", new JSONObject(json));
            }
            send(exchange, 200, answer.toString());
        } catch (Exception e) {
            send(exchange, 500, "{}");
        }
    }

    private String readFile(String name) throws IOException {
        File file = new File(dir, name);
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    result.put(pair.substring(0, i), pair.substring(i + 1));
                }
            }
        }
        return result;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
