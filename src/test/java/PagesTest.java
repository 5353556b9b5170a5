/*
 * Checks the pages the browser builds itself (start, help, history, page properties and settings),
 * the settings' save and reset, and moving around a page by keys, drags and taps. home runs before
 * each test, disposes any tab stacked over the selected one and presses '0' for the start page.
 * text rebuilds a page's link text from its raw item data, so assertions can compare whole
 * strings. Most actions are sent as key codes or as runAction bytes on the event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pages the browser builds itself, the settings, and moving around a page. */
public class PagesTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @Before
    public void home() throws Exception {
        // Reads the active tab again after each dispose, one event-thread call per tab.
        while (WebClient.mainScreen.getActiveTab() != WebClient.mainScreen.getSelectedTab()) {
            onUi(() -> WebClient.mainScreen.getActiveTab().dispose());
        }
        key(48);
    }

    /** The text of every text run and link of the page, each followed by a space. */
    static String text(BrowserConfig page) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < page.itemCount; i++) {
            if (Utils.isLinkType(page.types[i], page.subtypes[i])) {
                // The char table index sits 16 bytes into a type 4 item and 12 into other link
                // items; runs of spaces are then collapsed, e.g. "a  b " becomes "a b ".
                int at = page.offsets[i] + (page.types[i] == 4 ? 16 : 12);
                out.append(new String((char[]) page.charTable.elementAt(Utils.readValue(page.rawData, at)))).append(' ');
            }
        }
        return out.toString().replaceAll(" +", " ");
    }

    @Test
    public void startPageOffersHelpUntilAStoredRecordReplacesIt() throws Exception {
        assertEquals("ext:startpage", page().url);
        // With no stored record the start page holds exactly two links, menuItems[8] and
        // messages[56].
        assertEquals(WebClient.menuItems[8] + " " + WebClient.messages[56] + " ", text(page()));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record's data is a zero int, then a page message of kind 1 whose only token is
        // "Stored" as code 0 with length 6, closed by -26, then the closing zero int.
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(240);
        out.writeInt(320);
        out.writeByte(0);
        out.writeInt(6);
        out.write("Stored".getBytes("UTF-8"));
        out.writeByte(-26);
        out.writeInt(0);
        FavoriteItem record = new FavoriteItem();
        record.key = "lp_navi";
        record.value = "http://127.0.0.1/v1";
        record.data = bytes.toByteArray();
        Utils.store(record);
        // getStartPage(true) rebuilds from the stored record and getStartPage(false) returns the
        // page built; after deleting wc_items it is rebuilt once more for the tests that follow.
        onUi(() -> WebClient.mainScreen.getStartPage(true));
        assertEquals("Stored ", text(WebClient.mainScreen.getStartPage(false)));
        javax.microedition.rms.RecordStore.deleteRecordStore("wc_items");
        onUi(() -> WebClient.mainScreen.getStartPage(true));
    }

    static void help() throws Exception {
        onUi(() -> WebClient.mainScreen.load("ext:lp:lp_help", null, 0));
    }

    @Test
    public void helpAndHistoryPages() throws Exception {
        // Key 8 on the start page follows its first link, to help.
        key(8);
        assertEquals("ext:lp:lp_help", page().url);
        assertTrue(text(page()).startsWith(WebClient.helpTexts[0] + " " + WebClient.helpTexts[1] + " "));
        // Action 8 opens history, whose first item is type 4 and which lists ext:startpage.
        onUi(() -> WebClient.mainScreen.runAction((byte) 8));
        assertEquals("ext:lp:lp_history", page().url);
        assertEquals(4, page().types[0]);
        assertTrue(text(page()).contains("ext:startpage"));
    }

    @Test
    public void pagePropertiesNameTheUrlTitleAndMemory() throws Exception {
        help();
        onUi(() -> WebClient.mainScreen.runAction((byte) 33));
        String shown = text(page());
        assertTrue(shown.startsWith(WebClient.messages[25] + " ext:lp:lp_help "));
        assertTrue(shown.contains(WebClient.messages[28] + " " + WebClient.menuItems[8] + " "));
        // Memory is shown as a number followed by K, e.g. "512K".
        assertTrue(shown.matches(".*" + WebClient.messages[30] + " \\d+K .*"));
    }

    @Test
    public void settingsApplySaveAndResetToDefaults() throws Exception {
        // Action -100 opens settings as a nested tab; down and select lead to a page of three
        // items, and down and select again focus a frame with payload "ef".
        onUi(() -> WebClient.mainScreen.runAction((byte) -100));
        assertTrue(WebClient.mainScreen.getActiveTab().isNested());
        key(6);
        key(8);
        assertEquals(3, page().itemCount);
        keys(6, 8);
        Frame font = (Frame) page().frames.elementAt(page().frameIndex[page().focusIndex]);
        assertEquals("ef", Utils.toText(font.payload));
        assertEquals(2, font.buffer[0]);
        // Steps down at most 20 times until the focused frame's payload is "es"; if it never
        // appears, the assertions below fail.
        for (int i = 0; i < 20 && !"es".equals(Utils.toText(((Frame) page().frames.elementAt(page().frameIndex[page().focusIndex])).payload)); i++) {
            key(6);
        }
        key(8);
        // The left soft key applies and leaves the nested tab; Utils.init then reloads fontMode as
        // 2, showing the setting was saved.
        key(-6);
        assertFalse(WebClient.mainScreen.getActiveTab().isNested());
        assertEquals(2, Utils.fontMode);
        assertNotEquals(Utils.fontCode(0, 0), Utils.fontSize);
        assertTrue(Utils.fullScreen);
        Utils.fontMode = 0;
        Utils.init();
        assertEquals(2, Utils.fontMode);

        // Action 52 resets to defaults and saves them: fontMode 1, full screen off, both surviving
        // init.
        onUi(() -> WebClient.mainScreen.runAction((byte) 52));
        assertEquals(1, Utils.fontMode);
        assertFalse(Utils.fullScreen);
        Utils.init();
        assertEquals(1, Utils.fontMode);
    }

    @Test
    public void keysMoveTheFocusAndPageAndTheShortcutJumpsToTheEnd() throws Exception {
        help();
        BrowserConfig help = page();
        // '6' scrolls down and '4' back to the top; key -1010 jumps to the end, then back to 0.
        keys(54);
        assertTrue(help.scrollY > 0);
        keys(52);
        assertEquals(0, help.scrollY);
        key(-1010);
        assertEquals(help.totalHeight - help.viewHeight(), help.scrollY);
        key(-1010);
        assertEquals(0, help.scrollY);

        key(48);
        BrowserConfig start = page();
        start.focusIndex = -1;
        // With no focus, '8' moves the focus to item 0.
        key(56);
        assertEquals(0, start.focusIndex);
    }

    @Test
    public void dragScrollsAndATapOpensALink() throws Exception {
        help();
        BrowserConfig help = page();
        // Ten pixels above contentBounds[0], inside the page; two drags of 30 pixels each must
        // scroll it.
        int y = BrowserCanvas.contentBounds[0] - 10;
        onUi(() -> {
            WebClient.mainScreen.pointerPressed(60, y);
            WebClient.mainScreen.pointerDragged(60, y - 30);
        });
        Thread.sleep(60);
        onUi(() -> WebClient.mainScreen.pointerDragged(60, y - 60));
        assertTrue(help.scrollY > 0);

        key(48);
        BrowserConfig start = page();
        int x = start.xPos[0] + 3;
        // Screen y of item 0 is its page y minus the scroll plus the top of the scroll area; +3
        // lands on the help link.
        int top = start.yPos[0] - start.scrollY + start.scrollBounds[1] + 3;
        onUi(() -> {
            WebClient.mainScreen.pointerPressed(x, top);
            WebClient.mainScreen.pointerReleased(x, top);
        });
        idle();
        assertEquals("ext:lp:lp_help", page().url);
    }

    @Test
    public void nightFullScreenImageToggleAndRotate() throws Exception {
        // Action -102 turns night mode on and -101 turns it back off, each with its own background
        // color.
        onUi(() -> WebClient.mainScreen.runAction((byte) -102));
        assertTrue(BrowserCanvas.nightMode);
        assertEquals(723984, BrowserCanvas.backgroundColor);
        onUi(() -> WebClient.mainScreen.runAction((byte) -101));
        assertEquals(16316671, BrowserCanvas.backgroundColor);

        byte layout = WebClient.mainScreen.layoutType;
        // '#' twice opens the shortcut menu and runs its '#' entry, toggling full screen and the
        // layout type.
        keys(35, 35);
        assertTrue(Utils.fullScreen);
        assertNotEquals(layout, WebClient.mainScreen.layoutType);
        keys(35, 35);
        assertFalse(Utils.fullScreen);
        assertEquals(layout, WebClient.mainScreen.layoutType);

        // '#' then '*' toggles imageSetting between 3 and 0.
        keys(35, 42);
        assertEquals(0, Utils.imageSetting);
        assertEquals(2, BrowserCanvas.mode);
        keys(35, 42);
        assertEquals(3, Utils.imageSetting);

        int width = BrowserCanvas.screenWidth;
        // Width is pushed 50 pixels too wide; action 37 sets it back from the screen and derives
        // contentRight as width minus scaleLevel.
        BrowserCanvas.screenWidth = width + 50;
        onUi(() -> WebClient.mainScreen.runAction((byte) 37));
        assertEquals(width, BrowserCanvas.screenWidth);
        assertEquals(width - BrowserCanvas.scaleLevel, BrowserCanvas.contentRight);
    }
}
