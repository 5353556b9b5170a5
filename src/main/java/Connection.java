import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * One request on a background thread. Mode 1 fetches a WAP deck itself and parses it as WML;
 * mode 0 sends the request to the transcoding server (the application property wc_server) and
 * reads its message stream. The page is added to the tab when it is read; a failure shows the
 * error deck instead. Load mode 5 is the first-start query: it only refreshes the start page.
 */
public final class Connection implements Runnable {
    static final String[] userAgents = {"WebClient/1.0 (MIDP-2.0; CLDC-1.1)", "Mozilla/5.0 (MIDP-2.0; CLDC-1.1) WebClient/1.0",
            "Nokia6300/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.1"};
    /** The kind of access point; 1 leaves the switch link off the error deck. */
    static int accessPointType;
    /**
     * Path to value. Only the paths go with the next server request, and the marks are cleared
     * then.
     */
    private static Hashtable marks = new Hashtable();

    /** The card asked for, the fragment of the address. */
    String cardName;
    /** The page's address; after parsing, where a timer or onenterforward leads ("secs;url"). */
    String url;
    String title;
    boolean hasTimer;
    boolean isForward;
    /** The method of the follow-up request of a timer or onenterforward (1 = POST). */
    int followMethod;
    String[] followNames;
    String[] followValues;
    /** Addresses to fetch once the page is read. */
    Vector items;
    int lastStatus;
    /** 0 once cancelled: the loaders stop reading. */
    int status = 1;
    int state = 1;
    /** The page the request came from. */
    BrowserConfig location;

    private final BrowserCanvas canvas;
    private final Display2 tab;
    private BrowserConfig page;
    /** On a reload, the page shown until the new one is read. */
    private BrowserConfig replaced;
    private final byte method;
    private final String[] names;
    private final String[] values;
    private final String[] headerNames;
    private final String[] headerValues;
    private final String[] referer;
    private final byte mode;
    private final int loadMode;
    private final String target;
    private HttpConnection http;
    private boolean done;
    private long lastShown;

    public Connection(BrowserCanvas canvas, Display2 tab, BrowserConfig page, String url, byte method, String[] names, String[] values,
            String[] headerNames, String[] headerValues, String[] referer, byte mode, BrowserConfig from) {
        this(canvas, tab, page, url, method, names, values, headerNames, headerValues, referer, mode, from, 0);
    }

    public Connection(BrowserCanvas canvas, Display2 tab, BrowserConfig page, String url, byte method, String[] names, String[] values,
            String[] headerNames, String[] headerValues, String[] referer, byte mode, BrowserConfig from, int loadMode) {
        this.canvas = canvas;
        this.tab = tab;
        this.page = page;
        this.method = method;
        this.names = names;
        this.values = values;
        this.headerNames = headerNames;
        this.headerValues = headerValues;
        this.referer = referer;
        this.mode = mode;
        this.location = from;
        this.loadMode = loadMode;
        // A deck's element with no task of its own (an anchor with a refresh) asks for the deck again.
        if (url == null && mode == 1 && from != null) {
            url = from.url;
        }
        // An address typed without a scheme is taken as http; "command/" paths go to the server.
        if (url != null && url.indexOf("://") == -1 && !url.startsWith("command/")) {
            url = "http://" + url;
        }
        this.target = url;
        this.url = url;
        // On a reload the old page stays shown and the load goes into a fresh page. The directive
        // is kept so auto-refresh still applies.
        if (tab.items != null && tab.items.contains(page)) {
            this.replaced = page;
            this.page = new BrowserConfig();
            this.page.directive = page.directive;
        }
    }

    /** Reads the connection state Utils.saveSettings writes after the input lists. */
    static void loadState(DataInputStream in) throws IOException {
        // This read order must match what Utils.saveSettings writes: the long, then the UTF
        // string.
        Utils.lastUpdateCheck = in.readLong();
        BrowserCanvas.sessionToken = in.readUTF();
    }

    /** Marks a path; the marks go with the next request to the server. */
    static void markPath(String path, int value) {
        marks.put(path, String.valueOf(value));
    }

