import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The bookmarks screen in a nested tab: mode 1 lists and opens, mode 2 only adds one bookmark.
 * GraphicsHelper.favorites is saved as type, title and url, so folders are kept by order: an entry
 * of type FOLDER is a folder, the bookmarks after it up to the next folder are inside it, and the
 * bookmarks before the first folder are at the top level. Bookmarks keep type 4 (WAP) or 0.
 */
public final class FavoriteManager implements CommandListener {
    private static final byte FOLDER = 1;
    /** The frame subKind of the row that leads out of a folder. */
    private static final byte UP = -2;
    /** The saved count is a signed byte. */
    private static final int MAX_ENTRIES = 127;
    // setValue commands, in the order of the menu entries.
    private static final byte OPEN = 0;
    private static final byte NEW_BOOKMARK = 1;
    private static final byte NEW_FOLDER = 2;
    private static final byte EDIT = 3;
    private static final byte DELETE = 4;
    private static final byte DELETE_ALL = 5;
    private static final byte MOVE_TOP = 6;
    private static final byte BACK = 7;

    Menu menu;
    private final BrowserCanvas canvas;
    private final Display2 tab;
    private final int mode;
    private BrowserConfig page;
    /** The open folder, null at the top level. */
    private FavoriteItem folder;
    /** Element index of each row of the list as last built. */
    private int[] rows = new int[0];
    private final Command backCommand = new Command(WebClient.indexMenuLabels[2], Command.BACK, 1);
    private final Command saveCommand = new Command(WebClient.indexMenuLabels[15], Command.OK, 1);
    private final Command cancelCommand = new Command(WebClient.indexMenuLabels[2], Command.BACK, 2);
    private final Command confirmCommand = new Command(WebClient.indexMenuLabels[18], Command.OK, 1);
    private Form form;
    private TextField titleField;
    private TextField urlField;
    private ChoiceGroup folderChoice;
    /** The folder of each choice, null for the top level. */
    private Vector folderChoices;
    /** The entry the form edits, null for a new one. */
    private FavoriteItem editing;
    private byte newType;

    public FavoriteManager(BrowserCanvas canvas, Display2 tab, int mode) {
        this.canvas = canvas;
        this.tab = tab;
        this.mode = mode;
        String[] labels = WebClient.indexMenuLabels;
        this.menu = new Menu(canvas);
        String[] entries = {WebClient.menuItems[0], labels[5], labels[6], labels[8], labels[9], labels[10], labels[22], labels[23]};
        for (int i = 0; i < entries.length; i++) {
            this.menu.addItem(entries[i], (byte) -121, null);
        }
        tab.setCommands(canvas.goCommand, this.backCommand);
    }

