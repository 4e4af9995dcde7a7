/*
 * Stand-in for the SDK's servers (api, stats, assets), which cannot be had here: a small JDK HTTP server
 * on 127.0.0.1 that answers the SDK's calls from the data folder stubs/data/. The SDK reaches it through
 * its own self-hosted setting (api and assets) and its proxy gateway setting (stats, or all calls), so no
 * fixed address of the SDK is called.
 *
 *   GET  api/apps                        apps/<X-ABBI-KEY>.json (the SDK sends the app secret there), or apps/unknown.json
 *   GET  api/promotions[SelfHosted]      promotions.json; when its x-abbi-pmode parameter (Base64 JSON, which a
 *                                        power-mode simulation sends) names promotion_ids, only those campaigns
 *                                        (a request's printed line ends with its x-abbi-pmode, decoded)
 *   GET  api/promotions/<id>             campaigns/<id>.json, sent as the SDK reads it: content in Base64
 *   GET  api/translations/<lang>         translations/<lang>.json
 *   GET  sdk/...<name>                   assets/<name>, or assets/placeholder.png
 *   POST events, users, logs             stored and printed, one line each (through the proxy, the
 *                                        original address is in the WM-Origin-Url header)
 *
 * Power mode (design time): these calls go to the SDK's app server address, which only its proxy gateway
 * setting in mode ALL sends here (WMStartOptions' proxy gateway URL; the example app sets it).
 *   POST auth                            a plain sign-in: username and password (SHA-512 hex when
 *                                        password_version is "2") checked against users.json; a wrong one
 *                                        gets 401 {"data":{"msg":...}}; a user with an mfa_code gets
 *                                        "MFA=<Base64 of auth/<user>>", where the code is then posted;
 *                                        signed in: auth.json with a new token
 *   GET  private/whoAmI/<token>          200 for a token signed in here, else 401
 *   POST protected/<name>                protected/<name>.json (promotions: each "content" file in Base64);
 *   POST protected/promotions/<id>       that one promotion, as {"data": [...]}
 *   POST .../segmentations               segmentations.json
 *   POST .../promotions                  the save of a campaign (a walkthrough's edits), posted as {"data": <campaign>}:
 *                                        the campaign sent back as {"data": [<campaign>]}, as the SDK reads the saved item
 *   POST multipart (screenshots, logs)   stored as posts (the SDK sends these straight to the address
 *                                        they are given, not through the proxy)
 */
