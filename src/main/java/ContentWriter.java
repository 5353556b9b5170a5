import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Lays out one BrowserConfig: text wrapped at BrowserCanvas.contentRight inside the margins,
 * links, images, form fields and separators, line by line from the top. Frames go into the page
 * at once; the layout arrays are copied into it by finish() and close().
 * <p>
 * rawData records, per element at offsets[i]: text (0) {-1, colour, font, charTable index};
 * text link (4/0) {link, colour, font, line count n, charTable index, n x {end char, x}};
 * image link (4/6) {link, slot, alt}; image (6) and image button (12/8) {slot, alt}; separator
 * (27) {thickness, style}. A link is a textData record: 7 bytes (handle, flags, reserved), the
 * target load mode, a two-byte length and the UTF-8 address. alt is a two-byte length and UTF-8.
 */
public final class ContentWriter {
    static final int NO_COLOR = -1140850689;
    static final int LINK_COLOR = 1326792;
    static int marginLeft = 2;
    static int marginRight = 2;
    static int lineGap = 2;
    static int padding = 4;
    /** The bytes of layout written so far. */
    int usedBytes;
    /** The page's text font, as Utils font codes. */
    int baseFont;

    private BrowserConfig page;
    private int layout;
    private boolean repaint;
    private boolean dirty;
    private int font;
    private int indent;
    private int currentLink = -1;
    private int lastLink = -1;
    private int cards;
    /** The charTable entry of the plain run just placed on the current line, or -1. */
    private int lastRun = -1;

    private int count;
    private byte[] types = new byte[32];
    private byte[] subtypes = new byte[32];
    private short[] frameIndex = new short[32];
    private short[] xPos = new short[32];
    private int[] yPos = new int[32];
    private short[] widths = new short[32];
    private int[] heights = new int[32];
    private int[] offsets = new int[32];
    private short[] rowMap = new short[32];
    private int lines = 1;
    private int[] lineTops = new int[16];
    private short[] lineFirstItem = new short[16];
    private int x;
    private int lineHeight;
    private ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();
    private DataOutputStream raw = new DataOutputStream(this.rawBytes);
    private ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
    private DataOutputStream text = new DataOutputStream(this.textBytes);
    private Vector links = new Vector();

    private ContentWriter(BrowserConfig page) {
        this.page = page;
        this.baseFont = this.font = Utils.fontSize;
        page.fontCode = this.font;
        this.lineTops[0] = padding;
        // -1 means no element starts on the line yet.
        this.lineFirstItem[0] = -1;
        this.x = left();
    }

    static ContentWriter open(BrowserConfig page) {
        return new ContentWriter(page);
    }

    final void setLayout(int layout) {
        this.layout = layout;
    }

    final int getLayoutType() {
        return this.layout;
    }

    /** Style 1 writes the page's text bold. */
    final void setStyle(byte style) {
        this.baseFont = this.font = Utils.fontCode(style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Utils.fontFor(Utils.fontSize).getSize());
        this.page.fontCode = this.font;
    }

    /** The screen the page was made for; its height paces the loader's progress. */
    final void setSize(int width, int height, boolean repaint) {
        this.page.screenHeight = height;
        this.repaint = repaint;
    }

    /** With repaint on, every commit of the layout repaints the screen. */
    final void setRepaint(boolean repaint) {
        this.repaint = repaint;
    }

    /** The text the header bar shows for the page. */
    final void setHeaderText(String model) {
        this.page.headerText = model;
    }

    /** Marks the page with how its downloads are offered (page flags 1, 2 or 16). */
    final void addDownloadFlag(int how) {
        this.page.flags |= how;
    }

    final int addCard() {
        return this.cards++;
    }

    final void setTitle(String title) {
        if (title != null) {
            this.page.title = title;
            this.page.headerText = title;
        }
    }

    final void writeTitle(String title) {
        setTitle(title.trim());
    }

    /** The template's event links stand on their own line above the card. */
    final void endTemplate() {
        newLine();
    }

    final void startBlock() {
        endCard();
        // The padding goes above the block's first line, which endCard() has just made the current
        // one.
        this.lineTops[this.lines - 1] += padding;
    }

