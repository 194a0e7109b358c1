/*
 * Replacement for the dealer web service (MelvaLin's flash data service), which can't be had here.
 * A small HTTP server on the JDK's com.sun.net.httpserver that answers the requests MelvaLinService,
 * WebService, NotificationUtil and the app's web views make. It reads its data from stubs/data on
 * each request and encodes it as the app's ResponseParser reads it: name{=}value pairs joined by
 * {&}, values URL-encoded, lists joined by |. A wrong dealer id or code gets status 403.
 *
 * Run alone: java stubs/server/stub/DealerServiceStub.java [port]   (default 18080, the app's apiRoot)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class DealerServiceStub {

    public static final int PORT = 18080;

    private final Path mData;

    private DealerServiceStub(Path data) {
        mData = data;
    }

    /** Starts the service on localhost at the given port, serving the files under data. */
    public static HttpServer start(int port, Path data) throws IOException {
        DealerServiceStub service = new DealerServiceStub(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                service.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, Paths.get("stubs", "data"));
        System.out.println("dealer service on http://localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.equals("/flash_data")) {
            flashData(exchange, query);
        } else if (path.startsWith("/assets/") || path.startsWith("/pages/")) {
            sendFile(exchange, mData.resolve(path.substring(1)).normalize());
        } else if (path.equals("/spin360")) {
            sendPage(exchange, "360 view", "360&deg; view of product " + query.get("id"));
        } else if (path.equals("/notification")) {
            Properties notifications = dealer(query.get("id"), null) == null ? null
                    : read(query.get("id") + "/notifications.properties");
            String prefix = "1".equals(query.get("type")) ? "geo_" : "";
            if (notifications == null || notifications.getProperty(prefix + "id") == null) {
                sendText(exchange, 404, "error: no notification");
            } else {
                sendPage(exchange, "Notification", notifications.getProperty(prefix + "title"));
            }
        } else {
            sendText(exchange, 404, "error: not found");
        }
    }

    private void flashData(HttpExchange exchange, Map<String, String> query) throws IOException {
        String mode = String.valueOf(query.get("mode"));
        if (mode.equals("get_all_accounts")) {
            Properties dealers = read("dealers.properties");
            List<String> ids = new ArrayList<>(dealers.stringPropertyNames());
            Collections.sort(ids);
            List<String> codes = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (String id : ids) {
                String[] dealer = dealers.getProperty(id).split("\\|");
                codes.add(dealer[0]);
                names.add(dealer[1]);
            }
            Map<String, String> values = new LinkedHashMap<>();
            values.put("account_list", String.join("|", names));
            values.put("account_id_list", String.join("|", ids));
            values.put("account_code_list", String.join("|", codes));
            sendText(exchange, 200, encode(values));
            return;
        }

        String id = query.get("id");
        String[] dealer = dealer(id, query.get("code"));
        if (dealer == null) {
            sendText(exchange, 403, "error: unknown dealer or wrong code");
            return;
        }
        Properties data;
        switch (mode) {
            case "get_flurry_code1":
                sendText(exchange, 200, "flurry_code=" + dealer[2]);
                return;
            case "get_template_list_iphone":
                data = read(id + "/categories.properties");
                break;
            case "get_display_data_iphone":
                data = read(id + "/products_" + query.get("template_compid") + ".properties");
                break;
            case "get_notifications":
                Properties notifications = read(id + "/notifications.properties");
                String prefix = "true".equals(query.get("geo")) ? "geo_" : "";
                String notificationId = notifications == null ? null : notifications.getProperty(prefix + "id");
                sendText(exchange, 200, notificationId == null ? "" : "notification_id=" + notificationId
                        + "&notification_title=" + URLEncoder.encode(notifications.getProperty(prefix + "title"),
                        StandardCharsets.UTF_8));
                return;
            default:
                data = null;
        }
        if (data == null) {
            sendText(exchange, 404, "error: no data for mode " + mode);
        } else {
            sendText(exchange, 200, encode(new TreeMap<>(data)));
        }
    }

    /**
     * The dealer of dealers.properties with that id and code (any code when code is null) as
     * [code, name, analytics key], or null.
     */
    private String[] dealer(String id, String code) throws IOException {
        String dealer = id == null ? null : read("dealers.properties").getProperty(id);
        String[] fields = dealer == null ? null : dealer.split("\\|");
        return fields == null || (code != null && !fields[0].equals(code)) ? null : fields;
    }

    private Properties read(String name) throws IOException {
        Path file = mData.resolve(name);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private static String encode(Map<?, ?> values) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (body.length() > 0) {
                body.append("{&}");
            }
            body.append(entry.getKey()).append("{=}")
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
        }
        return body.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                values.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (!file.startsWith(mData) || !Files.isRegularFile(file)) {
            sendText(exchange, 404, "error: not found");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void sendPage(HttpExchange exchange, String title, String body) throws IOException {
        send(exchange, 200, "text/html", ("<html><head><title>" + title + "</title></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