    /** The body of a plain GET, for images the page names. */
    static byte[] fetch(String address) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(address);
        try {
            c.setRequestProperty("User-Agent", userAgents[Utils.uaOption]);
            // Any answer but 200 fails, redirects included. This fetch does not follow them.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            return readAll(c.openInputStream());
        } finally {
            // The connection is closed even when reading the body throws.
            c.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[2048];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        // readAll closes the stream it was given.
        in.close();
        return out.toByteArray();
    }

    final void start() {
        new Thread(this).start();
    }

    public final void run() {
        // The first-start query runs without touching the tab's state or title.
        if (this.loadMode != 5) {
            this.tab.setState(1);
            show(0, 0);
        }
        int code = 0;
        String message = null;
        InputStream in = null;
        try {
            String address = this.target;
            // Only a deck splits off the card name. The server gets the whole address, fragment
            // included.
            int hash = address == null ? -1 : address.indexOf('#');
            if (hash != -1 && this.mode == 1) {
                this.cardName = address.substring(hash + 1);
                address = address.substring(0, hash);
            }
            // The request is kept on the page before it is sent, so a failed page can still be
            // reloaded.
            keepRequest();
            in = this.mode == 1 ? openDeck(address) : openServer();
            // Checked after connecting, since cancel() may have come while it blocked.
            if (in != null && this.status != 0) {
                if (this.loadMode != 5) {
                    this.tab.setState(3);
                }
                show(1, 0);
                read(in, this.mode == 1);
                // A deck that gave nothing to show and leads nowhere could not be read.
                if (this.mode == 1 && this.status != 0 && this.page.itemCount == 0 && !this.hasTimer && !this.isForward) {
                    code = 3;
                    message = WebClient.messages[23];
                }
            } else if (in == null) {
                code = this.lastStatus;
                message = "HTTP " + code;
            }
        } catch (Throwable e) {
            code = 2;
            message = e.getMessage();
        } finally {
            close(in);
        }
        // A cancelled request leaves the tab as it is: no error deck and no finish().
        if (this.status == 0) {
            return;
        }
        if (this.loadMode == 5) {
            this.done = true;
            this.canvas.getStartPage(true);
            // Only the first start's splash waits for the query; a later daily check leaves the screen be.
            if (WebClient.instance.screen.current != -1) {
                this.canvas.showSplashStep(4);
            }
            return;
        }
        if (code != 0) {
            showError(code, message);
        }
        finish();
    }

    private void keepRequest() {
        BrowserConfig p = this.page;
        p.setUrl(this.target);
        p.requestUrl = this.target;
        p.requestMethod = this.method;
        p.postNames = this.names;
        p.postValues = this.values;
        p.headerNames = this.headerNames;
        p.headerValues = this.headerValues;
        p.refererArgs = this.referer;
        p.requestMode = this.mode;
        p.contentType = this.mode;
        p.mode = this.mode;
    }