package abbi.io.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final Path data;
    private HttpServer server;
    private String base;
    private String api;

    public StubServer(Path data) {
        this.data = data;
    }

    /** Starts on 127.0.0.1 at the given port (0: a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        api = base + "/api/";
        return base + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String origin = exchange.getRequestHeaders().getFirst("WM-Origin-Url");
        String url = origin != null ? origin : base + exchange.getRequestURI();
        String path = URI.create(url.split("\\?")[0]).getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String name = path.substring(path.lastIndexOf('/') + 1);
        boolean upload = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/");
        Matcher simulate = Pattern.compile("[?&]x-abbi-pmode=([^&]+)").matcher(url);
        String pmode = simulate.find() ? new String(Base64.getDecoder().decode(URLDecoder.decode(simulate.group(1), "UTF-8")), StandardCharsets.UTF_8) : "";
        String line = method + " " + path + ("POST".equals(method) && !upload && !body.contains("\"password\"") ? " " + body.replace('\n', ' ') : "")
                + (pmode.isEmpty() ? "" : " x-abbi-pmode " + pmode);
        requests.add(line);
        System.out.println("stub-server: " + line);
        try {
            if (path.endsWith("/auth") || path.contains("/auth/")) {
                signIn(exchange, url, path.endsWith("/auth") ? field(body, "username") : name, body);
            } else if (path.contains("/private/whoAmI/")) {
                send(exchange, tokens.contains(name) ? 200 : 401, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.contains("/protected/")) {
                boolean one = path.contains("/protected/promotions/");
                String json = new String(Files.readAllBytes(data.resolve("protected").resolve((one ? "promotions" : name) + ".json")), StandardCharsets.UTF_8);
                if (one) {
                    Matcher promotion = Pattern.compile("\\{\"_id\": " + Pattern.quote(name) + ",[^}]*\\}").matcher(json);
                    json = "{\"data\": [" + (promotion.find() ? promotion.group() : "") + "]}";
                }
                Matcher content = Pattern.compile("\"content\": \"([^\"]+)\"").matcher(json);
                StringBuffer out = new StringBuffer();
                while (content.find()) {
                    content.appendReplacement(out, "\"content\": \"" + Base64.getEncoder().encodeToString(Files.readAllBytes(data.resolve(content.group(1)))) + "\"");
                }
                content.appendTail(out);
                send(exchange, 200, out.toString().replace("${api}", api).getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.endsWith("/segmentations")) {
                sendJson(exchange, data.resolve("segmentations.json"));
            } else if (upload) {
                posts.add(name + " " + body);
                send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            } else if ("POST".equals(method) && path.endsWith("/promotions")) {
                // the save of a campaign, posted as {"data": <campaign>}: the SDK reads the saved campaign from a "data" array
                String campaign = body.substring(body.indexOf(':') + 1, body.lastIndexOf('}'));
                send(exchange, 200, ("{\"data\": [" + campaign + "]}").getBytes(StandardCharsets.UTF_8), "application/json");
            } else if ("POST".equals(method) || "PUT".equals(method)) {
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
                String json = new String(Files.readAllBytes(data.resolve("promotions.json")), StandardCharsets.UTF_8);
                Matcher ids = Pattern.compile("\"promotion_ids\":\\[([\\d,]+)\\]").matcher(pmode);
                if (ids.find()) { // a simulation: the list holds only the campaigns it names
                    List<String> chosen = Arrays.asList(ids.group(1).split(","));
                    json = Pattern.compile("\\{\"_id\": (\\d+),(?:[^{}]|\\{(?:[^{}]|\\{[^{}]*\\})*\\})*\\},?\\s*").matcher(json)
                            .replaceAll(c -> chosen.contains(c.group(1)) ? Matcher.quoteReplacement(c.group()) : "").replaceAll(",(\\s*\\])", "$1");
                }
                send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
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

    /**
     * The sign-in stand-in: stage 1 (url ends with auth) checks the user's password, stage 2 (auth/<user>) the
     * user's MFA code; both from users.json.
     */
    private void signIn(HttpExchange exchange, String url, String user, String body) throws IOException {
        String users = new String(Files.readAllBytes(data.resolve("users.json")), StandardCharsets.UTF_8);
        Matcher entry = Pattern.compile("\"" + Pattern.quote(user) + "\"\\s*:\\s*\\{([^}]*)\\}").matcher(users);
        String password = entry.find() ? field(entry.group(1), "password") : null;
        String code = password != null ? field(entry.group(1), "mfa_code") : null;
        if ("2".equals(field(body, "password_version")) && password != null) {
            password = sha512Hex(password);
        }
        boolean stageOne = url.split("\\?")[0].endsWith("/auth");
        if (password == null || (stageOne ? !password.equals(field(body, "password")) : !String.valueOf(code).equals(field(body, "code")))) {
            String msg = stageOne ? "Wrong username or password" : "Wrong MFA code";
            send(exchange, 401, ("{\"data\":{\"msg\":\"" + msg + "\"}}").getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (stageOne && code != null) {
            String mfaUrl = url.split("\\?")[0] + "/" + user;
            send(exchange, 200, ("MFA=" + Base64.getEncoder().encodeToString(mfaUrl.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8), "text/plain");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            String json = new String(Files.readAllBytes(data.resolve("auth.json")), StandardCharsets.UTF_8);
            send(exchange, 200, json.replace("${token}", token).replace("${api}", api).getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    /** A string or number field of a flat JSON text, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String sha512Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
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