    static void drawItem(Graphics g, BrowserConfig page, int index) {
        Frame frame = (Frame) page.frames.elementAt(page.frameIndex[index]);
        int x = page.xPos[index] + BrowserCanvas.stateCounterB;
        int y = page.yPos[index] + BrowserCanvas.stateCounterA;
        int w = page.widths[index];
        int h = page.heights[index];
        boolean focused = page.focusIndex == index;
        boolean night = BrowserCanvas.nightMode;
        int back = focused ? (night ? 996978 : 13561599) : BrowserCanvas.backgroundColor;
        g.setColor(back);
        g.fillRect(x, y, w, h);
        g.setColor(night ? 2566186 : 14211288);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        if (focused) {
            g.setColor(night ? 4671046 : 3641309);
            g.drawRect(x, y, w - 1, h - 1);
        }
        int ix = x + 4;
        int iy = y + (h - 12) / 2;
        if (frame.subKind == FOLDER) {
            g.setColor(night ? 9863214 : 15254858);
            g.fillRect(ix, iy + 3, 13, 9);
            g.fillRect(ix, iy + 1, 6, 2);
            g.setColor(night ? 6504989 : 11037216);
            g.drawRect(ix, iy + 3, 12, 8);
        } else if (frame.subKind == UP) {
            g.setColor(night ? 9737364 : 412817);
            g.fillTriangle(ix + 6, iy, ix, iy + 6, ix + 12, iy + 6);
            g.fillRect(ix + 4, iy + 6, 5, 6);
        } else {
            // A ribbon; WAP bookmarks get a green one.
            g.setColor(frame.subKind == 4 ? (night ? 2263842 : 3381555) : (night ? 3641309 : 412817));
            g.fillRect(ix + 2, iy, 9, 12);
            g.setColor(back);
            g.fillTriangle(ix + 2, iy + 12, ix + 11, iy + 12, ix + 6, iy + 8);
        }
        int code = page.fontCode >= 0 ? page.fontCode : Utils.fontSize;
        int textX = ix + 18;
        String text = Utils.ellipsize(frame.title == null ? "" : frame.title, x + w - 4 - textX, code, "..");
        g.setColor(night ? (focused ? 13421772 : 9737364) : (focused ? 412817 : 1586291));
        g.drawString(text, textX, y + (h - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    final void onAction(int key) {
        if (this.menu.state == 1) {
            this.tab.dispatchKeyCode(key, 0);
            return;
        }
        switch (key) {
            case 8:
            case 53:
                activate();
                return;
            case -8:
                // The clear key would close the browser tab under this one.
                back();
                return;
            default:
                this.tab.dispatchKeyCode(key, 0);
        }
    }

    final void onCommand(Command command) {
        if (command == this.canvas.goCommand) {
            this.menu.show(this.tab);
        } else if (command == this.backCommand) {
            back();
        }
    }

    final void resetSelection() {
        this.folder = null;
        if (this.page != null) {
            rebuild(null, 0);
        }
    }

    /** Runs bookmark-menu command value on the focused entry. */
    final void setValue(byte value) {
        FavoriteItem item = focusedItem();
        switch (value) {
            case OPEN:
                activate();
                return;
            case NEW_BOOKMARK:
                BrowserConfig current = this.canvas.getSelectedTab().currentItem();
                if (current != null && Utils.hasText(current.url) && !current.url.startsWith("ext:")) {
                    this.newType = (byte) (current.contentType == 1 ? 4 : 0);
                    openForm(null, false, current.title, current.url);
                } else {
                    this.newType = 0;
                    openForm(null, false, "", "http://");
                }
                return;
            case NEW_FOLDER:
                openForm(null, true, "", null);
                return;
            case BACK:
                back();
                return;
            case DELETE_ALL:
                if (entries().size() > 0) {
                    Alert alert = new Alert(WebClient.indexMenuLabels[18], WebClient.indexMenuLabels[10] + "?", null, AlertType.CONFIRMATION);
                    alert.setTimeout(Alert.FOREVER);
                    alert.addCommand(this.confirmCommand);
                    alert.addCommand(this.cancelCommand);
                    alert.setCommandListener(this);
                    WebClient.display.setCurrent(alert);
                }
                return;
            default:
                break;
        }
        if (item == null) {
            this.canvas.showMessageText(WebClient.messages[4]);
            return;
        }
        Vector list = GraphicsHelper.favorites;
        if (value == EDIT) {
            openForm(item, item.type == FOLDER, item.title, item.url);
        } else if (value == DELETE) {
            int row = focusedRow();
            int from = list.indexOf(item);
            removeRange(from, item.type == FOLDER ? blockEnd(from) : from + 1);
            Utils.saveSettings();
            rebuild(null, row);
        } else if (value == MOVE_TOP) {
            int from = list.indexOf(item);
            if (item.type == FOLDER) {
                int end = blockEnd(from);
                Vector block = new Vector();
                for (int i = from; i < end; i++) {
                    block.addElement(list.elementAt(i));
                }
                removeRange(from, end);
                int at = firstFolder();
                for (int i = 0; i < block.size(); i++) {
                    list.insertElementAt(block.elementAt(i), at + i);
                }
            } else {
                FavoriteItem owner = folderOf(from);
                list.removeElementAt(from);
                list.insertElementAt(item, owner == null ? 0 : list.indexOf(owner) + 1);
            }
            Utils.saveSettings();
            rebuild(item, 0);
        }
    }

    /** Moves the focus by delta rows. */
    final void step(byte delta) {
        if (this.page == null || this.rows.length == 0) {
            return;
        }
        int row = Math.max(0, Math.min(this.rows.length - 1, focusedRow() + delta));
        focusRow(row);
        this.tab.markDirty(30);
    }

    final void show(BrowserConfig page) {
        this.page = page;
        page.reset(true);
        ContentWriter w = ContentWriter.open(page);
        w.setLayout(0);
        w.setStyle((byte) 0);
        int width = BrowserCanvas.contentRight - ContentWriter.marginLeft - ContentWriter.marginRight;
        int height = Utils.fontHeight(this.canvas.fontSize) + 8;
        Vector entries = entries();
        int n = entries.size() + (this.folder != null ? 1 : 0);
        this.rows = new int[n];
        int row = 0;
        if (this.folder != null) {
            this.rows[row++] = addRow(w, page, UP, WebClient.indexMenuLabels[23], null, -1, width, height);
        }
        for (int i = 0; i < entries.size(); i++) {
            int index = ((Integer) entries.elementAt(i)).intValue();
            FavoriteItem item = (FavoriteItem) GraphicsHelper.favorites.elementAt(index);
            this.rows[row++] = addRow(w, page, item.type, item.title, item.url, index, width, height);
        }
        if (n == 0) {
            // The hint to the menu entry that adds one.
            w.addText(WebClient.indexMenuLabels[1] + " > " + WebClient.indexMenuLabels[5]);
            w.newLine();
        }
        page.title = this.folder == null ? WebClient.indexMenuLabels[0]
                : WebClient.indexMenuLabels[0] + " > " + this.folder.title;
        page.footerText = page.title;
        w.finish();
        w.close();
        if (n > 0) {
            page.focusIndex = page.lastFocus = (short) this.rows[0];
        }
        this.tab.markDirty(30);
    }

    /** Mode 2: asks for the title, address and folder of the page to add. */
    final void saveItem(int type, String title, String url) {
        this.newType = (byte) type;
        openForm(null, false, title, url);
    }

    public final void commandAction(Command command, Displayable screen) {
        if (screen instanceof Alert) {
            if (command == this.confirmCommand) {
                Vector entries = entries();
                for (int i = entries.size() - 1; i >= 0; i--) {
                    int index = ((Integer) entries.elementAt(i)).intValue();
                    FavoriteItem item = (FavoriteItem) GraphicsHelper.favorites.elementAt(index);
                    removeRange(index, item.type == FOLDER ? blockEnd(index) : index + 1);
                }
                Utils.saveSettings();
                rebuild(null, 0);
            }
            WebClient.display.setCurrent(this.canvas);
            this.canvas.markDirty();
            return;
        }
        if (command == this.saveCommand) {
            save();
            return;
        }
        this.form = null;
        WebClient.display.setCurrent(this.canvas);
        if (this.mode == 2) {
            closeTab();
        }
        this.canvas.markDirty();
    }

    private void save() {
        Vector list = GraphicsHelper.favorites;
        String title = this.titleField.getString().trim();
        String url = this.urlField == null ? "" : this.urlField.getString().trim();
        boolean isFolder = this.urlField == null;
        boolean empty = isFolder ? title.length() == 0 : url.length() == 0;
        if (empty || this.editing == null && list.size() >= MAX_ENTRIES) {
            Utils.showAlert(WebClient.display, WebClient.messages[23], this.form);
            return;
        }
        FavoriteItem item = this.editing;
        if (isFolder) {
            if (item == null) {
                item = new FavoriteItem();
                item.type = FOLDER;
                item.url = "";
                list.insertElementAt(item, firstFolder());
            }
            item.title = title;
        } else {
            FavoriteItem target = (FavoriteItem) this.folderChoices.elementAt(this.folderChoice.getSelectedIndex());
            if (item == null) {
                item = new FavoriteItem();
                item.type = this.newType;
            } else if (folderOf(list.indexOf(item)) != target) {
                list.removeElement(item);
            }
            if (!list.contains(item)) {
                // New and moved bookmarks go to the first place of their folder.
                list.insertElementAt(item, target == null ? 0 : list.indexOf(target) + 1);
            }
            item.title = title.length() == 0 ? url : title;
            item.url = url;
        }
        Utils.saveSettings();
        this.form = null;
        if (this.mode == 2) {
            closeTab();
        } else {
            rebuild(item, focusedRow());
        }
        Utils.showAlert(WebClient.display, WebClient.messages[55], this.canvas);
        this.canvas.markDirty();
    }

    private void openForm(FavoriteItem item, boolean isFolder, String title, String url) {
        String[] labels = WebClient.indexMenuLabels;
        this.editing = item;
        this.form = new Form(isFolder ? labels[item == null ? 6 : 17] : labels[item == null ? 5 : 16]);
        title = title == null ? "" : title;
        this.titleField = new TextField(labels[13], title, Math.max(title.length(), 128), TextField.ANY);
        this.form.append(this.titleField);
        this.urlField = null;
        if (!isFolder) {
            url = url == null ? "" : url;
            this.urlField = new TextField(labels[14], url, Math.max(url.length(), 1024), TextField.URL);
            this.form.append(this.urlField);
            this.folderChoice = new ChoiceGroup(labels[19], ChoiceGroup.POPUP);
            this.folderChoices = new Vector();
            this.folderChoice.append(labels[0], null);
            this.folderChoices.addElement(null);
            FavoriteItem selected = item == null ? this.folder : folderOf(GraphicsHelper.favorites.indexOf(item));
            for (int i = 0; i < GraphicsHelper.favorites.size(); i++) {
                FavoriteItem entry = (FavoriteItem) GraphicsHelper.favorites.elementAt(i);
                if (entry.type == FOLDER) {
                    this.folderChoice.append(entry.title, null);
                    this.folderChoices.addElement(entry);
                    if (entry == selected) {
                        this.folderChoice.setSelectedIndex(this.folderChoices.size() - 1, true);
                    }
                }
            }
            this.form.append(this.folderChoice);
        }
        this.form.addCommand(this.saveCommand);
        this.form.addCommand(this.cancelCommand);
        this.form.setCommandListener(this);
        WebClient.display.setCurrent(this.form);
    }

    /** Opens the focused bookmark, enters the focused folder or leaves the open one. */
    private void activate() {
        Frame frame = focusedFrame();
        if (frame == null) {
            return;
        }
        if (frame.subKind == UP) {
            back();
        } else if (frame.subKind == FOLDER) {
            this.folder = (FavoriteItem) GraphicsHelper.favorites.elementAt(frame.count);
            rebuild(null, 0);
        } else {
            FavoriteItem item = (FavoriteItem) GraphicsHelper.favorites.elementAt(frame.count);
            if (Utils.hasText(item.url)) {
                closeTab();
                this.canvas.load(item.url, null, item.type == 4 ? 1 : -1);
            }
        }
    }

    private void back() {
        if (this.folder != null) {
            FavoriteItem left = this.folder;
            this.folder = null;
            rebuild(left, 0);
        } else {
            closeTab();
        }
    }

    private void closeTab() {
        BrowserCanvas c = this.canvas;
        if (this.tab.host != null) {
            this.tab.dispose();
        }
        c.markDirty();
    }

    /** Rebuilds the list, focusing the row of item, or row when item is not listed. */
    private void rebuild(FavoriteItem item, int row) {
        if (this.page == null) {
            return;
        }
        if (this.folder != null && !GraphicsHelper.favorites.contains(this.folder)) {
            this.folder = null;
        }
        int scroll = this.page.scrollY;
        show(this.page);
        this.page.scrollY = scroll;
        int index = GraphicsHelper.favorites.indexOf(item);
        for (int i = 0; item != null && i < this.rows.length; i++) {
            if (((Frame) this.page.frames.elementAt(this.page.frameIndex[this.rows[i]])).count == index) {
                row = i;
            }
        }
        if (this.rows.length > 0) {
            focusRow(Math.max(0, Math.min(row, this.rows.length - 1)));
        } else {
            this.tab.scrollTo(this.page, 0);
        }
        this.tab.markDirty(30);
    }

    /** Focuses a row and scrolls it into view. */
    private void focusRow(int row) {
        BrowserConfig page = this.page;
        int element = this.rows[row];
        page.focusIndex = page.lastFocus = (short) element;
        int view = page.viewHeight() - (page.scrollBounds[1] == 0 ? BrowserCanvas.barHeight : 0);
        int top = page.yPos[element];
        int bottom = top + page.heights[element] + ContentWriter.padding;
        if (top < page.scrollY) {
            this.tab.scrollTo(page, Math.max(0, top - ContentWriter.padding));
        } else if (bottom > page.scrollY + view) {
            this.tab.scrollTo(page, bottom - view);
        } else {
            this.tab.scrollTo(page, page.scrollY);
        }
    }

    private int focusedRow() {
        for (int i = 0; this.page != null && i < this.rows.length; i++) {
            if (this.rows[i] == this.page.focusIndex) {
                return i;
            }
        }
        return 0;
    }

    private Frame focusedFrame() {
        BrowserConfig page = this.page;
        if (page == null || page.focusIndex < 0 || page.focusIndex >= page.itemCount || page.types[page.focusIndex] != -120) {
            return null;
        }
        return (Frame) page.frames.elementAt(page.frameIndex[page.focusIndex]);
    }

    private FavoriteItem focusedItem() {
        Frame frame = focusedFrame();
        return frame == null || frame.count < 0 || frame.count >= GraphicsHelper.favorites.size()
                ? null : (FavoriteItem) GraphicsHelper.favorites.elementAt(frame.count);
    }

    private static int addRow(ContentWriter w, BrowserConfig page, byte kind, String title, String url, int index, int width, int height) {
        Frame frame = new Frame((byte) -120, kind);
        frame.title = title;
        frame.payload = Utils.toBytes(url);
        frame.count = index;
        page.frames.addElement(frame);
        int element = w.addElement((byte) -120, (byte) 0, width, height, page.frames.size() - 1);
        w.newLine();
        return element;
    }

    /** The favorites indexes listed in the open view: at the top level the folders first. */
    private Vector entries() {
        Vector list = GraphicsHelper.favorites;
        Vector shown = new Vector();
        if (this.folder == null) {
            for (int i = 0; i < list.size(); i++) {
                if (((FavoriteItem) list.elementAt(i)).type == FOLDER) {
                    shown.addElement(new Integer(i));
                }
            }
            for (int i = 0; i < firstFolder(); i++) {
                shown.addElement(new Integer(i));
            }
        } else {
            int from = list.indexOf(this.folder);
            for (int i = from + 1; i < blockEnd(from); i++) {
                shown.addElement(new Integer(i));
            }
        }
        return shown;
    }

    private static int firstFolder() {
        return blockEnd(-1);
    }

    /** The index of the first folder after index, or the size of the list. */
    private static int blockEnd(int index) {
        Vector list = GraphicsHelper.favorites;
        int i = index + 1;
        while (i < list.size() && ((FavoriteItem) list.elementAt(i)).type != FOLDER) {
            i++;
        }
        return i;
    }

    /** The folder holding the entry at index, null for the top level. */
    private static FavoriteItem folderOf(int index) {
        for (int i = index - 1; i >= 0; i--) {
            FavoriteItem item = (FavoriteItem) GraphicsHelper.favorites.elementAt(i);
            if (item.type == FOLDER) {
                return item;
            }
        }
        return null;
    }

    private static void removeRange(int from, int to) {
        for (int i = to - 1; i >= from; i--) {
            GraphicsHelper.favorites.removeElementAt(i);
        }
    }
}
