import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Settings, fonts and text measuring, byte helpers, the record store and the collection of form
 * fields and WML variables from a page's frames.
 */
public final class Utils {
    /** Record store of the saved data (record 1) and the display settings (record 2). */
    private static final String DATA_STORE = "wc_data";
    /** Record store of the named records the server sends, such as "lp_navi". */
    private static final String ITEM_STORE = "wc_items";

    public static int fontSize;
    public static int altFontSize;
    public static boolean touchMode;
    public static boolean fullScreen;
    public static boolean wapEnabled = true;
    public static int platform = 1;
    public static byte charsetMode;
    public static byte fontMode = 1;
    public static byte imageSetting = 3;
    public static byte displayOption;
    public static byte uaOption = 1;
    public static byte backlightMode;
    public static long lastUpdateCheck;
    public static int deviceType;
    public static boolean fastMode;
    public static int fontFlag;
    /** Not 0: a deck's images are fetched while it is read and laid out at their own size. */
    public static int measureMode = 1;
    private static Image[] icons = new Image[4];

    public static void init() {
        String name = System.getProperty("microedition.platform");
        // 0 when the platform property starts with "Nokia", otherwise 1.
        platform = name != null && name.startsWith("Nokia") ? 0 : 1;
        try {
            RecordStore store = RecordStore.openRecordStore(DATA_STORE, true);
            // Record 2 is read only when both records exist, in the order saveSettings writes. If
            // the record ends early, the fields already read keep their new values and the rest
            // keep their defaults.
            if (store.getNumRecords() >= 2) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(2)));
                fontMode = in.readByte();
                imageSetting = in.readByte();
                charsetMode = in.readByte();
                displayOption = in.readByte();
                fullScreen = in.readBoolean();
                uaOption = in.readByte();
                wapEnabled = in.readBoolean();
                backlightMode = in.readByte();
                touchMode = in.readBoolean();
                BrowserCanvas.nightMode = in.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Fonts are set up even when loading fails.
        refreshFonts();
    }

    public static void refreshFonts() {
        // fontMode 0 is small, 2 large, any other value medium.
        int size = fontMode == 0 ? Font.SIZE_SMALL : fontMode == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        fontSize = fontCode(Font.STYLE_PLAIN, size);
        altFontSize = fontCode(Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Image setting 0 means no images: the painter then requests none.
        BrowserCanvas.mode = (byte) (imageSetting == 0 ? 2 : 0);
    }

    /** Sets the colours the saved night mode asks for, before the first page is drawn. */
    public static void prepareStartup() {
        BrowserCanvas.backgroundColor = BrowserCanvas.nightMode ? 723984 : 16316671;
        // 1 << 20 is 1 MiB of total heap.
        if (Runtime.getRuntime().totalMemory() < 1 << 20) {
            BrowserCanvas.deviceFlags = (short) (BrowserCanvas.deviceFlags | 2);
        }
    }

    public static void resetSettings() {
        fontMode = 1;
        imageSetting = 3;
        // charsetMode 2 survives a reset; any other value goes back to 0. touchMode and nightMode
        // are not reset.
        if (charsetMode != 2) {
            charsetMode = 0;
        }
        displayOption = 0;
        fullScreen = false;
        uaOption = 1;
        wapEnabled = true;
        backlightMode = 0;
        saveSettings();
    }

    public static boolean hasRecord(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static int recordCount() {
        return countRecords(DATA_STORE);
    }

    public static int storedCount() {
        return countRecords(ITEM_STORE);
    }

    private static int countRecords(String name) {
        // Checked first because opening with false throws for a store that does not exist.
        if (!hasRecord(name)) {
            return 0;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            int n = store.getNumRecords();
            store.closeRecordStore();
            return n;
        } catch (Exception e) {
            return 0;
        }
    }

    public static byte[] readSavedData() {
        try {
            RecordStore store = RecordStore.openRecordStore(DATA_STORE, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            if (data != null) {
                return data;
            }
        } catch (Exception e) {
        }
        // Never null: an absent record or a failed read gives an empty array.
        return new byte[0];
    }

    /**
     * Writes record 1 in the layout BrowserCanvas.initialize reads (a format byte, bookmarks, the
     * stored version, input history, recent inputs, then the connection state Connection.loadState
     * reads) and record 2 with the display settings init reads.
     */
    public static synchronized void saveSettings() {
        // The fonts follow the settings being saved before they are written.
        refreshFonts();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(1);
            Vector favorites = GraphicsHelper.favorites;
            // writeByte keeps only the low 8 bits of the count.
            out.writeByte(favorites.size());
            for (int i = 0; i < favorites.size(); i++) {
                FavoriteItem item = (FavoriteItem) favorites.elementAt(i);
                out.writeByte(item.type);
                out.writeUTF(item.title == null ? "" : item.title);
                out.writeUTF(item.url == null ? "" : item.url);
            }
            out.writeInt(BrowserCanvas.storedVersion);
            writeStrings(out, BrowserCanvas.inputHistory);
            writeStrings(out, GraphicsHelper.recentInputs);
            out.writeLong(lastUpdateCheck);
            out.writeUTF(BrowserCanvas.sessionToken);
            byte[] data = bytes.toByteArray();

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeByte(fontMode);
            out.writeByte(imageSetting);
            out.writeByte(charsetMode);
            out.writeByte(displayOption);
            out.writeBoolean(fullScreen);
            out.writeByte(uaOption);
            out.writeBoolean(wapEnabled);
            out.writeByte(backlightMode);
            out.writeBoolean(touchMode);
            out.writeBoolean(BrowserCanvas.nightMode);
            byte[] settings = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore(DATA_STORE, true);
            // In a new store the two adds get ids 1 and 2, which setRecord here and init rely on.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
                store.addRecord(settings, 0, settings.length);
            } else {
                store.setRecord(1, data, 0, data.length);
                store.setRecord(2, settings, 0, settings.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void writeStrings(DataOutputStream out, Vector list) throws IOException {
        out.writeByte(list.size());
        for (int i = 0; i < list.size(); i++) {
            out.writeUTF((String) list.elementAt(i));
        }
    }

    /** Keeps a named record, replacing one with the same key. */
    public static synchronized void store(FavoriteItem item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: key, value, an int length and the data bytes; findRecord reads only the key.
            out.writeUTF(item.key);
            out.writeUTF(item.value == null ? "" : item.value);
            byte[] data = item.data == null ? new byte[0] : (byte[]) item.data;
            out.writeInt(data.length);
            out.write(data);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(ITEM_STORE, true);
            int id = findRecord(store, item.key);
            if (id == -1) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(id, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static synchronized FavoriteItem findItem(String key) {
        if (!hasRecord(ITEM_STORE)) {
            return null;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(ITEM_STORE, false);
            int id = findRecord(store, key);
            FavoriteItem item = null;
            if (id != -1) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(id)));
                item = new FavoriteItem();
                item.key = in.readUTF();
                item.value = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                item.data = data;
            }
            store.closeRecordStore();
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    private static int findRecord(RecordStore store, String key) throws Exception {
        // Scans every record; the first one whose key matches wins.
        javax.microedition.rms.RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            if (key.equals(new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(id))).readUTF())) {
                return id;
            }
        }
        return -1;
    }

    /** Drops what is only cached in memory: the drawn icons and the images of the canvas. */
    public static void clearMemoryCaches() {
        icons = new Image[4];
        if (WebClient.mainScreen != null) {
            WebClient.mainScreen.clearImageCache();
        }
    }

    public static void showAlert(Display display, String message, Displayable next) {
        Alert alert = new Alert(WebClient.messages[16], message, null, null);
        alert.setTimeout(1500);
        // Display.setCurrent(alert, next) rejects a null or Alert next, so such an alert shows
        // alone.
        if (next == null || next instanceof Alert) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, next);
        }
    }

    public static void gc() {
        System.gc();
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static void refreshDisplay() {
        if (WebClient.mainScreen != null) {
            WebClient.mainScreen.repaintNow();
        }
    }

    /** The pages a tab keeps besides the current one. */
    public static int historyLimit() {
        // 3 pages when memory is low, else 5.
        return BrowserCanvas.isLowMemory() ? 3 : 5;
    }

    // ---- fonts and text ----

    public static int fontCode(int style, int size) {
        // Style in the bits above 8, size in the low 8. Example: STYLE_BOLD (1) with SIZE_LARGE
        // (16) gives 272.
        return style << 8 | size;
    }

    /** The font of a code, or null for the unset code -1. */
    public static Font fontFor(int code) {
        return code < 0 ? null : Font.getFont(Font.FACE_SYSTEM, code >> 8, code & 255);
    }

    private static Font font(int code) {
        Font font = fontFor(code);
        // The unset code falls back to the page font.
        return font == null ? fontFor(fontSize) : font;
    }

    public static int fontHeight(int code) {
        return font(code).getHeight();
    }

    public static int stringWidth(int code, String text) {
        return text == null ? 0 : font(code).stringWidth(text);
    }

    public static int measureChar(int code, char c) {
        return font(code).charWidth(c);
    }

    public static int fitLength(String text, int width, int code) {
        return fitLengthByFont(text, width, code, false);
    }

    /**
     * The number of leading characters of text that fit in width. With atWord the cut moves back
     * to just after the last space when there is one.
     */
    public static int fitLengthByFont(String text, int width, int code, boolean atWord) {
        Font font = font(code);
        int length = text.length();
        int used = 0;
        int fit = 0;
        // Stops at the first character that overflows, so fit counts only whole characters.
        while (fit < length) {
            used += font.charWidth(text.charAt(fit));
            if (used > width) {
                break;
            }
            fit++;
        }
        if (atWord && fit < length) {
            // Example: "hello world" with 8 characters fitting gives 6, "hello ". A space at index
            // 0 does not count.
            int space = text.lastIndexOf(' ', fit);
            if (space > 0) {
                fit = space + 1;
            }
        }
        return fit;
    }

    public static String ellipsize(String text, int width, int code, String suffix) {
        if (stringWidth(code, text) <= width) {
            return text;
        }
        // The suffix's width is taken off first so text and suffix together fit width.
        int fit = fitLength(text, width - stringWidth(code, suffix), code);
        return appendSuffix(text.substring(0, fit), suffix);
    }

    public static String appendSuffix(String text, String suffix) {
        return text + suffix;
    }

    /** Icon 1 is the address box globe, 2 a checked and 3 an unchecked radio button. */
    public static Image iconImage(byte kind) {
        // Drawn once and kept until clearMemoryCaches; kind must be 0 to 3.
        if (icons[kind] == null) {
            Image image = Image.createImage(12, 12);
            Graphics g = image.getGraphics();
            g.setColor(16777215);
            g.fillRect(0, 0, 12, 12);
            g.setColor(kind == 1 ? 412817 : 5332586);
            g.drawArc(0, 0, 11, 11, 0, 360);
            if (kind == 1) {
                g.drawLine(0, 5, 11, 5);
                g.drawArc(3, 0, 5, 11, 0, 360);
            } else if (kind == 2) {
                g.fillArc(3, 3, 6, 6, 0, 360);
            }
            icons[kind] = image;
        }
        return icons[kind];
    }

    // ---- element kinds ----

    /** Elements that take the focus; images too, for their zoom and download menu. */
    public static boolean isFocusable(byte type, byte subtype) {
        return type == 4 || type == 6 || type == -120 || type == 12 && subtype != 7;
    }

    /** Elements that get a focus frame drawn around them, not their own focus look. */
    public static boolean hasHighlight(byte type, byte subtype) {
        return isImage(type, subtype) || type == 12 && (subtype == 2 || subtype == 3 || subtype == 4
                || subtype == 5 || subtype == 8 || subtype == 9 || subtype == 28);
    }

    /** Images: they get the link popup menu with zoom and download. */
    public static boolean isImage(int type, int subtype) {
        return type == 6 || type == 4 && subtype == 6 || type == 12 && subtype == 8;
    }

    /** Text links, whose record has the link's four extra bytes. */
    public static boolean isTextLink(byte type, byte subtype) {
        return type == 4 && subtype == 0;
    }

    /** Elements that carry text. */
    public static boolean isLinkType(byte type, byte subtype) {
        return type == 0 || isTextLink(type, subtype);
    }

    public static boolean isTextType(byte type) {
        return type == 0;
    }

    /** An element with a size; zero-size elements are never drawn or focused. */
    public static boolean hasSize(int width, int height) {
        return width != 0 && height != 0;
    }

    /**
     * Where an element stands against the view: -1 above it, 0 in it, 1 below it, and 2 for an
     * element without a size.
     */
    public static int scanRow(BrowserConfig page, int index, int fontHeight, int height) {
        if (!hasSize(page.widths[index], page.heights[index])) {
            return 2;
        }
        // A negative yPos marks the element: its top is |yPos| and its bottom |height| +
        // fontHeight.
        int top = Math.abs(page.yPos[index]);
        int bottom = page.yPos[index] >= 0 ? top + page.heights[index] : Math.abs(page.heights[index]) + fontHeight;
        // The view runs from scrollY to scrollY + height; an element ending exactly at scrollY
        // counts as above it.
        if (bottom <= page.scrollY) {
            return -1;
        }
        return top >= page.scrollY + height ? 1 : 0;
    }

    public static boolean isKnownType(int type) {
        return type == 20004 || type == 20005;
    }

    /** Pages whose links load as WML take $(name) variables. */
    public static boolean supportsVariables(int mode) {
        return mode == 1;
    }

    // ---- flags, numbers and strings ----

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    public static int clearFlag(int value, int flag) {
        return value & ~flag;
    }

    public static boolean hasText(String text) {
        return !isEmpty(text);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** A number, or 0 for text that is none. */
    public static int parseInt(String text) {
        // null or non-numeric text gives 0.
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** An address to follow: any non-empty text, such as a WML timer's "secs;url". */
    public static boolean isValidUrl(String url) {
        return hasText(url);
    }

    /** Whether a deck fetched from this address is read as UTF-8 when it names no encoding. */
    public static boolean isUtf8(String url) {
        // true for no address, for one with a '/', or for the name "UTF-8" itself.
        return url == null || url.indexOf('/') != -1 || "UTF-8".equalsIgnoreCase(url);
    }

    public static boolean isNameChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-';
    }

    /**
     * Empty pieces are kept: n separators give n + 1 pieces, so "/a//b" gives {"", "a", "", "b"}.
     */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String makeDirective(String name, String value, String url) {
        return name + ":" + value + url;
    }

    public static String concat(String head, String text, String tail) {
        return head + text + tail;
    }

    public static byte[] toBytes(String text) {
        if (text == null) {
            return null;
        }
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding.
            return text.getBytes();
        }
    }

    public static String toText(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return new String(bytes);
        }
    }

    public static boolean sameBytes(byte[] a, byte[] b) {
        if (a == null || b == null) {
            // Two nulls are equal; one null is not.
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static int readValue(byte[] data, int offset) {
        // Big-endian, the first byte most significant.
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static int readShort(byte[] data, int offset) {
        return (data[offset] & 255) << 8 | data[offset + 1] & 255;
    }

    public static void readText(byte[] data, int offset, int length, StringBuffer out) {
        try {
            out.append(new String(data, offset, length, "UTF-8"));
        } catch (Exception e) {
            out.append(new String(data, offset, length));
        }
    }

    /** A two-byte length and that many UTF-8 bytes: {the text, the offset after it}. */
    public static Object[] readEntry(byte[] data, int offset) {
        // The length is big-endian and unsigned, up to 65535 bytes.
        int length = readShort(data, offset);
        StringBuffer text = new StringBuffer(length);
        readText(data, offset + 2, length, text);
        return new Object[]{text.toString(), new Integer(offset + 2 + length)};
    }

    /** One byte string of the page stream: an int length (-1 for none) and the bytes. */
    public static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        return length < 0 ? null : readBytes(in, length, -1);
    }

    public static byte[] readBytes(DataInputStream in, int length, int unused) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    // ---- form fields and WML variables ----

    /** The frame of the form or go that the focused element belongs to, or -1. */
    private static int formOf(BrowserConfig page) {
        if (page.focusIndex < 0) {
            return -1;
        }
        // The focused element's frame count serves as the form number; frames with count -1 stand
        // outside every form.
        return ((Frame) page.frames.elementAt(page.frameIndex[page.focusIndex])).count;
    }

    /** The values of a field: the text, the ticked value, or the chosen options. */
    private static void addValues(Frame frame, Vector names, Vector values) {
        String name = toText(frame.payload);
        if (isEmpty(name)) {
            return;
        }
        switch (frame.subKind) {
            case 2:
            case 3:
                // A box adds its value only when ticked.
                if (frame.closed) {
                    names.addElement(name);
                    values.addElement(toText(frame.data));
                }
                return;
            case 14:
                StringBuffer joined = new StringBuffer();
                for (int i = 0; i < frame.items.size(); i++) {
                    // With params[0] == 1 buffer holds one flag per option; otherwise buffer[0] is
                    // the one chosen index.
                    boolean chosen = frame.params[0] == 1 ? frame.buffer[i] == 1 : frame.buffer[0] == i;
                    if (chosen) {
                        String value = toText((byte[]) ((Object[]) frame.items.elementAt(i))[1]);
                        // Only a multiple select outside every form joins its values; one inside a
                        // form sends the name once per value.
                        if (frame.params[0] == 1 && frame.count == -1) {
                            // A WML multiple select gives one value list separated by ';'.
                            joined.append(joined.length() > 0 ? ";" : "").append(value);
                        } else {
                            names.addElement(name);
                            values.addElement(value);
                        }
                    }
                }
                if (frame.params[0] == 1 && frame.count == -1) {
                    names.addElement(name);
                    values.addElement(joined.toString());
                }
                return;
            case 0:
            case 1:
            case 18:
                names.addElement(name);
                values.addElement(frame.title == null ? "" : frame.title);
                return;
            case 7:
                names.addElement(name);
                values.addElement(toText(frame.data));
                return;
            default:
                return;
        }
    }

    private static void copyOut(String[][] out, Vector names, Vector values) {
        out[0] = new String[names.size()];
        out[1] = new String[values.size()];
        names.copyInto(out[0]);
        values.copyInto(out[1]);
    }

    /** The fields of the focused element's form, and the name and value of the button pressed. */
    public static void collectFormFields(String[][] out, BrowserConfig page) {
        Vector names = new Vector();
        Vector values = new Vector();
        int form = formOf(page);
        Frame pressed = page.focusIndex < 0 ? null : (Frame) page.frames.elementAt(page.frameIndex[page.focusIndex]);
        for (int i = 0; i < page.frames.size(); i++) {
            Frame frame = (Frame) page.frames.elementAt(i);
            if (frame.kind != 12 || frame.count != form) {
                continue;
            }
            // The pressed element sends its own name and value, and only when it has a name;
            // subkinds 4, 5, 8 and 9 send nothing unless pressed.
            if (frame == pressed && pressed.subKind != 2 && pressed.subKind != 3) {
                if (hasText(toText(frame.payload))) {
                    names.addElement(toText(frame.payload));
                    values.addElement(toText(frame.data));
                }
            } else if (frame.subKind != 4 && frame.subKind != 5 && frame.subKind != 8 && frame.subKind != 9) {
                addValues(frame, names, values);
            }
        }
        copyOut(out, names, values);
    }

    /** The hidden fields that stand outside every form: state the page sends with each request. */
    public static void collectHeaders(String[][] out, BrowserConfig page) {
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < page.frames.size(); i++) {
            Frame frame = (Frame) page.frames.elementAt(i);
            if (frame.kind == 12 && frame.subKind == 7 && frame.count == -1) {
                addValues(frame, names, values);
            }
        }
        copyOut(out, names, values);
    }

    /** Adds the page's variables to fields already collected. */
    public static void appendVariables(String[][] out, BrowserConfig page) {
        if (page.variables == null || page.variables.isEmpty()) {
            return;
        }
        Vector names = new Vector();
        Vector values = new Vector();
        // The fields already collected come first; a variable of the same name is added again, not
        // replaced.
        for (int i = 0; out[0] != null && i < out[0].length; i++) {
            names.addElement(out[0][i]);
            values.addElement(out[1][i]);
        }
        for (Enumeration keys = page.variables.keys(); keys.hasMoreElements(); ) {
            String name = (String) keys.nextElement();
            names.addElement(name);
            values.addElement(page.variables.get(name));
        }
        copyOut(out, names, values);
    }

    /**
     * The variables of a page: those set on it, the values of its inputs and selects, then the
     * setvars of the go being followed. The frame index names that go; -2 means none.
     */
    public static Hashtable collectVariables(BrowserConfig page, Hashtable extra, int index) {
        Hashtable vars = new Hashtable();
        if (page == null) {
            return vars;
        }
        if (page.variables != null) {
            for (Enumeration keys = page.variables.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                vars.put(key, page.variables.get(key));
            }
        }
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < page.frames.size(); i++) {
            Frame frame = (Frame) page.frames.elementAt(i);
            if (frame.kind == 12) {
                addValues(frame, names, values);
            }
        }
        for (int i = 0; i < names.size(); i++) {
            // Input values override page variables of the same name.
            vars.put(names.elementAt(i), values.elementAt(i));
        }
        // An explicit extra table wins over the go's own; -2 names no go.
        if (extra == null && index >= 0) {
            extra = ((Frame) page.frames.elementAt(index)).attributes;
        }
        if (extra != null) {
            for (Enumeration keys = extra.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                // Each setvar is substituted against vars as it grows, and Hashtable order is not
                // defined, so a setvar naming another setvar may see either value.
                vars.put(key, UrlUtils.substitute((String) extra.get(key), vars));
            }
        }
        return vars;
    }

    /** Sets variables on a deck, each value with the deck's variables substituted. */
    public static void applyVariables(Hashtable table, BrowserConfig page) {
        // Values are substituted against the variables as they were before any of table is set.
        Hashtable vars = collectVariables(page, null, -2);
        if (page.variables == null) {
            page.variables = new Hashtable();
        }
        for (Enumeration keys = table.keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            page.variables.put(key, UrlUtils.substitute((String) table.get(key), vars));
        }
    }

    /** The postfields of the go at frame index, with the page's variables substituted. */
    public static void collectGoFields(String[][] out, BrowserConfig page, int index, int unused) {
        Vector names = new Vector();
        Vector values = new Vector();
        Frame go = (Frame) page.frames.elementAt(index);
        if (go.items != null) {
            Hashtable vars = collectVariables(page, go.attributes, -2);
            for (int i = 0; i < go.items.size(); i++) {
                // Each postfield is {name bytes, value bytes}; only the value is substituted.
                byte[][] field = (byte[][]) go.items.elementAt(i);
                names.addElement(toText(field[0]));
                values.addElement(UrlUtils.substitute(toText(field[1]), vars));
            }
        }
        copyOut(out, names, values);
    }

    /** The postfields of the go that the focused element follows. */
    public static void collectPostFields(String[][] out, BrowserConfig page) {
        int go = formOf(page);
        if (go < 0) {
            // Without a focused go both arrays are empty, never null.
            out[0] = new String[0];
            out[1] = new String[0];
            return;
        }
        collectGoFields(out, page, go, 0);
    }
}
