/*
 * Tests the bookmarks list and the add and edit forms by driving the running midlet through key
 * presses, taps and the FavoriteManager's private commands. Each test first calls given, which
 * resets the stored list, saves it and reloads page A. It then opens the list with # and 2 and
 * checks two views. rows shows what the screen lists and saved shows what was written to storage.
 * Folders are entries of type 1 and bookmarks are entries of type 4; a folder holds the bookmarks
 * that follow it up to the next folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bookmarks screen and the add-bookmark form, run from the keys and taps. */
public class BookmarksTest extends MidletHarness {
    /**
     * Server root for the two pages, shared by every test; bookmark URLs are built from it.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Page A links to ext:lp:lp_favor so a test can reopen the list from the page. Page B is
        // the target that bookmarks open.
        Map<String, String[]> pages = new HashMap<>();
        pages.put("/a.wml", new String[]{"text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"A page\">"
                + "<p><a href=\"ext:lp:lp_favor\">Bookmarks</a></p></card></wml>"});
        pages.put("/b.wml", new String[]{"text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"B\"><p>Bee</p></card></wml>"});
        base = serve(pages);
        startMidlet();
    }

    /** Page A in one tab, no bookmarks screen, and the given list saved: "/name" is a folder. */
    static void given(String... entries) throws Exception {
        // Disposing tab() until it is the canvas's selected tab closes any bookmarks list an
        // earlier test left open.
        onUi(() -> {
            WebClient.display.setCurrent(canvas());
            while (tab() != canvas().getSelectedTab()) {
                tab().dispose();
            }
        });
        shows(javax.microedition.lcdui.Canvas.class);
        GraphicsHelper.favorites.removeAllElements();
        for (String entry : entries) {
            FavoriteItem item = new FavoriteItem();
            // A leading slash makes a folder: type 1, no URL, title without the slash. Anything
            // else becomes a type 4 bookmark pointing at base + "/" + entry + ".wml", so "b"
            // points at /b.wml.
            item.type = (byte) (entry.startsWith("/") ? 1 : 4);
            item.title = entry.startsWith("/") ? entry.substring(1) : entry;
            item.url = entry.startsWith("/") ? "" : base + "/" + entry + ".wml";
            GraphicsHelper.favorites.addElement(item);
        }
        // Saving here makes saved() start from exactly this list rather than whatever a previous
        // test stored.
        Utils.saveSettings();
        // Waiting for a new page object, not just the URL, makes the wait hold even when A was
        // already showing.
        BrowserConfig before = page();
        onUi(() -> canvas().load(base + "/a.wml", null, -1));
        waitFor(() -> page() != before && (base + "/a.wml").equals(page().url), 10000);
        idle();
    }

