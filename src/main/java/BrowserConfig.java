import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One page: its address and title, the request kept for a reload, its frames (form fields,
 * links, go targets) and the layout that ContentWriter writes and Display2 paints.
 */
public final class BrowserConfig {
    int id;
    String url;
    String baseUrl;
    String title;
    String headerText;
    /** Where the page came from: 0 the transcoding server, 1 a WAP deck, 2 and 4 built in. */
    byte contentType;
    int flags;
    byte extraFlags;
    byte stateFlags;
    /** The load mode its links use: 1 loads them directly as WML. */
    byte mode;
    int mask;
    int color = ContentWriter.NO_COLOR;
    String directive;

    String requestUrl;
    byte requestMethod;
    String[] postNames;
    String[] postValues;
    String[] headerNames;
    String[] headerValues;
    String[] refererArgs;
    byte requestMode;

    Vector frames = new Vector();
    Hashtable anchors = new Hashtable();
    Hashtable variables;
    Vector naviLinks;
    short lastMessage;
    int screenHeight;

    byte[] types;
    byte[] subtypes;
    short[] frameIndex;
    short[] xPos;
    int[] yPos;
    short[] widths;
    int[] heights;
    int[] offsets;
    short itemCount;
    int[] lineTops;
    int[] lineColors;
    short[] lineFirstItem;
    int lineCount;
    short[] rowMap;
    byte[] rawData;
    byte[] textData;
    Vector imageUrls = new Vector();
    Vector charTable = new Vector();
    Vector images = new Vector();
    Vector imageSources = new Vector();
    short[] imageIndex = new short[0];
    int fontCode = -1;

    int scrollY;
    int[] scrollBounds = new int[2];
    short[] scroll;
    int totalHeight;
    int lastTop = -1;
    short firstVisible;
    short lastVisible;
    short focusIndex = -1;
    short lastFocus = -1;
    private boolean attached = true;

    final void setId(int id) {
        this.id = id;
    }

    final void setUrl(String url) {
        this.url = url;
        this.baseUrl = url;
    }

    /** The height of the page area between the header bar and the bottom bar. */
    final int viewHeight() {
        // contentBounds[0] is the bottom of the page area and scrollBounds[1] the bottom of the
        // header.
        return BrowserCanvas.contentBounds[0] - this.scrollBounds[1];
    }

    /** The header height on screen: the tab strip alone once the title bar has slid away. */
    final int headerHeight() {
        // The tab strip is 4 pixels high, and there is one only with several tabs.
        int strip = WebClient.mainScreen != null && WebClient.mainScreen.multiTab ? 4 : 0;
        // Until the bar is fully gone, the header spans scrollBounds[0] to [1]. For example, {-10,
        // 20} gives 30.
        return this.scrollBounds[0] <= -BrowserCanvas.barHeight ? strip : this.scrollBounds[1] - this.scrollBounds[0];
    }

    final void prepare() {
        if (!this.attached) {
            attach();
        }
    }

    final void attach() {
        this.attached = true;
    }

    /** Gives up the decoded images; they are fetched or decoded again when the page is shown. */
    final void detach() {
        // Slots are set to null, not removed, so slot numbers in the layout and in imageSources
        // stay valid.
        for (int i = 0; i < this.images.size(); i++) {
            this.images.setElementAt(null, i);
        }
        this.attached = false;
    }

    final void setAttached(boolean attached) {
        if (attached) {
            attach();
        } else {
            detach();
        }
    }

    /** Empties the page for a new layout; with all the frames, anchors and variables go too. */
    final void reset(boolean all) {
        this.types = null;
        this.rawData = null;
        this.textData = null;
        this.itemCount = 0;
        this.lineCount = 0;
        this.totalHeight = 0;
        this.scrollY = 0;
        this.focusIndex = -1;
        this.lastFocus = -1;
        this.imageUrls.removeAllElements();
        this.charTable.removeAllElements();
        this.images.removeAllElements();
        this.imageSources.removeAllElements();
        this.imageIndex = new short[0];
        if (all) {
            this.frames.removeAllElements();
            this.anchors.clear();
            this.variables = null;
            this.naviLinks = null;
            this.title = null;
        }
    }

    /** The bytes the layout takes, compared with what a loader has written so far. */
    final int size() {
        return (this.rawData == null ? 0 : this.rawData.length) + (this.textData == null ? 0 : this.textData.length);
    }

    final int getMemoryLimit() {
        return 4096;
    }

    final void setDirective(String directive) {
        this.directive = directive;
    }

    /** Decodes the image data kept for slot index, or fetches it when only its address is known. */
    final Image loadImage(short index) {
        Image image = null;
        try {
            Object source = this.imageSources.elementAt(index);
            // A slot's source is either the image bytes or the address they are fetched from.
            byte[] data = source instanceof byte[] ? (byte[]) source : Connection.fetch((String) source);
            image = Image.createImage(data, 0, data.length);
            this.images.setElementAt(image, index);
            // The image is stored before fit(), so the boxes are resized only for an image that
            // was decoded.
            fit(index, image);
        } catch (Throwable e) {
            // An image that cannot be had keeps its alt text box.
            this.imageSources.setElementAt(null, index);
        }
        return image;
    }

    /**
     * Gives the boxes that show slot the size of its image (a deck names no sizes, so they were
     * laid out from the alt text), and moves the lines below down when a box grew taller.
     */
    private void fit(int slot, Image image) {
        for (int i = 0; i < this.itemCount; i++) {
            if (!Utils.isImage(this.types[i], this.subtypes[i])
                    || Utils.readValue(this.rawData, this.offsets[i] + (this.types[i] == 4 ? 4 : 0)) != slot) {
                continue;
            }
            int line = this.rowMap[i];
            // The top of the next line, or the page bottom for the last line.
            int next = line + 1 < this.lineCount ? this.lineTops[line + 1] : this.totalHeight;
            // The width is capped at the right margin. The height is not capped.
            this.widths[i] = (short) Math.min(image.getWidth(), BrowserCanvas.contentRight - ContentWriter.marginRight - this.xPos[i]);
            this.heights[i] = image.getHeight();
            // How far the image's bottom plus the line gap runs into the next line. For example, y
            // 40, height 30, gap 2 and next 60 give a shift of 12.
            int shift = this.yPos[i] + image.getHeight() + ContentWriter.lineGap - next;
            if (shift <= 0) {
                continue;
            }
            // Only the lines below are moved. The lines above, and this line's top, stay.
            for (int l = line + 1; l < this.lineCount; l++) {
                this.lineTops[l] += shift;
            }
            for (int e = 0; e < this.itemCount; e++) {
                // A wrapped link keeps negated coordinates, so it moves down by subtracting.
                boolean wrapped = this.yPos[e] < 0;
                if (this.rowMap[e] > line) {
                    this.yPos[e] += wrapped ? -shift : shift;
                }
                // The end of a wrapped link, its last line's top kept negated in heights, moves if
                // that line is at or below next.
                if (wrapped && -this.heights[e] >= next) {
                    this.heights[e] -= shift;
                }
            }
            // The page grows by the same amount, or the bottom lines would scroll out of reach.
            this.totalHeight += shift;
        }
    }
}
