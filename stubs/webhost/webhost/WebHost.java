/*
 * Stand-in for the portal's web host, which cannot be had here: a small HTTP server on this
 * machine that the app's string resources point at (localhost:18080). It records the push
 * registrations posted to ENTRY_POINT_REGISTER_GCM_INFO, removes them on
 * ENTRY_POINT_UNREGISTER_GCM_INFO, and serves the holiday JSON at HOLIDAY_SERVER_PATH. The paths
 * and POST keys below are those of res/values/strings.xml.
 */
package webhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WebHost {

    public static final int PORT = 18080;
    static final String REGISTER = "/gcm/regist";
    static final String UNREGISTER = "/gcm/unregist";
    static final String HOLIDAYS = "/holiday/holidays.json";
    static final String KEY_MEMBER = "sim_id";
    static final String KEY_REGIST_ID = "regist_id";

    private final HttpServer server;
    /** registration id to the member id posted with it */
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private volatile String holidays;
    private volatile int registerStatus = 200;

    private WebHost(int port) throws IOException {
        holidays = new String(Files.readAllBytes(Paths.get("src/main/assets/holidays.json")), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WebHost start() throws IOException {
        return new WebHost(PORT);
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, String> registrations() {
        return registrations;
    }

    /** The holiday JSON served from now on. */
    public void setHolidays(String json) {
        holidays = json;
    }

    /** The status the registration entry points answer with (200 unless a run says otherwise). */
    public void setRegisterStatus(int status) {
        registerStatus = status;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals(HOLIDAYS)) {
            reply(exchange, 200, holidays);
        } else if (path.equals(REGISTER) || path.equals(UNREGISTER)) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String registId = form.get(KEY_REGIST_ID);
            int status = registerStatus;
            if (registId == null) {
                status = 400;
            } else if (status == 200 && path.equals(REGISTER)) {
                registrations.put(registId, form.getOrDefault(KEY_MEMBER, ""));
            } else if (status == 200) {
                registrations.remove(registId);
            }
            reply(exchange, status, "");
        } else {
            reply(exchange, 404, "");
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
