/*
 * Tests layout rules on a page built straight through ContentWriter rather than loaded from a
 * server. show writes text, a long link, more text, an input, a second link and thirty short
 * lines, then adds the page to the active tab and waits for it to be laid out. Each test checks a
 * result of that layout: wrapped text stays in bounds, the long link is one element, focus stops
 * in order, scrolling is bounded, and the old focus highlight is removed on repaint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The layout rules the pages rest on: wrapping at the width, focus order, scroll limits. */
public class LayoutRulesTest extends MidletHarness {
    /**
     * Long enough to wrap onto several lines both as text and as link text.
     */
    private static final String LONG = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    /** Shows a page of: text, link A, text, an input, link B, then many lines of text. */
    private static BrowserConfig show() throws Exception {
        BrowserConfig page = new BrowserConfig();
        ContentWriter w = ContentWriter.open(page);
        w.addText(LONG);
        w.addLink(LONG, "ext:lp:lp_help");
        w.addText("between");
        w.addInput(Utils.toBytes("q"), "", null, 1, -1, 0, 0, -1, 0, false, false, 0, (byte) 1);
        w.addLink("B", "ext:lp:lp_history");
        for (int i = 0; i < 30; i++) {
            w.newLine();
            w.addText("line " + i);
        }
        w.finish();
        w.close();
        onUi(() -> {
            WebClient.mainScreen.getActiveTab().addItem(page);
            // Marking the screen dirty makes the new page get laid out and drawn before idle
            // returns.
            WebClient.mainScreen.markDirty();
        });
        idle();
        return page;
    }

    @Test
    public void textWrapsInsideTheMarginsAndALongLinkStaysOneElement() throws Exception {
        BrowserConfig page = show();
        int right = BrowserCanvas.contentRight - ContentWriter.marginRight;
        int runs = 0;
        // The leading text runs, type 0, each lie between the left margin and contentRight minus
        // the right margin; more than one run shows the text wrapped.
        for (int i = 0; i < page.itemCount && page.types[i] == 0; i++) {
            assertTrue(page.xPos[i] >= ContentWriter.marginLeft && page.xPos[i] + page.widths[i] <= right);
            runs++;
        }
        assertTrue(runs > 1);
        int link = runs;
        assertEquals(4, page.types[link]);
        // The wrapped link stays one type 4 element whose y position and height are stored
        // negated, with the negated height larger than the negated y.
        assertTrue(page.yPos[link] < 0 && -page.heights[link] > -page.yPos[link]);
        assertTrue(-page.widths[link] <= right);
        // The link's record in rawData holds its line count at offset 12 and its character table
        // index at offset 16. It then holds 8 bytes per line from offset 20, so with 3 lines the
        // last line's end is read at offset 36 and must equal the text length.
        int lines = Utils.readValue(page.rawData, page.offsets[link] + 12);
        assertEquals(LONG.replace(" ", "").length(), charsOf(page, link).replace(" ", "").length());
        assertEquals(charsOf(page, link).length(), Utils.readValue(page.rawData, page.offsets[link] + 20 + 8 * (lines - 1)));
    }

    private static String charsOf(BrowserConfig page, int index) {
        return new String((char[]) page.charTable.elementAt(Utils.readValue(page.rawData, page.offsets[index] + 16)));
    }

    @Test
    public void focusGoesThroughLinksAndFieldsInOrderSkippingText() throws Exception {
        BrowserConfig page = show();
        int[] stops = new int[3];
        for (int i = 0; i < 3; i++) {
            // Key 6 moves the focus to the next link or field, skipping text: the long link, the
            // input (type 12), then link B. Key 1 steps back to the input.
            key(6);
            stops[i] = page.focusIndex;
        }
        assertEquals(4, page.types[stops[0]]);
        assertEquals(12, page.types[stops[1]]);
        assertEquals(4, page.types[stops[2]]);
        assertTrue(stops[0] < stops[1] && stops[1] < stops[2]);
        key(1);
        assertEquals(stops[1], page.focusIndex);
    }

    @Test
    public void scrollingStopsAtTheTopAndAtTheEndOfThePage() throws Exception {
        BrowserConfig page = show();
        Display2 tab = WebClient.mainScreen.getActiveTab();
        // A scroll far past either end is clamped: down to totalHeight minus viewHeight, up to 0.
        onUi(() -> tab.scrollBy(page, 100000));
        assertEquals(page.totalHeight - page.viewHeight(), page.scrollY);
        onUi(() -> tab.scrollBy(page, -100000));
        assertEquals(0, page.scrollY);
    }

    @Test
    public void theElementLosingTheFocusGetsItsBackgroundBack() throws Exception {
        BrowserConfig page = show();
        key(6);
        Image screen = Image.createImage(canvas().getWidth(), canvas().getHeight());
        Graphics g = screen.getGraphics();
        onUi(() -> {
            canvas().paint(g);
            // long link -> input -> link B -> input, each drawn as a partial repaint
            for (int code : new int[]{6, 6, 1}) {
                canvas().keyPressed(code);
                canvas().keyReleased(code);
                canvas().paint(g);
            }
        });
        assertEquals(12, page.types[page.focusIndex]);
        int[] row = new int[BrowserCanvas.contentRight];
        // Every pixel of the view area up to contentRight is checked; none may keep the colour
        // that the assertion message names the link highlight.
        for (int y = page.scrollBounds[1]; y < page.scrollBounds[1] + page.viewHeight(); y++) {
            screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++) {
                assertTrue("link highlight left at " + x + "," + y, (row[x] & 0xffffff) != 3898840);
            }
        }
    }
}
