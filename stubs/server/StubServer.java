/*
 * Stand-in for the outside services Piston Cup talks to, for running and testing on this machine:
 * NASCAR's JSON feeds (under /nascar/), the Kayo API (under /kayo/) and the release manifest
 * (under /updates/). One HTTP server on 127.0.0.1, JDK only, over the files in a data folder.
 *
 *   java stubs/server/StubServer.java stubs/data 8765
 *
 * Tests start it in-process with new StubServer(Path.of("stubs/data"), 0).
 */
package com.torbetro.pistoncup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StubServer {
    private final Path data;
    private final HttpServer server;

    public StubServer(Path data, int port) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Path.of(args.length > 0 ? args[0] : "stubs/data"),
            args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("StubServer on " + stub.base());
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("kayo/")) kayo(exchange, path.substring("kayo/".length()));
            else if (path.startsWith("nascar/") || path.startsWith("updates/")) file(exchange, path);
            else send(exchange, 404, "text/plain", "Not found");
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Serves a file under the data folder at its own path; 404 for anything not there. */
    private void file(HttpExchange exchange, String path) throws IOException {
        Path file = data.resolve(path).normalize();
        if (!file.startsWith(data) || !Files.isRegularFile(file)) { send(exchange, 404, "text/plain", "Not found"); return; }
        if (file.getFileName().toString().endsWith(".png")) send(exchange, 200, "image/png", Files.readAllBytes(file));
        else send(exchange, 200, "application/json", Files.readString(file).replace("{base}", base()));
    }

    // ---- Kayo ----
    // A plain stand-in for Kayo's sign-in and streaming service over stubs/data/kayo: pages/<id>.json
    // (rails of tiles), profiles.json, channels.json (programme Start/End in minutes from now), art/.
    private final Map<String, String> codes = new ConcurrentHashMap<>();  // sign-in code -> token, "" until approved
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // valid token -> chosen profile id

    private void kayo(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8)); }
        if (path.startsWith("art/")) { file(exchange, "kayo/" + path); return; }
        // Every stream URL gets an HLS playlist that ends at once with no media segments, so
        // nothing plays from it, unlike a real streaming service.
        if (path.startsWith("stream/")) { send(exchange, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-ENDLIST\n"); return; }
        if (path.startsWith("signin/device/")) {
            String id = path.substring("signin/device/".length()), token = codes.get(id);
            if (token == null) { send(exchange, 404, "text/html", "<h1>Unknown sign-in code</h1>"); return; }
            // Merely opening the sign-in page approves the code and mints a random token. No
            // account or password is asked for, unlike a real sign-in.
            if (token.isEmpty()) { token = UUID.randomUUID().toString(); tokens.put(token, ""); codes.put(id, token); }
            send(exchange, 200, "text/html", "<h1>Device approved</h1><p>Return to Piston Cup.</p>"); return;
        }
        if (path.equals("api/device/code")) {
            String id = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT); codes.put(id, "");
            json(exchange, Map.of("secondScreenId", id)); return;
        }
        if (path.equals("api/device/token")) {
            String token = codes.get(query.getOrDefault("id", ""));
            if (token == null) send(exchange, 404, "text/plain", "Unknown sign-in code"); else json(exchange, Map.of("token", token));
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")), token = auth.replaceFirst("^Bearer ", "");
        if (!tokens.containsKey(token)) { send(exchange, 401, "text/plain", "Sign in first"); return; }
        switch (path) {
            case "api/profiles": {
                List<Object> profiles = list(read("profiles.json"));
                for (Object profile : profiles) map(profile).put("selected", tokens.get(token).equals(map(profile).get("profileId")));
                json(exchange, profiles); return;
            }
            case "api/profile": {
                for (Object profile : list(read("profiles.json")))
                    if (map(profile).get("profileId").equals(query.get("id"))) { tokens.put(token, query.get("id")); json(exchange, Map.of()); return; }
                send(exchange, 404, "text/plain", "No such profile"); return;
            }
            case "api/logout": tokens.remove(token); json(exchange, Map.of()); return;
            case "api/page": {
                String id = query.getOrDefault("id", "");
                if (!id.matches("[a-z0-9-]+") || !Files.isRegularFile(data.resolve("kayo/pages/" + id + ".json"))) { send(exchange, 404, "text/plain", "No such page"); return; }
                json(exchange, read("pages/" + id + ".json")); return;
            }
            case "api/search": {
                String[] words = fold(query.getOrDefault("q", "")).split(" ");
                List<Object> rails = new ArrayList<>();
                for (Object rail : rails()) {
                    List<Object> hits = new ArrayList<>();
                    for (Object tile : list(map(rail).get("Tiles"))) {
                        String title = fold(String.valueOf(map(tile).get("Title")));
                        if (Arrays.stream(words).allMatch(title::contains)) hits.add(tile);
                    }
                    if (!hits.isEmpty()) { map(rail).put("Tiles", hits); rails.add(rail); }
                }
                json(exchange, rails); return;
            }
            case "api/channels": {
                List<Object> channels = list(read("channels.json"));
                for (Object channel : channels) { Map<String, Object> schedule = map(map(channel).get("LinearSchedule"));
                    List<Object> programmes = new ArrayList<>(list(schedule.getOrDefault("Later", List.of())));
                    programmes.add(schedule.get("Now")); programmes.add(schedule.get("Next"));
                    for (Object programme : programmes) if (programme != null) for (String key : new String[]{"Start", "End"})
                        if (map(programme).get(key) instanceof Long) map(programme).put(key, Instant.now().truncatedTo(ChronoUnit.SECONDS)
                            .plusSeconds(60 * (Long) map(programme).get(key)).toString());
                }
                json(exchange, channels); return;
            }
            case "api/stream": {
                String asset = query.getOrDefault("asset", "");
                List<Object> tiles = new ArrayList<>(list(read("channels.json")));
                for (Object rail : rails()) tiles.addAll(list(map(rail).get("Tiles")));
                for (Object item : tiles) { Map<String, Object> tile = map(item);
                    if (!asset.equals(tile.get("AssetId"))) continue;
                    boolean live = tile.containsKey("LinearSchedule") || Boolean.TRUE.equals(tile.get("IsLive"))
                        || Boolean.TRUE.equals(tile.get("IsLinear")) || "Live".equals(tile.get("Type"));
                    json(exchange, Map.of("url", base() + "kayo/stream/" + URLEncoder.encode(asset, StandardCharsets.UTF_8)
                        + ".m3u8?live=" + live + "&duration=" + (live ? 0 : tile.getOrDefault("DurationInMillis", 0L))));
                    return;
                }
                send(exchange, 404, "text/plain", "No such asset"); return;
            }
            default: send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** Every rail of every page, in file order. */
    private List<Object> rails() throws IOException {
        List<Object> rails = new ArrayList<>();
        try (Stream<Path> pages = Files.list(data.resolve("kayo/pages"))) {
            for (Path page : pages.sorted().collect(Collectors.toList())) rails.addAll(list(read("pages/" + page.getFileName())));
        }
        return rails;
    }

    private Object read(String name) throws IOException { return new Json(Files.readString(data.resolve("kayo/" + name))).value(); }

    private void json(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json", Json.write(value).replace("{base}", base()));
    }

    /** Lower case without accents, each run of other characters one space. */
    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", " ").trim();
    }

    @SuppressWarnings("unchecked") private static Map<String, Object> map(Object value) { return (Map<String, Object>) value; }
    @SuppressWarnings("unchecked") private static List<Object> list(Object value) { return (List<Object>) value; }

    /** A small JSON reader (objects become LinkedHashMaps, whole numbers Longs) and writer. */
    private static final class Json {
        private final String text; private int at;
        Json(String text) { this.text = text; }

        Object value() {
            char c = skip();
            if (c == '{' || c == '[') {
                boolean object = c == '{'; Map<String, Object> map = new LinkedHashMap<>(); List<Object> list = new ArrayList<>();
                at++;
                if (skip() == (object ? '}' : ']')) { at++; return object ? map : list; }
                while (true) {
                    if (object) { String key = (String) value(); skip(); at++; map.put(key, value()); } else list.add(value());
                    if (skip() != ',') break;
                    at++;
                }
                at++;
                return object ? map : list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder(); at++;
                while ((c = text.charAt(at++)) != '"') {
                    if (c == '\\') { c = text.charAt(at++);
                        if (c == 'u') { c = (char) Integer.parseInt(text.substring(at, at + 4), 16); at += 4; }
                        else if (c == 'n') c = '\n'; else if (c == 't') c = '\t'; }
                    out.append(c);
                }
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word)
                : word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private char skip() { while (Character.isWhitespace(text.charAt(at))) at++; return text.charAt(at); }

        static String write(Object value) {
            if (value instanceof Map) { StringJoiner out = new StringJoiner(",", "{", "}");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) out.add(write(entry.getKey()) + ":" + write(entry.getValue()));
                return out.toString(); }
            if (value instanceof List) { StringJoiner out = new StringJoiner(",", "[", "]");
                for (Object item : (List<?>) value) out.add(write(item));
                return out.toString(); }
            if (!(value instanceof String)) return String.valueOf(value);
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray())
                out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return out.append('"').toString();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