    /** Fetches a deck, following redirects; null when the answer is an HTTP error. */
    private InputStream openDeck(String address) throws IOException {
        // A POST sends the pairs as the body. A GET appends them to the query, e.g. "a/b?x=1"
        // becomes "a/b?x=1&q=v".
        String body = this.method == 1 ? form(this.names, this.values, null) : null;
        if (this.method != 1 && this.names != null && this.names.length > 0) {
            address += (address.indexOf('?') == -1 ? "?" : "&") + form(this.names, this.values, null);
        }
        // At most five hops, then the load fails with "redirect".
        for (int hops = 0; hops < 5; hops++) {
            // Spaces are escaped on every hop, since a Location header can contain them too.
            address = spaces(address);
            HttpConnection c = (HttpConnection) Connector.open(address);
            this.http = c;
            String host = UrlUtils.splitUrl(address)[0];
            c.setRequestProperty("User-Agent", userAgents[Utils.uaOption]);
            c.setRequestProperty("Accept", "text/vnd.wap.wml, text/xml, application/xml, */*");
            String cookie = this.canvas.settings.cookieFor(host);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            // As for the server: only a web page is a referer, a built-in page (ext:...) is not.
            if (this.referer != null && this.referer[0] != null && this.referer[0].startsWith("http")) {
                c.setRequestProperty("Referer", this.referer[0]);
            }
            for (int i = 0; this.headerNames != null && i < this.headerNames.length; i++) {
                c.setRequestProperty(this.headerNames[i], this.headerValues[i]);
            }
            if (body != null) {
                send(c, body);
            }
            int status = c.getResponseCode();
            // Headers are read by index until a null key. Cookies are stored from redirect answers
            // as well.
            for (int i = 0; c.getHeaderFieldKey(i) != null; i++) {
                if ("set-cookie".equals(c.getHeaderFieldKey(i).toLowerCase())) {
                    this.canvas.settings.store(host, c.getHeaderField(i));
                }
            }
            String next = c.getHeaderField("Location");
            // A 3xx without a Location is not followed; its body is read as the deck.
            if (status >= 300 && status < 400 && next != null) {
                address = UrlUtils.resolveUrl(address, next);
                // The page address follows the redirect so relative links resolve against it.
                // requestUrl keeps the first address.
                this.page.setUrl(address);
                // The body is dropped, so the next hop goes without one, as a GET.
                body = null;
                c.close();
                continue;
            }
            if (status >= 400) {
                this.lastStatus = status;
                return null;
            }
            return c.openInputStream();
        }
        throw new IOException("redirect");
    }

    /** Sends the request to the transcoding server; null when it answers with an HTTP error. */
    private InputStream openServer() throws IOException {
        // The server's address comes from the application's descriptor. Without it, every mode 0
        // load fails.
        String server = WebClient.instance.getAppProperty("wc_server");
        if (server == null) {
            throw new IOException("wc_server");
        }
        StringBuffer body = new StringBuffer();
        // param() writes nothing for a null value, so absent fields are simply left out.
        param(body, "url", this.target);
        param(body, "method", this.method == 1 ? "POST" : "GET");
        body.append(form(this.names, this.values, "f"));
        body.append(form(this.headerNames, this.headerValues, "h"));
        if (this.referer != null) {
            // Only a web page is a referer; built-in pages (ext:...) are not.
            param(body, "ref", this.referer[0] != null && this.referer[0].startsWith("http") ? this.referer[0] : null);
            param(body, "enc", this.referer[1]);
            param(body, "cs", this.referer[2]);
        }
        param(body, "sw", String.valueOf(BrowserCanvas.contentRight));
        param(body, "sh", String.valueOf(BrowserCanvas.screenHeight));
        param(body, "ua", userAgents[Utils.uaOption]);
        param(body, "img", String.valueOf(Utils.imageSetting));
        param(body, "ver", String.valueOf(BrowserCanvas.storedVersion));
        param(body, "ch", BrowserCanvas.channelCode);
        param(body, "sid", BrowserCanvas.sessionToken);
        for (java.util.Enumeration paths = marks.keys(); paths.hasMoreElements(); ) {
            param(body, "mark", (String) paths.nextElement());
        }
        // The marks are cleared before the request goes out, so they are lost if it fails.
        marks.clear();
        HttpConnection c = (HttpConnection) Connector.open(server);
        this.http = c;
        // param() starts each pair with '&', so the first one is dropped. "method" is always
        // written, so the body is never empty.
        send(c, body.toString().substring(1));
        int status = c.getResponseCode();
        String session = c.getHeaderField("X-Session");
        // A new session token is saved at once, so it survives even if this load fails.
        if (session != null && !session.equals(BrowserCanvas.sessionToken)) {
            BrowserCanvas.sessionToken = session;
            Utils.saveSettings();
        }
        // The server's answers are not followed: anything but 200 is an error.
        if (status != HttpConnection.HTTP_OK) {
            this.lastStatus = status;
            return null;
        }
        return c.openInputStream();
    }

    private static void send(HttpConnection c, String body) throws IOException {
        byte[] bytes = Utils.toBytes(body);
        c.setRequestMethod(HttpConnection.POST);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The length is counted in encoded bytes, not characters.
        c.setRequestProperty("Content-Length", String.valueOf(bytes.length));
        OutputStream out = c.openOutputStream();
        out.write(bytes);
        out.close();
    }

