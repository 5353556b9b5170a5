/*
 * Tests the clipboard, which is BrowserCanvas.inputHistory, and the URL box's recent addresses by
 * running private BrowserCanvas commands on the screens that show them. Before each test, open
 * clears both histories and reloads page A with its link focused. copy presses # and 8 and
 * confirms a row of the copy list, and message returns the alert text a command shows. New
 * clipboard entries go to the front, the list keeps ten, and an entry over 2048 bytes, or an empty
 * one, is refused with message 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The clipboard (copy, its list, paste) and the URL box's recent inputs. */
public class ClipboardTest extends MidletHarness {
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        Map<String, String[]> pages = new HashMap<>();
        pages.put("/a.wml", new String[]{"text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"A\">"
                + "<p>Hello <a href=\"b.wml\">to B</a></p><p><input name=\"q\" value=\"x\"/></p></card></wml>"});
        // Page A has text with a link to b.wml and one input field whose value is "x".
        url = serve(pages) + "/a.wml";
        startMidlet();
    }

    /** Runs the browser's command (a private field of BrowserCanvas) on the screen it is offered on. */
    static void run(String command, Displayable screen) throws Exception {
        Field f = BrowserCanvas.class.getDeclaredField(command);
        f.setAccessible(true);
        Command c = (Command) f.get(canvas());
        // The command runs on the UI thread as if the screen's soft key had chosen it.
        onUi(() -> canvas().commandAction(c, screen));
    }

    /** The message shown by the command, which the browser puts up over the screen it came from. */
    static String message(String command, Displayable screen) throws Exception {
        // The screen is made current first so the alert that replaces it can be read back from the
        // display.
        onUi(() -> WebClient.display.setCurrent(screen));
        waitFor(() -> WebClient.display.getCurrent() == screen, 5000);
        run(command, screen);
        return ((Alert) WebClient.display.getCurrent()).getString();
    }

    /** Page A with the link focused, an empty clipboard and no recent inputs. */
    @Before
    public void open() throws Exception {
        onUi(() -> WebClient.display.setCurrent(canvas()));
        shows(BrowserCanvas.class);
        BrowserCanvas.inputHistory.removeAllElements();
        GraphicsHelper.recentInputs.removeAllElements();
        BrowserCanvas.lastInputUrl = "";
        BrowserConfig before = page();
        onUi(() -> canvas().load(url, null, -1));
        waitFor(() -> page() != before && url.equals(page().url), 10000);
        idle();
        // Index 1 is the link on page A.
        page().focusIndex = 1;
    }

    /** #, 8 and the given row of the copy list; returns the message. */
    static String copy(int row) throws Exception {
        onUi(() -> WebClient.display.setCurrent(canvas()));
        shows(BrowserCanvas.class);
        keys(35, 56);
        List choices = shows(List.class);
        onUi(() -> choices.setSelectedIndex(row, true));
        return message("confirmCommand", choices);
    }

    @Test
    public void copyTakesTheLinkTextTheLinkTheScreenOrThePage() throws Exception {
        for (int row = 0; row < 4; row++) {
            // Rows 0 to 3 copy the link text, the link address, the screen and the page, and each
            // succeeds with message 22.
            assertEquals(WebClient.messages[22], copy(row));
        }
        java.util.List<?> copied = BrowserCanvas.inputHistory;
        // Later copies go in front, so the first copy, the link text, ends at index 3. The link
        // address, index 2, is resolved against A's URL.
        assertEquals("to B", copied.get(3));
        assertEquals(url.replace("a.wml", "b.wml"), copied.get(2));
        for (Object text : copied.subList(0, 2)) {
            assertTrue(((String) text).startsWith("Hello") && ((String) text).endsWith("to B"));
        }
        // With nothing focused there is no link to copy: row 1 gives message 12 and adds nothing,
        // so four entries remain.
        page().focusIndex = -1;
        assertEquals(WebClient.messages[12], copy(1));
        assertEquals(4, copied.size());
    }

    @Test
    public void theClipboardListEditsDeletesAndClears() throws Exception {
        // Action 38 opens the clipboard list, or shows message 13 when the clipboard is empty.
        onUi(() -> canvas().runAction((byte) 38));
        assertEquals(WebClient.messages[13], shows(Alert.class).getString());
        BrowserCanvas.inputHistory.addElement("one");
        BrowserCanvas.inputHistory.addElement("two");
        BrowserCanvas.inputHistory.addElement("three");
        onUi(() -> canvas().runAction((byte) 38));
        List list = shows(List.class);
        assertEquals(3, list.size());
        onUi(() -> list.setSelectedIndex(1, true));
        // insertCommand opens the selected entry in a text box; saveCommand writes the edit back
        // into the same list row and returns to that list.
        run("insertCommand", list);
        TextBox edit = shows(TextBox.class);
        assertEquals("two", edit.getString());
        onUi(() -> edit.setString("2"));
        run("saveCommand", edit);
        assertEquals(list, shows(List.class));
        assertEquals("2", list.getString(1));
        onUi(() -> list.setSelectedIndex(0, true));
        run("deleteCommand", list);
        assertEquals(Arrays.asList("2", "three"), BrowserCanvas.inputHistory);
        assertEquals("2", list.getString(0));
        run("clearAllCommand", list);
        assertEquals(0, list.size());
        assertEquals(0, BrowserCanvas.inputHistory.size());
    }

    @Test
    public void pasteIntoTheUrlBoxAndAnInputField() throws Exception {
        BrowserCanvas.inputHistory.addElement("pasted");
        onUi(() -> canvas().runAction((byte) 2));
        TextBox box = shows(TextBox.class);
        // On a text box, newTabCommand brings up the clipboard list and useCommand puts the entry
        // into that box, replacing an empty URL box.
        run("newTabCommand", box);
        run("useCommand", shows(List.class));
        assertEquals(box, shows(TextBox.class));
        assertEquals("pasted", box.getString());
        run("cancelCommand", box);

        shows(BrowserCanvas.class);
        int input = 0;
        // Finds the first element of type 12, the input field; key 8 then opens it with its value
        // "x".
        while (page().types[input] != 12) {
            input++;
        }
        page().focusIndex = (short) input;
        key(8);
        TextBox field = shows(TextBox.class);
        assertEquals("x", field.getString());
        run("newTabCommand", field);
        run("useCommand", shows(List.class));
        // In an input field the pasted text is appended after "x"; editCommand then stores the
        // result as the field's title.
        assertEquals("xpasted", shows(TextBox.class).getString());
        onUi(() -> canvas().commandAction(canvas().editCommand, field));
        shows(BrowserCanvas.class);
        assertEquals("xpasted", ((Frame) page().frames.elementAt(page().frameIndex[input])).title);
    }

    @Test
    public void theUrlBoxOffersTheAddressesTypedBefore() throws Exception {
        onUi(() -> canvas().runAction((byte) 2));
        TextBox box = shows(TextBox.class);
        // Message 24 is shown while no address has been typed yet.
        assertEquals(WebClient.messages[24], message("settingsCommand", box));
        onUi(() -> box.setString(url));
        BrowserConfig before = page();
        run("okCommand", box);
        waitFor(() -> page() != before, 10000);
        idle();
        // Loading through okCommand records the address as the only recent input.
        assertEquals(Collections.singletonList(url), GraphicsHelper.recentInputs);

        onUi(() -> canvas().runAction((byte) 2));
        TextBox again = shows(TextBox.class);
        onUi(() -> again.setString(""));
        run("settingsCommand", again);
        List recent = shows(List.class);
        assertEquals(url, recent.getString(0));
        // useItemCommand copies the chosen recent address into the URL box.
        run("useItemCommand", recent);
        assertEquals(url, shows(TextBox.class).getString());
        run("cancelCommand", again);
    }

    @Test
    public void theClipboardKeepsTenEntriesOfAtMost2048Bytes() throws Exception {
        onUi(() -> canvas().runAction((byte) 2));
        TextBox box = shows(TextBox.class);
        // urlCommand copies the box text to the clipboard. After eleven copies, "entry 1" has been
        // dropped: the newest is "entry 11" and the oldest kept is "entry 2".
        for (int i = 1; i <= 11; i++) {
            String text = "entry " + i;
            onUi(() -> box.setString(text));
            assertEquals(WebClient.messages[22], message("urlCommand", box));
        }
        assertEquals(10, BrowserCanvas.inputHistory.size());
        assertEquals("entry 11", BrowserCanvas.inputHistory.firstElement());
        assertEquals("entry 2", BrowserCanvas.inputHistory.lastElement());

        // 2048 one-byte characters fit; 1025 two-byte ones are 2050 bytes.
        String full = String.join("", Collections.nCopies(2048, "a"));
        String over = String.join("", Collections.nCopies(1025, "\u0103"));
        for (String text : new String[]{over, "", full}) {
            onUi(() -> box.setString(text));
            // The reference comparison picks out the full string. Only it succeeds; the oversized
            // and empty strings give message 12 and change nothing.
            assertEquals(text == full ? WebClient.messages[22] : WebClient.messages[12], message("urlCommand", box));
        }
        // Accepting full pushes out "entry 2", so the oldest entry kept is now "entry 3".
        assertEquals(full, BrowserCanvas.inputHistory.firstElement());
        assertEquals("entry 3", BrowserCanvas.inputHistory.lastElement());
        run("cancelCommand", box);
    }
}
