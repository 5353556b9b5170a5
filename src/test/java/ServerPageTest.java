/*
 * Drives the MIDlet against a loopback HttpServer that serves fixed HTML and WML pages, one
 * generated PNG, and echo pages that write the request's method, URI, body and Cookie header back
 * as page text. Each test acts as a user would: screen runs a canvas action and returns the dialog
 * it opens, command and press fire a dialog's soft-key command, focus walks the focus with the
 * arrow keys, and go or load return only once the tab holds a new page object. The MIDlet, its tab
 * and its cookies are shared by all tests, so most tests begin by typing a fresh address. The
 * opened list collects the addresses the MIDlet hands to the phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Web pages through the transcoding stand-in, each driven through the MIDlet. */
public class ServerPageTest extends MidletHarness {
    /**
     * Base address of the loopback server, set once the server has bound its port.
     */
    static String site;
    /**
     * Request path to page source; a path missing here gets an empty body and so a 404, unless a
     * branch in the handler fills the body.
     */
    static final Map<String, String> pages = new HashMap<>();
    /**
     * Counts each fetch of /clock.wml, so the auto-refresh test can see reloads arrive and time
     * them.
     */
    static final AtomicInteger deckHits = new AtomicInteger();
    /** What the MIDlet asked the phone to open (MicroEmulator reports each platformRequest). */
    static final List<String> opened = new CopyOnWriteArrayList<>();
    /**
     * Label of the confirm command on the MIDlet's dialogs; command() finds commands by label, so
     * this must equal the label the MIDlet sets.
     */
    static final String OK = WebClient.softKeyLabels[5];

