/*
 * Drives the running browser canvas with MidletHarness's key, tap and onUi helpers to check the
 * main menu, the shortcut menu on #, the popup on 1, tab switching and the tab limit, clear
 * records and exit. start serves two WML pages on a local server and starts the MIDlet once. reset
 * runs before each test and rebuilds a fixed state, with page A current, B ahead in its history
 * and two tabs. Results are Check lambdas polled by waitFor, so an action that finishes later on
 * the event thread is waited for rather than asserted at once. Exit runs last, in @AfterClass,
 * because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus, the popups on 1 and #, tabs, clear records and exit, run from the keys and taps. */
public class MenuTabsTest extends MidletHarness {
    /**
     * Full URLs of the two served pages, built in start from the base URL that serve returns.
     */
    private static String a;
    private static String b;
    /**
     * The page object current at the end of reset; one menu check compares against it to see that
     * A was loaded again as a new object, not left in place.
     */
    private static BrowserConfig afterReset;

    @BeforeClass
    public static void start() throws Exception {
        // Page A has a text link and an image link (alt "pic") to B, then forty lines so it is
        // taller than the view; the '9' shortcut check needs scrollY > 0 at the end of the page.
        Map<String, String[]> pages = new HashMap<>();
        pages.put("/a.wml", new String[]{"text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"A\">"
                + "<p>Hello <a href=\"b.wml\">to B</a></p><p><a href=\"b.wml\"><img src=\"p.png\" alt=\"pic\"/></a></p>"
                + String.join("", Collections.nCopies(40, "<p>line</p>")) + "</card></wml>"});
        pages.put("/b.wml", new String[]{"text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"B\"><p>Bee</p></card></wml>"});
        String base = serve(pages);
        a = base + "/a.wml";
        b = base + "/b.wml";
        // startMidlet returns at once if the MIDlet already runs in this JVM, so all test classes
        // share one instance.
        startMidlet();
    }

    static Displayable shown() {
        return WebClient.display.getCurrent();
    }

    /**
     * Reads the canvas's private tabs vector by reflection; current gives the selected tab's index
     * in it, or -1 if the vector does not hold it.
     */
    static Vector tabs() {
        return (Vector) get(BrowserCanvas.class, "tabs", canvas());
    }

    static int current() {
        return tabs().indexOf(canvas().getSelectedTab());
    }

    /**
     * Waits for a page object different from the one current before and carrying exactly url, so
     * even a reload of the same url waits for the new load; idle then waits until the tab is no
     * longer busy.
     */
    static void open(String url) throws Exception {
        BrowserConfig before = page();
        onUi(() -> canvas().load(url, null, -1));
        waitFor(() -> page() != before && url.equals(page().url), 10000);
        idle();
    }

    /** Back to the canvas with one idle tab and no menu, nested screen or full screen. */
    static void clean() throws Exception {
        // Every step runs in a single onUi call, so no key or repaint on the event thread can fall
        // between them.
        onUi(() -> {
            WebClient.display.setCurrent(canvas());
            // Disposes the active tab for as long as it differs from the selected one, which
            // unwinds any tab stacked over it.
            while (tab() != canvas().getSelectedTab()) {
                tab().dispose();
            }
            if (tab().activePopup() != null) {
                tab().activePopup().close();
            }
            canvas().runAction((byte) 25);
            tab().setState(0);
            // toggleMode flips the mode, so it is called only when full screen is on.
            if (Utils.fullScreen) {
                canvas().toggleMode();
            }
        });
        // setCurrent takes effect later, so this waits until the canvas is really shown.
        waitFor(() -> shown() == canvas(), 5000);
    }

    /** One tab back on A (start, A, B in its history) with the image link focused, and a second tab. */
    @Before
    public void reset() throws Exception {
        clean();
        // Starts from 3, so the '#' then '*' check can see the setting drop to 0.
        Utils.imageSetting = 3;
        // Exit and clear records add entries to inputHistory; emptying it gives each test the same
        // start.
        BrowserCanvas.inputHistory.removeAllElements();
        // Key '0' loads ext:startpage, so the history becomes start, A, B after the two opens.
        key(48);
        open(a);
        open(b);
        // Key '7' steps back one page, from B to A, keeping B ahead in the history.
        key(55);
        // Index 2 is A's image link; the assertion fails early if A's layout stops putting that
        // element there.
        page().focusIndex = 2;
        assertEquals(6, page().subtypes[2]);
        onUi(() -> {
            // After actions 23 and 22 there are two tabs with tab 0 selected: OTHER_TAB expects
            // index 1 after one switch, and BACKGROUND_TAB expects a third tab while 0 stays
            // selected.
            canvas().runAction((byte) 23);
            canvas().runAction((byte) 22);
        });
        idle();
        afterReset = page();
    }

