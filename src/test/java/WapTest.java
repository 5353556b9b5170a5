/*
 * Runs the MIDlet against a loopback HttpServer that serves WML decks behind a shared prolog and
 * logs every request with its body, cookie and referer. Tests open decks with load mode 1, then
 * move the focus with key 6 down and key 1 up and press key 8 as FIRE, reading the page's element
 * types, text runs and frames and checking the request log. Helpers return only once a new page
 * object is shown and the tab is not busy. History, the request log and flakyHits carry over from
 * test to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WAP browsing end to end: the MIDlet loads WML decks from a loopback server directly (mode 1),
 * driven by its keys, the TextBox and the select dialog as a user would.
 */
public class WapTest extends MidletHarness {
    /**
     * Prolog and opening wml tag; the handler appends the deck and the closing tag.
     */
    static final String WML = "<?xml version=\"1.0\"?>\n<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" "
            + "\"http://www.wapforum.org/DTD/wml_1.1.xml\">\n<wml>";
    /**
     * Path to card markup; a path missing here gets a 404 unless a branch in the handler answers
     * it.
     */
    static final Map<String, String> decks = new HashMap<>();
    /** What the server received: "METHOD uri body cookie referer". */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    static String base;
    /**
     * Hits on flaky.wml; the first gets a 404, each later one an HTML page.
     */
    static int flakyHits;