    /** Ends a block: what follows starts on a new line. */
    final void endCard() {
        // A line with nothing on it is not broken, so repeated block ends leave no empty lines.
        if (this.x > left()) {
            breakLine();
        }
    }

    final void beginLine() {
        endCard();
    }

    final void endLine() {
        this.indent = 0;
        this.x = left();
    }

    /** Starts a list item: the prefix and a bullet, with the item's lines indented to match. */
    final void startListItem(String prefix) {
        String bullet = prefix + "\u2022 ";
        addText(bullet, -1);
        // The indent is set after the bullet. The bullet starts at the margin and the wrapped
        // lines line up with its text.
        this.indent = Utils.stringWidth(this.font, bullet);
    }

    /** A separator on a line of its own. */
    final void writeSeparator() {
        endCard();
        int offset = record();
        writeInts(new int[]{1, 1});
        // The separator takes the full content width; its height is 3.
        place((byte) 27, (byte) 0, right() - left(), 3, -1, offset);
        breakLine();
    }

    /** A line break, which also ends a list item's indent; on an empty line it leaves a blank line. */
    final void newLine() {
        this.indent = 0;
        if (this.x > left() || this.lineHeight > 0) {
            breakLine();
        } else {
            // For example, a font 14 high with a gap of 2 adds 16 pixels.
            this.lineTops[this.lines - 1] += Utils.fontHeight(this.font) + lineGap;
        }
    }

    /** 0 the page's font, 1 small, 2 large bold. */
    final void setFontSize(int size) {
        int base = Utils.fontFor(this.baseFont).getStyle();
        this.font = size == 1 ? Utils.fontCode(base, Font.SIZE_SMALL)
                : size == 2 ? Utils.fontCode(Font.STYLE_BOLD, Font.SIZE_LARGE) : this.baseFont;
    }

    final void setPosition(int x, int y) {
        // The cursor is kept between the margins.
        this.x = Math.max(left(), Math.min(x, right()));
        // The line top only ever moves down.
        if (y > this.lineTops[this.lines - 1]) {
            this.lineTops[this.lines - 1] = y;
        }
    }

    /** Text that follows belongs to link (or to none when off). */
    final void setLink(int link, boolean on) {
        this.currentLink = on ? link : -1;
    }

    /** Text that follows belongs to the last link opened again (or to none when off). */
    final void setLink(boolean on) {
        setLink(this.lastLink, on);
    }

    final void writeString(String text) {
        addText(text, this.currentLink);
    }

    final void writeText(byte[] text) {
        addText(Utils.toText(text), this.currentLink);
    }

    final void writeTextAt(byte[] text, int link) {
        addText(Utils.toText(text), link);
    }

    final void addText(String text) {
        addText(text, -1);
    }

    /**
     * Wraps text at the right margin: a run of plain text per line, or one element per link. The
     * runs keep the spaces between words, and the space between a run and what it follows on its
     * line, so the text reads as written when it is copied; they are drawn without them. A link's
     * own text has no such space: the plain run before it takes it.
     */
    final void addText(String value, int link) {
        String rest = value == null ? "" : value.trim();
        if (rest.length() == 0) {
            return;
        }
        int height = Utils.fontHeight(this.font);
        String lead = "";
        if (this.x > left() && link < 0) {
            lead = " ";
        } else if (this.x > left()) {
            if (this.lastRun != -1) {
                // The space goes into the run before the link, but only while that run is the last
                // element on the line.
                this.page.charTable.setElementAt((new String((char[]) this.page.charTable.elementAt(this.lastRun)) + " ").toCharArray(), this.lastRun);
            }
            this.x += Utils.measureChar(this.font, ' ');
        }
        int startX = -1;
        int startY = 0;
        int startLine = 0;
        StringBuffer chars = new StringBuffer();
        Vector ends = new Vector();
        while (rest.length() > 0) {
            int space = Utils.stringWidth(this.font, lead);
            // How many characters fit between the cursor plus the lead space and the right margin.
            int n = Utils.fitLengthByFont(rest, right() - this.x - space, this.font, true);
            // The cut is at a word break when all fits or a space lies on either side of it. When
            // n is 0, rest.charAt(0) is not a space, because rest is trimmed.
            boolean atWord = n == rest.length() || n > 0 && rest.charAt(n - 1) == ' ' || rest.charAt(n) == ' ';
            // A word cut in the middle goes to a new line. On a line of its own, a word too long
            // is cut where it fits.
            if ((n == 0 || !atWord) && this.x > left()) {
                breakLine();
                lead = "";
                continue;
            }
            // At least one character is taken, so text narrower than nothing still moves on and
            // the loop ends.
            n = Math.max(n, 1);
            if (n < rest.length() && rest.charAt(n) == ' ') {
                // The space at the cut is taken along, so the run keeps it when copied.
                n++;
            }
            String part = lead + rest.substring(0, n);
            // The drawn width leaves out spaces at the part's ends.
            int width = space + Utils.stringWidth(this.font, rest.substring(0, n).trim());
            lead = "";
            if (link < 0) {
                int offset = record();
                int run = charIndex(part);
                writeInts(new int[]{-1, 0, this.font, run});
                place((byte) 0, (byte) 0, width, height, -1, offset);
                this.lastRun = run;
            } else {
                if (startX < 0) {
                    startX = this.x;
                    startY = this.lineTops[this.lines - 1];
                    startLine = this.lines - 1;
                }
                chars.append(part);
                // Per line: the character count so far and the x where that line's piece starts.
                ends.addElement(new int[]{chars.length(), this.x});
                this.lineHeight = Math.max(this.lineHeight, height);
                this.x += width;
            }
            rest = rest.substring(n).trim();
            if (rest.length() > 0) {
                breakLine();
            }
        }
        if (link >= 0) {
            addLinkText(chars.toString(), link, ends, startX, startY, startLine, height);
        }
    }

