/*
 * Keeps a tree of menu items and shows one box per open level, from the top level down to the
 * submenu in use. addItem files each item under its parent in a Hashtable of child Vectors, with a
 * hidden root as the parent of the top level. show opens level 0. handleKey and handleTap move the
 * selection, open submenus or run an item, and paint draws levels 0 to depth. The per-level arrays
 * (path, sel, top and the box geometry) hold the open path. layout rebuilds the boxes from the
 * current font and screen bounds before every tap and paint. Running a leaf closes the menu first,
 * then sends its stored key code to the active tab or runs its action.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key menu tree (opened at the bottom left by the left soft key) and the popup lists:
 * the page, link and bottom menus placed around x, y, and the shortcut menu (kind -125) whose y is
 * the bottom edge of its box. Items are FavoriteItems with title = label and type = action; an
 * item with children is a submenu.
 */
public final class Menu {
    /**
     * Shared by every Menu and reset to two thirds of contentRight on construction and on show;
     * layout uses it as the minimum width of popups that are not MAIN (contentRight 240 gives
     * 160).
     */
    static int menuWidth;
    private static final Command SELECT = new Command(WebClient.softKeyLabels[7], Command.OK, 1);
    private static final Command BACK = new Command(WebClient.softKeyLabels[6], Command.BACK, 1);
    /**
     * Bounds depth: activate opens no submenu that would make depth reach this value, so level
     * indexes always fit the arrays below.
     */
    private static final int MAX_LEVELS = 8;
    private static final int MAIN = 0;

    /**
     * 1 while open, 0 when closed; handleKey, handleTap and paint do nothing unless it is 1.
     */
    int state;
    /**
     * Anchor set by the caller for popups: layout uses y as the bottom edge for kind -125, and for
     * other popups places the box one row below y.
     */
    int x;
    int y;
    /**
     * SELECT and BACK while open; close hands any other commands back to the tab.
     */
    Command leftCommand;
    Command rightCommand;

    private final BrowserCanvas canvas;
    /**
     * Cap on visible rows per level, at least 1; the MAIN constructor passes 99, so the screen
     * height is the real limit there.
     */
    private final int rows;
    private final int kind;
    private final boolean byFirstChar;
    /** Parent item (root for the top level) to the Vector of its children. */
    private final Hashtable tree = new Hashtable();
    private final FavoriteItem root = new FavoriteItem();
    /** The tab the menu was last shown over. */
    private Display2 tab;
    /** The open path: path[i] is the parent of level i + 1; sel and top per level. */
    private final FavoriteItem[] path = new FavoriteItem[MAX_LEVELS];
    private final int[] sel = new int[MAX_LEVELS];
    private final int[] top = new int[MAX_LEVELS];
    /**
     * Index of the deepest open level; levels 0 to depth are laid out and drawn.
     */
    private int depth;
    private final int[] boxX = new int[MAX_LEVELS];
    private final int[] boxY = new int[MAX_LEVELS];
    private final int[] boxW = new int[MAX_LEVELS];
    private final int[] boxH = new int[MAX_LEVELS];
    /**
     * Row height, set by visibleRows from the font height plus 4; it is zero until layout or move
     * has run once.
     */
    private int rowH;

    public Menu(BrowserCanvas canvas) {
        this(99, MAIN, canvas, false);
    }

    public Menu(int rows, int kind, BrowserCanvas canvas) {
        this(rows, kind, canvas, false);
    }

    public Menu(int rows, int kind, BrowserCanvas canvas, boolean byFirstChar) {
        this.canvas = canvas;
        this.rows = rows < 1 ? 1 : rows;
        this.kind = kind;
        this.byFirstChar = byFirstChar;
        // Static, so this changes menuWidth for every existing Menu too.
        menuWidth = BrowserCanvas.contentRight * 2 / 3;
    }

    /**
     * Appends the item to its parent's list, creating the list on first use; a null parent means
     * the top level. A null label becomes "" so painting and first-character matching never meet
     * null. The returned item can be passed as parent to build a submenu.
     */
    final FavoriteItem addItem(String label, byte action, FavoriteItem parent) {
        FavoriteItem item = new FavoriteItem();
        item.title = label == null ? "" : label;
        item.type = action;
        FavoriteItem key = parent == null ? this.root : parent;
        Vector list = (Vector) this.tree.get(key);
        if (list == null) {
            list = new Vector();
            this.tree.put(key, list);
        }
        list.addElement(item);
        return item;
    }