    /** The rows of the open list, the focused one in brackets, folders with a slash. */
    static String rows() {
        BrowserConfig list = page();
        java.util.List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.itemCount; i++) {
            // Only rows of type -120 are list entries; a row whose Frame subKind is 1 is a folder,
            // so the list a, /F shows as "/F a" with the focused row bracketed.
            if (list.types[i] == -120) {
                Frame row = (Frame) list.frames.elementAt(list.frameIndex[i]);
                String name = (row.subKind == 1 ? "/" : "") + row.title;
                rows.add(i == list.focusIndex ? "[" + name + "]" : name);
            }
        }
        return String.join(" ", rows);
    }

    /** Titles of the saved list, read back the way BrowserCanvas.initialize reads it, folders with a slash. */
    static String saved() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Utils.readSavedData()));
        // Skips the leading byte of the saved data. Then one count byte is followed, for each
        // entry, by a type byte, the title and the URL, and the URL is read and dropped.
        in.skip(1);
        java.util.List<String> titles = new ArrayList<>();
        for (int n = in.readByte(); n > 0; n--) {
            byte type = in.readByte();
            titles.add((type == 1 ? "/" : "") + in.readUTF());
            in.readUTF();
        }
        return String.join(" ", titles);
    }

    /**
     * Sets the focus to the row with this title; if titles repeat, the last match keeps the focus.
     */
    static void focus(String title) {
        BrowserConfig list = page();
        for (short i = 0; i < list.itemCount; i++) {
            if (list.types[i] == -120 && ((Frame) list.frames.elementAt(list.frameIndex[i])).title.equals(title)) {
                list.focusIndex = i;
            }
        }
    }

    /** The left soft key, then the entry of the bookmarks menu. */
    static void menu(int entry) throws Exception {
        // Key 6 steps one entry down the menu and key 8 picks it, so menu(3) presses key 6 three
        // times before picking.
        key(-6);
        for (int i = 0; i < entry; i++) {
            key(6);
        }
        key(8);
    }

    /** Fills the form (null leaves a field) and runs its save command, as its soft key does. */
    static void save(String title, String url, int folder) throws Exception {
        // Field 0 of the form is the title, field 1 the address and field 2 the folder choice; the
        // bookmark form has all three.
        Form form = shows(Form.class);
        onUi(() -> {
            if (title != null) {
                ((TextField) form.get(0)).setString(title);
            }
            if (url != null) {
                ((TextField) form.get(1)).setString(url);
            }
            if (folder >= 0) {
                ((ChoiceGroup) form.get(2)).setSelectedIndex(folder, true);
            }
        });
        command("saveCommand", form);
        // Every save ends on an alert with message 55; the display is then put back on the canvas
        // so the next key press reaches the list.
        assertEquals(WebClient.messages[55], shows(Alert.class).getString());
        onUi(() -> WebClient.display.setCurrent(canvas()));
        shows(javax.microedition.lcdui.Canvas.class);
    }

    static void command(String name, Displayable screen) throws Exception {
        // The commands are private fields of the FavoriteManager held by the current tab.
        // Reflection fetches one and runs it on the UI thread, as a soft key would.
        FavoriteManager manager = tab().container;
        Field f = FavoriteManager.class.getDeclaredField(name);
        f.setAccessible(true);
        Command command = (Command) f.get(manager);
        onUi(() -> manager.commandAction(command, screen));
    }

    @Test
    public void hashFourBookmarksThePageAndHashTwoListsIt() throws Exception {
        given();
        keys(35, 52);
        Form form = shows(Form.class);
        assertEquals("A page", ((TextField) form.get(0)).getString());
        assertEquals(base + "/a.wml", ((TextField) form.get(1)).getString());
        assertEquals(WebClient.indexMenuLabels[0], ((ChoiceGroup) form.get(2)).getString(0));
        save(null, null, -1);
        assertFalse(tab().isNested());
        assertEquals("A page", saved());
        keys(35, 50);
        assertTrue(tab().isNested());
        assertEquals("[A page]", rows());
    }

    @Test
    public void aBookmarkOpensByKeyOrTapAndBackClosesTheList() throws Exception {
        given("a", "b");
        // The left soft key and the key sequence open the bookmarks list from the menu. Key 8 then
        // opens the focused bookmark "a", and the list closes, leaving container null.
        key(-6);
        keys(5, 6, 6, 8);
        assertEquals("[a] b", rows());
        key(8);
        waitFor(() -> tab().container == null && (base + "/a.wml").equals(page().url), 10000);
        // The page's link to ext:lp:lp_favor, then a tap on the second row.
        page().focusIndex = 0;
        key(8);
        assertEquals("[a] b", rows());
        BrowserConfig list = page();
        // The row below the focus is "b". x goes 20 pixels into it. y turns its page position into
        // a screen position by removing scrollY and adding the top of the view (scrollBounds[1]),
        // plus 4 pixels.
        int row = list.focusIndex + 1;
        int x = list.xPos[row] + 20;
        int y = list.yPos[row] - list.scrollY + list.scrollBounds[1] + 4;
        onUi(() -> {
            canvas().pointerPressed(x, y);
            canvas().pointerReleased(x, y);
        });
        waitFor(() -> (base + "/b.wml").equals(page().url), 10000);
        keys(35, 50);
        // The right soft key closes the list without leaving page B.
        key(-7);
        assertFalse(tab().isNested());
        assertEquals(base + "/b.wml", page().url);
    }

    @Test
    public void editChangesTitleAddressAndFolder() throws Exception {
        given("a", "/F");
        keys(35, 50);
        // Editing "a" and picking folder 1 (F) moves it into F, so the top level shows only /F.
        // Storage then reads "/F B page" and the bookmark has B's address at index 1.
        focus("a");
        menu(3);
        Form form = shows(Form.class);
        assertEquals("a", ((TextField) form.get(0)).getString());
        assertEquals(0, ((ChoiceGroup) form.get(2)).getSelectedIndex());
        save("B page", base + "/b.wml", 1);
        assertEquals("[/F]", rows());
        assertEquals("/F B page", saved());
        assertEquals(base + "/b.wml", ((FavoriteItem) GraphicsHelper.favorites.elementAt(1)).url);
        // The focus stays on /F, so the second edit renames the folder itself; its form has no
        // address field, so null leaves it.
        menu(3);
        save("G", null, -1);
        assertEquals("[/G]", rows());
        assertEquals("/G B page", saved());
    }

    @Test
    public void aNewFolderTakesTheBookmarksAddedInIt() throws Exception {
        given("a");
        keys(35, 50);
        menu(2);
        // The new-folder form has one field, the title.
        assertEquals(1, shows(Form.class).size());
        save("F", null, -1);
        assertEquals("[/F] a", rows());
        key(8);
        // Opening the empty folder shows only the back row, labelled indexMenuLabels[23].
        assertEquals("[" + WebClient.indexMenuLabels[23] + "]", rows());
        menu(1);
        // Inside F the add form preselects F (choice 1), so "in F" is stored after /F even though
        // no folder is picked.
        assertEquals(1, ((ChoiceGroup) shows(Form.class).get(2)).getSelectedIndex());
        save("in F", base + "/b.wml", -1);
        assertEquals(WebClient.indexMenuLabels[23] + " [in F]", rows());
        key(-7);
        assertEquals("[/F] a", rows());
        assertEquals("a /F in F", saved());
    }

    @Test
    public void deleteTakesTheFocusedBookmarkOrAFolderWithItsBookmarks() throws Exception {
        // Deleting "a" leaves /F as the only top-level row; deleting /F also removes "b", which
        // sat after it, so both views end empty.
        given("a", "/F", "b");
        keys(35, 50);
        focus("a");
        menu(4);
        assertEquals("[/F]", rows());
        menu(4);
        assertEquals("", rows());
        assertEquals("", saved());
    }

    @Test
    public void theControlActionsRunAnEntryAndStepTheFocus() throws Exception {
        given("a", "b", "c");
        keys(35, 50);
        // Action -120 steps the focus by its argument: 2 from a lands on c, then -1 goes back to
        // b. Action -121 opens the focused entry, and B loads.
        onUi(() -> canvas().runActionWithArg((byte) -120, (byte) 2, null));
        assertEquals("a b [c]", rows());
        onUi(() -> canvas().runActionWithArg((byte) -120, (byte) -1, null));
        assertEquals("a [b] c", rows());
        onUi(() -> canvas().runActionWithArg((byte) -121, (byte) 0, null));
        waitFor(() -> (base + "/b.wml").equals(page().url), 10000);
    }

    @Test
    public void foldersListFirstAndHoldTheBookmarksUpToTheNextFolder() throws Exception {
        given("a", "/F", "b", "c", "/G", "d");
        keys(35, 50);
        // Folders are listed before top-level bookmarks. F holds b and c because they come before
        // /G, and G holds d.
        assertEquals("[/F] /G a", rows());
        key(8);
        assertEquals("[" + WebClient.indexMenuLabels[23] + "] b c", rows());
        // Back returns to the top list with F focused; key 6 moves to G and key 8 opens it.
        key(8);
        key(6);
        key(8);
        assertEquals("[" + WebClient.indexMenuLabels[23] + "] d", rows());
    }

    @Test
    public void moveToTopKeepsAnEntryInItsFolderAndAFolderWithItsBookmarks() throws Exception {
        given("a", "/F", "b", "c", "/G", "d");
        keys(35, 50);
        focus("G");
        // Moving G to the top carries d with it and puts it before F, while "a", which is outside
        // any folder, stays first. Inside F, moving c puts it above b.
        menu(6);
        assertEquals("a /G d /F b c", saved());
        focus("F");
        key(8);
        focus("c");
        menu(6);
        assertEquals("a /G d /F c b", saved());
    }

    @Test
    public void deleteAllAsksThenEmptiesTheOpenFolderOrTheWholeList() throws Exception {
        given("a", "/F", "b", "/G", "d");
        keys(35, 50);
        focus("F");
        key(8);
        menu(5);
        // Cancel leaves storage untouched. Confirming inside F removes only b. After the right
        // soft key returns to the top, confirming again empties storage and the list.
        command("cancelCommand", shows(Alert.class));
        assertEquals("a /F b /G d", saved());
        menu(5);
        command("confirmCommand", shows(Alert.class));
        assertEquals("a /F /G d", saved());
        key(-7);
        menu(5);
        command("confirmCommand", shows(Alert.class));
        assertEquals("", saved());
        assertEquals("", rows());
    }
}