    /**
     * The server is started and site recorded before startServer and startMidlet run, and the
     * message listener is added before the MIDlet starts, so every phone request made later is
     * captured.
     */
    @BeforeClass
    public static void start() throws Exception {
        // One page with a link, two images wider than the screen, a list item and a GET form, so
        // it serves the link, image, zoom, download and GET tests.
        pages.put("/index.html", "<title>Index</title><p>Hello world.</p><a href='two.html'>Second</a><br>"
                + "<img src='wide.png' alt='wide'><img src='guard.png' alt='guarded'><ul><li>first</li></ul>"
                + "<form action='echo'><input name='q' value='abc'><input type='submit' value='Go'></form>");
        pages.put("/two.html", "<title>Two</title><p>Page two</p>");
        // Every input kind the POST test checks: text, password, hidden, a ticked checkbox, a
        // radio group, a select, a textarea and a named submit, which is itself sent as go=Send.
        pages.put("/form.html", "<title>Form</title><form action='echo' method='post'><input name='n' value='a'>"
                + "<input type='password' name='pw' value='s'><input type='hidden' name='h' value='hv'>"
                + "<input type='checkbox' name='c' value='cv' checked><input type='radio' name='r' value='r1'>"
                + "<input type='radio' name='r' value='r2' checked><select name='s'><option value='s1'>One"
                + "<option value='s2' selected>Two</select><textarea name='t'>tx</textarea>"
                + "<input type='submit' name='go' value='Send'></form>");
        pages.put("/deck.html", "<title>Deck</title><a href='deck.wml'>deck</a>");
        // Card two's go uses both $(name) and the short $c form, so the echo shows both
        // substitutions in the query and the body.
        pages.put("/deck.wml", "<?xml version='1.0'?><wml><card id='one' title='One'><p>Card one <a href='#two'>next</a></p></card>"
                + "<card id='two' title='Two'><p>Name <input name='name'/><select name='c'><option value='r'>Red</option>"
                + "<option value='b'>Blue</option></select><anchor>Send<go href='echo?from=$(name)' method='post'>"
                + "<postfield name='n' value='$(name)'/><postfield name='c' value='$c'/></go></anchor></p></card></wml>");
        // Links the browser hands to the phone instead of fetching: a tel link, a wtai call whose
        // number is opened as tel:12345, and an ext link whose part after || is the address
        // opened.
        pages.put("/phone.html", "<title>Phone</title><a href='tel:5551234'>call</a> <a href='wtai://wp/mc;12345'>wtai</a>"
                + " <a href='ext:dwbywap:f.jar||http://dl.example/f.jar'>jar</a>");
        // A 400x100 PNG, width four times height, so the fitted sizes in the image tests follow
        // from the width alone.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port; it is read back below to build site.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Paths ending in .wml are served as WML and all others as HTML, unless a branch below
            // changes the type.
            String path = ex.getRequestURI().getPath(), type = path.endsWith(".wml") ? "text/vnd.wap.wml" : "text/html";
            byte[] body = pages.containsKey(path) ? pages.get(path).getBytes("UTF-8") : new byte[0];
            // Every .png path gets the same image, except guard.png requested with a Referer,
            // which keeps an empty body and so ends as a 404.
            if (path.endsWith(".png") && !(path.equals("/guard.png") && ex.getRequestHeaders().containsKey("Referer"))) {
                type = "image/png";  // guard.png refuses requests with a Referer, as the stand-in sends
                body = png.toByteArray();
            } else if (path.equals("/echo") || path.equals("/ck") || path.equals("/setck")) {
                // The \A delimiter makes next() return the whole request body as one token; for an
                // empty body hasNext is false, so GET echoes show body= with nothing after it.
                Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
                // /setck hands out the server cookie sid=42, which /ck later echoes back.
                if (path.equals("/setck")) {
                    ex.getResponseHeaders().add("Set-Cookie", "sid=42");
                }
                // getFirst returns null when no Cookie header came, which the tests read as
                // cookie=null.
                body = ("<title>Echo</title><p>" + ex.getRequestMethod() + " " + ex.getRequestURI() + " body=" + (in.hasNext() ? in.next() : "")
                        + " cookie=" + ex.getRequestHeaders().getFirst("Cookie") + "</p>").getBytes("UTF-8");
            } else if (path.equals("/clock.wml")) {
                // The clock deck's text changes on every hit and it sets w=1, so both WML cookies
                // and reloads can be checked on it.
                type = "text/vnd.wap.wml";
                ex.getResponseHeaders().add("Set-Cookie", "w=1");
                body = ("<?xml version='1.0'?><wml><card title='Clock'><p>hit " + deckHits.incrementAndGet() + "</p></card></wml>").getBytes("UTF-8");
            }
            ex.getResponseHeaders().set("Content-Type", type);
            // An empty body means 404, and -1 tells HttpServer no body follows; otherwise the
            // exact length is declared.
            ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        // The message text ends with the requested address after its last space; only that last
        // word is kept.
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> opened.add(text.substring(text.lastIndexOf(' ') + 1)));
        startServer();
        startMidlet();
    }

    /** Runs r on the event thread and waits until the tab shows a new page. */
    static void go(Runnable r) throws Exception {
        // The page object is compared, not its address, so reloading the same address counts as
        // long as it yields a new object.
        BrowserConfig before = page();
        onUi(r);
        waitFor(() -> page() != before, 40000);
        idle();
    }

    /** Presses a key that loads a page. */
    static void load(int key) throws Exception {
        go(() -> {
            WebClient.mainScreen.keyPressed(key);
            WebClient.mainScreen.keyReleased(key);
        });
    }

    /** Runs a canvas action and returns the screen it opens. */
    static Displayable screen(int action) throws Exception {
        // If an alert from an earlier step were still current, the wait below would return at once
        // and hand back the alert instead of the new dialog.
        waitFor(() -> WebClient.display.getCurrent() == WebClient.mainScreen, 5000);  // an alert has gone
        onUi(() -> WebClient.mainScreen.runAction((byte) action));
        waitFor(() -> WebClient.display.getCurrent() != WebClient.mainScreen, 5000);
        return WebClient.display.getCurrent();
    }

    /** The press of the command of a screen that has this label, as its soft key does it. */
    static Runnable command(Displayable screen, String label) throws Exception {
        // Both the command list and the listener are read through reflection; the listener is then
        // called with the matching command, so the MIDlet's own handling runs.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        CommandListener l = (CommandListener) listener.invoke(screen);
        // The first command whose label matches is used; a screen without that label fails with
        // AssertionError.
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                // Nothing is pressed yet: callers hand this Runnable to onUi or go so the press
                // runs on the event thread.
                return () -> l.commandAction((Command) c, screen);
            }
        }
        throw new AssertionError("no command " + label);
    }

    static void press(Displayable screen, String label) throws Exception {
        onUi(command(screen, label));
    }

    /** Types an address in the URL box (action 2) and waits for its page. */
    static void type(String url) throws Exception {
        // Fails with ClassCastException if the action opens anything other than a TextBox.
        TextBox box = (TextBox) screen(2);
        box.setString(url);
        go(command(box, OK));
    }

    /** The text of the page's text runs and links, without spaces. */
    static String text() {
        // Spaces are dropped so the assertions do not depend on how the text is split into runs.
        return WebClient.mainScreen.getActiveTab().getItemText(page(), 2).replace(" ", "");
    }

    /** Moves the focus with the down and up keys to the n-th element of a type (n < 0: from the end). */
    static void focus(int type, int n) throws Exception {
        // Indexes of all items of this type in page order; n counts only among them, so n = -1
        // picks the last, such as a form's closing submit button.
        Vector<Integer> of = new Vector<>();
        for (int i = 0; i < page().itemCount; i++) {
            if (page().types[i] == type) {
                of.add(i);
            }
        }
        int target = of.get(n < 0 ? of.size() + n : n);
        // One key per step toward the target, at most 40; the index is read again after each
        // press, and the assertion fails if the target is never reached.
        for (int k = 0; k < 40 && page().focusIndex != target; k++) {
            key(page().focusIndex < target ? 6 : 1);
        }
        assertEquals(target, page().focusIndex);
    }

    /** The image of the page's slot as the server sent it. */
    static BufferedImage image(int slot) throws Exception {
        // A slot holds bytes when the server sent the image and an address string when it did not,
        // as slot 1 shows in the first test; this cast works only for the first case.
        return ImageIO.read(new ByteArrayInputStream((byte[]) page().imageSources.elementAt(slot)));
    }

    @Test
    public void typedAddressShowsThePageAndItsLinkIsFollowed() throws Exception {
        // Starts from an empty image cache so the image slots reflect this load.
        WebClient.mainScreen.clearImageCache();
        type(site + "/index.html");
        assertEquals("Index", page().title);
        // Text runs and link labels join in page order: the paragraph, the Second link, and last
        // the list item.
        assertTrue(text(), text().startsWith("Helloworld.Second") && text().endsWith("first"));
        assertEquals(4, page().subtypes[page().itemCount - 1]);  // the form's submit button
        // The 400-pixel image arrives scaled to the content width minus 8, and its height is a
        // quarter of that, rounded.
        assertEquals(BrowserCanvas.contentRight - 8, image(0).getWidth());  // sent by the server, fitted
        assertEquals(Math.round(image(0).getWidth() / 4f), image(0).getHeight());
        waitFor(() -> page().images.elementAt(1) != null, 10000);  // refused to the server, fetched by the worker
        assertEquals(site + "/guard.png", page().imageSources.elementAt(1));
        // The first type 4 item is the Second link; FIRE on it loads two.html.
        focus(4, 0);
        load(8);
        assertEquals(site + "/two.html", page().url);
        assertEquals("Pagetwo", text());
    }

    @Test
    public void formsAreSubmittedByGetAndPost() throws Exception {
        type(site + "/index.html");
        // The first type 12 item is the q field; FIRE opens its TextBox.
        focus(12, 0);
        key(8);
        waitFor(() -> WebClient.display.getCurrent() instanceof TextBox, 5000);
        TextBox field = (TextBox) WebClient.display.getCurrent();
        // The space is sent as + in the GET query, as the echo below shows.
        field.setString("x y");
        press(field, OK);  // the field's own edit command
        // The second type 12 item is the Go button; the form has no method, so it submits by GET.
        focus(12, 1);
        load(8);
        assertTrue(text(), text().startsWith("GET/echo?q=x+ybody=cookie="));
        type(site + "/form.html");
        focus(12, 2);  // the ticked checkbox goes off
        key(8);
        focus(12, 3);  // radio r1 instead of r2
        key(8);
        // The last type 12 item is the named submit Send.
        focus(12, -1);
        load(8);
        // Fields come in document order; c is absent because the checkbox was turned off, and r
        // carries r1 after the switch.
        assertTrue(text(), text().startsWith("POST/echobody=n=a&pw=s&h=hv&r=r1&s=s2&t=tx&go=Send"));
    }

    @Test
    public void wapDeckFromAWebPageShowsItsCardsAndPostsTheEnteredValues() throws Exception {
        type(site + "/deck.html");
        // The page's only link leads to deck.wml, and its WML answer turns the tab into card one.
        focus(4, 0);
        load(8);
        assertEquals("One", page().title);
        assertEquals("Cardonenext", text());
        // The next link is a fragment jump to card two within the same deck.
        focus(4, 0);
        load(8);
        assertEquals("Two", page().title);
        focus(12, 0);
        key(8);
        TextBox field = shows(TextBox.class);
        field.setString("Ann Lee");
        press(field, OK);
        // The second type 12 item on card two is the select; FIRE opens its dialog.
        focus(12, 1);
        keys(8, 6, 8);  // the select dialog: Blue
        focus(12, -1);
        load(8);
        // $(name) fills both the href and the postfield, Ann Lee becoming Ann+Lee in each, and $c
        // sends b.
        assertTrue(text(), text().startsWith("POST/echo?from=Ann+Leebody=n=Ann+Lee&c=b"));
    }

    @Test
    public void focusedImageIsZoomed() throws Exception {
        type(site + "/index.html");
        // Scale that fits the whole 400x100 image into the content width and screen height, used
        // by the last option.
        double fit = Math.min(BrowserCanvas.contentRight / 400.0, BrowserCanvas.screenHeight / 100.0);
        int w = BrowserCanvas.contentRight - 8, h = Math.round(w / 4f);
        // Expected sizes for the five options in order: fitted to the width, three and five times
        // that, the natural 400x100, and fitted to the screen; for example with contentRight 240,
        // w = 232 and h = 58, so option 1 gives 696x174.
        int[][] sizes = {{w, h}, {3 * w, 3 * h}, {5 * w, 5 * h}, {400, 100},
                {(int) Math.round(400 * fit), (int) Math.round(100 * fit)}};
        for (int option = 0; option < sizes.length; option++) {
            focus(6, 0);
            javax.microedition.lcdui.List zoom = (javax.microedition.lcdui.List) screen(36);
            assertEquals(5, zoom.size());
            zoom.setSelectedIndex(option, true);
            // Confirming opens the zoomed image as a page of its own, titled with its file name
            // and size.
            go(command(zoom, OK));
            assertEquals("wide.png 400x100", page().title);
            assertEquals(sizes[option][0] + "x" + sizes[option][1], image(0).getWidth() + "x" + image(0).getHeight());
            // Key 55 goes back to the index for the next option.
            key(55);
        }
    }

    @Test
    public void clearingRecordsWithCookiesDropsBothCookieStores() throws Exception {
        // setck fills the cookie the echo reports, and clock.wml fills the one settings.cookieFor
        // returns, so both are set before clearing.
        type(site + "/setck");
        type(site + "/clock.wml");
        assertEquals("w=1", WebClient.mainScreen.settings.cookieFor("127.0.0.1"));
        type(site + "/ck");
        assertTrue(text(), text().endsWith("cookie=sid=42"));
        // In the records list the fifth entry carries message 37; ticking only it clears the
        // cookies alone.
        javax.microedition.lcdui.List records = (javax.microedition.lcdui.List) screen(34);
        assertEquals(WebClient.messages[37], records.getString(4));
        records.setSelectedFlags(new boolean[]{false, false, false, false, true});
        go(command(records, OK));
        // Clearing shows a page titled Cookies, and cookieFor then finds nothing for the host.
        assertEquals("Cookies", page().title);
        assertNull(WebClient.mainScreen.settings.cookieFor("127.0.0.1"));
        // The server cookie is gone as well: the echo now reports no Cookie header.
        type(site + "/ck");
        assertTrue(text(), text().endsWith("cookie=null"));
    }

    @Test
    public void autoRefreshRefusesOutOfRangeAndReloadsTheDeckOnItsPeriod() throws Exception {
        type(site + "/clock.wml");
        assertEquals(1, page().contentType);
        TextBox period = (TextBox) screen(9);
        // 29 seconds is refused: an alert with message 54 appears and no directive is stored.
        period.setString("29");
        press(period, OK);
        waitFor(() -> WebClient.display.getCurrent() instanceof Alert, 5000);
        assertEquals(WebClient.messages[54], ((Alert) WebClient.display.getCurrent()).getString());
        assertNull(page().directive);
        // The period box comes back after the alert, so the same TextBox is used again.
        waitFor(() -> WebClient.display.getCurrent() == period, 5000);
        period.setString("30");
        int hits = deckHits.get();
        press(period, OK);  // reloads at once, then every 30 seconds
        waitFor(() -> deckHits.get() == hits + 1, 10000);
        long reloaded = System.currentTimeMillis();
        waitFor(() -> deckHits.get() == hits + 2, 40000);
        // The second reload must come at least 29 seconds after the first, so it follows the
        // 30-second period.
        assertTrue(System.currentTimeMillis() - reloaded > 29000);
        idle();
        // The page keeps the refresh period and the address it reloads.
        assertEquals("t:arf:30;" + site + "/clock.wml", page().directive);
        // Leaves the tab on two.html instead of the refreshing deck.
        type(site + "/two.html");
    }

    @Test
    public void focusedImageIsHandedToThePhoneForDownload() throws Exception {
        type(site + "/index.html");
        focus(6, 0);
        // Action 46 on the focused image opens a Form whose text ends with the image's absolute
        // address.
        Form question = (Form) screen(46);
        assertEquals(WebClient.messages[49].trim(), question.getTitle());
        assertEquals(WebClient.messages[50].trim() + "\n" + WebClient.messages[51].trim() + "\n" + site + "/wide.png",
                ((StringItem) question.get(0)).getText());
        // Cleared so only this press's request is checked.
        opened.clear();
        press(question, WebClient.messages[48]);
        // The command labelled with message 48 hands the image address to the phone.
        waitFor(() -> opened.contains(site + "/wide.png"), 5000);
    }

    @Test
    public void firstStartShowsTheServersStartPageAndPhoneLinksGoToThePhone() throws Exception {
        assertEquals(-1, WebClient.instance.screen.current);
        // The start query stored lp_navi pointing at the harness server.
        assertTrue(Utils.findItem("lp_navi").value.startsWith("http://127.0.0.1:" + serverPort + "/"));
        BrowserConfig start = WebClient.mainScreen.getStartPage(false);
        assertEquals("Start", start.title);
        assertTrue(WebClient.mainScreen.getActiveTab().getItemText(start, 2).endsWith("Server: http://127.0.0.1:" + serverPort + "/"));
        // The start query goes again at most once a day, when the canvas is shown: its answer is stored anew.
        RecordStore.deleteRecordStore("wc_items");
        // Moving the last check back by more than a day lets the next showing of the canvas run
        // the start query again.
        Utils.lastUpdateCheck -= 86400001;
        // Leaving the URL box with soft key label 1 shows the canvas, which runs the query and
        // stores lp_navi anew.
        press(screen(2), WebClient.softKeyLabels[1]);
        waitFor(() -> Utils.findItem("lp_navi") != null, 5000);
        // The store is deleted again without moving the clock, so this showing runs no query and
        // lp_navi stays missing; the sleep gives any stray query time to appear.
        RecordStore.deleteRecordStore("wc_items");
        press(screen(2), WebClient.softKeyLabels[1]);
        waitFor(() -> WebClient.display.getCurrent() == WebClient.mainScreen, 5000);
        Thread.sleep(500);
        assertNull(Utils.findItem("lp_navi"));
        type(site + "/phone.html");
        opened.clear();
        // Three phone links in order; each FIRE hands one address to the phone and loads nothing.
        for (int i = 0; i < 3; i++) {
            focus(4, i);
            key(8);
        }
        waitFor(() -> opened.size() == 3, 5000);
        assertEquals("[tel:5551234, tel:12345, http://dl.example/f.jar]", opened.toString());
    }
}