    private void addLinkText(String chars, int link, Vector ends, int startX, int startY, int startLine, int height) {
        // Five fields, then two ints per line. A link over 3 lines writes 11 ints.
        int[] data = new int[5 + 2 * ends.size()];
        for (int i = 0; i < ends.size(); i++) {
            int[] end = (int[]) ends.elementAt(i);
            data[5 + 2 * i] = end[0];
            data[6 + 2 * i] = end[1];
        }
        int offset = record();
        data[0] = linkPosition(link);
        data[1] = LINK_COLOR;
        data[2] = this.font;
        data[3] = ends.size();
        data[4] = charIndex(chars);
        writeInts(data);
        // The index the link's element is about to get.
        int index = this.count;
        int endX = this.x;
        if (ends.size() == 1) {
            add((byte) 4, (byte) 0, startX, startY, endX - startX, height, -1, offset, startLine);
        } else {
            // Wrapped: the start and end points, negated, with the top of the last line.
            int lastTop = this.lineTops[this.lines - 1];
            add((byte) 4, (byte) 0, -startX, -startY, -endX, -lastTop, -1, offset, startLine);
            // Lines the link covers after its first point to it, so painting such a line starts at
            // the link.
            for (int line = startLine + 1; line < this.lines; line++) {
                if (this.lineFirstItem[line] == -1) {
                    this.lineFirstItem[line] = (short) index;
                }
            }
        }
    }

    /** Built-in pages: a link that lets the browser decide how to load the address. */
    final void addLink(String label, String url) {
        addText(label, beginLink(0, false, false, (byte) -1, Utils.toBytes(url)));
    }

    final int addLink(int card, int item, boolean image, boolean variables, byte mode, byte[] url) {
        return beginLink(card, image, variables, mode, url);
    }

    /** Opens a link to url, loaded with mode when followed; returns its handle. */
    final int beginLink(int layout, boolean image, boolean submit, byte mode, byte[] url) {
        try {
            // A handle is its index in links, which holds the textData offset of its record.
            int handle = this.links.size();
            this.links.addElement(new Integer(this.textBytes.size()));
            this.text.writeInt(handle);
            this.text.writeByte(submit ? 1 : 0);
            // A 4-byte handle, a 1-byte flag and a 2-byte reserved field make the 7-byte head.
            this.text.writeShort(0);
            this.text.writeByte(mode);
            byte[] address = url == null ? new byte[0] : url;
            this.text.writeShort(address.length);
            this.text.write(address);
            this.lastLink = handle;
            return handle;
        } catch (IOException e) {
            return -1;
        }
    }

    private int linkPosition(int link) {
        // Layout records store this textData offset, not the handle.
        return ((Integer) this.links.elementAt(link)).intValue();
    }

