/*
 * Stand-in for the SDK's servers (api, stats, assets), which cannot be had here: a small JDK HTTP server
 * on 127.0.0.1 that answers the SDK's runtime calls from the data folder stubs/data/. The SDK reaches it
 * through its own self-hosted setting (api and assets) and its analytics proxy setting (stats), so no
 * fixed address of the SDK is called.
 *
 *   GET  api/apps                        apps/<X-ABBI-KEY>.json (the SDK sends the app secret there), or apps/unknown.json
 *   GET  api/promotions[SelfHosted]      promotions.json
 *   GET  api/promotions/<id>             campaigns/<id>.json, sent as the SDK reads it: content in Base64
 *   GET  api/translations/<lang>         translations/<lang>.json
 *   GET  sdk/...<name>                   assets/<name>, or assets/placeholder.png
 *   POST events, users, logs             stored and printed, one line each (through the proxy, the
 *                                        original address is in the WM-Origin-Url header)
 */
package abbi.io.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class StubServer {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    private final Path data;
    private HttpServer server;

    public StubServer(Path data) {
        this.data = data;
    }

    /** Starts on 127.0.0.1 at the given port (0: a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String origin = exchange.getRequestHeaders().getFirst("WM-Origin-Url");
        String path = URI.create(origin != null ? origin : exchange.getRequestURI().toString()).getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String name = path.substring(path.lastIndexOf('/') + 1);
        String line = method + " " + path + ("POST".equals(method) ? " " + body.replace('\n', ' ') : "");
        requests.add(line);
        System.out.println("stub-server: " + line);
        try {
            if ("POST".equals(method) || "PUT".equals(method)) {
                posts.add(name + " " + body);
                send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.contains("/sdk/")) {
                Path file = data.resolve("assets").resolve(name);
                send(exchange, 200, Files.readAllBytes(Files.exists(file) ? file : data.resolve("assets/placeholder.png")), "image/png");
            } else if (path.endsWith("/apps")) {
                String key = exchange.getRequestHeaders().getFirst("X-ABBI-KEY");
                Path file = data.resolve("apps").resolve(key + ".json");
                sendJson(exchange, Files.exists(file) ? file : data.resolve("apps/unknown.json"));
            } else if (path.endsWith("/promotions") || path.endsWith("/promotionsSelfHosted")) {
                sendJson(exchange, data.resolve("promotions.json"));
            } else if (path.contains("/promotions/")) {
                Path file = data.resolve("campaigns").resolve(name + ".json");
                if (!Files.exists(file)) {
                    send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
                    return;
                }
                String content = Base64.getEncoder().encodeToString(Files.readAllBytes(file));
                send(exchange, 200, ("{\"revision_id\":\"1\",\"content\":\"" + content + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.contains("/translations/")) {
                sendJson(exchange, data.resolve("translations").resolve(name + ".json"));
            } else {
                send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            }
        } catch (IOException e) {
            send(exchange, 500, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private void sendJson(HttpExchange exchange, Path file) throws IOException {
        send(exchange, 200, Files.readAllBytes(file), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server alone: StubServer [port] [data folder]. */
    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("stub-server: listening at " + stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
