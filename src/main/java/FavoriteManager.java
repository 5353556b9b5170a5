/*
 * Shows, opens, adds, edits, deletes and reorders the bookmarks and folders held in
 * GraphicsHelper.favorites as rows of a page inside a tab. show writes one row per entry of the
 * current view and records the page element of each row in rows, while each row frame's count
 * holds the favorites index of its entry, or -1 for the row that leads out of a folder.
 * runCommand, activate and save read that index back through the focused element. In mode 1 each
 * change edits favorites in place, calls Utils.saveSettings and then rebuild, which redraws the
 * page and restores the focus. show must run once before rebuild, focusedFrame or focusedRow do
 * anything, because page stays null until then.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Canvas;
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
    /**
     * Type byte of a folder entry; drawItem also compares it with a row frame's subKind, because
     * addRow stores the entry's type there.
     */
    private static final byte FOLDER = 1;
    /** The frame subKind of the row that leads out of a folder. */
    private static final byte UP = -2;
    /** The saved count is a signed byte. */
    private static final int MAX_ENTRIES = 127;
    // The commands runCommand takes: the places of the menu entries.
    private static final byte OPEN = 0;
    private static final byte NEW_BOOKMARK = 1;
    private static final byte NEW_FOLDER = 2;
    private static final byte EDIT = 3;
    private static final byte DELETE = 4;
    private static final byte DELETE_ALL = 5;
    private static final byte MOVE_TOP = 6;
    private static final byte BACK = 7;

    /**
     * Built in the constructor with one entry per command constant.
     */
    Menu menu;
    private final BrowserCanvas canvas;
    private final Display2 tab;
    private final int mode;
    private BrowserConfig page;
    /** The open folder, null at the top level. */
    private FavoriteItem folder;
    /** The element index of each row as last built. */
    private int[] rows = new int[0];
    private final Command backCommand = new Command(WebClient.indexMenuLabels[2], Command.BACK, 1);
    private final Command saveCommand = new Command(WebClient.indexMenuLabels[15], Command.OK, 1);
    /**
     * Serves both the form and the delete-all alert; commandAction treats any command other than
     * save and confirm as a cancel.
     */
    private final Command cancelCommand = new Command(WebClient.indexMenuLabels[2], Command.BACK, 2);
    private final Command confirmCommand = new Command(WebClient.indexMenuLabels[18], Command.OK, 1);
    private Form form;
    private TextField titleField;
    private TextField urlField;
    private ChoiceGroup folderChoice;
    /** The folder of each choice, null for the top level. */
    private final Vector folderChoices = new Vector();
    /** The entry the form edits, null for a new one. */
    private FavoriteItem editing;
    /**
     * Type a new bookmark gets on save, set by NEW_BOOKMARK from the current page or by
     * openAddForm.
     */
    private byte newType;

    public FavoriteManager(BrowserCanvas canvas, Display2 tab, int mode) {
        this.canvas = canvas;
        this.tab = tab;
        this.mode = mode;
        String[] labels = WebClient.indexMenuLabels;
        // The eight entries must stay in the order OPEN to BACK, because a menu entry's place is
        // the command byte runCommand receives.
        String[] entries = {WebClient.menuItems[0], labels[5], labels[6], labels[8], labels[9], labels[10], labels[22], labels[23]};
        this.menu = new Menu(canvas);
        for (int i = 0; i < entries.length; i++) {
            this.menu.addItem(entries[i], (byte) -121, null);
        }
        tab.setCommands(canvas.goCommand, this.backCommand);
    }

    /**
     * Paints the row at element index of page, shifted by the canvas translation: background, then
     * a full outline when focused or a bottom separator otherwise, then a 12-pixel icon chosen by
     * subKind and the title.
     */
    static void drawItem(Graphics g, BrowserConfig page, int index) {
        Frame frame = (Frame) page.frames.elementAt(page.frameIndex[index]);
        int x = page.xPos[index] + BrowserCanvas.translateX;
        int y = page.yPos[index] + BrowserCanvas.translateY;
        int w = page.widths[index];
        int h = page.heights[index];
        boolean focused = page.focusIndex == index;
        boolean night = BrowserCanvas.nightMode;
        int background = focused ? (night ? 996978 : 13561599) : BrowserCanvas.backgroundColor;
        g.setColor(background);
        g.fillRect(x, y, w, h);
        g.setColor(focused ? (night ? 4671046 : 3641309) : (night ? 2566186 : 14211288));
        if (focused) {
            g.drawRect(x, y, w - 1, h - 1);
        } else {
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
        int ix = x + 4;
        // Centers the 12-pixel icon; for a row 28 pixels high the icon starts 8 pixels below the
        // row top.
        int iy = y + (h - 12) / 2;
        if (frame.subKind == FOLDER) {
            g.setColor(night ? 9863214 : 15254858);
            g.fillRect(ix, iy + 1, 6, 2);
            g.fillRect(ix, iy + 3, 13, 9);
        } else if (frame.subKind == UP) {
            g.setColor(night ? 9737364 : 412817);
            g.fillTriangle(ix + 6, iy, ix, iy + 6, ix + 12, iy + 6);
            g.fillRect(ix + 4, iy + 6, 5, 6);
        } else {
            // A ribbon, green for a WAP bookmark.
            g.setColor(frame.subKind == 4 ? (night ? 2263842 : 3381555) : (night ? 3641309 : 412817));
            g.fillRect(ix + 2, iy, 9, 12);
            // The ribbon's notch is cut by drawing a triangle in the row's own background color
            // over its lower end.
            g.setColor(background);
            g.fillTriangle(ix + 2, iy + 12, ix + 11, iy + 12, ix + 6, iy + 8);
        }
        int fontCode = page.fontCode >= 0 ? page.fontCode : Utils.fontSize;
        // The title starts at x + 22, so w - 26 leaves a 4-pixel right margin; with w = 200 the
        // text is shortened to 174 pixels.
        String text = Utils.ellipsize(frame.title == null ? "" : frame.title, w - 26, fontCode, "..");
        g.setColor(night ? (focused ? 13421772 : 9737364) : (focused ? 412817 : 1586291));
        g.drawString(text, ix + 18, y + (h - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    final void handleKey(int key) {
        // While the menu state is 1 every key goes to the tab; otherwise fire and 5 activate the
        // focused row.
        if (this.menu.state != 1 && (key == Canvas.FIRE || key == Canvas.KEY_NUM5)) {
            activate();
        } else if (this.menu.state != 1 && key == -8) {
            // Display2 would close the browser tab under this one.
            back();
        } else {
            this.tab.dispatchKeyCode(key, 0);
        }
    }

    final void onCommand(Command command) {
        // goCommand opens the bookmark menu and backCommand leaves the folder or closes the tab;
        // other commands are ignored.
        if (command == this.canvas.goCommand) {
            this.menu.show(this.tab);
        } else if (command == this.backCommand) {
            back();
        }
    }

    final void resetSelection() {
        // Returns to the top level and focuses the first row; does nothing until show has run
        // once.
        this.folder = null;
        rebuild(null, 0);
    }

    /** Runs bookmark-menu command (the entry's place in the menu) on the focused entry. */
    final void runCommand(byte command) {
        Frame frame = focusedFrame();
        // item is null for the up row, whose count is -1, and when no row element has the focus.
        FavoriteItem item = frame == null || frame.count < 0 ? null : (FavoriteItem) GraphicsHelper.favorites.elementAt(frame.count);
        Vector list = GraphicsHelper.favorites;
        if (command == OPEN) {
            activate();
        } else if (command == NEW_BOOKMARK) {
            BrowserConfig current = this.canvas.getSelectedTab().currentItem();
            boolean web = current != null && Utils.hasText(current.url) && !current.url.startsWith("ext:");
            this.newType = (byte) (web && current.contentType == 1 ? 4 : 0);
            openForm(null, false, web ? current.title : "", web ? current.url : "http://");
        } else if (command == NEW_FOLDER) {
            openForm(null, true, "", null);
        } else if (command == BACK) {
            back();
        } else if (command == DELETE_ALL) {
            // Only asks when the view lists something; the deletion itself runs in commandAction
            // after confirmCommand.
            if (entries().size() > 0) {
                Alert alert = new Alert(WebClient.indexMenuLabels[18], WebClient.indexMenuLabels[10] + "?", null, AlertType.CONFIRMATION);
                alert.setTimeout(Alert.FOREVER);
                alert.addCommand(this.confirmCommand);
                alert.addCommand(this.cancelCommand);
                alert.setCommandListener(this);
                WebClient.display.setCurrent(alert);
            }
        } else if (item == null) {
            this.canvas.showMessageText(WebClient.messages[4]);
        } else if (command == EDIT) {
            openForm(item, item.type == FOLDER, item.title, item.url);
        } else if (command == DELETE) {
            int from = list.indexOf(item);
            // A folder goes together with its bookmarks: for a folder at 3 and the next folder at
            // 6, indexes 3 to 5 are removed.
            removeRange(from, item.type == FOLDER ? blockEnd(from) : from + 1);
            Utils.saveSettings();
            // Focus keeps its row number; rebuild clamps it when the last row was removed.
            rebuild(null, focusedRow());
        } else if (command == MOVE_TOP) {
            // A folder moves with its bookmarks to the first folder place, a bookmark to the first
            // place of its folder; that place is never after the entry.
            int from = list.indexOf(item);
            int end = item.type == FOLDER ? blockEnd(from) : from + 1;
            FavoriteItem owner = folderOf(from);
            int at = item.type == FOLDER ? blockEnd(-1) : owner == null ? 0 : list.indexOf(owner) + 1;
            // Each entry is taken from its old place and put behind the ones already moved: with
            // folders at 2 and 5 and 7 entries, moving the folder at 5 gives at = 2, so it lands
            // at 2 and its bookmark from 6 at 3.
            for (int i = from; i < end; i++) {
                Object moved = list.elementAt(i);
                list.removeElementAt(i);
                list.insertElementAt(moved, at + i - from);
            }
            Utils.saveSettings();
            // Focus follows the moved entry to its new row.
            rebuild(item, 0);
        }
    }

    /** Moves the focus by delta rows. */
    final void step(byte delta) {
        if (this.rows.length > 0) {
            // Clamps to the first and last row: from row 0 a step of -1 stays on 0.
            focusRow(Math.max(0, Math.min(this.rows.length - 1, focusedRow() + delta)));
            this.tab.markDirty(30);
        }
    }

    final void show(BrowserConfig page) {
        this.page = page;
        // The page is emptied and rewritten, so every row element and frame is new after each
        // call.
        page.reset(true);
        ContentWriter w = ContentWriter.open(page);
        w.setLayout(0);
        w.setStyle((byte) 0);
        Vector entries = entries();
        // Inside a folder row 0 is the up row, which shifts the entry rows by one.
        int up = this.folder != null ? 1 : 0;
        this.rows = new int[entries.size() + up];
        if (up > 0) {
            this.rows[0] = addRow(w, page, UP, WebClient.indexMenuLabels[23], -1);
        }
        for (int i = 0; i < entries.size(); i++) {
            int index = ((Integer) entries.elementAt(i)).intValue();
            FavoriteItem item = (FavoriteItem) GraphicsHelper.favorites.elementAt(index);
            // addRow records index in the frame's count, which is how a row maps back to its
            // entry.
            this.rows[up + i] = addRow(w, page, item.type, item.title, index);
        }
        if (this.rows.length == 0) {
            // A hint to the menu entry that adds one.
            w.addText(WebClient.indexMenuLabels[1] + " > " + WebClient.indexMenuLabels[5]);
            w.newLine();
        }
        page.title = up > 0 ? WebClient.indexMenuLabels[0] + " > " + this.folder.title : WebClient.indexMenuLabels[0];
        page.headerText = page.title;
        w.finish();
        w.close();
        // Focus starts on the first row; rebuild then moves it where it belongs.
        if (this.rows.length > 0) {
            page.focusIndex = page.lastFocus = (short) this.rows[0];
        }
        this.tab.markDirty(30);
    }

    /** Mode 2: asks for the title, address and folder of the page to add. */
    final void openAddForm(int type, String title, String url) {
        // type becomes the new bookmark's type; the form offers the folder list like any new
        // bookmark.
        this.newType = (byte) type;
        openForm(null, false, title, url);
    }

    public final void commandAction(Command command, Displayable screen) {
        if (command == this.saveCommand) {
            save();
            return;
        }
        if (command == this.confirmCommand) {
            // Delete all: everything at the top level, the bookmarks of the open folder.
            Vector list = GraphicsHelper.favorites;
            // At the top level the whole list goes, folders too; in a folder at 4 whose block ends
            // at 9, indexes 5 to 8 go and the folder stays.
            int from = this.folder == null ? -1 : list.indexOf(this.folder);
            removeRange(from + 1, this.folder == null ? list.size() : blockEnd(from));
            Utils.saveSettings();
            rebuild(null, 0);
        } else if (screen == this.form && this.mode == 2) {
            closeTab();
        }
        // Every command other than save ends back on the canvas with the form dropped.
        this.form = null;
        WebClient.display.setCurrent(this.canvas);
        this.canvas.markDirty();
    }

    private void save() {
        Vector list = GraphicsHelper.favorites;
        String title = this.titleField.getString().trim();
        String url = this.urlField == null ? "" : this.urlField.getString().trim();
        boolean isFolder = this.urlField == null;
        FavoriteItem item = this.editing;
        // A folder needs a title, a bookmark an address, and a new entry is refused once the list
        // holds MAX_ENTRIES; the alert returns to the form so it can be corrected.
        if ((isFolder ? title.length() == 0 : url.length() == 0) || item == null && list.size() >= MAX_ENTRIES) {
            Utils.showAlert(WebClient.display, WebClient.messages[23], this.form);
            return;
        }
        if (item == null) {
            item = new FavoriteItem();
            item.type = isFolder ? FOLDER : this.newType;
            // Folders are saved with an empty url as well.
            item.url = "";
        }
        if (isFolder) {
            if (!list.contains(item)) {
                // Inserting at the first folder's index makes the new folder the first one, with
                // no bookmarks, while top-level bookmarks stay before it.
                list.insertElementAt(item, blockEnd(-1));
            }
            item.title = title;
        } else {
            FavoriteItem target = (FavoriteItem) this.folderChoices.elementAt(this.folderChoice.getSelectedIndex());
            // A bookmark whose chosen folder differs from its current one is taken out, then
            // inserted again below.
            if (list.contains(item) && folderOf(list.indexOf(item)) != target) {
                list.removeElement(item);
            }
            if (!list.contains(item)) {
                // New and moved bookmarks go to the first place of their folder.
                list.insertElementAt(item, target == null ? 0 : list.indexOf(target) + 1);
            }
            // An empty title falls back to the address.
            item.title = title.length() == 0 ? url : title;
            item.url = url;
        }
        Utils.saveSettings();
        this.form = null;
        if (this.mode == 2) {
            closeTab();
        } else {
            // In mode 1 the focus follows the saved entry.
            rebuild(item, focusedRow());
        }
        // The alert follows the canvas: shown straight over the form (setCurrent(alert, next)),
        // MicroEmulator never hides the form, and its text field keeps taking the keys.
        WebClient.display.setCurrent(this.canvas);
        WebClient.display.callSerially(new Runnable() {
            public void run() {
                Utils.showAlert(WebClient.display, WebClient.messages[55], FavoriteManager.this.canvas);
            }
        });
        this.canvas.markDirty();
    }

    private void openForm(FavoriteItem item, boolean isFolder, String title, String url) {
        String[] labels = WebClient.indexMenuLabels;
        this.editing = item;
        // The form title picks among four labels by folder or bookmark and new or edited.
        this.form = new Form(isFolder ? labels[item == null ? 6 : 17] : labels[item == null ? 5 : 16]);
        title = title == null ? "" : title;
        // maxSize is at least the current text length, because a TextField rejects initial text
        // longer than its maxSize.
        this.titleField = new TextField(labels[13], title, Math.max(title.length(), 128), TextField.ANY);
        this.form.append(this.titleField);
        this.urlField = null;
        if (!isFolder) {
            url = url == null ? "" : url;
            this.urlField = new TextField(labels[14], url, Math.max(url.length(), 1024), TextField.URL);
            this.form.append(this.urlField);
            this.folderChoice = new ChoiceGroup(labels[19], ChoiceGroup.POPUP);
            this.folderChoice.append(labels[0], null);
            // folderChoices runs parallel to the choice group: place 0 is the top level, then the
            // folders in list order.
            this.folderChoices.removeAllElements();
            this.folderChoices.addElement(null);
            // Preselects the open folder for a new bookmark and the holding folder for an edited
            // one.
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
        // A negative count marks the up row, which leaves the open folder.
        FavoriteItem item = frame.count < 0 ? null : (FavoriteItem) GraphicsHelper.favorites.elementAt(frame.count);
        if (item == null) {
            back();
        } else if (item.type == FOLDER) {
            this.folder = item;
            rebuild(null, 0);
        } else if (Utils.hasText(item.url)) {
            closeTab();
            // WAP bookmarks (type 4) are loaded with 1, others with -1.
            this.canvas.load(item.url, null, item.type == 4 ? 1 : -1);
        }
    }

    private void back() {
        // Leaving a folder focuses that folder's row at the top level; at the top level the tab
        // closes.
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
        // Disposes only while the tab still has a host.
        if (this.tab.host != null) {
            this.tab.dispose();
        }
        c.markDirty();
    }

    /** Rebuilds the list keeping the scroll, focusing the row of item, or row when it is not listed. */
    private void rebuild(FavoriteItem item, int row) {
        if (this.page == null) {
            return;
        }
        // A folder that was deleted drops the view back to the top level.
        if (this.folder != null && !GraphicsHelper.favorites.contains(this.folder)) {
            this.folder = null;
        }
        // show resets the page, so the scroll is saved and put back around it.
        int scroll = this.page.scrollY;
        show(this.page);
        this.page.scrollY = scroll;
        // -2 matches no row, not even the up row whose count is -1.
        int index = item == null ? -2 : GraphicsHelper.favorites.indexOf(item);
        for (int i = 0; i < this.rows.length; i++) {
            if (((Frame) this.page.frames.elementAt(this.page.frameIndex[this.rows[i]])).count == index) {
                row = i;
            }
        }
        if (this.rows.length > 0) {
            focusRow(Math.max(0, Math.min(row, this.rows.length - 1)));
        } else {
            this.tab.scrollTo(this.page, 0);
        }
    }

    /** Focuses a row and scrolls it into view. */
    private void focusRow(int row) {
        BrowserConfig page = this.page;
        int element = this.rows[row];
        page.focusIndex = page.lastFocus = (short) element;
        // Before the first paint the header bar is not yet counted in the view.
        int view = page.viewHeight() - (page.scrollBounds[1] == 0 ? BrowserCanvas.barHeight : 0);
        int top = page.yPos[element] - ContentWriter.padding;
        int bottom = page.yPos[element] + page.heights[element] + ContentWriter.padding;
        // Moves only as far as needed: with scrollY 0, a view of 300 and a row bottom of 400 the
        // target is 100; a row above the view is scrolled to its top.
        int target = top < page.scrollY ? top : bottom > page.scrollY + view ? bottom - view : page.scrollY;
        this.tab.scrollTo(page, Math.max(0, target));
    }

    private int focusedRow() {
        // Falls back to row 0 when the focus is on no row or nothing is shown.
        for (int i = 0; this.page != null && i < this.rows.length; i++) {
            if (this.rows[i] == this.page.focusIndex) {
                return i;
            }
        }
        return 0;
    }

    private Frame focusedFrame() {
        BrowserConfig page = this.page;
        // Accepts only an element of the kind addRow writes, so a focused hint text gives null.
        if (page == null || page.focusIndex < 0 || page.focusIndex >= page.itemCount || page.types[page.focusIndex] != -120) {
            return null;
        }
        return (Frame) page.frames.elementAt(page.frameIndex[page.focusIndex]);
    }

    private static int addRow(ContentWriter w, BrowserConfig page, byte kind, String title, int index) {
        Frame frame = new Frame((byte) -120, kind);
        frame.title = title;
        frame.count = index;
        // The up row has no entry, so its frame gets no payload.
        if (index >= 0) {
            frame.payload = Utils.toBytes(((FavoriteItem) GraphicsHelper.favorites.elementAt(index)).url);
        }
        page.frames.addElement(frame);
        int width = BrowserCanvas.contentRight - ContentWriter.marginLeft - ContentWriter.marginRight;
        // Each row is as wide as the content area between the margins and 8 pixels taller than the
        // font.
        int element = w.addElement((byte) -120, (byte) 0, width, Utils.fontHeight(Utils.fontSize) + 8, page.frames.size() - 1);
        w.newLine();
        return element;
    }

    /** The favorites indexes the open view lists: at the top level the folders first. */
    private Vector entries() {
        Vector list = GraphicsHelper.favorites;
        Vector shown = new Vector();
        int from = this.folder == null ? -1 : list.indexOf(this.folder);
        // Only at the top level: folders come first, in list order.
        for (int i = 0; from < 0 && i < list.size(); i++) {
            if (((FavoriteItem) list.elementAt(i)).type == FOLDER) {
                shown.addElement(new Integer(i));
            }
        }
        // Then the entries up to the next folder: top-level bookmarks or the open folder's own.
        for (int i = from + 1; i < blockEnd(from); i++) {
            shown.addElement(new Integer(i));
        }
        return shown;
    }

    /** The index of the first folder after index, or the size of the list. */
    private static int blockEnd(int index) {
        Vector list = GraphicsHelper.favorites;
        // From -1 this gives the index of the first folder, where top-level bookmarks end.
        int i = index + 1;
        while (i < list.size() && ((FavoriteItem) list.elementAt(i)).type != FOLDER) {
            i++;
        }
        return i;
    }

    /** The folder holding the entry at index, null for the top level. */
    private static FavoriteItem folderOf(int index) {
        // Scans back from the entry; an entry before every folder is top-level.
        for (int i = index - 1; i >= 0; i--) {
            FavoriteItem item = (FavoriteItem) GraphicsHelper.favorites.elementAt(i);
            if (item.type == FOLDER) {
                return item;
            }
        }
        return null;
    }

    private static void removeRange(int from, int to) {
        // Removes from the end down so the indexes still to be removed stay in place.
        for (int i = to - 1; i >= from; i--) {
            GraphicsHelper.favorites.removeElementAt(i);
        }
    }
}