    /** A form, or a go target: {address, enctype, charset}, method, load mode and postfields. */
    final int beginBlock(byte[] action, byte[] enctype, byte[] charset, byte method, byte mode) {
        Frame frame = new Frame((byte) 3);
        frame.entries.addElement(action);
        frame.entries.addElement(enctype);
        frame.entries.addElement(charset);
        // params[0] is the method and params[1] the load mode; addGo sets params[2] to the
        // referer.
        frame.params[0] = method;
        frame.params[1] = mode;
        frame.items = new Vector();
        this.page.frames.addElement(frame);
        // Fields of this form name it by this frame index.
        return this.page.frames.size() - 1;
    }

    final int addGo(byte[] action, byte[] enctype, byte[] charset, byte method, byte mode, byte referer) {
        int go = beginBlock(action, enctype, charset, method, mode);
        ((Frame) this.page.frames.elementAt(go)).params[2] = referer;
        return go;
    }

    final void addPostField(byte[] name, byte[] value, int go, Object unused) {
        ((Frame) this.page.frames.elementAt(go)).items.addElement(new byte[][]{name, value});
    }

    /** An image, or an image link when link is open; without a size it gets its alt text box. */
    final void writeImage(byte[] src, int width, int height, boolean unused, int link, byte[] alt) {
        int[] size = imageSize(width, height, alt, src);
        // Each occurrence gets its own slot, even for an address repeated.
        int slot = imageSlot(Utils.toText(src));
        int offset = record();
        if (link >= 0) {
            writeInts(new int[]{linkPosition(link), slot});
            writeEntry(alt);
            place((byte) 4, (byte) 6, size[0], size[1], -1, offset);
        } else {
            writeInts(new int[]{slot});
            writeEntry(alt);
            place((byte) 6, (byte) 0, size[0], size[1], -1, offset);
        }
    }

    /** An image button of a form. */
    final void addImage(int form, byte[] name, byte[] value, byte[] src, byte[] alt, int width, int height, boolean unused) {
        int frame = field((byte) 8, name, value, form);
        int[] size = imageSize(width, height, alt, src);
        int offset = record();
        writeInts(new int[]{imageSlot(Utils.toText(src))});
        writeEntry(alt);
        place((byte) 12, (byte) 8, size[0], size[1], frame, offset);
    }

    /** Image data for the slots showing url; the bytes stay so the image can be decoded again. */
    final void addImage(String url, Image image, byte[] data, int width, int height) {
        Vector imageUrls = this.page.imageUrls;
        for (int slot = 0; slot < imageUrls.size(); slot++) {
            if (url.equals(imageUrls.elementAt(slot))) {
                this.page.images.setElementAt(image, slot);
                // The bytes are kept as the source, so a detached page decodes them again instead
                // of fetching.
                this.page.imageSources.setElementAt(data, slot);
            }
        }
    }

    /** The size given, else the size of the image when it is already fetched, else the alt text's. */
    private int[] imageSize(int width, int height, byte[] alt, byte[] src) {
        if (width > 0 && height > 0) {
            return new int[]{width, height};
        }
        Image image = WebClient.mainScreen == null ? null : WebClient.mainScreen.getImage(Utils.toText(src));
        if (image != null) {
            return new int[]{Math.min(image.getWidth(), right() - left()), image.getHeight()};
        }
        String text = Utils.toText(alt);
        // Alt text plus 4, or one character's width plus 2 when there is no alt.
        int w = Utils.hasText(text) ? Utils.stringWidth(this.font, text) + 4 : Utils.measureChar(this.font, '\u7f2c') + 2;
        return new int[]{Math.min(w, right() - left()), Utils.fontHeight(this.font)};
    }

    private int imageSlot(String url) {
        // These three vectors grow together; an index in one is the same slot in all.
        this.page.imageUrls.addElement(url);
        this.page.images.addElement(null);
        this.page.imageSources.addElement(url);
        return this.page.imageUrls.size() - 1;
    }