    /** Presses the left soft key, walks to entry top (and sub of its submenu) and selects it. */
    static void menu(int top, int sub) throws Exception {
        // Example menu(2, 3): left soft key, two downs, right into the third entry's submenu,
        // three downs, then key 8 selects the fourth submenu entry.
        key(-6);
        for (int i = 0; i < top; i++) {
            key(6);
        }
        key(5);
        for (int i = 0; i < sub; i++) {
            key(6);
        }
        key(8);
    }

    static Check shows(Class<?> type, String title) {
        return () -> type.isInstance(shown()) && title.equals(shown().getTitle());
    }

    static Check says(String message) {
        return () -> shown() instanceof Alert && message.equals(((Alert) shown()).getString());
    }

    static Check at(String url) {
        return () -> url.equals(page().url);
    }

    static final Check URL_BOX = shows(TextBox.class, "URL");
    static final Check BOOKMARKS = () -> tab().container != null && page().title.equals(WebClient.indexMenuLabels[0]);
    static final Check ADD_FORM = shows(Form.class, WebClient.indexMenuLabels[5]);
    static final Check OTHER_TAB = () -> current() == 1;
    /**
     * The focused image link to B opened in a new third tab at the end, while tab 0 stays
     * selected.
     */
    static final Check BACKGROUND_TAB = () -> tabs().size() == 3 && current() == 0
            && b.equals(((Display2) tabs().elementAt(2)).currentItem().url);
    /**
     * From the reset state, closing tab 0 leaves only the other tab, on the start page; closing
     * the others leaves only tab 0, on A.
     */
    static final Check CLOSE = () -> tabs().size() == 1 && "ext:startpage".equals(page().url);
    static final Check CLOSE_OTHERS = () -> tabs().size() == 1 && a.equals(page().url);
    static final Check COPY_LIST = () -> shown() instanceof List && ((List) shown()).size() == 4;

    /**
     * Turns a timeout into a message naming the entry, e.g. "main menu 2/3 did not run its
     * action".
     */
    static void check(String entry, Check check) throws Exception {
        try {
            waitFor(check, 5000);
        } catch (AssertionError e) {
            throw new AssertionError(entry + " did not run its action");
        }
    }

    @Test
    public void everyMainMenuEntryRunsItsAction() throws Exception {
        // Row top holds one check per submenu entry, in menu order; e.g. row 2, entry 1 expects
        // three tabs with the new one, index 2, selected.
        Check[][] entries = {
            {at("ext:startpage"), URL_BOX, BOOKMARKS, at("ext:lp:lp_history"), at("ext:lp:lp_help")},
            {at(b), at("ext:startpage"), () -> page() != afterReset && a.equals(page().url), ADD_FORM,
                () -> tab().activePopup() == canvas().linkMenu},
            {OTHER_TAB, () -> tabs().size() == 3 && current() == 2, BACKGROUND_TAB, CLOSE, CLOSE_OTHERS},
            {COPY_LIST, () -> shown() instanceof List && "100%".equals(((List) shown()).getString(0)),
                shows(Form.class, WebClient.messages[49].trim()), says(WebClient.messages[13]),
                () -> shown() instanceof List && WebClient.messages[37].equals(((List) shown()).getString(4)), at("ext:lp:lp_info")},
            {() -> tab().isNested() && "ext:lp:lp_set".equals(page().url), () -> !BrowserCanvas.nightMode,
                () -> BrowserCanvas.nightMode, shows(TextBox.class, WebClient.messages[53]), says(WebClient.messages[22])}};
        for (int top = 0; top < entries.length; top++) {
            for (int sub = 0; sub < entries[top].length; sub++) {
                // @Before has already run reset for the first entry.
                if (top > 0 || sub > 0) {
                    reset();
                }
                // Day and night each need the other mode to start from.
                BrowserCanvas.nightMode = top == 4 && sub == 1;
                menu(top, sub);
                check("main menu " + top + "/" + sub, entries[top][sub]);
            }
        }
    }

