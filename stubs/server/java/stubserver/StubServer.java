/*
 * Replacement for the app's server, written for the tests and the launch command (stubs/server).
 * A JDK com.sun.net.httpserver server that answers whatever host a request names (the app reaches it
 * through the JVM's http.proxyHost/http.proxyPort setting) and routes on the path only:
 *   /api_public/<name>.php        the JSON endpoints (Store)
 *   /app_html5/choiceness.php     the store page, /app_html5/book_read.php the reading page
 *   /upload/books/<id>[_trial].<epub|txt|pdf>, /upload/cover/<id>.png, /upload/avatar/<userId>.png,
 *   /upload/img/<bookId>_<chapter>.png   files, with Range support
 * Each start seeds a fresh state from the data files. Usage: java stubserver.StubServer [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Books.Book;

public final class StubServer {

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;

    private StubServer(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true"); // covers and avatars are drawn off-screen
        }
        store = new Store();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with a freshly seeded state on the given port (0 = a free port). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.port());
    }

    // ---------------------------------------------------------------- helpers for tests

    /** The SMS code last "sent" to this phone by 2.register-code (the app never sees it), or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            String[] sent = store.smsCodes.get(phone);
            return sent == null ? null : sent[0];
        }
    }

    /** The new password last "sent" by 46.forgetPassWord for this account, or null. */
    public String lastResetPassword(String account) {
        synchronized (store) {
            Store.User u = store.user(account);
            return u == null ? null : store.resetPasswords.get(u.account);
        }
    }

    /** How many of this account's messages are still unread. */
    public int unreadMessages(String account) {
        synchronized (store) {
            return store.unread(store.user(account).id);
        }
    }

    /** The last feedback 52.feedback kept: {account, title, content, time}, or null. */
    public String[] lastFeedback() {
        synchronized (store) {
            return store.feedback.isEmpty() ? null : store.feedback.get(store.feedback.size() - 1);
        }
    }

    /** A like on a review given by this account from elsewhere (the app only shows the likers). */
    public void likeReview(String account, int recordId) {
        synchronized (store) {
            store.smile(store.user(account).id, store.record(String.valueOf(recordId)), System.currentTimeMillis());
        }
    }

    // ---------------------------------------------------------------- data files

    /** A data file: from the classpath (stubserver/data/...), else from stubs/server/data. */
    static String readData(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/data/" + name)) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r", "");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        File f = new File("stubs/server/data/" + name);
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r", "");
        } catch (IOException e) {
            throw new IllegalStateException("stub server data file missing: " + name, e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path == null) {
                path = "/";
            }
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new LinkedHashMap<>();
            String[] fileType = new String[1];
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                readBody(ex, p, files, fileType);
            }
            if (path.startsWith("/api_public/") && path.endsWith(".php")) {
                String name = path.substring("/api_public/".length(), path.length() - 4);
                String json = store.call(name, p, files, fileType[0]);
                if (json == null) {
                    send(ex, 404, "text/plain; charset=utf-8", bytes("no such endpoint"));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", bytes(json));
                }
            } else if (path.equals("/app_html5/choiceness.php")) {
                send(ex, 200, "text/html; charset=utf-8", bytes(Books.storePage(p.get("cid"))));
            } else if (path.equals("/app_html5/book_read.php")) {
                readPage(ex, p);
            } else if (path.startsWith("/upload/")) {
                file(ex, path);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", bytes("server error: " + e));
        } finally {
            ex.close();
        }
    }

    private void readPage(HttpExchange ex, Map<String, String> p) throws IOException {
        Book b = Books.get(p.getOrDefault("book_id", ""));
        if (b == null) {
            send(ex, 404, "text/html; charset=utf-8", bytes("<html><body><p>书籍不存在</p></body></html>"));
            return;
        }
        String user = p.getOrDefault("username", "");
        String pass = p.getOrDefault("password", "");
        int chapter;
        try {
            chapter = Integer.parseInt(p.getOrDefault("chapter_id", "").trim());
        } catch (NumberFormatException e) {
            chapter = 1;
        }
        String html;
        synchronized (store) {
            Store.User u = store.user(user);
            if (u != null && (u.password == null || !u.password.equals(pass))) {
                u = null;
            }
            String q = "book_id=" + urlEncode(b.id) + "&amp;username=" + urlEncode(user) + "&amp;password="
                    + urlEncode(pass);
            html = Books.readPage(b, chapter, store.access(u, b), q);
        }
        send(ex, 200, "text/html; charset=utf-8", bytes(html));
    }

    private static final Pattern BOOK = Pattern.compile("/upload/books/(\\w+?)(_trial)?\\.(epub|txt|pdf)");
    private static final Pattern IMG = Pattern.compile("/upload/img/(\\w+)_(\\d+)\\.png");

    private void file(HttpExchange ex, String path) throws IOException {
        byte[] data = null;
        String type = "image/png";
        Matcher m = BOOK.matcher(path);
        Matcher im = IMG.matcher(path);
        if (m.matches()) {
            Book b = Books.get(m.group(1));
            if (b != null && b.type.equals(m.group(3))) {
                data = m.group(2) == null ? b.full : b.trialFile;
                type = b.type.equals("epub") ? "application/epub+zip"
                        : b.type.equals("pdf") ? "application/pdf" : "text/plain; charset=utf-8";
            }
        } else if (path.startsWith("/upload/cover/") && path.endsWith(".png")) {
            Book b = Books.get(path.substring("/upload/cover/".length(), path.length() - 4));
            data = b == null ? null : b.cover;
        } else if (path.startsWith("/upload/avatar/") && path.endsWith(".png")) {
            String id = path.substring("/upload/avatar/".length(), path.length() - 4);
            synchronized (store) {
                Store.User u = store.userById(id);
                if (u != null && u.avatarData != null) {
                    data = u.avatarData;
                    type = u.avatarType;
                } else if (u != null) {
                    data = Books.avatar(u.id, u.color);
                }
            }
        } else if (im.matches()) {
            Book b = Books.get(im.group(1));
            int n = Integer.parseInt(im.group(2));
            if (b != null && n >= 1 && n <= b.chapters.size() && b.chapters.get(n - 1).image) {
                data = Books.illustration(b.id, n);
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only one "bytes=from-" or "bytes=from-to" range is served. A suffix range ("bytes=-500")
        // or a list of ranges fails this pattern, so the whole file goes back with 200, which HTTP
        // allows. Example: for a 1000-byte file, "bytes=900-2000" is clipped to 900-999 and
        // answered with 206 and "bytes 900-999/1000".
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (r == null || !r.matches()) {
            send(ex, 200, type, data);
            return;
        }
        long total = data.length;
        long from = Long.parseLong(r.group(1));
        long to = r.group(2).isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(r.group(2)));
        if (from >= total || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
            send(ex, 416, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(data, (int) from, part, 0, part.length);
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        send(ex, 206, type, part);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        // For HttpExchange, -1 means no body is sent. A length of 0 would instead start a chunked
        // body of unknown length.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses a query string; '+' is a space, %XX are UTF-8 bytes, a stray '%' stays as it is. */
    static Map<String, String> query(String raw) {
        Map<String, String> p = new LinkedHashMap<>();
        if (raw == null) {
            return p;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            // A repeated key keeps its first value. The query string is parsed before the POST
            // body, so a query value wins over a form field of the same name.
            p.putIfAbsent(k, v);
        }
        return p;
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Reads a POST body: multipart/form-data fields and files (the app's only POST, the avatar upload). */
    private static void readBody(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files, String[] fileType)
            throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct == null ? "" : ct);
        if (!bm.find()) {
            return;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int headStart = at + delim.length;
            // A delimiter followed by "--" closes the multipart body, so parsing stops there even
            // if bytes remain.
            if (headStart + 1 < body.length && body[headStart] == '-' && body[headStart + 1] == '-') {
                break;
            }
            headStart += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) {
                break;
            }
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, dataEnd - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            Matcher nm = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"").matcher(head);
            String name = nm.find() ? nm.group(1) : "";
            if (head.contains("filename=")) {
                files.put(name, data);
                Matcher tm = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
                fileType[0] = tm.find() ? tm.group(1).trim() : null;
            } else {
                p.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
