/*
 * Stand-in for the transcoding server that the browser talks to in mode 0. It listens only on
 * 127.0.0.1. The phone POSTs a form (url, method, fn/fv, hn/hv, ref, enc, cs, sw, sh, ua, img, ver,
 * ch, sid); this server fetches the target itself (cookies kept per session id, see X-Session),
 * turns HTML and a WML deck's card into the binary message stream that
 * WmlDocumentLoader.processMessages reads, re-encodes the page's images as PNG image messages, and
 * answers the first-start query (the lp_navi start page record) and the delck and fullimg commands.
 *
 * Run: java stubs/TranscodingServer.java [port (default 8090, 0 = any free)] [home-url]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.zip.CRC32;
import javax.imageio.*;
import javax.imageio.stream.ImageInputStream;

public class TranscodingServer {
    static final Charset UTF8 = StandardCharsets.UTF_8;
    /** ISO-8859-1 is read and written as windows-1252, its superset, as browsers do. */
    static final Charset LATIN1 = Charset.isSupported("windows-1252") ? Charset.forName("windows-1252") : StandardCharsets.ISO_8859_1;
    static final int PAGE_LIMIT = 3 << 20, IMAGE_LIMIT = 4 << 20, MAX_IMAGES = 15, IMAGE_BYTES = 400 << 10;
    static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(15)).version(HttpClient.Version.HTTP_1_1).build();
    static final ExecutorService POOL = Executors.newFixedThreadPool(6, r -> {
        Thread t = new Thread(r, "image");
        t.setDaemon(true);
        return t;
    });
    static final SecureRandom RANDOM = new SecureRandom();
    /** One cookie jar per session id; the least recently used ones are dropped past 1000. */
    static final Map<String, CookieManager> JARS = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, CookieManager> e) { return size() > 1000; }
    });
    static int port;
    static String home;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        home = args.length > 1 && !args[1].isBlank() ? args[1].trim() : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 50);
        port = server.getAddress().getPort();
        server.createContext("/", TranscodingServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("TranscodingServer listening on http://127.0.0.1:" + port + "/" + (home != null ? " home " + home : ""));
    }

    /** A reply made of a status code only (empty body). */
    static final class Fail extends Exception {
        final int status;
        Fail(int status) { super(null, null, false, false); this.status = status; }
    }

    // ---- requests ----

    static void handle(HttpExchange ex) {
        long t0 = System.nanoTime();
        int status;
        byte[] out = new byte[0];
        String sid = "", what = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new Fail(405);
            Req r = new Req(new String(ex.getRequestBody().readNBytes(1 << 20), UTF8));
            sid = r.get("sid") == null || r.get("sid").isEmpty() ? newSid() : r.get("sid");
            ex.getResponseHeaders().set("X-Session", sid);
            Ctx c = new Ctx(r, sid);
            what = c.what;
            out = dispatch(c);
            status = 200;
        } catch (Fail f) {
            status = f.status;
        } catch (Exception | OutOfMemoryError e) {
            status = 500;
            what += " (" + e + ")";
        }
        if (status != 200) out = new byte[0];
        try {
            if (status == 200) ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        } catch (IOException e) {
            what += " (reply failed: " + e + ")";
        } finally {
            ex.close();
        }
        System.out.printf("%s %-8.8s %s -> %d, %d bytes, %d ms%n", LocalTime.now().withNano(0), sid, what, status,
                out.length, (System.nanoTime() - t0) / 1_000_000);
    }

    static String newSid() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** The phone's form fields in their order; names repeat. */
    static final class Req {
        final List<String[]> fields = new ArrayList<>();

        Req(String body) throws Fail {
            try {
                for (String p : body.split("&")) {
                    int e = p.indexOf('=');
                    if (!p.isEmpty()) fields.add(new String[]{URLDecoder.decode(e < 0 ? p : p.substring(0, e), UTF8),
                            e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), UTF8)});
                }
            } catch (IllegalArgumentException e) {
                throw new Fail(400);
            }
        }

        String get(String name) {
            for (String[] f : fields) if (f[0].equals(name)) return f[1];
            return null;
        }

        /** Zips the repeated names kn with the repeated values vn, in order. */
        List<String[]> pairs(String kn, String vn) {
            List<String> ks = new ArrayList<>(), vs = new ArrayList<>();
            for (String[] f : fields) if (f[0].equals(kn)) ks.add(f[1]); else if (f[0].equals(vn)) vs.add(f[1]);
            List<String[]> l = new ArrayList<>();
            for (int i = 0; i < ks.size(); i++) l.add(new String[]{ks.get(i), i < vs.size() ? vs.get(i) : ""});
            return l;
        }
    }

    /** What one request needs while it is served. */
    static final class Ctx {
        final Req r;
        final String ua, ref, what;
        final CookieManager jar;
        final int sw, sh, img;
        final List<String[]> headers;

        Ctx(Req r, String sid) {
            this.r = r;
            jar = JARS.computeIfAbsent(sid, k -> new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
            sw = Math.max(32, Math.min(2048, num(r.get("sw"), 240)));
            sh = Math.max(32, Math.min(2048, num(r.get("sh"), 320)));
            img = num(r.get("img"), 1);
            ua = r.get("ua") == null || r.get("ua").isBlank() ? "WebClient/1.0" : r.get("ua");
            ref = r.get("ref");
            headers = r.pairs("hn", "hv");
            String url = r.get("url");
            StringBuilder cmd = new StringBuilder("command");
            for (String[] p : r.pairs("fn", "fv")) cmd.append(' ').append(p[0]).append('=').append(p[1]);
            what = url == null || url.isEmpty() ? cmd.toString() : ("POST".equalsIgnoreCase(r.get("method")) ? "POST " : "GET ") + url;
        }

        int maxWidth() { return Math.max(16, sw - 8); }
    }

    static int num(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    static byte[] dispatch(Ctx c) throws Exception {
        String url = c.r.get("url");
        if (url == null || url.isEmpty()) {
            Map<String, String> cmd = new HashMap<>();
            for (String[] p : c.r.pairs("fn", "fv")) cmd.putIfAbsent(p[0], p[1]);
            if ("delck".equals(cmd.get("command"))) return deleteCookies(c);
            if ("fullimg".equals(cmd.get("command")) && cmd.get("url") != null) return fullImage(c, cmd.get("url"), num(cmd.get("zoom"), 0));
            throw new Fail(400);
        }
        if (url.startsWith("command/")) {
            if (url.contains("ctype=cd_query")) return startRecord(c);
            throw new Fail(400);
        }
        return fetchPage(c, url);
    }

    // ---- fetching ----

    record Fetched(URI uri, String mime, String type, byte[] body) {}

    /**
     * Fetches url with the session's cookies, following up to 10 redirects itself so that the cookies
     * of every hop are kept. A status >= 400 becomes Fail(status), an I/O failure or timeout Fail(502),
     * a type that accept rejects Fail(415) without reading the body.
     */
    static Fetched fetch(Ctx c, String method, String url, byte[] body, String bodyType, String referer,
                         boolean extraHeaders, int limit, Predicate<String> accept) throws Fail {
        URI uri = toUri(url);
        try {
            for (int hop = 0; hop <= 10; hop++) {
                HttpRequest.Builder b = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(15));
                b.setHeader("Accept", "text/html,application/xhtml+xml,text/vnd.wap.wml,text/plain;q=0.9,image/*;q=0.8,*/*;q=0.5");
                for (String[] h : extraHeaders ? c.headers : List.<String[]>of()) {
                    try { if (!h[0].isBlank()) b.setHeader(h[0].trim(), h[1]); } catch (IllegalArgumentException e) { /* restricted */ }
                }
                b.setHeader("User-Agent", c.ua);
                if (referer != null && !referer.isBlank()) b.setHeader("Referer", referer);
                for (Map.Entry<String, List<String>> e : c.jar.get(uri, Map.of()).entrySet()) {
                    if (!e.getValue().isEmpty()) b.setHeader(e.getKey(), String.join("; ", e.getValue()));
                }
                if (body != null) b.setHeader("Content-Type", bodyType).method(method, HttpRequest.BodyPublishers.ofByteArray(body));
                else b.method(method, HttpRequest.BodyPublishers.noBody());
                HttpResponse<InputStream> resp = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
                c.jar.put(uri, resp.headers().map());
                int st = resp.statusCode();
                Optional<String> loc = resp.headers().firstValue("location");
                if (st >= 300 && st <= 399 && st != 304 && loc.isPresent()) {
                    resp.body().close();
                    String next = resolve(uri.toString(), loc.get());
                    if (next == null) throw new Fail(502);
                    uri = toUri(next);
                    if (st == 303 || (st <= 302 && !method.equals("GET"))) {
                        method = "GET";
                        body = null;
                    }
                    continue;
                }
                String type = resp.headers().firstValue("content-type").orElse("");
                String mime = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (st >= 400 || !accept.test(mime)) {
                    resp.body().close();
                    throw new Fail(st >= 400 ? st : 415);
                }
                try (InputStream in = resp.body()) {
                    return new Fetched(uri, mime, type, in.readNBytes(limit));
                }
            }
            throw new Fail(502);
        } catch (IOException | IllegalArgumentException e) {
            throw new Fail(502);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Fail(502);
        }
    }

    static boolean isHtml(String m) { return m.equals("text/html") || m.endsWith("xhtml+xml"); }

    static boolean isWml(String m) { return m.equals("text/vnd.wap.wml"); }

    static boolean isImage(String m) { return m.startsWith("image/") || m.isEmpty() || m.equals("application/octet-stream"); }

    static byte[] fetchPage(Ctx c, String url) throws Exception {
        boolean post = "POST".equalsIgnoreCase(c.r.get("method"));
        List<String[]> fields = c.r.pairs("fn", "fv");
        Req go = null;
        for (String[] p : fields) if (p[0].equals(Wml.GO)) go = new Req(p[1]);
        if (go != null) {  // a WML card's form: the pressed go, with the card's fields as its variables
            Map<String, String> vars = new HashMap<>();
            for (String[] p : fields) vars.merge(p[0], p[1], (a, b) -> a + ";" + b);
            url = resolve(url, Wml.vars(go.get("h"), vars, true));
            post = "post".equalsIgnoreCase(go.get("m"));
            fields = new ArrayList<>();
            for (String[] p : go.pairs("n", "v")) fields.add(new String[]{p[0], Wml.vars(p[1], vars, false)});
            if (url == null) throw new Fail(400);
        }
        Charset cs = formCharset(c.r.get("cs"));
        String target = stripAfter(url.trim(), '#'), enc = c.r.get("enc"), bodyType = "application/x-www-form-urlencoded";
        byte[] body = null;
        if (post && enc != null && enc.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            String boundary = "----TranscodingServer" + newSid();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (String[] f : fields) {
                b.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0].replace("\"", "%22") + "\"\r\n\r\n").getBytes(cs));
                b.writeBytes((f[1] + "\r\n").getBytes(cs));
            }
            b.writeBytes(("--" + boundary + "--\r\n").getBytes(cs));
            body = b.toByteArray();
            bodyType = "multipart/form-data; boundary=" + boundary;
        } else if (post) {
            body = formEncode(fields, cs).getBytes(StandardCharsets.US_ASCII);
        } else if (!fields.isEmpty()) {
            target = stripAfter(target, '?') + "?" + formEncode(fields, cs);
        }
        Fetched f = fetch(c, post ? "POST" : "GET", target, body, bodyType, c.ref, true, PAGE_LIMIT,
                m -> isHtml(m) || isWml(m) || m.equals("text/plain") || isImage(m));
        String m = f.mime, page = f.uri.toString();
        if (m.isEmpty() || m.equals("application/octet-stream")) {  // no usable type: sniff
            m = new String(f.body, 0, Math.min(f.body.length, 512), StandardCharsets.ISO_8859_1).trim().startsWith("<") ? "text/html" : "image/";
        }
        if (m.startsWith("image/")) return imagePage(c, page, f.body, -1);
        String[] text = decodeText(f.body, f.type, isHtml(m));
        if (m.equals("text/plain")) return textPage(c, page, text[0]);
        Html h = isWml(m) ? new Wml(page, text[1], c.img != 0, url.contains("#") ? url.substring(url.indexOf('#') + 1) : null)
                : new Html(page, text[1], c.img != 0);
        h.parse(text[0]);
        h.finish();
        return stream(c, h.o, loadImages(c, h.imageUrls, page));
    }

    static String formEncode(List<String[]> fields, Charset cs) {
        StringJoiner j = new StringJoiner("&");
        for (String[] f : fields) j.add(URLEncoder.encode(f[0], cs) + "=" + URLEncoder.encode(f[1], cs));
        return j.toString();
    }

    // ---- commands and simple pages ----

    static byte[] deleteCookies(Ctx c) throws IOException {
        CookieStore store = c.jar.getCookieStore();
        int n = store.getCookies().size();
        store.removeAll();
        Out o = new Out();
        o.title("Cookies");
        o.text("Removed " + n + (n == 1 ? " cookie" : " cookies") + " for this browser.").tok(-38).tok(-26);
        return stream(c, o, Map.of());
    }

    static byte[] fullImage(Ctx c, String url, int zoom) throws Exception {
        Fetched f = fetch(c, "GET", stripAfter(url.trim(), '#'), null, null, c.ref, false, IMAGE_LIMIT, TranscodingServer::isImage);
        return imagePage(c, f.uri.toString(), f.body, zoom == 1 || zoom == 2 || zoom == 99 || zoom == 999 ? zoom : 0);
    }

    /** A page holding just one image. zoom -1: a fetched image URL; otherwise the fullimg command. */
    static byte[] imagePage(Ctx c, String url, byte[] raw, int zoom) throws Exception {
        Decoded d = decodeImage(raw);
        if (d == null) throw new Fail(415);
        int[] base = fit(d.w, d.h, c.maxWidth());
        int w = base[0], h = base[1];
        if (zoom == 1 || zoom == 2) {
            w *= zoom * 2 + 1;
            h *= zoom * 2 + 1;
        } else if (zoom == 99) {
            w = d.w;
            h = d.h;
        } else if (zoom == 999) {
            double s = Math.min((double) c.sw / d.w, (double) c.sh / d.h);
            w = (int) Math.max(1, Math.round(d.w * s));
            h = (int) Math.max(1, Math.round(d.h * s));
        }
        if (w > 2048 || h > 2048) {
            double s = Math.min(2048.0 / w, 2048.0 / h);
            w = (int) Math.max(1, Math.floor(w * s));
            h = (int) Math.max(1, Math.floor(h * s));
        }
        String name = fileName(url);
        Out o = new Out();
        o.title(zoom >= 0 ? name + " " + d.w + "x" + d.h : name);
        o.tok(66).s(80, url).s(81, name).hole(url);
        o.tok(-26);
        return stream(c, o, Map.of(url, png(d.img, w, h)));
    }

    static byte[] textPage(Ctx c, String url, String text) throws IOException {
        Out o = new Out();
        o.title(fileName(url));
        String[] lines = text.split("\r\n|\r|\n", -1);
        for (int i = 0; i < lines.length - (lines[lines.length - 1].isEmpty() ? 1 : 0); i++) {
            String l = clean(lines[i].replace("\t", "    ")).stripTrailing();
            if (!l.isBlank()) o.text(l);
            o.tok(-38);
        }
        o.tok(-26);
        return stream(c, o, Map.of());
    }

    /** The first-start query: a single lp_navi record whose data is the start page's message stream. */
    static byte[] startRecord(Ctx c) throws IOException {
        Out o = new Out();
        o.title("Start");
        o.tok(64).s(80, "ext:lp:lp_help").end().text("Help").tok(-4).tok(-38);
        o.tok(64).s(80, "ext:lp:lp_favor").end().text("Bookmarks").tok(-4).tok(-38);
        if (home != null) {
            String host = null;
            try { host = URI.create(home).getHost(); } catch (IllegalArgumentException e) { /* label it with the URL */ }
            o.tok(64).s(80, home).end().text(host != null ? host : home).tok(-4).tok(-38);
        }
        o.tok(98).i(60, 1).end().text("Server: http://127.0.0.1:" + port + "/");
        o.tok(98).i(60, 0).end().tok(-38).tok(-26);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(new byte[4]);  // the client skips 4 bytes before the stored stream
        data.writeBytes(stream(c, o, Map.of()));
        CRC32 crc = new CRC32();
        crc.update(data.toByteArray());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeInt(40003);
        d.writeInt(0);
        d.writeUTF("");
        d.writeInt(1);  // one record: unused string, key, version URL, data
        d.writeUTF("");
        d.writeUTF("lp_navi");
        d.writeUTF("http://127.0.0.1:" + port + "/start?v=" + Long.toHexString(crc.getValue()));
        d.writeInt(data.size());
        data.writeTo(d);
        d.writeInt(0);
        return bo.toByteArray();
    }

    // ---- the message stream ----

    /**
     * Page tokens. Image tokens leave a hole where their width and height go, because those are known
     * only once the images are fetched: parts holds byte[] segments and, for each hole, its image URL.
     */
    static final class Out {
        final List<Object> parts = new ArrayList<>();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Out tok(int t) { buf.write(t); return this; }
        Out s(int code, String v) { if (v != null) { buf.write(code); str(v); } return this; }
        Out i(int code, int v) { buf.write(code); int32(v); return this; }
        Out f(int code, boolean on) { if (on) buf.write(code); return this; }
        Out y(int code, int v) { buf.write(code); buf.write(v); return this; }
        Out end() { buf.write(-1); return this; }
        Out text(String s) { buf.write(0); str(s); return this; }
        void title(String s) { tok(2).text(s).tok(-2); }
        void int32(int v) { buf.write(v >>> 24); buf.write(v >>> 16); buf.write(v >>> 8); buf.write(v); }

        void str(String s) {
            byte[] b = s.getBytes(UTF8);
            int32(b.length);
            buf.writeBytes(b);
        }

        /** Ends an image token: 60=width, 61=height and the -1 are written by stream(). */
        void hole(String url) {
            parts.add(buf.toByteArray());
            parts.add(url);
            buf = new ByteArrayOutputStream();
        }
    }

    record Png(byte[] data, int w, int h) {}

    /** One page message, then the image messages, then the end marker. */
    static byte[] stream(Ctx c, Out o, Map<String, Png> pngs) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeInt(1);
        d.writeInt(0);
        d.writeUTF("");
        d.writeInt(c.sw);
        d.writeInt(c.sh);
        for (Object p : o.parts) {
            if (p instanceof byte[] b) {
                d.write(b);
                continue;
            }
            Png g = pngs.get((String) p);
            d.writeByte(60);
            d.writeInt(g == null ? 0 : g.w);
            d.writeByte(61);
            d.writeInt(g == null ? 0 : g.h);
            d.writeByte(-1);
        }
        o.buf.writeTo(d);
        for (Map.Entry<String, Png> e : pngs.entrySet()) {
            d.writeInt(2);
            d.writeInt(e.getValue().data.length);
            d.writeUTF(e.getKey() + "#" + e.getValue().w + "," + e.getValue().h);
            d.write(e.getValue().data);
        }
        d.writeInt(0);
        return bo.toByteArray();
    }

    // ---- images ----

    record Decoded(BufferedImage img, int w, int h) {}

    /** The page's images in page order: at most 15 distinct ones, stopping before 400 KB of PNG. */
    static Map<String, Png> loadImages(Ctx c, List<String> urls, String referer) {
        Map<String, Future<Png>> jobs = new LinkedHashMap<>();
        for (String u : urls) {
            if (jobs.size() >= MAX_IMAGES) break;
            if (!jobs.containsKey(u)) jobs.put(u, POOL.submit(() -> {
                Decoded d = decodeImage(fetch(c, "GET", u, null, null, referer, false, IMAGE_LIMIT, TranscodingServer::isImage).body);
                if (d == null) return null;
                int[] wh = fit(d.w, d.h, c.maxWidth());
                return png(d.img, wh[0], wh[1]);
            }));
        }
        Map<String, Png> out = new LinkedHashMap<>();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        int total = 0;
        for (Map.Entry<String, Future<Png>> e : jobs.entrySet()) {
            Png p = null;
            try {
                p = e.getValue().get(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (Exception ignored) {
                e.getValue().cancel(true);
            }
            if (p == null || e.getKey().length() > 8000) continue;  // writeUTF takes at most 64 KB
            if (total + p.data.length > IMAGE_BYTES) break;
            total += p.data.length;
            out.put(e.getKey(), p);
        }
        jobs.values().forEach(f -> f.cancel(true));
        return out;
    }

    static Decoded decodeImage(byte[] raw) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(raw))) {
            Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            if (!it.hasNext()) return null;
            ImageReader rd = it.next();
            try {
                rd.setInput(in, true, true);
                int w = rd.getWidth(0), h = rd.getHeight(0), sub = 1;
                while ((long) (w / sub) * (h / sub) > 16_000_000L) sub++;  // huge images are read subsampled
                ImageReadParam p = rd.getDefaultReadParam();
                p.setSourceSubsampling(sub, sub, 0, 0);
                return new Decoded(rd.read(0, p), w, h);
            } finally {
                rd.dispose();
            }
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** w x h fitted to maxW, never upscaled. */
    static int[] fit(int w, int h, int maxW) {
        return w <= maxW ? new int[]{w, h} : new int[]{maxW, (int) Math.max(1, Math.round((double) h * maxW / w))};
    }

    /** Scales (in halving steps when shrinking a lot, for quality) and encodes as PNG. */
    static Png png(BufferedImage src, int w, int h) throws IOException {
        int type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage cur = src;
        do {
            boolean up = cur.getWidth() < w || cur.getHeight() < h;
            int nw = up ? w : Math.max(w, cur.getWidth() / 2), nh = up ? h : Math.max(h, cur.getHeight() / 2);
            BufferedImage next = new BufferedImage(nw, nh, type);
            Graphics2D g = next.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(cur, 0, 0, nw, nh, null);
            g.dispose();
            cur = next;
        } while (cur.getWidth() != w || cur.getHeight() != h);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(cur, "png", b);
        return new Png(b.toByteArray(), w, h);
    }

    // ---- text, charsets, URLs ----

    static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?\\s*([-\\w.:]+)", Pattern.CASE_INSENSITIVE);
    static final Pattern META_CHARSET = Pattern.compile("<meta[^>]*?charset\\s*=\\s*[\"']?\\s*([-\\w.:]+)", Pattern.CASE_INSENSITIVE);

    /** {text, charset name}: from the Content-Type, a BOM or a meta tag; UTF-8 by default, Latin-1 if that fails. */
    static String[] decodeText(byte[] body, String contentType, boolean html) {
        Matcher m = CHARSET.matcher(contentType);
        String name = m.find() ? m.group(1) : null;
        int b0 = body.length > 1 ? body[0] & 255 : 0, b1 = body.length > 1 ? body[1] & 255 : 0, skip = 0;
        if (b0 == 0xEF && b1 == 0xBB && body.length > 2 && (body[2] & 255) == 0xBF) {
            name = "UTF-8";
            skip = 3;
        } else if (b0 == 0xFE && b1 == 0xFF || b0 == 0xFF && b1 == 0xFE) {
            name = "UTF-16";
        } else if (name == null && html && (m = META_CHARSET.matcher(new String(body, 0, Math.min(body.length, 4096), StandardCharsets.ISO_8859_1))).find()) {
            name = m.group(1);
        }
        Charset cs = charset(name, UTF8);
        ByteBuffer bb = ByteBuffer.wrap(body, skip, body.length - skip);
        try {
            String s = cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(bb).toString();
            return new String[]{s, cs == LATIN1 ? "ISO-8859-1" : cs.name()};
        } catch (CharacterCodingException e) {
            Charset fb = cs.equals(UTF8) ? LATIN1 : cs;
            return new String[]{fb.decode(bb.rewind()).toString(), fb == LATIN1 ? "ISO-8859-1" : fb.name()};
        }
    }

    static Charset charset(String name, Charset def) {
        try {
            Charset cs = Charset.forName(name.trim());
            return cs.equals(StandardCharsets.ISO_8859_1) || cs.equals(StandardCharsets.US_ASCII) ? LATIN1 : cs;
        } catch (Exception e) {
            return def;
        }
    }

    /** The first supported charset of an accept-charset list, UTF-8 by default. */
    static Charset formCharset(String list) {
        for (String n : list == null ? new String[0] : list.split("[\\s,]+")) if (charset(n, null) != null) return charset(n, null);
        return UTF8;
    }

    static String stripAfter(String s, char c) { return s.indexOf(c) < 0 ? s : s.substring(0, s.indexOf(c)); }

    static String fileName(String url) {
        String p = stripAfter(stripAfter(url, '#'), '?').replaceAll("/+$", ""), n = p.substring(p.lastIndexOf('/') + 1);
        try { n = URLDecoder.decode(n.replace("+", "%2B"), UTF8); } catch (IllegalArgumentException e) { /* keep it */ }
        return n.isEmpty() ? url : n;
    }

    /** Drops control characters, and turns characters outside the BMP into U+FFFD for the phone. */
    static String clean(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isHighSurrogate(c)) b.append('\uFFFD');
            else if (!Character.isSurrogate(c) && (c >= ' ' && c != 127 || c == '\t')) b.append(c);
        }
        return b.toString();
    }

    /** An absolute http(s) URI (fragment dropped, empty path made "/") for a request, or Fail(400). */
    static URI toUri(String url) throws Fail {
        try {
            URI u = new URI(escape(stripAfter(url, '#')));
            String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if ((s.equals("http") || s.equals("https")) && u.getHost() != null) {
                return u.getRawPath().isEmpty() ? URI.create(u.toString().replaceFirst("^([^:]+://[^/?]*)", "$1/")) : u;
            }
        } catch (Exception e) { /* below */ }
        throw new Fail(400);
    }

    /** Percent-encodes what java.net.URI rejects: spaces, non-ASCII, stray '%', a second '#', and so on. */
    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        int pathStart = s.startsWith("//") ? s.indexOf('/', 2) : s.contains("://") ? s.indexOf('/', s.indexOf("://") + 3) : 0;
        if (pathStart < 0) pathStart = s.length();
        boolean hash = false;
        for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
            int c = s.codePointAt(i);
            boolean ok = c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0 && (i < pathStart || (c != '[' && c != ']'));
            if (c == '%') ok = i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0;
            if (c == '#') { ok = !hash; hash = true; }
            if (ok) b.append((char) c);
            else for (byte x : new String(Character.toChars(c)).getBytes(UTF8)) b.append('%').append(String.format("%02X", x & 255));
        }
        return b.toString();
    }

    /** href resolved against base; null for javascript:/data: and for what cannot be parsed. */
    static String resolve(String base, String href) {
        if (href == null) return null;
        href = href.replaceAll("[\\t\\n\\r]", "").trim();
        String lower = href.toLowerCase(Locale.ROOT);
        if (lower.startsWith("javascript:") || lower.startsWith("data:")) return null;
        if (lower.matches("(?!https?:)[a-z][-a-z0-9+.]*:.*")) return href;  // tel:, wtai:, ext:... go to the phone as written
        try {
            String b = toUri(base).toString();
            if (href.isEmpty()) return b;
            if (href.startsWith("#")) return b + escape(href);
            if (href.startsWith("?")) return stripAfter(b, '?') + escape(href);  // java.net.URI follows RFC 2396 here
            URI r = new URI(b).resolve(new URI(escape(href)));
            if (r.getScheme() == null) return null;
            if (r.getRawAuthority() == null || r.getRawPath() == null) return r.toString();
            String path = r.getRawPath().isEmpty() ? "/" : r.getRawPath();
            while (path.startsWith("/../")) path = path.substring(3);  // above the root
            return r.getScheme() + "://" + r.getRawAuthority() + path + (r.getRawQuery() != null ? "?" + r.getRawQuery() : "")
                    + (r.getRawFragment() != null ? "#" + r.getRawFragment() : "");
        } catch (Exception e) {
            return null;
        }
    }

    static boolean isHttp(String u) { return u != null && (u.startsWith("http://") || u.startsWith("https://")); }

    static final Map<String, Integer> ENTITIES = new HashMap<>();

    static {
        String[] e = ("amp 38 lt 60 gt 62 quot 34 apos 39 nbsp 32 copy 169 reg 174 trade 8482 hellip 8230 mdash 8212 ndash 8211 "
                + "lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222 laquo 171 raquo 187 bull 8226 middot 183 "
                + "euro 8364 pound 163 yen 165 cent 162 sect 167 deg 176 plusmn 177 times 215 divide 247 para 182 shy 173 "
                + "iexcl 161 iquest 191 frac12 189 frac14 188 frac34 190 sup2 178 sup3 179 micro 181 larr 8592 rarr 8594 "
                + "uarr 8593 darr 8595 auml 228 ouml 246 uuml 252 Auml 196 Ouml 214 Uuml 220 szlig 223 eacute 233 egrave 232 "
                + "ecirc 234 Eacute 201 agrave 224 aacute 225 acirc 226 aring 229 ccedil 231 ntilde 241 oacute 243 iacute 237 "
                + "uacute 250 oslash 248 aelig 230 thinsp 32 ensp 32 emsp 32 zwnj 8204 zwj 8205").split(" ");
        for (int i = 0; i < e.length; i += 2) ENTITIES.put(e[i], Integer.parseInt(e[i + 1]));
    }

    /** Decodes character references (&nbsp; and U+00A0 become a plain space); unknown ones stay as written. */
    static String decode(String s) {
        if (s.indexOf('&') < 0) return s.replace('\u00a0', ' ');
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                int j = i + 1;
                while (j < s.length() && j - i < 12 && (Character.isLetterOrDigit(s.charAt(j)) || (j == i + 1 && s.charAt(j) == '#'))) j++;
                String name = s.substring(i + 1, j);
                boolean semi = j < s.length() && s.charAt(j) == ';';
                int cp = -1;
                if (name.startsWith("#") && name.length() > 1) {
                    boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
                    try { cp = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10); } catch (NumberFormatException x) { cp = -1; }
                    if (cp == 0 || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF)) cp = 0xFFFD;
                } else if (ENTITIES.containsKey(name) && (semi || name.matches("amp|lt|gt|quot|nbsp|copy|reg"))) {
                    cp = ENTITIES.get(name);  // the commonest ones also without ';', as browsers do
                }
                if (cp >= 0) {
                    if (cp != 173) b.appendCodePoint(cp == 160 ? ' ' : cp);
                    i = semi ? j : j - 1;
                    continue;
                }
            }
            b.append(c == '\u00a0' ? ' ' : c);
        }
        return b.toString();
    }

    static boolean isWs(char c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\u00a0'; }

    static String collapse(CharSequence s) { return clean(s.toString().replaceAll("[ \\t\\n\\r\\f\\u00a0]+", " ").trim()); }

    // ---- HTML to tokens ----

    static final List<String> INPUT_TYPES = List.of("text", "password", "checkbox", "radio", "submit", "reset", "-", "hidden", "image", "button");
    static final Set<String> SKIP = Set.of("script", "style", "noscript", "iframe", "object", "template", "svg", "math",
            "applet", "audio", "video", "canvas", "map");
    static final Set<String> RAW = Set.of("script", "style", "title", "textarea", "xmp", "noembed", "noframes", "iframe");
    static final Set<String> BLOCK = Set.of("p", "div", "center", "address", "section", "article", "nav", "header", "footer",
            "main", "aside", "figure", "figcaption", "fieldset", "legend", "details", "summary", "dl", "dt", "dd",
            "blockquote", "caption", "body", "hgroup", "frameset");

    /**
     * A small tolerant HTML tokenizer feeding a streaming converter. Text is collected in pend with
     * whitespace collapsed and written only when the next token is, so that its edges can be trimmed at
     * line starts and before breaks.
     */
    static class Html {
        final Out o = new Out();
        final List<String> imageUrls = new ArrayList<>();
        final String charset;
        final boolean images;
        final StringBuilder pend = new StringBuilder();
        final Deque<Integer> styles = new ArrayDeque<>();
        final Deque<int[]> lists = new ArrayDeque<>();  // {token 7 or 9, item counter}
        final Deque<int[]> rows = new ArrayDeque<>();   // {cells so far in the current row}
        String base, linkUrl, linkTitle, skip;
        boolean lineStart = true, carry, titleDone, baseSet, linkOpen, linkHas, formOpen, inSelect, preFresh;
        int skipDepth, pre, style;
        Map<String, String> option, button, textarea;
        StringBuilder optionText, buttonText;

        Html(String url, String charset, boolean images) {
            this.base = url;
            this.charset = charset;
            this.images = images;
        }

        void parse(String s) {
            int i = 0, n = s.length();
            while (i < n) {
                int lt = s.indexOf('<', i);
                if (lt < 0) lt = n;
                if (lt > i) text(decode(s.substring(i, lt)));
                if ((i = lt) >= n) break;
                char c1 = i + 1 < n ? s.charAt(i + 1) : ' ';
                if (c1 == '!' || c1 == '?') {  // comment, doctype, CDATA, processing instruction
                    int e = s.startsWith("<!--", i) ? s.indexOf("-->", i + 4) : s.indexOf('>', i);
                    i = e < 0 ? n : e + (s.startsWith("<!--", i) ? 3 : 1);
                    continue;
                }
                boolean close = c1 == '/';
                int k = close ? i + 2 : i + 1, a = k;
                if (k >= n || !Character.isLetter(s.charAt(k))) {
                    text("<");
                    i++;
                    continue;
                }
                while (k < n && !isWs(s.charAt(k)) && s.charAt(k) != '>' && s.charAt(k) != '/') k++;
                String name = s.substring(a, k).toLowerCase(Locale.ROOT);
                Map<String, String> at = new HashMap<>();
                boolean self = false;
                while (k < n && s.charAt(k) != '>') {
                    char c = s.charAt(k);
                    if (isWs(c) || c == '/' || c == '=') {
                        self = c == '/' && k + 1 < n && s.charAt(k + 1) == '>';
                        k++;
                        continue;
                    }
                    for (a = k; k < n && !isWs(s.charAt(k)) && "=>/".indexOf(s.charAt(k)) < 0; ) k++;
                    String an = s.substring(a, k).toLowerCase(Locale.ROOT), av = "";
                    int m = k;
                    while (m < n && isWs(s.charAt(m))) m++;
                    if (m < n && s.charAt(m) == '=') {
                        for (m++; m < n && isWs(s.charAt(m)); ) m++;
                        if (m < n && (s.charAt(m) == '"' || s.charAt(m) == '\'')) {
                            int e = s.indexOf(s.charAt(m), m + 1);
                            av = s.substring(m + 1, e < 0 ? n : e);
                            k = e < 0 ? n : e + 1;
                        } else {
                            for (k = m; k < n && !isWs(s.charAt(k)) && s.charAt(k) != '>'; ) k++;
                            av = s.substring(m, k);
                        }
                        av = decode(av);
                    }
                    at.putIfAbsent(an, av);
                }
                i = Math.min(n, k + 1);
                if (close) {
                    end(name);
                    continue;
                }
                start(name, at, self);
                if (RAW.contains(name) && !self) {  // raw text runs to the matching end tag
                    int e = i;
                    while (e < n && !s.regionMatches(true, e, "</" + name, 0, name.length() + 2)) e = s.indexOf('<', e + 1) < 0 ? n : s.indexOf('<', e + 1);
                    raw(name, s.substring(i, e));
                    i = s.indexOf('>', e) < 0 ? n : s.indexOf('>', e) + 1;
                    end(name);
                }
            }
        }

        // -- text and breaks

        void text(String s) {
            if (skip != null) return;
            if (button != null) { buttonText.append(s); return; }
            if (inSelect) { if (optionText != null) optionText.append(s); return; }
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (pre > 0) {
                    if (c == '\r') continue;
                    if (c != '\n') pend.append(c == '\t' ? "    " : String.valueOf(c));
                    else if (!preFresh) brk(true);  // the newline right after <pre> does not count
                    preFresh = false;
                } else if (!isWs(c)) {
                    pend.append(c);
                } else if (pend.length() == 0 || pend.charAt(pend.length() - 1) != ' ') {
                    pend.append(' ');
                }
            }
        }

        /**
         * Writes the pending text. A leading space is dropped at a line start, a trailing one before a
         * break (trim). The client drops text tokens of one or two spaces, so a lone space between two
         * inline elements is carried over as the leading space of the next text instead.
         */
        void flush(boolean trim) {
            if (pend.length() == 0) return;
            String s = clean(pend.toString());
            pend.setLength(0);
            if (pre == 0) {
                if (lineStart) s = s.stripLeading();
                if (trim) s = s.stripTrailing();
                if (s.isBlank()) {
                    carry |= !s.isEmpty();
                    return;
                }
                if (carry && s.charAt(0) != ' ') s = " " + s;
            } else if (s.isBlank()) {
                return;
            }
            o.text(s);
            carry = lineStart = false;
            linkHas |= linkOpen;
        }

        /** A line break: always for br (forced), otherwise only when something is on the line. */
        void brk(boolean forced) {
            flush(true);
            if (forced || !lineStart) o.tok(-38);
            lineStart = true;
            carry = false;
        }

        void pushStyle(int n) {
            styles.push(style);
            setStyle(style = n);
        }

        void setStyle(int n) {
            flush(false);
            o.tok(98).i(60, n).end();
        }

        // -- elements

        void start(String t, Map<String, String> a, boolean self) {
            if (skip != null) {
                if (t.equals(skip) && !self) skipDepth++;
                return;
            }
            if (SKIP.contains(t)) {
                if (!self) {
                    skip = t;
                    skipDepth = 1;
                }
                return;
            }
            if (button != null) {
                if (t.equals("img") && a.get("alt") != null) buttonText.append(' ').append(a.get("alt")).append(' ');
                return;
            }
            if (inSelect) {
                if (t.equals("option")) {
                    endOption();
                    option = a;
                    optionText = new StringBuilder();
                }
                if (!t.matches("input|select|textarea|button|form")) return;
                endSelect();
            }
            switch (t) {
                case "br" -> brk(true);
                case "hr" -> { flush(true); o.tok(27); lineStart = true; carry = false; }
                case "h1", "h2", "h3", "h4", "h5", "h6" -> { brk(false); pushStyle(t.charAt(1) <= '3' ? 2 : t.charAt(1) == '4' ? 0 : 1); }
                case "small" -> pushStyle(1);
                case "a" -> startLink(a);
                case "img" -> image(a);
                case "ul", "ol", "dir", "menu" -> {
                    flush(true);
                    lists.push(new int[]{t.equals("ol") ? 7 : 9, num(a.get("start"), 1) - 1});
                    o.tok(lists.peek()[0]);
                }
                case "li" -> {
                    flush(true);
                    o.tok(5);
                    lineStart = true;
                    carry = false;
                    int[] l = lists.peek();
                    if (l != null && l[0] == 7) pend.append(l[1] = num(a.get("value"), l[1] + 1)).append(". ");  // the client draws no numbers
                }
                case "table" -> { brk(false); rows.push(new int[1]); }
                case "tr" -> { brk(false); if (!rows.isEmpty()) rows.peek()[0] = 0; }
                case "td", "th" -> { if (!rows.isEmpty() && rows.peek()[0]++ > 0) text(" "); }
                case "pre", "xmp", "listing" -> { brk(false); pre++; preFresh = true; }
                case "form" -> form(a);
                case "input" -> input(a);
                case "select" -> select(a);
                case "textarea" -> textarea = a;
                case "button" -> { flush(false); button = a; buttonText = new StringBuilder(); }
                case "base" -> {
                    String b = resolve(base, a.get("href"));
                    if (!baseSet && isHttp(b)) { base = b; baseSet = true; }
                }
                default -> { if (BLOCK.contains(t)) brk(false); }
            }
        }

        void end(String t) {
            if (skip != null) {
                if (t.equals(skip) && --skipDepth == 0) skip = null;
                return;
            }
            if (button != null) {
                if (t.equals("button")) endButton();
                return;
            }
            if (inSelect) {
                if (t.equals("option")) endOption();
                if (t.equals("select") || t.equals("form")) endSelect();
                if (!t.equals("form")) return;
            }
            switch (t) {
                case "a" -> endLink();
                case "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    flush(true);
                    if (!styles.isEmpty()) setStyle(style = styles.pop());
                    brk(false);
                }
                case "small" -> { if (!styles.isEmpty()) setStyle(style = styles.pop()); }
                case "ul", "ol", "dir", "menu" -> {
                    if (lists.isEmpty()) return;
                    flush(true);
                    o.tok(-lists.pop()[0]);
                    brk(false);
                }
                case "li" -> flush(true);
                case "table" -> { brk(false); rows.poll(); }
                case "tr" -> brk(false);
                case "pre", "xmp", "listing" -> { brk(false); pre = Math.max(0, pre - 1); }
                case "form" -> endForm();
                default -> { if (BLOCK.contains(t)) brk(false); }
            }
        }

        /** Raw text of title, textarea and xmp (script and style content arrives here too and is dropped). */
        void raw(String t, String content) {
            if (skip != null || button != null) return;
            if (t.equals("title") && !titleDone) {
                titleDone = true;
                String s = collapse(decode(content));
                if (!s.isEmpty()) { flush(false); o.title(s); }
            } else if (t.equals("textarea") && textarea != null) {
                Map<String, String> a = textarea;
                textarea = null;
                String v = decode(content).replace("\r\n", "\n").replace('\r', '\n').replaceFirst("^\n", "");
                v = String.join("\n", Arrays.stream(v.split("\n", -1)).map(TranscodingServer::clean).toList());
                flush(false);
                o.tok(78).s(80, a.getOrDefault("name", "")).s(84, hint(a)).i(60, num(a.get("rows"), 2)).i(61, num(a.get("cols"), 20)).end();
                if (!v.isEmpty()) o.text(v);
                o.tok(-18);
                lineStart = false;
            } else if (t.equals("xmp")) {
                text(content);
            }
        }

        void startLink(Map<String, String> a) {
            endLink();
            String u = resolve(base, a.get("href"));
            if (u == null) return;  // no href, or javascript: - its text stays plain
            flush(false);
            o.tok(64).s(80, u).end();
            linkOpen = true;
            linkHas = false;
            linkUrl = u;
            linkTitle = a.get("title");
        }

        void endLink() {
            if (!linkOpen) return;
            flush(false);
            if (!linkHas) {  // an empty link could not be reached on the phone: give it a label
                String label = linkTitle != null && !linkTitle.isBlank() ? collapse(linkTitle) : fileName(linkUrl);
                o.text(carry ? " " + label : label);
            }
            o.tok(-4);
            linkOpen = lineStart = carry = false;
        }

        void image(Map<String, String> a) {
            String src = a.get("src");
            if (src == null || src.isBlank() || src.trim().startsWith("data:")) src = a.getOrDefault("data-src", src);
            String u = resolve(base, src), alt = collapse(a.getOrDefault("alt", ""));
            if (!isHttp(u)) {
                if (!alt.isEmpty()) text(" " + alt + " ");
                return;
            }
            flush(false);
            o.tok(66).s(80, u).s(81, alt);
            hole(u);
            lineStart = carry = false;
            linkHas |= linkOpen;
        }

        /** Leaves the width/height hole of an image token; the image is fetched later unless img=0. */
        void hole(String u) {
            o.hole(u);
            if (images) imageUrls.add(u);
        }

        void form(Map<String, String> a) {
            if (formOpen) return;
            brk(false);
            String action = resolve(base, a.getOrDefault("action", "")), enc = a.getOrDefault("enctype", "").trim(),
                    cs = a.getOrDefault("accept-charset", "").trim();
            o.tok(63).s(80, action == null ? base : action).s(81, enc.isEmpty() ? "application/x-www-form-urlencoded" : enc)
                    .s(82, cs.isEmpty() ? charset : cs).y(20, "post".equalsIgnoreCase(a.getOrDefault("method", "").trim()) ? 1 : 0).end();
            formOpen = true;
        }

        void endForm() {
            if (!formOpen) return;
            endLink();
            flush(true);
            o.tok(-3);
            formOpen = false;
            brk(false);
        }

        static String hint(Map<String, String> a) {
            String t = a.get("title");
            if (t == null || t.isBlank()) t = a.get("placeholder");
            return t == null || t.isBlank() ? null : collapse(t);
        }

        void input(Map<String, String> a) {
            String type = a.getOrDefault("type", "text").trim().toLowerCase(Locale.ROOT);
            int ty = Math.max(0, INPUT_TYPES.indexOf(type));  // the index is the client's type byte
            if (type.equals("file")) return;  // the phone cannot upload files
            String value = a.getOrDefault("value", ty == 2 || ty == 3 ? "on" : ty == 4 ? "Submit" : ty == 5 ? "Reset" : ty >= 8 ? "" : null);
            flush(false);
            o.tok(72).y(21, ty).s(82, a.getOrDefault("name", "")).s(83, value).s(84, ty == 8 ? a.getOrDefault("alt", hint(a)) : hint(a));
            if ((ty == 0 || ty == 1) && num(a.get("size"), 0) > 0) o.i(62, num(a.get("size"), 0));
            if ((ty == 0 || ty == 1) && num(a.get("maxlength"), 0) > 0) o.i(63, num(a.get("maxlength"), 0));
            o.f(40, (ty == 2 || ty == 3) && a.containsKey("checked"));
            String u = ty == 8 ? resolve(base, a.get("src")) : null;
            if (ty != 8) o.end();
            else if (isHttp(u)) o.s(81, a.getOrDefault("alt", "")).s(80, u).hole(u);
            else o.s(81, a.getOrDefault("alt", "")).i(60, 0).i(61, 0).end();
            if (ty == 8 && isHttp(u) && images) imageUrls.add(u);
            if (ty != 7) lineStart = carry = false;
        }

        void select(Map<String, String> a) {
            flush(false);
            o.tok(74).s(80, a.getOrDefault("name", "")).s(84, hint(a)).f(40, a.containsKey("multiple")).f(41, a.containsKey("disabled")).end();
            inSelect = true;
            lineStart = false;
        }

        void endOption() {
            if (option == null) return;
            String t = collapse(optionText);
            if (t.isEmpty()) t = collapse(option.getOrDefault("label", ""));
            o.tok(76).s(80, option.getOrDefault("value", t)).f(40, option.containsKey("selected")).end();
            if (!t.isEmpty()) o.text(t);
            o.tok(-16);
            option = null;
        }

        void endSelect() {
            if (!inSelect) return;
            endOption();
            o.tok(-14);
            inSelect = false;
        }

        void endButton() {
            String type = button.getOrDefault("type", "submit").trim().toLowerCase(Locale.ROOT), label = collapse(buttonText);
            if (label.isEmpty()) label = type.equals("reset") ? "Reset" : type.equals("button") ? "Button" : "Submit";
            o.tok(88).s(80, button.getOrDefault("name", "")).s(81, button.getOrDefault("value", ""))
                    .y(20, type.equals("reset") ? 1 : 0).s(84, hint(button)).end().text(label).tok(-28);
            button = null;
            lineStart = carry = false;
        }

        void finish() {
            if (button != null) endButton();
            endSelect();
            endLink();
            endForm();
            flush(true);
            o.tok(-26);
        }
    }

    /**
     * A WML deck as the same tokens: only the card that the fragment names (else the first), its title
     * the page title. An anchor or do whose go is a plain GET is a link; one that posts, has postfields
     * or takes variables is a submit button of the card's form, its go written into the button's value.
     */
    static final class Wml extends Html {
        static final String GO = "wml-go";
        static final Pattern VAR = Pattern.compile("\\$\\$|\\$\\(\\s*([A-Za-z_]\\w*)\\s*(?::\\w+)?\\s*\\)|\\$([A-Za-z_]\\w*)");
        final String card;
        final List<String[]> postfields = new ArrayList<>();
        boolean inCard, cardDone, isDo;
        Map<String, String> go;
        StringBuilder label;

        Wml(String url, String charset, boolean images, String card) {
            super(url, charset, images);
            this.card = card;
        }

        /** s with $(name) and $name replaced by the variables' values (URL-encoded for an href), $$ by $. */
        static String vars(String s, Map<String, String> vars, boolean href) {
            Matcher m = VAR.matcher(s == null ? "" : s);
            StringBuilder b = new StringBuilder();
            while (m.find()) {
                String name = m.group(1) != null ? m.group(1) : m.group(2), v = name == null ? "$" : vars.getOrDefault(name, "");
                m.appendReplacement(b, Matcher.quoteReplacement(href && name != null ? URLEncoder.encode(v, UTF8) : v));
            }
            return m.appendTail(b).toString();
        }

        @Override
        void text(String s) {
            if (label != null && skip == null) label.append(s);
            else if (inCard) super.text(s);
        }

        @Override
        void start(String t, Map<String, String> a, boolean self) {
            if (skip == null && t.equals("card") && !inCard) {
                if (cardDone || card != null && !card.equals(a.get("id"))) {
                    if (!self) { skip = t; skipDepth = 1; }
                    return;
                }
                inCard = cardDone = true;
                String title = collapse(a.getOrDefault("title", ""));
                if (!title.isEmpty()) { titleDone = true; o.title(title); }
                form(Map.of("action", base, "method", "post"));
                return;
            }
            if (!inCard) return;
            if (skip == null) switch (t) {
                case "head", "template", "onevent" -> { if (!self) { skip = t; skipDepth = 1; } return; }
                case "anchor", "do" -> {
                    isDo = t.equals("do");
                    label = new StringBuilder(isDo ? a.getOrDefault("label", a.getOrDefault("type", "")) : "");
                    go = null;
                    postfields.clear();
                    return;
                }
                case "go" -> { if (label != null) go = a; return; }
                case "postfield" -> { if (go != null) postfields.add(new String[]{a.getOrDefault("name", ""), a.getOrDefault("value", "")}); return; }
                case "select" -> { if (!"true".equals(a.get("multiple"))) a.remove("multiple"); }
                default -> { }
            }
            super.start(t, a, self);
        }

        @Override
        void end(String t) {
            if (skip == null && inCard && t.equals("card")) {
                endForm();
                inCard = false;
            } else if (skip == null && inCard && (t.equals("anchor") || t.equals("do")) && label != null) {
                anchor();
            } else if (inCard || skip != null) {
                super.end(t);
            }
        }

        void anchor() {
            String text = collapse(label), href = go == null ? null : go.get("href");
            label = null;
            if (href == null) {  // prev, refresh or noop: an anchor's text stays plain
                if (!isDo) super.text(text);
                return;
            }
            if (text.isEmpty()) text = fileName(href);
            if (!"post".equalsIgnoreCase(go.get("method")) && postfields.isEmpty() && !href.contains("$")) {
                startLink(Map.of("href", href));
                super.text(text);
                endLink();
                return;
            }
            List<String[]> v = new ArrayList<>(List.of(new String[]{"m", go.getOrDefault("method", "get")}, new String[]{"h", href}));
            for (String[] p : postfields) {
                v.add(new String[]{"n", p[0]});
                v.add(new String[]{"v", p[1]});
            }
            flush(false);
            button = Map.of("name", GO, "value", formEncode(v, UTF8));
            buttonText = new StringBuilder(text);
            endButton();
        }
    }
}