    /** Entry 7, a pre-loaded link, sends action 62, which BrowserCanvas leaves empty. */
    @Test
    public void theShortcutMenuOnHashRunsItsEntriesByTheirKeys() throws Exception {
        // Key codes 48 to 57 are '0' to '9', 42 is '*' and 35 is '#'; e.g. '9' must leave A
        // scrolled to totalHeight - viewHeight, which is positive because of A's forty lines.
        Object[][] entries = {{48, URL_BOX}, {49, BACKGROUND_TAB}, {50, BOOKMARKS}, {51, OTHER_TAB}, {52, ADD_FORM},
            {53, CLOSE_OTHERS}, {54, CLOSE}, {56, COPY_LIST}, {57, (Check) () -> page().scrollY > 0 && page().scrollY == page().totalHeight - page().viewHeight()},
            {42, (Check) () -> Utils.imageSetting == 0}, {35, (Check) () -> Utils.fullScreen}};
        for (int i = 0; i < entries.length; i++) {
            if (i > 0) {
                reset();
            }
            key(35);
            // Confirms '#' opened the private commandMenu before the shortcut key is sent.
            assertSame(get(BrowserCanvas.class, "commandMenu", canvas()), tab().activePopup());
            key((Integer) entries[i][0]);
            // Casting 35 to char gives '#', so a failure reads "# then #".
            check("# then " + (char) (int) (Integer) entries[i][0], (Check) entries[i][1]);
        }
    }

    @Test
    public void keyOneOpensThePopupOfTheFocusedElement() throws Exception {
        // With the image link focused (index 2) key '1' opens linkMenu, with element 1 focused
        // pageMenu, and with no focus (-1) bottomMenu; the right soft key closes each popup before
        // the next press.
        key(49);
        assertSame(canvas().linkMenu, tab().activePopup());
        key(-7);
        page().focusIndex = 1;
        key(49);
        assertSame(canvas().pageMenu, tab().activePopup());
        key(-7);
        page().focusIndex = -1;
        key(49);
        Menu bottom = tab().activePopup();
        assertSame(canvas().bottomMenu, bottom);
        // Its first entry, a new tab, taken by a tap on its first row.
        tap(((int[]) get(Menu.class, "boxX", bottom))[0] + 5, ((int[]) get(Menu.class, "boxY", bottom))[0] + 4);
        assertEquals(3, tabs().size());
        assertEquals(2, current());
    }

    @Test
    public void tabsSwitchWithThreeAndATapOnTheStrip() throws Exception {
        // With two tabs '3' cycles 0, 1, 0; a tap at the strip's right end selects tab 1, one at
        // its left end tab 0.
        key(51);
        assertEquals(1, current());
        key(51);
        assertEquals(0, current());
        tap(BrowserCanvas.screenWidth - 2, 2);
        assertEquals(1, current());
        tap(2, 2);
        assertEquals(0, current());
    }

    @Test
    public void atMostFourteenTabsAndTheLastOneStays() throws Exception {
        // Twenty presses of '#' then '1' from two tabs stop at fourteen tabs; twenty presses of
        // key -8 then close them down to one and no further, and the menu's close entry (2/3)
        // leaves that one too.
        for (int i = 0; i < 20; i++) {
            key(35);
            key(49);
        }
        // Waits for the loads of the background tabs to end before counting.
        idle();
        assertEquals(14, tabs().size());
        for (int i = 0; i < 20; i++) {
            key(-8);
        }
        assertEquals(1, tabs().size());
        menu(2, 3);
        assertEquals(1, tabs().size());
    }