    final void addInput(byte[] name, String value, byte[] hint, int rows, int cols, int maxLength, int subtype,
            int form, int layout, boolean readOnly, boolean unused, int constraints, byte kind) {
        int index = field((byte) subtype, name, Utils.toBytes(value == null ? "" : value), form);
        Frame frame = (Frame) this.page.frames.elementAt(index);
        frame.hint = hint;
        frame.readOnly = readOnly;
        // No rows given means 3 for a text area (18) and 1 otherwise; rows are capped at 20.
        frame.params[0] = (byte) (rows < 1 ? (subtype == 18 ? 3 : 1) : Math.min(rows, 20));
        int max = maxLength > 0 ? Math.min(maxLength, 65535) : 0;
        // maxLength is capped at 65535 and stored high byte first in params[2..3]. For example,
        // 300 gives 1 and 44.
        frame.params[2] = (byte) (max >> 8);
        frame.params[3] = (byte) max;
        // The constraints take params[4..7].
        Utils.writeInt(frame.params, 4, constraints);
        int fontHeight = Utils.fontHeight(this.font);
        // For example, 10 cols with an 'm' 7 wide give 82 pixels, capped at the content width.
        int width = cols > 0 ? Math.min(cols * Utils.measureChar(this.font, 'm') + 12, right() - left()) : right() - left();
        // For example, 3 rows of a font 14 high give 54. A single line is the font height plus 8.
        int height = subtype == 18 ? frame.params[0] * (fontHeight + 2) + 6 : fontHeight + 8;
        place((byte) 12, (byte) subtype, width, height, index, record());
    }

    final void writeInputField(byte[] name, byte[] value, byte[] hint, int size, int maxLength, byte subtype, int form,
            int layout, boolean readOnly, boolean unused, boolean unused2) {
        addInput(name, Utils.toText(value), hint, 1, size, maxLength, subtype, form, layout, readOnly, unused, 0, (byte) 1);
    }

    /** A checkbox (2) or radio button (3), ticked or not. */
    final void writeSelectField(byte[] name, byte[] value, int form, boolean checked, byte subtype, byte[] hint, boolean unused, boolean unused2) {
        // A checkbox or radio without a value sends "on".
        int index = field(subtype, name, value == null ? Utils.toBytes("on") : value, form);
        Frame frame = (Frame) this.page.frames.elementAt(index);
        frame.closed = frame.ready = checked;
        // A checkbox is the font height less 2; a radio button is 12.
        int size = subtype == 2 ? Utils.fontHeight(this.font) - 2 : 12;
        place((byte) 12, subtype, size, size, index, record());
    }

    /** A hidden field: a frame only. */
    final void writeHiddenField(byte[] name, byte[] value, int form, byte[] hint) {
        // Nothing is placed, so a hidden field takes no space.
        field((byte) 7, name, value, form);
    }

    final void writeAnchor(byte[] name, byte[] label, int form, int subtype, byte[] hint) {
        writeButton(name, label, label, form, subtype, hint);
    }

    /** A button: submit (4), reset (5) or plain (9), or an event link of a go. */
    final void writeButton(byte[] name, byte[] value, byte[] label, int form, int subtype, byte[] alt) {
        int index = field((byte) subtype, name, value, form);
        String shown = Utils.toText(label);
        ((Frame) this.page.frames.elementAt(index)).title = shown;
        int width = Math.min(Utils.stringWidth(this.font, shown) + 12, right() - left());
        place((byte) 12, (byte) subtype, width, Utils.fontHeight(this.font) + 6, index, record());
    }

    final void writeOptions(byte[] name, byte[] title, boolean multiple, boolean disabled, int form, int layout,
            byte selected, Vector options, int width) {
        addSelect(name, null, multiple, 0, form, selected, options, width);
    }