    final FavoriteItem addCommandItem(String label, int keyCode, byte action, FavoriteItem parent) {
        FavoriteItem item = addItem(label, action, parent);
        // An Integer in data makes activate send this key code to the active tab instead of
        // running the action.
        item.data = new Integer(keyCode);
        return item;
    }

    /**
     * Always starts over at the top level with the first row selected; a submenu path left from
     * the last opening is dropped.
     */
    final void show(Display2 tab) {
        this.tab = tab;
        menuWidth = BrowserCanvas.contentRight * 2 / 3;
        this.state = 1;
        this.depth = 0;
        this.sel[0] = 0;
        this.top[0] = 0;
        // close compares against these two to tell whether a load replaced them while the menu was
        // open.
        this.leftCommand = SELECT;
        this.rightCommand = BACK;
        this.canvas.markDirty();
    }

    final void close() {
        this.state = 0;
        this.depth = 0;
        // A load that ended while the menu was open gave the tab's new commands to the menu
        // (Display2.setState); they go back to the tab now.
        if ((this.leftCommand != SELECT || this.rightCommand != BACK) && this.tab != null && this.tab.host != null) {
            this.tab.setCommands(this.leftCommand, this.rightCommand);
        }
        this.canvas.markDirty();
    }

    final void handleKey(int key) {
        if (this.state != 1) {
            return;
        }
        // The shortcut menu picks its entries by their first character, so digits do not move.
        if (this.byFirstChar && (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND)) {
            Vector list = level(0);
            for (int i = 0; i < list.size(); i++) {
                String label = ((FavoriteItem) list.elementAt(i)).title;
                // Comparing with the key code works because the MIDP codes of the digit, star and
                // pound keys are the character codes of '0' to '9', '*' and '#'. A key that
                // matches no entry is ignored.
                if (label.length() > 0 && label.charAt(0) == (char) key) {
                    this.depth = 0;
                    this.sel[0] = i;
                    activate();
                    return;
                }
            }
            return;
        }
        switch (key) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                move(-1);
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                move(1);
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
            // -6 is also what a tap on the left half of the bottom bar sends.
            case -6:
                activate();
                break;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                if (hasChildren(selected())) {
                    activate();
                }
                break;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                // At the top level LEFT does nothing, while -7 and -8 close the menu through back.
                if (this.depth > 0) {
                    back();
                }
                break;
            case -7:
            case -8:
                back();
                break;
            default:
                break;
        }
    }

    final void handleTap(int tx, int ty) {
        if (this.state != 1) {
            return;
        }
        // Boxes depend on depth, font and screen, so they are recomputed before hit testing.
        layout();
        // Deepest level first, since a submenu box may overlap its parent.
        for (int level = this.depth; level >= 0; level--) {
            if (tx >= this.boxX[level] && tx < this.boxX[level] + this.boxW[level]
                    && ty >= this.boxY[level] && ty < this.boxY[level] + this.boxH[level]) {
                // The 1 skips the top border; with boxY 100 and rowH 20, a tap at y 125 gives
                // offset 1, so row top + 1.
                int offset = (ty - this.boxY[level] - 1) / this.rowH;
                int row = this.top[level] + offset;
                // A tap on the border, or below the last row, is taken by the box but runs
                // nothing.
                if (ty > this.boxY[level] && offset < (this.boxH[level] - 2) / this.rowH && row < level(level).size()) {
                    this.depth = level;
                    this.sel[level] = row;
                    activate();
                }
                return;
            }
        }
        // A tap on the bottom bar works as the soft key under it.
        if (ty >= BrowserCanvas.contentBounds[0] && ty < BrowserCanvas.contentBounds[1]) {
            handleKey(tx < BrowserCanvas.screenWidth >> 1 ? -6 : -7);
            return;
        }
        // A tap outside every box and outside the bottom bar closes the menu.
        close();
    }

    final void paint(Graphics g) {
        if (this.state != 1) {
            return;
        }
        layout();
        boolean night = BrowserCanvas.nightMode;
        int textHeight = g.getFont().getHeight();
        for (int level = 0; level <= this.depth; level++) {
            Vector list = level(level);
            int bx = this.boxX[level];
            int by = this.boxY[level];
            int bw = this.boxW[level];
            int bh = this.boxH[level];
            // Equals visibleRows for this level, since layout made bh equal to rows times rowH
            // plus 2.
            int shown = (bh - 2) / this.rowH;
            g.setColor(night ? 2500394 : 16316671);
            g.fillRect(bx, by, bw, bh);
            g.setColor(night ? 4671046 : 214662);
            g.drawRect(bx, by, bw - 1, bh - 1);
            boolean scrolls = list.size() > shown;
            int markWidth = g.getFont().stringWidth(">");
            // Leaves 4 pixels at the left, room for the ">" mark, and 3 more when a scroll bar is
            // drawn.
            int textWidth = bw - 10 - markWidth - (scrolls ? 3 : 0);
            for (int r = 0; r < shown; r++) {
                int index = this.top[level] + r;
                // layout keeps top at most size - shown, so top + r stays inside the list.
                FavoriteItem item = (FavoriteItem) list.elementAt(index);
                int ry = by + 1 + r * this.rowH;
                boolean focused = index == this.sel[level];
                if (focused) {
                    // A parent row keeps a lighter mark while its submenu is open.
                    boolean active = level == this.depth;
                    g.setColor(night ? (active ? 996978 : 3355443) : (active ? 817076 : 11530239));
                    g.fillRect(bx + 1, ry, bw - 2, this.rowH);
                    if (active && !night) {
                        g.setColor(3577044);
                        g.drawLine(bx + 1, ry, bx + bw - 2, ry);
                    }
                }
                boolean light = focused && level == this.depth;
                g.setColor(night ? (light ? 13421772 : 9737364) : (light ? 16777215 : 1586291));
                // Centres the text in the row.
                int ty = ry + (this.rowH - textHeight) / 2;
                g.drawString(Utils.ellipsize(item.title, textWidth, this.canvas.fontSize, ".."), bx + 4, ty, Graphics.TOP | Graphics.LEFT);
                if (hasChildren(item)) {
                    g.drawString(">", bx + bw - 4 - (scrolls ? 3 : 0), ty, Graphics.TOP | Graphics.RIGHT);
                }
            }
            if (scrolls) {
                int track = bh - 4;
                // With bh 102, 10 items and 5 shown: track 98, thumb 49; at top 5 (the last page)
                // the offset is 49, so the thumb ends at the bottom.
                int thumb = Math.max(4, track * shown / list.size());
                int offset = (track - thumb) * this.top[level] / (list.size() - shown);
                g.setColor(night ? 4671046 : 9737364);
                g.fillRect(bx + bw - 4, by + 2 + offset, 2, thumb);
            }
        }
    }

    /**
     * Level 0 lists the root's children and level n the children of path[n - 1]; a missing list
     * gives a new empty Vector that is not stored.
     */
    private Vector level(int level) {
        Vector list = (Vector) this.tree.get(level == 0 ? this.root : this.path[level - 1]);
        return list == null ? new Vector() : list;
    }

    private FavoriteItem selected() {
        Vector list = level(this.depth);
        int index = this.sel[this.depth];
        // null when the level is empty, so activate then does nothing.
        return index >= 0 && index < list.size() ? (FavoriteItem) list.elementAt(index) : null;
    }

    private boolean hasChildren(FavoriteItem item) {
        Vector list = item == null ? null : (Vector) this.tree.get(item);
        return list != null && list.size() > 0;
    }

    private void move(int delta) {
        int n = level(this.depth).size();
        if (n == 0) {
            return;
        }
        // Wraps around: with 5 items, moving up from row 0 gives (0 - 1 + 5) % 5 = 4.
        int index = (this.sel[this.depth] + delta + n) % n;
        this.sel[this.depth] = index;
        int shown = visibleRows(this.depth);
        // Scrolls just enough to show the row: with 3 rows shown, index 4 and top 0 make top 2.
        if (index < this.top[this.depth]) {
            this.top[this.depth] = index;
        } else if (index >= this.top[this.depth] + shown) {
            this.top[this.depth] = index - shown + 1;
        }
        // Only the menu is redrawn; its boxes keep their places.
        this.canvas.dirtyFlags |= 16;
        this.canvas.repaintIfDirty();
    }

    private void back() {
        if (this.depth > 0) {
            this.depth--;
            this.canvas.markDirty();
        } else {
            close();
        }
    }

    /** Opens the selected submenu, or closes the menu and runs the selected item. */
    private void activate() {
        FavoriteItem item = selected();
        if (item == null) {
            return;
        }
        if (hasChildren(item)) {
            // At the deepest allowed level a submenu item does nothing.
            if (this.depth + 1 < MAX_LEVELS) {
                this.path[this.depth] = item;
                this.depth++;
                this.sel[this.depth] = 0;
                this.top[this.depth] = 0;
                this.canvas.markDirty();
            }
            return;
        }
        // Read before close, which resets depth to 0; afterwards sel[depth] would be the top-level
        // selection.
        int index = this.sel[this.depth];
        close();
        if (item.data instanceof Integer) {
            this.canvas.getActiveTab().dispatchKey(((Integer) item.data).intValue());
        } else {
            // The action gets the row index within its level as a byte argument.
            this.canvas.runActionWithArg(item.type, (byte) index, null);
        }
    }

    private int maxRows() {
        // Rows that fit above the bottom bar, less the 2 border pixels; uses the rowH that
        // visibleRows has just set.
        int rows = (BrowserCanvas.contentBounds[0] - 2) / this.rowH;
        return rows < 1 ? 1 : rows;
    }

    private int visibleRows(int level) {
        // Sets rowH as a side effect, so layout and move get a current row height from this call.
        this.rowH = Utils.fontHeight(this.canvas.fontSize) + 4;
        // An empty level gives 0 rows, so its box is just its 2-pixel border.
        return Math.min(level(level).size(), Math.min(this.rows, maxRows()));
    }

    /** Computes the box of every open level in screen coordinates, inside the page area. */
    private void layout() {
        // The top of the bottom bar; handleTap treats contentBounds[0] to [1] as the bar, and
        // boxes are kept above it.
        int limit = BrowserCanvas.contentBounds[0];
        int screen = BrowserCanvas.screenWidth;
        for (int level = 0; level <= this.depth; level++) {
            Vector list = level(level);
            int h = visibleRows(level) * this.rowH + 2;
            int widest = 0;
            for (int i = 0; i < list.size(); i++) {
                widest = Math.max(widest, Utils.stringWidth(this.canvas.fontSize, ((FavoriteItem) list.elementAt(i)).title));
            }
            // Room for the widest label, 14 pixels of padding and the ">" mark, then at least the
            // kind's minimum width and at most the screen width less 2.
            int w = widest + 14 + Utils.stringWidth(this.canvas.fontSize, ">");
            w = Math.max(w, this.kind == MAIN ? BrowserCanvas.contentRight / 3 : menuWidth);
            w = Math.min(w, screen - 2);
            int bx;
            int by;
            if (level > 0) {
                // Submenus open beside their parent row, or over the parent when there is no room.
                bx = this.boxX[level - 1] + this.boxW[level - 1] - 1;
                if (bx + w > screen) {
                    bx = screen - w;
                }
                by = this.boxY[level - 1] + 1 + (this.sel[level - 1] - this.top[level - 1]) * this.rowH;
            } else if (this.kind == MAIN) {
                // The main menu sits at the left with its bottom edge on the bottom bar.
                bx = 0;
                by = limit - h;
            } else if (this.kind == -125) {
                bx = this.x;
                by = this.y - h;
            } else {
                // Below the first line of the focused element, or above it when that does not fit.
                bx = this.x;
                by = this.y + this.rowH;
                // With y 200, rowH 20, h 62 and limit 260, 220 + 62 overflows, so the box goes to
                // 138, above the element.
                if (by + h > limit) {
                    by = this.y - h;
                }
            }
            // This last clamp can move any placement above, for example a -125 menu whose y is
            // less than h ends up at 0.
            this.boxX[level] = Math.max(0, Math.min(bx, screen - w));
            this.boxY[level] = Math.max(0, Math.min(by, limit - h));
            this.boxW[level] = w;
            this.boxH[level] = h;
            int shown = h - 2 < 0 ? 0 : (h - 2) / this.rowH;
            // Pulls top back when the list is shorter than the box now allows, so the last page is
            // full and paint never reads past the end.
            if (this.top[level] > list.size() - shown) {
                this.top[level] = Math.max(0, list.size() - shown);
            }
        }
    }
}