    @Test
    public void menuKeysAndTapsGoIntoAndOutOfSubmenus() throws Exception {
        Menu menu = canvas().mainMenu;
        key(-6);
        assertSame(menu, tab().activePopup());
        // While the menu is open its soft keys carry labels 7 and 6, and the tab keeps label 0 on
        // its own left command.
        assertEquals(WebClient.softKeyLabels[7], menu.leftCommand.getLabel());
        assertEquals(WebClient.softKeyLabels[6], menu.rightCommand.getLabel());
        assertEquals(WebClient.softKeyLabels[0], tab().leftCommand.getLabel());
        // Down, right into Navigation, left out, up, right into Open, 4 out, right in, right soft key out.
        keys(6, 5, 2, 1, 5, 52, 5, -7);
        // The sequence leaves the menu open (state 1) at depth 0; one more right soft key closes
        // it.
        assertEquals(1, menu.state);
        assertEquals(0, get(Menu.class, "depth", menu));
        key(-7);
        assertEquals(0, menu.state);

        // Taps: the bar's left end opens the menu, Navigation's row opens it, its second row (back)
        // runs; the bar's right end leaves a submenu, a tap beside the menu closes it.
        int barY = BrowserCanvas.contentBounds[0] + 3;
        tap(2, barY);
        assertEquals(1, menu.state);
        // A row is the font height plus 4, so boxY[0] + 1 + rowH + rowH / 2 is the middle of the
        // second row; with a 12-pixel font that is boxY[0] + 25.
        int rowH = Utils.fontHeight(canvas().fontSize) + 4;
        int[] boxX = (int[]) get(Menu.class, "boxX", menu);
        int[] boxY = (int[]) get(Menu.class, "boxY", menu);
        tap(4, boxY[0] + 1 + rowH + rowH / 2);
        assertEquals(1, get(Menu.class, "depth", menu));
        // The submenu's second row is back, which leaves A for ext:startpage.
        tap(boxX[1] + 5, boxY[1] + 1 + rowH + rowH / 2);
        assertEquals(0, menu.state);
        assertEquals("ext:startpage", page().url);
        // Reopens the menu and enters a submenu, so the tap at the bar's right end can be seen to
        // go back to depth 0 with the menu still open.
        keys(-6, 5);
        tap(BrowserCanvas.screenWidth - 2, barY);
        assertEquals(1, menu.state);
        assertEquals(0, get(Menu.class, "depth", menu));
        tap(BrowserCanvas.screenWidth - 2, 40);
        assertEquals(0, menu.state);
    }

    /** The load starts and ends under the shortcut menu; closing it gives the tab its soft keys. */
    @Test
    public void aLoadUnderAnOpenMenuLeavesTheTabItsSoftKeys() throws Exception {
        // '#' opens the shortcut menu and the load of B starts and ends beneath it.
        key(35);
        open(b);
        key(-7);
        assertSame(canvas().goCommand, tab().leftCommand);
        assertSame(canvas().historyCommand, tab().rightCommand);
        key(-6);
        assertSame(canvas().mainMenu, tab().activePopup());
    }

    @Test
    public void clearRecordsEmptiesTheTickedBoxesAndSaves() throws Exception {
        // Fills each store that clear records can empty, plus a stored version of 7.
        GraphicsHelper.recentInputs.addElement("typed");
        GraphicsHelper.favorites.addElement(new FavoriteItem());
        BrowserCanvas.storedVersion = 7;
        BrowserCanvas.inputHistory.addElement("clip");
        menu(3, 4);
        waitFor(() -> shown() instanceof List, 5000);
        List boxes = (List) shown();
        // Ticks the first four boxes and leaves the fifth, which keeps "clip" in the saved record
        // read below.
        onUi(() -> boxes.setSelectedFlags(new boolean[]{true, true, true, true, false}));
        Command apply = (Command) get(BrowserCanvas.class, "applyCommand", canvas());
        // Calls commandAction as a press of the list's apply command would.
        onUi(() -> canvas().commandAction(apply, boxes));
        check("clear records", says(WebClient.messages[38]));
        // The history is cut to the current page alone.
        assertEquals(1, canvas().getSelectedTab().items.size());
        // Record 1 as initialize reads it: no bookmarks, version 0, the clipboard entry, no recent inputs.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Utils.readSavedData()));
        // Skips the leading byte, then reads bookmark count 0, version 0, clipboard count 1 with
        // "clip", and recent input count 0.
        saved.skip(1);
        assertEquals(0, saved.readByte());
        assertEquals(0, saved.readInt());
        assertEquals(1, saved.readByte());
        assertEquals("clip", saved.readUTF());
        assertEquals(0, saved.readByte());
    }

    /** Exit ends the MIDlet in this JVM, so it runs once the tests are done. */
    @AfterClass
    public static void exitFromTheMenuSavesTheState() throws Exception {
        clean();
        // Exit has to write this entry into the saved data for the final assertion to pass.
        BrowserCanvas.inputHistory.addElement("copied before exit");
        // Up from the first main menu entry, then key 8 pressed directly on the event thread,
        // without the release and idle of key.
        keys(-6, 1);
        onUi(() -> canvas().keyPressed(8));
        // The saved bytes are searched as UTF-8 text for the entry.
        assertTrue(new String(Utils.readSavedData(), "UTF-8").contains("copied before exit"));
    }

    /** A private field of the browser's classes. */
    static Object get(Class<?> type, String name, Object owner) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Press and release at one point in one event-thread call, then idle waits for any load the
     * tap starts.
     */
    static void tap(int x, int y) throws Exception {
        onUi(() -> {
            canvas().pointerPressed(x, y);
            canvas().pointerReleased(x, y);
        });
        idle();
    }
}