    @BeforeClass
    public static void start() throws Exception {
        // Deck a has a template do with prev, two links, an anchor, an image and a card do; it
        // also sets the sid cookie.
        decks.put("/a.wml", "<template><do type=\"prev\" label=\"Back\"><prev/></do></template>"
                + "<card id=\"c1\" title=\"First card\"><p>Hello &amp; welcome<br/><a href=\"b.wml\">To B</a> <a href=\"#c2\">Card two</a>"
                + "<br/><anchor>Anchor<go href=\"b.wml\"/></anchor> <img src=\"pic.png\" alt=\"Pic\"/></p>"
                + "<do type=\"accept\" label=\"Do\"><go href=\"b.wml\"/></do></card><card id=\"c2\" title=\"Second card\"><p>Two</p></card>");
        decks.put("/b.wml", "<card title=\"B\"><p>Deck B <anchor>Prev<prev/></anchor> <anchor>Again<refresh/></anchor></p></card>");
        // Select s starts on Green by its value, m is multiple with 1 ticked, and t's value
        // matches none; the go fills href and postfields from variables and sets v.
        decks.put("/form.wml", "<card title=\"Form\"><p>Name: <input name=\"n\" value=\"x\"/>"
                + "<select name=\"s\" value=\"g\"><option value=\"r\">Red</option><option value=\"g\">Green</option><option value=\"b\">Blue</option></select>"
                + "<select name=\"m\" multiple=\"true\" value=\"1\"><option value=\"1\">One</option><option value=\"2\">Two</option><option value=\"3\">Three</option></select>"
                + "<select name=\"t\"><option value=\"a\">A</option><option value=\"b\">B</option></select>"
                + "<anchor>Send<go href=\"echo?q=$(n)&amp;v=$(v)\" method=\"post\"><postfield name=\"name\" value=\"$(n)\"/>"
                + "<postfield name=\"color\" value=\"$(s)\"/><postfield name=\"multi\" value=\"$(m)\"/><setvar name=\"v\" value=\"set\"/></go></anchor><anchor><go href=\"b.wml\"/></anchor></p></card>");
        // WML timer values are in tenths of a second, so ontimer moves to b.wml after about a
        // second.
        decks.put("/timer.wml", "<card title=\"Wait\" ontimer=\"b.wml\"><timer value=\"10\"/><p>Wait</p></card>");
        decks.put("/forward.wml", "<card onenterforward=\"b.wml\"/>");
        // The handler delays this deck by 1.5 seconds so a stop can catch it in flight.
        decks.put("/slow.wml", "<card title=\"Slow\"><p>Slow</p></card>");
        // Cut off inside a tag, so the deck cannot be parsed.
        decks.put("/broken.wml", "<card title=\"Broken\"><p>Cut <a href=\"b.w");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The whole body is read before answering, so POST bodies appear in the log.
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream body = exchange.getRequestBody()) {
                for (int c; (c = body.read()) != -1; ) {
                    in.write(c);
                }
            }
            // Log line: method, URI with query, body, Cookie and Referer; a missing header shows
            // as null.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + in + " " + exchange.getRequestHeaders().getFirst("Cookie")
                    + " " + exchange.getRequestHeaders().getFirst("Referer"));
            String deck = decks.get(path);
            byte[] out = deck == null ? null : (WML + deck + "</wml>").getBytes("UTF-8");
            String type = "text/vnd.wap.wml";
            if (path.equals("/slow.wml")) {
                sleep(1500);
            } else if (path.equals("/echo")) {
                out = (WML + "<card title=\"Echo\"><p>Got it</p></card></wml>").getBytes("UTF-8");
            } else if (path.equals("/flaky.wml") && flakyHits++ > 0) {
                out = "<html><body><p>Back again</p></body></html>".getBytes("UTF-8");
                type = "text/html";
            } else if (path.equals("/pic.png")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new java.awt.image.BufferedImage(16, 12, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
                out = png.toByteArray();
                type = "image/png";
            } else if (path.equals("/a.wml")) {
                // sid=7 with path=/ covers every path, so later requests to b.wml send it back.
                exchange.getResponseHeaders().add("Set-Cookie", "sid=7; path=/");
            }
            // Content-Type is set only when there is a body; 404s go without it.
            if (out != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            exchange.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out == null ? new byte[0] : out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        startServer();
        startMidlet();
    }

    /**
     * Turns InterruptedException into an AssertionError so the handler and lambdas can sleep
     * without declaring it.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until a page other than before is shown and nothing loads. */
    static BrowserConfig shownAfter(BrowserConfig before) throws InterruptedException {
        // Waits up to 10 seconds for both a new page object and an idle tab.
        waitFor(() -> page() != before && !WebClient.mainScreen.getSelectedTab().isBusy(), 10000);
        idle();
        return page();
    }

    /** Loads an address as a link on a WML page does (load mode 1). */
    static BrowserConfig open(String path) throws InterruptedException {
        BrowserConfig before = page();
        onUi(() -> WebClient.mainScreen.load(base + path, null, 1));
        return shownAfter(before);
    }

    static String text(BrowserConfig page) {
        StringBuilder all = new StringBuilder();
        // Each text run is a char array joined with a leading space, so the result always starts
        // with a space.
        for (Object run : page.charTable) {
            all.append(' ').append((char[]) run);
        }
        return all.toString();
    }

    /** The index of the nth (from 0) element of a type and subtype. */
    static int element(BrowserConfig page, int type, int subtype, int nth) {
        for (int i = 0; i < page.itemCount; i++) {
            // nth counts down only on matches, so nth 0 is the first element with this type and
            // subtype.
            if (page.types[i] == type && page.subtypes[i] == subtype && nth-- == 0) {
                return i;
            }
        }
        throw new AssertionError("no element " + type + "/" + subtype);
    }

    /** Moves the focus to the element with the up and down keys, then presses FIRE. */
    static void press(int index) throws InterruptedException {
        // At most 20 steps; the assertion fails if the element was not reached.
        for (int i = 0; i < 20 && page().focusIndex != index; i++) {
            key(page().focusIndex < index ? 6 : 1);
        }
        assertEquals(index, page().focusIndex);
        key(8);
    }

    static BrowserConfig follow(int index) throws InterruptedException {
        BrowserConfig before = page();
        press(index);
        return shownAfter(before);
    }

    static int count(String request) {
        int n = 0;
        // Copies the synchronized list before iterating, so counting does not race with the server
        // thread appending to it.
        for (String r : new ArrayList<>(requests)) {
            n += r.startsWith(request) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void typedWapAddressOpensTheDeckWithTemplateLinksImageAndDo() throws Exception {
        BrowserConfig before = page();
        onUi(() -> WebClient.mainScreen.runAction((byte) 2));
        waitFor(() -> WebClient.display.getCurrent() instanceof TextBox, 5000);
        TextBox box = (TextBox) WebClient.display.getCurrent();
        // okCommand is read through reflection and invoked with the TextBox, as its soft key would
        // do.
        Field ok = BrowserCanvas.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        onUi(() -> {
            box.setString(base + "/a.wml");
            try {
                WebClient.mainScreen.commandAction((Command) ok.get(WebClient.mainScreen), box);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        BrowserConfig deck = shownAfter(before);
        assertEquals(base + "/a.wml", deck.url);
        assertEquals(1, deck.contentType);
        assertEquals("First card", deck.title);
        // text() adds a leading space, and &amp; shows as a plain &.
        assertTrue(text(deck), text(deck).startsWith(" Hello & welcome To B Card two"));
        // The template's do comes first, then the two links, the anchor, the image and the card's do.
        assertEquals(0, element(deck, 12, 4, 0));
        assertTrue(element(deck, 4, 0, 1) < element(deck, 12, 4, 1) && element(deck, 12, 4, 1) < element(deck, 4, 6, 0));
        assertTrue(element(deck, 4, 6, 0) < element(deck, 12, 4, 2));
        waitFor(() -> deck.images.size() > 0 && deck.images.elementAt(0) != null, 5000);
        // Once the image arrives, its element takes the PNG's height of 12.
        assertEquals(12, deck.heights[element(deck, 4, 6, 0)]);
    }

    @Test
    public void linksCardsAnchorsDoAndPrevFollowTheirTargets() throws Exception {
        // The second type 4 link is Card two, a jump within the same deck.
        BrowserConfig a = open("/a.wml");
        assertEquals("Second card", follow(element(a, 4, 0, 1)).title);
        // Key 55 goes back to card one.
        key(55);
        // The link to B sends the cookie a.wml set and a.wml as referer; B's prev anchor leads back to a.wml, whose
        // anchor (after the template's do) and card do both go to B.
        BrowserConfig b = follow(element(a, 4, 0, 0));
        assertEquals("B", b.title);
        assertTrue(requests.get(requests.size() - 1).endsWith(" sid=7 " + base + "/a.wml"));
        assertEquals(base + "/a.wml", follow(element(b, 12, 4, 0)).url);
        assertEquals("B", follow(element(page(), 12, 4, 1)).title);
        key(55);
        // On a.wml the type 12 subtype 4 elements are the template do, the anchor and the card do;
        // index 2 is the card do.
        BrowserConfig again = follow(element(page(), 12, 4, 2));
        assertEquals("B", again.title);
        // B's anchor with a refresh and no go asks for B again.
        int fetched = count("GET /b.wml");
        // Index 1 on B is the Again anchor with refresh.
        assertEquals("B", follow(element(again, 12, 4, 1)).title);
        assertEquals(fetched + 1, count("GET /b.wml"));
    }

    @Test
    public void inputAndSelectsFillTheGoPostfieldsAndHref() throws Exception {
        BrowserConfig form = open("/form.wml");
        // A select whose value matches no option starts on its first one, and the anchor with no
        // text after Send is not shown under Send's label.
        assertEquals(0, ((Frame) form.frames.elementAt(form.frameIndex[element(form, 12, 14, 2)])).buffer[0]);
        assertEquals(form.itemCount - 1, element(form, 12, 4, 0));
        press(element(form, 12, 0, 0));
        waitFor(() -> WebClient.display.getCurrent() instanceof TextBox, 5000);
        TextBox box = (TextBox) WebClient.display.getCurrent();
        onUi(() -> {
            box.setString("Jo Doe");
            // editCommand stores the typed text in input n.
            WebClient.mainScreen.commandAction(WebClient.mainScreen.editCommand, box);
        });
        // The select dialog opens on the chosen option: one down is Blue.
        press(element(form, 12, 14, 0));
        // The tab's depth is 9 while the select dialog is open and 0 once it is confirmed.
        assertEquals(9, tab().depth);
        keys(6, 8);
        assertEquals(0, tab().depth);
        // In the multiple select dialog One is ticked already; tick Two and confirm.
        press(element(form, 12, 14, 1));
        keys(6, 6, 8, -6);
        assertEquals(0, tab().depth);
        assertEquals("Echo", follow(element(form, 12, 4, 0)).title);
        // The query escapes the space as %20 and the body as +; the multiple select sends 1;2 with
        // ; as %3B, and v=set shows setvar ran before the href was filled.
        assertTrue(requests.get(requests.size() - 1).startsWith("POST /echo?q=Jo%20Doe&v=set name=Jo+Doe&color=b&multi=1%3B2 "));
    }

    @Test
    public void timerAndEnterForwardRedirect() throws Exception {
        BrowserConfig waiting = open("/timer.wml");
        assertEquals("Wait", waiting.title);
        // The timer fires without any key and shows B.
        assertEquals("B", shownAfter(waiting).title);
        open("/forward.wml");
        waitFor(() -> page().url.endsWith("/b.wml"), 5000);
        // forward.wml stays in history just before b.wml although it redirected at once.
        assertEquals(base + "/forward.wml", ((BrowserConfig) tab().items.elementAt(tab().items.size() - 2)).url);
    }

    /** A right swipe goes back and a left one forward. */
    static void swipe(boolean right) throws InterruptedException {
        int y = BrowserCanvas.contentBounds[0] / 2;
        int from = right ? BrowserCanvas.contentRight / 8 : BrowserCanvas.contentRight * 7 / 8;
        onUi(() -> WebClient.mainScreen.pointerPressed(from, y));
        for (int step = 1; step <= 4; step++) {
            // Four drag steps of a fifth of the width each cross 80% of it; for example width 240
            // moved right from 30 reaches 222.
            int x = from + (right ? 1 : -1) * step * BrowserCanvas.contentRight / 5;
            sleep(50);
            onUi(() -> WebClient.mainScreen.pointerDragged(x, y));
        }
        onUi(() -> WebClient.mainScreen.pointerReleased(from, y + 30));
        // touchMode is reset after the swipe so it does not carry into later steps.
        Utils.touchMode = false;
        idle();
    }

    @Test
    public void backAndForwardByKeysHistorySoftKeyAndSwipe() throws Exception {
        BrowserConfig a = open("/a.wml");
        BrowserConfig b = open("/b.wml");
        // No back, forward or swipe below may fetch again; the unchanged request count shows those
        // pages come from history.
        int sent = requests.size();
        key(55);
        assertEquals(a, page());
        key(57);
        assertEquals(b, page());
        // After going forward the right soft key is the history command, and key -7 then goes
        // back.
        assertEquals(WebClient.mainScreen.historyCommand, tab().rightCommand);
        key(-7);
        assertEquals(a, page());
        swipe(false);
        assertEquals(b, page());
        swipe(true);
        assertEquals(a, page());
        assertEquals(sent, requests.size());
        // A page opened in a full history after going back drops only the forward entries.
        for (int i = 0; i < 6; i++) {
            open(i % 2 == 0 ? "/a.wml" : "/b.wml");
        }
        Object oldest = tab().items.elementAt(0);
        // With six entries, three backs and one new page leave the three older ones plus the new
        // one, four in all, and the oldest stays first.
        keys(55, 55, 55);
        open("/b.wml");
        assertEquals(4, tab().items.size());
        assertEquals(oldest, tab().items.elementAt(0));
    }

    @Test
    public void reloadFetchesThePageAgainAndStopCancelsALoad() throws Exception {
        BrowserConfig a = open("/a.wml");
        int pages = tab().items.size();
        int fetched = count("GET /a.wml");
        // Key 42 reloads: the same address, one more GET of a.wml, and no new history entry.
        key(42);
        BrowserConfig reloaded = shownAfter(a);
        assertEquals(a.url, reloaded.url);
        assertEquals(pages, tab().items.size());
        assertEquals(fetched + 1, count("GET /a.wml"));
        onUi(() -> WebClient.mainScreen.load(base + "/slow.wml", null, 1));
        // Waits until the server has the slow request and the tab is busy, so key -7 stops a load
        // in flight.
        waitFor(() -> count("GET /slow.wml") > 0 && tab().isBusy(), 5000);
        key(-7);
        assertFalse(tab().isBusy());
        // Sleeps past the server's 1.5-second delay; the late answer is dropped and the reloaded
        // page stays.
        sleep(2000);
        assertEquals(reloaded, page());
    }

    @Test
    public void missingPageAndBrokenDeckShowTheErrorDeckWhoseLinkRetries() throws Exception {
        // The cut-off deck shows message 23.
        assertTrue(text(open("/broken.wml")).contains(WebClient.messages[23]));
        // The first flaky hit gets a 404; the error deck keeps the requested address.
        BrowserConfig error = open("/flaky.wml");
        assertEquals(base + "/flaky.wml", error.url);
        assertTrue(text(error), text(error).contains("HTTP 404"));
        // The link switches the access point and asks again, through the transcoding server.
        assertTrue(text(follow(element(error, 4, 0, 0))).contains("Back again"));
    }
}