    /**
     * A select. options are {label, value, ...}; a WML option row has its onpick at [2], an HTML
     * one a Boolean "selected". A multiple select takes its ticks from those or from value
     * ("a;b" names the options ticked).
     */
    final void addSelect(byte[] name, byte[] value, boolean multiple, int card, int form, byte selected, Vector options, int width) {
        int index = field((byte) 14, name, value, form);
        Frame frame = (Frame) this.page.frames.elementAt(index);
        int n = options.size();
        frame.items = options;
        frame.params[0] = (byte) (multiple ? 1 : 0);
        // At least one byte, so a single select always has room for its selected index.
        frame.buffer = new byte[Math.max(n, 1)];
        // The separators keep "a" from matching "ab". For example, "a;c" ticks a and c.
        String ticked = ";" + Utils.toText(value) + ";";
        int widest = 0;
        for (int i = 0; i < n; i++) {
            Object[] option = (Object[]) options.elementAt(i);
            widest = Math.max(widest, Utils.stringWidth(this.font, (String) option[0]));
            if (multiple) {
                // A three-element row takes its tick from the Boolean at [2].
                boolean on = option.length == 3 ? ((Boolean) option[2]).booleanValue()
                        : ticked.indexOf(";" + Utils.toText((byte[]) option[1]) + ";") != -1;
                frame.buffer[i] = (byte) (on ? 1 : 0);
            }
        }
        if (!multiple) {
            // A selection out of range falls back to the first option.
            frame.buffer[0] = selected >= 0 && selected < n ? selected : 0;
        }
        // A copy, so later changes to buffer leave the default as it was.
        frame.defaultSelection = new byte[frame.buffer.length];
        System.arraycopy(frame.buffer, 0, frame.defaultSelection, 0, frame.buffer.length);
        place((byte) 12, (byte) 14, Math.min(widest + 30, right() - left()), Utils.fontHeight(this.font) + 6, index, record());
    }

    /** One row of the select dialog, on a line of its own: 30 single choice, 31 multiple. */
    final void addOption(Object[] option, boolean multiple) {
        byte subtype = (byte) (multiple ? 31 : 30);
        Frame frame = new Frame((byte) 12, subtype);
        frame.items = new Vector();
        frame.items.addElement(option);
        this.page.frames.addElement(frame);
        endCard();
        place((byte) 12, subtype, right() - left(), Utils.fontHeight(this.font) + 6, this.page.frames.size() - 1, record());
        breakLine();
    }

    /** An element of a given size at the cursor, for rows its owner draws; returns its index. */
    final int addElement(byte type, byte subtype, int width, int height, int frame) {
        place(type, subtype, width, height, frame, record());
        return this.count - 1;
    }

    private int field(byte subtype, byte[] name, byte[] value, int form) {
        Frame frame = new Frame((byte) 12, subtype);
        frame.payload = name;
        frame.data = value;
        frame.title = Utils.toText(value);
        frame.count = form;
        this.page.frames.addElement(frame);
        return this.page.frames.size() - 1;
    }

    // ---- placing ----

    private int left() {
        return marginLeft + this.indent;
    }

    private int right() {
        return BrowserCanvas.contentRight - marginRight;
    }

    private int record() {
        this.dirty = true;
        return this.rawBytes.size();
    }

    private void writeInts(int[] values) {
        try {
            for (int i = 0; i < values.length; i++) {
                this.raw.writeInt(values[i]);
            }
        } catch (IOException e) {
        }
        this.usedBytes = this.rawBytes.size() + this.textBytes.size();
    }

    private void writeEntry(byte[] bytes) {
        try {
            byte[] b = bytes == null ? new byte[0] : bytes;
            this.raw.writeShort(b.length);
            this.raw.write(b);
        } catch (IOException e) {
        }
    }

    private int charIndex(String text) {
        this.page.charTable.addElement(text.toCharArray());
        return this.page.charTable.size() - 1;
    }

    /** Puts an element at the cursor, on the next line when it does not fit. */
    private void place(byte type, byte subtype, int width, int height, int frame, int offset) {
        // An element wider than the line is put on an empty line anyway, and runs past the margin.
        if (this.x + width > right() && this.x > left()) {
            breakLine();
        }
        add(type, subtype, this.x, this.lineTops[this.lines - 1], width, height, frame, offset, this.lines - 1);
        this.lineHeight = Math.max(this.lineHeight, height);
        // Two pixels are kept between elements.
        this.x += width + 2;
    }

