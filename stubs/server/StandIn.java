/*
 * Stand-in server, not part of the app: one HTTPS listener on 127.0.0.1:443 that answers, under the
 * outside host names the app uses (mapped to 127.0.0.1 by stubs/hosts), in place of the site and the
 * app's other services, which these machines cannot reach. It routes each request by its Host
 * header and path prefix to a handler that Site.register or Services.register installed with host;
 * an unknown host or path gets 404. State lives in memory only. The key store comes from the first
 * two arguments, else from the system properties standin.keystore and standin.password, else
 * target/stubs/server.p12 with password changeit. The small JSON reader/writer and the reply
 * helpers below are shared by Site and Services.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class StandIn {
    /** Host name → (path prefix → handler); the longest matching prefix answers. */
    static final Map<String, TreeMap<String, HttpHandler>> HOSTS = new ConcurrentHashMap<>();

    /** Registers a handler for every path of a host (prefix "/"). */
    static void host(String name, HttpHandler handler) {
        host(name, "/", handler);
    }

    /**
     * Registers a handler for the paths of a host that start with prefix, so two files can share a
     * host (Site's chapter cache and Services' auth on primary-node.example). A second handler for
     * the same host and prefix is a mistake and stops the start.
     */
    static void host(String name, String prefix, HttpHandler handler) {
        TreeMap<String, HttpHandler> paths = HOSTS.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new TreeMap<>());
        if (paths.putIfAbsent(prefix, handler) != null)
            throw new IllegalStateException("Host " + name + " already has a handler for " + prefix);
    }

    public static void main(String[] args) throws Exception {
        String store = args.length > 0 ? args[0] : System.getProperty("standin.keystore", "target/stubs/server.p12");
        char[] password = (args.length > 1 ? args[1] : System.getProperty("standin.password", "changeit")).toCharArray();
        Site.register();
        Services.register();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandIn::route);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in listening on 127.0.0.1:443 for " + new TreeMap<>(HOSTS).keySet());
    }

    /** Picks the handler by Host (without port) and the longest registered path prefix. */
    static void route(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getRawPath();
        HttpHandler handler = null;
        TreeMap<String, HttpHandler> paths = HOSTS.get(host);
        if (paths != null) for (Map.Entry<String, HttpHandler> e : paths.descendingMap().entrySet())
            if (path.startsWith(e.getKey())) { handler = e.getValue(); break; }
        try {
            if (handler == null) text(ex, 404, "unknown host or path");
            else handler.handle(ex);
        } catch (Exception e) {
            e.printStackTrace();
            try { text(ex, 500, String.valueOf(e)); } catch (Exception ignored) { }
        } finally {
            System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    // ---- request helpers ----

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) { return in.readAllBytes(); }
    }

    /** The request body parsed as a JSON object; anything else gives null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonBody(HttpExchange ex) throws IOException {
        try {
            Object v = parse(new String(body(ex), StandardCharsets.UTF_8));
            return v instanceof Map ? (Map<String, Object>) v : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Decoded query parameters; the first value of a repeated name wins. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(k, v);
        }
        return out;
    }

    /** "https://" + the Host header, the base the client used to reach this request. */
    static String base(HttpExchange ex) {
        return "https://" + ex.getRequestHeaders().getFirst("Host").replaceAll(":443$", "");
    }

    /** The token after "Bearer " in Authorization, or "" when absent. */
    static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
    }

    // ---- reply helpers ----

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", write(value).getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, int code, String page) throws IOException {
        send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, int code, String message) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends bytes, honouring a single "Range: bytes=a-" or "bytes=a-b" request header: 206 with
     * Content-Range for a satisfiable range, 416 with a Content-Range naming only the length for one
     * past the end, 200 with the whole body when there is no (parsable) range.
     */
    static void bytes(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        java.util.regex.Matcher m = range == null ? null
                : java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) { send(ex, 200, type, data); return; }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        if (start >= data.length || end < start) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, null, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        send(ex, 206, type, java.util.Arrays.copyOfRange(data, (int) start, (int) end + 1));
    }

    // ---- JSON: objects are LinkedHashMap, arrays ArrayList, numbers Long or Double ----

    static Object parse(String text) {
        int[] at = {0};
        Object v = value(text, at);
        skip(text, at);
        if (at[0] != text.length()) throw new IllegalArgumentException("trailing JSON at " + at[0]);
        return v;
    }

    private static void skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    private static Object value(String s, int[] at) {
        skip(s, at);
        if (at[0] >= s.length()) throw new IllegalArgumentException("JSON ends early");
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> o = new LinkedHashMap<>();
            at[0]++; skip(s, at);
            if (s.startsWith("}", at[0])) { at[0]++; return o; }
            while (true) {
                skip(s, at);
                if (!s.startsWith("\"", at[0])) throw new IllegalArgumentException("JSON key expected at " + at[0]);
                String k = string(s, at);
                skip(s, at); expect(s, at, ':');
                o.put(k, value(s, at));
                skip(s, at);
                if (s.startsWith(",", at[0])) { at[0]++; continue; }
                expect(s, at, '}'); return o;
            }
        }
        if (c == '[') {
            List<Object> a = new ArrayList<>();
            at[0]++; skip(s, at);
            if (s.startsWith("]", at[0])) { at[0]++; return a; }
            while (true) {
                a.add(value(s, at));
                skip(s, at);
                if (s.startsWith(",", at[0])) { at[0]++; continue; }
                expect(s, at, ']'); return a;
            }
        }
        if (c == '"') return string(s, at);
        for (String word : new String[]{"true", "false", "null"})
            if (s.startsWith(word, at[0])) { at[0] += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        String num = s.substring(start, at[0]);
        try {
            return num.matches("-?\\d{1,18}") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad JSON value at " + start);
        }
    }

    private static void expect(String s, int[] at, char c) {
        if (at[0] >= s.length() || s.charAt(at[0]) != c) throw new IllegalArgumentException("'" + c + "' expected at " + at[0]);
        at[0]++;
    }

    private static String string(String s, int[] at) {
        StringBuilder b = new StringBuilder();
        at[0]++;
        while (at[0] < s.length()) {
            char c = s.charAt(at[0]++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            if (at[0] >= s.length()) break;
            char e = s.charAt(at[0]++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u':
                    if (at[0] + 4 > s.length()) throw new IllegalArgumentException("bad \\u escape");
                    b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
                default: b.append(e);
            }
        }
        throw new IllegalArgumentException("unterminated JSON string");
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) b.append("null");
        else if (v instanceof Map) {
            b.append('{'); boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) b.append(','); first = false;
                write(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('['); boolean first = true;
            for (Object o : (List<?>) v) { if (!first) b.append(','); first = false; write(b, o); }
            b.append(']');
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d));
        } else if (v instanceof Number || v instanceof Boolean) b.append(v);
        else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    /** Builds a JSON object from key, value pairs in order: obj("ok", true, "id", 5). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) o.put(String.valueOf(kv[i]), kv[i + 1]);
        return o;
    }

    private StandIn() {}
}