    private static void param(StringBuffer body, String name, String value) {
        if (value != null) {
            // Only the value is escaped; names are written as given.
            body.append('&').append(name).append('=').append(UrlUtils.escape(value));
        }
    }

    /** Form-encodes pairs; with a prefix p each pair goes as pn=name&pv=value. */
    private static String form(String[] names, String[] values, String prefix) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; names != null && i < names.length; i++) {
            if (prefix == null) {
                out.append(i > 0 ? "&" : "").append(UrlUtils.escape(names[i])).append('=').append(UrlUtils.escape(values[i]));
            } else {
                param(out, prefix + "n", names[i]);
                param(out, prefix + "v", values[i]);
            }
        }
        return out.toString();
    }

    private static String spaces(String address) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            // Only spaces are escaped; every other character is kept as it is.
            out.append(c == ' ' ? "%20" : String.valueOf(c));
        }
        return out.toString();
    }

    /**
     * Reads a deck (wml) or the server's message stream into the page. A deck that names images
     * has them fetched while it is read (Connection.prefetch, flush) and is laid out once more, so
     * that each image gets its own size.
     */
    private void read(InputStream in, boolean wml) throws IOException {
        // A deck is read whole so that it can be parsed a second time.
        byte[] deck = wml ? readAll(in) : null;
        parse(wml ? new ByteArrayInputStream(deck) : in, wml);
        // items is set only when the first pass asked for images. The second pass finds them
        // cached and sizes their boxes from them.
        if (this.items != null && this.status != 0) {
            // Cleared so the second pass collects its own list.
            this.items = null;
            Hashtable variables = this.page.variables;
            this.page.reset(true);
            // The variables survive reset(true), so the second pass sees the values the first one
            // set.
            this.page.variables = variables;
            parse(new ByteArrayInputStream(deck), true);
            // The canvas forgets its images when the page is shown; the page keeps them.
            for (int slot = 0; slot < this.page.imageUrls.size(); slot++) {
                Image image = this.canvas.getImage((String) this.page.imageUrls.elementAt(slot));
                if (image != null) {
                    this.page.images.setElementAt(image, slot);
                }
            }
        }
    }

    private void parse(InputStream in, boolean wml) {
        // Kind 0 only counts position for the loader's progress; it sets no limit.
        BufferedSource source = new BufferedSource((byte) 0, in);
        DataInputStream data = new DataInputStream(source);
        WmlDocumentLoader loader = new WmlDocumentLoader(this.canvas, this.tab, this.page, data, source);
        loader.pageState = this;
        if (wml) {
            loader.parseDocument();
        } else {
            loader.processMessages();
        }
        // release() commits whatever the loader wrote last.
        loader.release();
    }

    /** Replaces the page with the error deck: the code, the message and a link to try again. */
    private void showError(int code, String message) {
        // The half-read page is dropped before the error deck is built in its place.
        this.page.reset(true);
        StringBuffer text = new StringBuffer();
        String m = message == null ? "" : message;
        for (int i = 0; i < m.length(); i++) {
            char c = m.charAt(i);
            // The message is escaped so it cannot break the markup of the error deck.
            text.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : String.valueOf(c));
        }
        // The failed page's timer or onenterforward must not run from the error deck.
        this.hasTimer = this.isForward = false;
        this.cardName = null;
        parse(WmlPageBuilder.errWML(code, text.toString(), this.target), true);
        // Parsing the error deck may change the content type; it is set back to the request's
        // mode.
        this.page.contentType = this.mode;
    }

    /** Shows the page in the tab and follows a timer, onenterforward or auto-refresh. */
    private void finish() {
        if (this.status == 0) {
            return;
        }
        // From here on cancel() does nothing.
        this.done = true;
        this.page.scrollY = 0;
        this.page.stateFlags |= 2;
        // replaced is set only on a reload. The new page then takes the old page's place in the
        // tab.
        int slot = this.tab.items == null ? -1 : this.tab.items.indexOf(this.replaced);
        if (slot != -1) {
            this.tab.items.setElementAt(this.page, slot);
        } else if (this.tab.items != null) {
            this.tab.addItem(this.page);
        }
        this.tab.setState(0);
        this.canvas.markDirty();
        if (this.isForward && this.url != null) {
            follow(this.url);
        } else if (this.hasTimer && this.url != null) {
            int semicolon = this.url.indexOf(';');
            int seconds = semicolon == -1 ? 0 : Utils.parseInt(this.url.substring(0, semicolon));
            later(seconds, this.url.substring(semicolon + 1), false);
        } else if (this.page.directive != null && this.page.directive.startsWith("t:arf:")) {
            // For example, "t:arf:30;..." reloads the page after 30 seconds.
            later(Utils.parseInt(Utils.split(this.page.directive.substring(6), ";")[0]), null, true);
        }
    }

    /** After seconds, if the page still shows: follows address, or reloads the page. */
    private void later(int seconds, final String address, final boolean reload) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // One-shot: the timer is cancelled from its own task so its thread ends.
                timer.cancel();
                // Nothing happens if the user has moved to another page or a load is running.
                if (tab.currentItem() == page && !tab.isBusy() && tab.items != null) {
                    if (reload) {
                        canvas.openPage(page);
                    } else {
                        follow(address);
                    }
                }
            }
        }, Math.max(seconds, 0) * 1000L + 1);
    }

    private void follow(String address) {
        BrowserConfig next = new BrowserConfig();
        next.contentType = 1;
        // The follow-up is always loaded as a deck, with this page as its referer.
        Connection c = new Connection(this.canvas, this.tab, next, address, (byte) this.followMethod, this.followNames, this.followValues,
                null, null, new String[]{this.page.url, "", ""}, (byte) 1, this.page);
        // Registered with the tab before it starts, so the tab can cancel it.
        this.tab.setPendingTask(c);
        c.start();
    }

    private void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
            if (this.http != null) {
                this.http.close();
            }
        } catch (IOException e) {
        }
    }

    /** Stops the request; a request already finished is left alone. */
    final void cancel() {
        if (this.done) {
            return;
        }
        this.status = 0;
        this.state = 0;
        // Closing the connection from another thread ends a read that run() is blocked in.
        close(null);
    }

    /** The loaders' stages: 99 on a stop, 60 once the page is laid out. */
    final void setState(int progress, int stage) {
        this.lastStatus = progress;
        show(stage, Math.min(progress, 99));
    }

    final void setProgress(int progress, int stage) {
        show(stage, progress);
    }

    final void reportProgress(int position, int amount, int total, int stage, int kind) {
        // For example, 512 of 2048 bytes shows 25%. An unknown total shows 0%.
        show(stage, total > 0 ? Math.min(99, Math.abs(amount) * 100 / total) : 0);
    }

    /** Shows a stage of WebClient.loadingMessages in the bottom bar, at most five times a second. */
    private void show(int stage, int percent) {
        long now = System.currentTimeMillis();
        // Updates within 200 ms are dropped, except at 0% so each new stage shows at once.
        if (this.loadMode == 5 || this.status == 0 || now - this.lastShown < 200 && percent != 0) {
            return;
        }
        this.lastShown = now;
        this.tab.title = WebClient.loadingMessages[stage % WebClient.loadingMessages.length] + " " + percent + "%";
        this.tab.markDirty(8);
    }

    /** Fetches the images and links kept by prefetch and addLink into the canvas's image cache. */
    final void flush() {
        // The status is checked before each address, so a cancel stops the fetching.
        for (int i = 0; this.items != null && i < this.items.size() && this.status != 0; i++) {
            String address = (String) this.items.elementAt(i);
            try {
                // An address queued twice is fetched once.
                if (this.canvas.getImage(address) != null) {
                    continue;
                }
                byte[] data = fetch(address);
                this.canvas.cacheImage(address, Image.createImage(data, 0, data.length));
            } catch (Throwable e) {
            }
        }
    }

    final void addLink(String address) {
        prefetch(address);
    }

    final void prefetch(String address) {
        if (this.items == null) {
            this.items = new Vector();
        }
        this.items.addElement(address);
    }
}