    private void add(byte type, byte subtype, int x, int y, int width, int height, int frame, int offset, int line) {
        if (this.count == this.types.length) {
            // All arrays are doubled together, since they share the element index.
            int size = this.count * 2;
            this.types = grow(this.types, size);
            this.subtypes = grow(this.subtypes, size);
            this.frameIndex = grow(this.frameIndex, size);
            this.xPos = grow(this.xPos, size);
            this.yPos = grow(this.yPos, size);
            this.widths = grow(this.widths, size);
            this.heights = grow(this.heights, size);
            this.offsets = grow(this.offsets, size);
            this.rowMap = grow(this.rowMap, size);
        }
        int i = this.count++;
        // Any element placed ends the chance to give the last run a trailing space.
        this.lastRun = -1;
        this.types[i] = type;
        this.subtypes[i] = subtype;
        this.frameIndex[i] = (short) frame;
        this.xPos[i] = (short) x;
        this.yPos[i] = y;
        this.widths[i] = (short) width;
        this.heights[i] = height;
        this.offsets[i] = offset;
        this.rowMap[i] = (short) line;
        if (this.lineFirstItem[line] == -1) {
            this.lineFirstItem[line] = (short) i;
        }
        this.dirty = true;
    }

    private void breakLine() {
        // For example, top 20 with nothing taller than a font 14 high and a gap of 2 puts the next
        // line at 36.
        int top = this.lineTops[this.lines - 1] + Math.max(this.lineHeight, Utils.fontHeight(this.font)) + lineGap;
        if (this.lines == this.lineTops.length) {
            this.lineTops = grow(this.lineTops, this.lines * 2);
            this.lineFirstItem = grow(this.lineFirstItem, this.lines * 2);
        }
        this.lineTops[this.lines] = top;
        this.lineFirstItem[this.lines] = -1;
        this.lines++;
        this.lastRun = -1;
        this.x = left();
        this.lineHeight = 0;
    }

    /** Copies the layout into the page, so far as it is written. */
    final void finish() {
        BrowserConfig page = this.page;
        if (page == null) {
            return;
        }
        int n = this.count;
        // A last line started but left empty is not committed.
        int lineCount = this.lineHeight == 0 && this.lines > 1 ? this.lines - 1 : this.lines;
        // The arrays are copied at their exact size, so the writer can keep adding after a commit.
        page.types = grow(this.types, n);
        page.subtypes = grow(this.subtypes, n);
        page.frameIndex = grow(this.frameIndex, n);
        page.xPos = grow(this.xPos, n);
        page.yPos = grow(this.yPos, n);
        page.widths = grow(this.widths, n);
        page.heights = grow(this.heights, n);
        page.offsets = grow(this.offsets, n);
        page.rowMap = grow(this.rowMap, n);
        page.lineTops = grow(this.lineTops, lineCount);
        page.lineColors = new int[lineCount];
        page.lineFirstItem = grow(this.lineFirstItem, lineCount);
        // A line where no element starts shows from the next element on.
        short next = (short) Math.max(n - 1, 0);
        for (int line = lineCount - 1; line >= 0; line--) {
            page.lineColors[line] = NO_COLOR;
            if (page.lineFirstItem[line] == -1) {
                page.lineFirstItem[line] = next;
            } else {
                next = page.lineFirstItem[line];
            }
        }
        page.lineCount = lineCount;
        // The page ends below the last line's tallest element plus the padding.
        page.totalHeight = this.lineTops[this.lines - 1] + this.lineHeight + padding;
        // Slots are indexed in order: slot i maps to i.
        page.imageIndex = new short[page.imageUrls.size()];
        for (short slot = 0; slot < page.imageIndex.length; slot++) {
            page.imageIndex[slot] = slot;
        }
        // Each commit is a snapshot, so finish() can run again as more is written.
        page.rawData = this.rawBytes.toByteArray();
        page.textData = this.textBytes.toByteArray();
        page.itemCount = (short) n;
        if (page.headerText == null) {
            // The header bar shows headerText; a title set on the page directly shows there too.
            page.headerText = page.title;
        }
        this.dirty = false;
        if (this.repaint && WebClient.mainScreen != null) {
            WebClient.mainScreen.markDirty();
        }
    }

    final void finish(byte kind) {
        finish();
    }

    /** Commits what is not yet in the page and lets go of it. */
    final void close() {
        if (this.dirty) {
            finish();
        }
        // After close, finish() does nothing.
        this.page = null;
    }

    final void release() {
        close();
    }

    private static byte[] grow(byte[] a, int size) {
        byte[] b = new byte[size];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, size));
        return b;
    }

    private static short[] grow(short[] a, int size) {
        short[] b = new short[size];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, size));
        return b;
    }

    private static int[] grow(int[] a, int size) {
        int[] b = new int[size];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, size));
        return b;
    }
}
