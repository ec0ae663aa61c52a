// Stand-in for the estate backend (the PHP web service the app talks to), which can't be had here.
// It serves the paths the app uses on 127.0.0.1: the web-service endpoints (sAction dispatch over
// GET query strings, form and multipart POST bodies, JSON PUT), upload_file.php, the link shortener
// (shorten.php, /s/<n>), the handover checklist's pages (/handover/), the visit pass page
// (/visit_approval_process.php) and the files under /uploads/ (uploaded, or named by the seed).
// Its data is in memory, loaded from stubs/server/seed.json.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    /** The PHP endpoints of the web service; every one dispatches on sAction. */
    static final String[] ENDPOINTS = {
            "/webService/pjh_webservice.php",
            "/webService/project.php",
            "/webService/membership_webservice.php",
            "/api/app/core/attachment.php",
            "/api/app/core/handover_checklist.php",
            "/webService/ineighbour.php",
    };

    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private final HttpServer http;
    private final Store store;
    private final Dispatch dispatch;
    private boolean verbose;
    private final java.util.List<String> shortLinks = new java.util.ArrayList<>();

    private StandInServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        this.dispatch = new Dispatch();
        for (String endpoint : ENDPOINTS) {
            http.createContext(endpoint, this::service);
        }
        http.createContext("/upload_file.php", this::upload);
        http.createContext("/uploads/", this::download);
        http.createContext("/rest/", this::raw);
        http.createContext("/app/ad.php", this::raw);
        http.createContext("/handover/", this::raw);
        http.createContext("/visit_approval_process.php", this::raw);
        http.createContext("/shorten.php", this::shorten);
        http.createContext("/s/", this::expand);
    }

    /** Starts on a free port of 127.0.0.1 with the seed of this checkout. */
    public static StandInServer start() throws IOException {
        return start(Paths.get(DEFAULT_SEED), 0);
    }

    public static StandInServer start(Path seed, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer server = new StandInServer(http, Store.load(seed));
        http.start();
        return server;
    }

    /** The base URL the app's server setting takes, e.g. http://127.0.0.1:41234 (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
    }

    /** Prints one line per request. */
    public StandInServer verbose(boolean on) {
        verbose = on;
        return this;
    }

    /** Usage: StandInServer [port] [seed.json]; port 0 or none takes a free port. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Paths.get(args.length > 1 ? args[1] : DEFAULT_SEED);
        StandInServer server = start(seed, port).verbose(true);
        System.out.println("Stand-in backend on " + server.url() + " (seed " + seed + ")");
    }

    private void service(HttpExchange exchange) throws IOException {
        Call call = read(exchange);
        JSONObject reply;
        try {
            synchronized (store) {
                reply = dispatch.run(call);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (call.path.endsWith("/core/attachment.php") && !"Success".equals(reply.optString("status"))) {
            try {
                reply.put("message", reply.opt("data")); // the JSON PUT's refusal is read from "message"
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        }
        if (verbose) {
            System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + call.path + " "
                    + call.action() + " -> " + reply.optString("status") + " " + abbreviate(reply.opt("data")));
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Merchant REST, the ad page, the handover pages and the pass page: the action is the path; the answer is its data alone (a refusal's code with 404). */
    private void raw(HttpExchange exchange) throws IOException {
        Call call = read(exchange);
        call.params.put("sAction", call.path);
        JSONObject reply;
        synchronized (store) {
            reply = dispatch.run(call);
        }
        Object data = reply.opt("data");
        send(exchange, "Success".equals(reply.optString("status")) ? 200 : 404, data instanceof String
                ? "text/html; charset=utf-8" : "application/json; charset=utf-8", String.valueOf(data).getBytes(StandardCharsets.UTF_8));
    }

    /** shorten.php: {"longUrl": url} answered with {"id": <server>/s/<n>, "longUrl": url}. */
    private void shorten(HttpExchange exchange) throws IOException {
        Object json = read(exchange).json;
        String longUrl = json instanceof JSONObject ? ((JSONObject) json).optString("longUrl") : "";
        String id;
        synchronized (shortLinks) {
            shortLinks.add(longUrl);
            id = url() + "/s/" + shortLinks.size();
        }
        try {
            send(exchange, 200, "application/json", new JSONObject().put("id", id).put("longUrl", longUrl).toString().getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** /s/<n>: a redirect to the n-th shortened link. */
    private void expand(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int n = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
        synchronized (shortLinks) {
            exchange.getResponseHeaders().set("Location", shortLinks.get(n - 1));
        }
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** upload_file.php: keeps each file part under its file name; the app only reads the status. */
    private void upload(HttpExchange exchange) throws IOException {
        Call call = read(exchange);
        JSONObject reply = new JSONObject();
        try {
            if (call.files.isEmpty()) {
                reply.put("status", "Fail").put("data", "No file");
            } else {
                reply.put("status", "Success").put("data", new org.json.JSONArray(call.files.keySet()));
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        if (verbose) {
            System.out.println("[stand-in] upload " + call.files.keySet());
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /uploads/<folder>/<name>: a file that was uploaded under that name, or that the seed holds. */
    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] bytes;
        synchronized (store) {
            bytes = store.file(name);
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String type = URLConnection.guessContentTypeFromName(name);
            send(exchange, 200, type == null ? "application/octet-stream" : type, bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Merges the query string with the body: form, multipart (files kept in the store) or JSON. */
    private Call read(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, Call.Upload> files = new LinkedHashMap<>();
        Object json = null;
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, attribute(type, "boundary"), params, files);
        } else if (type.toLowerCase().contains("json")) {
            try {
                json = new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
            } catch (org.json.JSONException e) {
                json = null;
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        synchronized (store) {
            for (Call.Upload upload : files.values()) {
                store.putFile(upload.fileName, upload.bytes);
            }
        }
        Call call = new Call(exchange.getRequestURI().getPath(), exchange.getRequestMethod(), params, files, json, store);
        call.host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        return call;
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Call.Upload> files) {
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + blank.length, Math.max(headerEnd + blank.length, next - 2));
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, new Call.Upload(fileName, content));
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    /** A name="value" (or name=value) attribute of a header such as Content-Disposition. */
    private static String attribute(String header, String name) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + name + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String abbreviate(Object data) {
        String text = String.valueOf(data);
        return text.length() > 160 ? text.substring(0, 160) + "..." : text;
    }
}
