/*
 * Runs the browser's main full-screen canvas. It keeps a Vector of Display2 tabs, one of them
 * selected by index, and turns key, pointer and LCDUI command events into actions on the active
 * display. It starts page fetches by building Connection objects for plain URLs, form submissions
 * and internal pseudo-URLs. The constructor measures the screen and sets static geometry that
 * other classes read, and initialize then restores saved bookmarks and history, builds the menus
 * and opens the first tab. Secondary TextBox and List screens are answered in commandAction, with
 * displayStack remembering where to return. Painting is driven by dirtyFlags and busyState: each
 * paint clears the flags, draws the layers, then either replays a held key or schedules the next
 * repaint, and ensureMemory frees caches in stages when memory runs low.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One commandAction serves every TextBox and List this class shows. Many Command objects share a
 * label, so branches are chosen by comparing command identity, and each screen must be given the
 * exact Command fields that commandAction tests for it.
 */
public final class BrowserCanvas extends Canvas implements CommandListener {
    private WebClient client = null;
    public Display display = null;
    /**
     * Open tabs in display order, appended by newTab and capped at 14; the initial capacity of 4
     * only sizes the first allocation.
     */
    private Vector tabs = new Vector(4);
    /**
     * Index of the selected tab. It stays -1 until the first newTab call with align 0, and
     * getSelectedTab returns null for any value outside the Vector.
     */
    private int currentTabIndex = -1;
    /**
     * Per-gesture state: pointerPressed sets 0, and pointerDragged sets 1 once a sideways swipe
     * has moved the selection, which stops the rest of that drag from also scrolling.
     */
    private byte gestureState;
    public int fontSize;
    public int altFontSize;
    /**
     * Soft-key bar height: the font height of fontSize plus 4 pixels of margin, recomputed in
     * recalcSizes.
     */
    public static int barHeight;
    public byte layoutType = 0;
    /**
     * Used as the scroll bar width in pixels and as the inset that gives contentRight; the
     * constructor replaces this default with a value from 3 to 8 depending on screen size and
     * touch support.
     */
    public static byte scaleLevel = 4;
    /**
     * nightMode and backgroundColor are switched together by actions -102 and -101 and read during
     * paint to pick colour sets.
     */
    public static boolean nightMode;
    public static int backgroundColor = 16316671;
    public boolean multiTab = false;
    public Menu mainMenu = null;
    public Menu bottomMenu = null;
    public Menu pageMenu = null;
    public Menu linkMenu = null;
    private Menu commandMenu = null;
    private static BrowserConfig defaultPage = null;
    /**
     * Typed URL history, newest first. addHistory keeps at most 10 entries and the history List
     * shows them in the same order, so List indices equal Vector indices.
     */
    public static Vector inputHistory = new Vector(6);
    public static String lastInputUrl = "";
    public Settings settings = new Settings();
    /**
     * Screens pushed before a secondary screen is shown, so Back, save, use and cancel-edit can
     * pop back to them; each pop expects a matching earlier push.
     */
    public Stack displayStack = new Stack();
    public static String channelCode = null;
    public static boolean channelEnabled = false;
    private BrowserConfig startPageCache = null;
    /**
     * Eight image slots, emptied by clearImageSlots after layout or setting changes and as the
     * last memory-release stage.
     */
    private Image[] imageCache = new Image[8];
    /**
     * Key-to-Image cache, created on the first cacheImage call and cleared whenever the tab
     * changes and in the first memory-release stage.
     */
    private Hashtable imageTable;
    /**
     * Command labels come from WebClient.softKeyLabels; several fields below share one label and
     * differ only in identity, type or priority.
     */
    Command goCommand = new Command(WebClient.softKeyLabels[0], Command.OK, 1);
    Command stopCommand = new Command(WebClient.softKeyLabels[1], Command.OK, 1);
    Command stopLoadCommand = new Command(WebClient.softKeyLabels[1], Command.OK, 1);
    Command applySettingsCommand = new Command(WebClient.softKeyLabels[2], Command.OK, 1);
    Command closeCommand = new Command(WebClient.softKeyLabels[1], Command.OK, 1);
    Command historyCommand = new Command(WebClient.softKeyLabels[4], Command.OK, 1);
    Command applyFormCommand = new Command(WebClient.softKeyLabels[5], Command.OK, 1);
    Command editCommand = new Command(WebClient.softKeyLabels[5], Command.OK, 1);
    private Command okCommand = new Command(WebClient.softKeyLabels[5], Command.OK, 1);
    private Command selectCommand = new Command(WebClient.softKeyLabels[5], Command.OK, 1);
    private Command confirmCommand = new Command(WebClient.softKeyLabels[5], Command.OK, 1);
    private Command applyCommand = new Command(WebClient.softKeyLabels[5], Command.OK, 1);
    private Command settingsCommand = new Command(WebClient.softKeyLabels[10], Command.OK, 5);
    Command urlCommand = new Command(WebClient.softKeyLabels[13], Command.OK, 3);
    Command clearCommand = new Command(WebClient.softKeyLabels[8], Command.OK, 3);
    Command newTabCommand = new Command(WebClient.softKeyLabels[9], Command.OK, 3);
    Command cancelCommand = new Command(WebClient.softKeyLabels[1], Command.CANCEL, 99);
    private Command numberCommand = new Command(WebClient.softKeyLabels[5], Command.OK, 99);
    private Command useCommand = new Command(WebClient.softKeyLabels[5], Command.OK, 1);
    private Command deleteCommand = new Command(WebClient.softKeyLabels[1], Command.OK, 2);
    private Command clearAllCommand = new Command(WebClient.softKeyLabels[11], Command.OK, 4);
    private Command backCommand = new Command(WebClient.softKeyLabels[6], Command.CANCEL, 5);
    private Command insertCommand = new Command(WebClient.softKeyLabels[12], Command.OK, 1);
    private Command saveCommand = new Command(WebClient.softKeyLabels[5], Command.OK, 1);
    private Command cancelEditCommand = new Command(WebClient.softKeyLabels[6], Command.CANCEL, 1);
    private Command useItemCommand = new Command(WebClient.softKeyLabels[5], Command.OK, 1);
    public static int translateY;
    public static int translateX;
    /**
     * Image loader started by requestImage. Its payload is an Object[] whose element 0 is the
     * Vector of queued requests and element 1 this canvas.
     */
    private BackgroundTask worker = null;
    private Thread workerThread = null;
    /**
     * Key to replay from paint while busyState is nonzero; it is written only through setState, so
     * the key code, state and stateVersion change together under the lock.
     */
    private int pendingKeyCode = 0;
    /**
     * 0 means idle; 1 means a key arrived while another was being processed and waits for the next
     * paint; 2 means a key repeat is in progress and is replayed from paint through sendKeyDown.
     */
    public byte busyState = 0;
    /**
     * Incremented by every setState call.
     */
    private int stateVersion = 0;
    /**
     * Key-repeat emulation state: 1 normal, 2 after a press arrived during a repeat (no timer is
     * armed until release), 3 after the platform delivered keyRepeated. Only keyReleased resets
     * the state, and only from 2, so once 3 is set keyPressed no longer arms timers.
     */
    private byte keyRepeatState = 1;
    private Timer repeatTimer = null;
    private int heldKeyCode = 0;
    /**
     * With memoryBackoff set, ensureMemory refuses to work for 5 seconds after a run that went
     * through every stage without freeing enough.
     */
    private long backoffStart = 0;
    private boolean memoryBackoff;
    /**
     * Repaint request bits, read and cleared by paint. markDirty sets bits 2, 4, 8 and 16 (value
     * 30), and a value of 0 makes paint draw every layer.
     */
    public int dirtyFlags = 0;
    private short pressStartX = 0;
    private short pressStartY = 0;
    private short dragX = 0;
    private short dragY = 0;
    private long lastDragTime = 0;
    /**
     * Screen geometry shared statically with other classes and refreshed by recalcSizes;
     * contentRight is the width left of the scroll bar.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int contentRight = 0;
    public static int contentHeight = 0;
    public static int contentTop = 0;
    /**
     * Every layout case in recalcSizes resets both entries to 0.
     */
    private static int[] tabBarBounds = {0, 0};
    public static int[] tabStripBounds = {0, 0};
    /**
     * Top and bottom y of the soft-key bar. Page content ends at contentBounds[0], and pointer
     * taps between the two values go to the soft keys.
     */
    public static int[] contentBounds = {0, 0};
    public static String lastTitle = "";
    public static String recordStoreName = "";
    public static String pendingUrl = "";
    public static String pendingTitle = "";
    public static String userAgent = Connection.userAgents[1];
    public static short deviceFlags = 0;
    public static String platformName;
    public static int storedVersion = 0;
    public static String sessionToken = "";
    public static String lastHost = "";
    public static String lastPath = "";
    public static byte mode = 0;
    public static String buildTag = "74";

    public BrowserCanvas(WebClient webClient) {
        byte level;
        this.client = webClient;
        this.display = WebClient.display;
        setFullScreenMode(true);
        setCommandListener(this);
        markDirty();
        // deviceFlags bit 1 records pointer or touch input, and bit 4 records a display with at
        // most two alpha levels.
        if (hasPointerEvents() || Utils.touchMode) {
            deviceFlags = (short) (deviceFlags | 1);
        }
        if (display.numAlphaLevels() <= 2) {
            deviceFlags = (short) (deviceFlags | 4);
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        // scaleLevel by screen class: up to 128x160 gives 3 without touch and 6 with it, and up to
        // 176x220 gives 3 or 7. Anything larger, for example 240x320, gives 4 without pointer
        // input and 8 with it.
        if (screenWidth <= 128 && screenHeight <= 160) {
            if (Utils.touchMode) {
                level = 6;
            } else {
                level = 3;
            }
            scaleLevel = level;
        } else if (screenWidth <= 176 && screenHeight <= 220) {
            if (Utils.touchMode) {
                level = 7;
            } else {
                level = 3;
            }
            scaleLevel = level;
        } else {
            if (!hasPointerEvents() && !Utils.touchMode) {
                level = 4;
            } else {
                level = 8;
            }
            scaleLevel = level;
        }
        // updateLayout must run first because recalcSizes reads the fontSize and layoutType that
        // it sets.
        updateLayout();
        recalcSizes();
        adjustForLargeScreen();
    }

    public final void initialize(boolean resume) {
        try {
            // A non-blank m_ch application property turns channelEnabled on.
            channelCode = client.getAppProperty("m_ch");
            channelEnabled = Utils.hasText(channelCode);
            ByteArrayInputStream stream = null;
            DataInputStream dis = null;
            try {
                // Saved-data layout read below: one skipped byte; a bookmark count followed by a
                // type byte, title and URL for each bookmark; an int version; counted lists of
                // history strings and recent inputs; and finally whatever Connection.loadState
                // reads.
                byte[] data = Utils.readSavedData();
                stream = new ByteArrayInputStream(data);
                dis = new DataInputStream(stream);
                GraphicsHelper.favorites.removeAllElements();
                dis.skip(1L);
                byte bookmarkCount = dis.readByte();
                // Counts are single signed bytes, so a negative count reads as no entries and at
                // most 127 entries are restored per list.
                for (int i = 0; i < bookmarkCount; i++) {
                    FavoriteItem item = new FavoriteItem();
                    item.type = dis.readByte();
                    item.title = dis.readUTF();
                    item.url = dis.readUTF();
                    GraphicsHelper.favorites.addElement(item);
                }
                storedVersion = dis.readInt();
                inputHistory.removeAllElements();
                byte historyCount = dis.readByte();
                for (int i2 = 0; i2 < historyCount; i2++) {
                    inputHistory.addElement(dis.readUTF());
                }
                GraphicsHelper.recentInputs.removeAllElements();
                byte recentCount = dis.readByte();
                for (int i3 = 0; i3 < recentCount; i3++) {
                    GraphicsHelper.recentInputs.addElement(dis.readUTF());
                }
                Connection.loadState(dis);
            } catch (Exception e) {
            } finally {
                // Any read failure, including missing or short data, is swallowed. Lists already
                // read stay as read, lists not yet reached keep their previous contents, and the
                // streams are closed in every case.
                try {
                    if (dis != null) {
                        dis.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                }
            }
            BrowserCanvas canvas = this;
            // Main menu: entries with type 0 are group headers, and each later entry names its
            // header as the third argument. The parenthesised text appended to some labels is the
            // key shortcut shown beside the entry.
            canvas.mainMenu = new Menu(canvas);
            String[] labels = WebClient.menuItems;
            FavoriteItem favoriteItem = canvas.mainMenu.addItem(labels[0], (byte) 0, null);
            FavoriteItem favoriteItem2 = canvas.mainMenu.addItem(labels[1], (byte) 0, null);
            FavoriteItem favoriteItem3 = canvas.mainMenu.addItem(labels[14], (byte) 0, null);
            FavoriteItem favoriteItem4 = canvas.mainMenu.addItem(labels[2], (byte) 0, null);
            FavoriteItem favoriteItem5 = canvas.mainMenu.addItem(labels[3], (byte) 0, null);
            // Type -127 is the exit action in runActionWithArg.
            canvas.mainMenu.addItem(labels[4], (byte) -127, null);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[5]).append("(0)").toString(), (byte) 1, favoriteItem);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[6]).append("(#+0)").toString(), (byte) 2, favoriteItem);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[7]).append("(#+2)").toString(), (byte) 4, favoriteItem);
            canvas.mainMenu.addItem(labels[34], (byte) 8, favoriteItem);
            canvas.mainMenu.addItem(labels[8], (byte) 7, favoriteItem);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[11]).append("(9)").toString(), (byte) 11, favoriteItem2);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[10]).append("(7)").toString(), (byte) 12, favoriteItem2);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[9]).append("(*)").toString(), (byte) 14, favoriteItem2);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[20]).append("(#+4)").toString(), (byte) 13, favoriteItem2);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[35]).append("(1)").toString(), (byte) 102, favoriteItem2);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[38]).append("(3)").toString(), (byte) 21, favoriteItem3);
            canvas.mainMenu.addItem(labels[17], (byte) 23, favoriteItem3);
            canvas.mainMenu.addItem(labels[19], (byte) 28, favoriteItem3);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[18]).append("(#+6)").toString(), (byte) 24, favoriteItem3);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[32]).append("(#+5)").toString(), (byte) 25, favoriteItem3);
            canvas.mainMenu.addItem(new StringBuffer().append(labels[22]).append("(#+8)").toString(), (byte) 30, favoriteItem4);
            canvas.mainMenu.addItem(labels[30], (byte) 36, favoriteItem4);
            canvas.mainMenu.addItem(labels[37], (byte) 46, favoriteItem4);
            canvas.mainMenu.addItem(labels[39], (byte) 38, favoriteItem4);
            canvas.mainMenu.addItem(labels[28], (byte) 34, favoriteItem4);
            canvas.mainMenu.addItem(labels[36], (byte) 33, favoriteItem4);
            canvas.mainMenu.addItem(labels[12], (byte) -100, favoriteItem5);
            canvas.mainMenu.addItem(labels[41], (byte) -101, favoriteItem5);
            canvas.mainMenu.addItem(labels[42], (byte) -102, favoriteItem5);
            canvas.mainMenu.addItem(labels[43], (byte) 9, favoriteItem5);
            canvas.mainMenu.addItem(labels[27], (byte) 52, favoriteItem5);
            BrowserCanvas canvas2 = this;
            // Context menus built from action ids. buildMenu skips ids it has no case for, so the
            // page menu ends up with 5 entries (22 and 47 skipped) and the link menu with 6 (61
            // and 22 skipped).
            canvas2.bottomMenu = new Menu(6, 1, canvas2);
            buildMenu(canvas2.bottomMenu, new int[]{23, 24, 13, 33});
            canvas2.pageMenu = new Menu(8, 1, canvas2);
            buildMenu(canvas2.pageMenu, new int[]{28, 24, 30, 22, 47, 13, 33});
            canvas2.linkMenu = new Menu(8, 1, canvas2);
            buildMenu(canvas2.linkMenu, new int[]{36, 46, 61, 28, 22, 24, 13, 33});
            BrowserCanvas canvas3 = this;
            // Shortcut help list with twelve entries, command ids -1001 to -1012, shown as a popup
            // by action 120.
            canvas3.commandMenu = new Menu(12, -125, canvas3, true);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[0], -1001, (byte) 0, null);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[1], -1002, (byte) 0, null);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[2], -1003, (byte) 0, null);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[3], -1004, (byte) 0, null);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[4], -1005, (byte) 0, null);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[5], -1006, (byte) 0, null);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[6], -1007, (byte) 0, null);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[7], -1008, (byte) 0, null);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[8], -1009, (byte) 0, null);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[9], -1010, (byte) 0, null);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[10], -1011, (byte) 0, null);
            canvas3.commandMenu.addCommandItem(WebClient.shortcutHelp[11], -1012, (byte) 0, null);
            // The placeholder page is static and built once per class load, so later initialize
            // calls reuse it; a writer error leaves it with whatever was already written.
            if (defaultPage == null) {
                defaultPage = new BrowserConfig();
                defaultPage.setId(1);
                defaultPage.setUrl("ext:wt");
                defaultPage.contentType = 4;
                try {
                    ContentWriter writer = ContentWriter.open(defaultPage);
                    writer.setLayout(0);
                    writer.setStyle((byte) 0);
                    writer.finish();
                    writer.close();
                } catch (Exception e2) {
                }
            }
            Utils.prepareStartup();
            // First tab: type 3 rebuilds the start page, and align 0 makes it the selected tab, so
            // getSelectedTab and getActiveTab return it from here on.
            newTab((byte) 3, null, (byte) -1, (byte) 0);
            // Splash step 4 is shown when starting fresh with stored items, or when there is no
            // client or its screen has no current step; otherwise the start-page query is sent
            // regardless of the daily limit.
            if (!resume && Utils.storedCount() > 0 || this.client == null || this.client.screen.current == -1) {
                showSplashStep(4);
            } else {
                requestUpdate(true);
            }
        } catch (Exception e) {
        } finally {
            // The refresh task starts even when setup above threw.
            startRefresh();
        }
    }

    protected final void showNotify() {
        try {
            // Clearing busyState and the repeat timer on becoming visible stops a key held before
            // the canvas was hidden from being replayed.
            this.busyState = (byte) 0;
            cancelTimer();
            markDirty();
            // The daily start-page query; its load would stop a page being loaded.
            if (!getActiveTab().isBusy()) {
                checkForUpdate();
            }
        } catch (Throwable th) {
        }
    }

    protected final void sizeChanged(int newWidth, int newHeight) {
        // recalcSizes reads getWidth and getHeight itself. The arguments only decide whether to
        // recompute, and zero or negative sizes are ignored.
        if (newWidth == screenWidth && newHeight == screenHeight) {
            return;
        }
        if (newWidth > 0 && newHeight > 0) {
            recalcSizes();
            adjustForLargeScreen();
        }
    }

    public final void showSplashStep(int actionCode) {
        // Without a client screen the canvas only schedules a repaint.
        if (this.client != null && this.client.screen != null) {
            this.client.screen.show(actionCode);
            return;
        }
        markDirty();
    }

    public final boolean checkForUpdate() {
        return requestUpdate(false);
    }

    private boolean requestUpdate(boolean force) {
        // 86400000 ms is 24 hours, so without force a query is sent at most once per day after the
        // previous one.
        if (System.currentTimeMillis() - Utils.lastUpdateCheck <= 86400000 && !force) {
            return false;
        }
        // The time is stored before the load starts, so a failed query is not retried until the
        // next day unless forced.
        Utils.lastUpdateCheck = System.currentTimeMillis();
        // A null target sends the query into the selected tab, with loadMode 5 and no form data.
        load(null, "command/command=null?ctype=cd_query", null, 0, null, 5);
        return true;
    }

    private final boolean loadPageData(BrowserConfig config, byte[] data, Display2 destPage) {
        try {
            if (data != null) {
                // The first 4 bytes of the stored data are skipped. The parser reads the rest
                // through both a DataInputStream and a BufferedSource over the same stream.
                ByteArrayInputStream stream = new ByteArrayInputStream(data, 4, data.length - 4);
                DataInputStream dis = new DataInputStream(stream);
                BufferedSource source = new BufferedSource((byte) 0, stream);
                WmlDocumentLoader parser = new WmlDocumentLoader(this, destPage, config, dis, source, 2);
                // processMessages runs before the parser is cancelled, the streams are closed and
                // the parser is released. Any exception makes the method return false, while null
                // data returns true and leaves the page untouched.
                parser.processMessages();
                parser.cancel();
                source.close();
                dis.close();
                stream.close();
                parser.release();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasChanged(String name, String newValue) {
        if (name == null || newValue == null) {
            return false;
        }
        // Example: with no stored item for name, oldValue is null and any non-null newValue counts
        // as changed; equal strings return false.
        FavoriteItem item = Utils.findItem(name);
        String oldValue = item == null ? null : item.value;
        return !newValue.equals(oldValue);
    }

    public final BrowserConfig getStartPage(boolean freshLoad) {
        if (this.startPageCache == null) {
            this.startPageCache = new BrowserConfig();
            // 0x10 is bit 16, the flag openPage checks, so a reload does not refetch the start
            // page.
            this.startPageCache.flags |= 0x10;
            this.startPageCache.contentType = 2;
            this.startPageCache.extraFlags = 1;
            this.startPageCache.setUrl("ext:startpage");
        }
        // freshLoad clears the cached page and rebuilds it. Without it the last built page is
        // returned as is, which is what newTab types 1 and 4 and the ext:startpage handler
        // receive.
        if (freshLoad) {
            this.startPageCache.reset(true);
            // Without a stored lp_navi item, a small fallback page with a help link and a message
            // is written. Otherwise the stored bytes are parsed through loadPageData into the
            // selected tab.
            FavoriteItem item = Utils.findItem("lp_navi");
            if (item == null) {
                BrowserConfig cfg = this.startPageCache;
                try {
                    cfg.contentType = 2;
                    ContentWriter w = ContentWriter.open(cfg);
                    w.setLayout(3);
                    w.setStyle((byte) 1);
                    w.startBlock();
                    w.addLink(WebClient.menuItems[8], "ext:lp:lp_help");
                    w.newLine();
                    w.addText(WebClient.messages[56]);
                    w.finish();
                    w.close();
                } catch (Exception e) {
                }
            } else {
                loadPageData(this.startPageCache, (byte[]) item.data, getSelectedTab());
            }
            // Focus is reset to the first element after every rebuild.
            this.startPageCache.lastFocus = 0;
            this.startPageCache.focusIndex = 0;
        }
        return this.startPageCache;
    }

    private static void buildMenu(Menu menu, int[] items) {
        if (menu == null) {
            return;
        }
        String[] labels = WebClient.menuItems;
        // Ids without a case below add nothing.
        for (int i = 0; i < items.length; i++) {
            switch (items[i]) {
                case 13:
                    menu.addItem(new StringBuffer().append(labels[20]).append("(#+4)").toString(), (byte) 13, null);
                    break;
                case 23:
                    menu.addItem(labels[17], (byte) 23, null);
                    break;
                case 24:
                    menu.addItem(labels[33], (byte) 24, null);
                    break;
                case 28:
                    menu.addItem(labels[19], (byte) 28, null);
                    break;
                case 30:
                    menu.addItem(new StringBuffer().append(labels[13]).append("(#+8)").toString(), (byte) 30, null);
                    break;
                case 33:
                    menu.addItem(labels[36], (byte) 33, null);
                    break;
                case 36:
                    menu.addItem(labels[30], (byte) 36, null);
                    break;
                case 46:
                    menu.addItem(labels[37], (byte) 46, null);
                    break;
                default:
                    break;
            }
        }
    }

    private final void updateLayout() {
        int layout;
        this.fontSize = Utils.fontSize;
        this.altFontSize = Utils.altFontSize;
        // layoutType: without pointer input it is 2 in full screen and 0 otherwise; with pointer
        // input it is 1 in full screen and 4 otherwise. recalcSizes treats 0, 1 and 4 alike for
        // the bar and gives 2 a zero-height bar.
        if (!hasPointerEvents() && !Utils.touchMode) {
            layout = Utils.fullScreen ? 2 : 0;
        } else if (Utils.fullScreen) {
            layout = 1;
        } else {
            layout = 4;
        }
        this.layoutType = (byte) layout;
        startRefresh();
    }

    private void attachChild(Display2 oldTab, Display2 newTab) {
        try {
            // Without an explicit parent, the new display is nested under the deepest existing
            // child, so repeated calls build a chain; failures are ignored.
            if (oldTab == null) {
                getActiveTab().setChild(newTab);
            } else {
                oldTab.setChild(newTab);
            }
        } catch (Exception e) {
        }
    }

    private void recalcSizes() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Example: a font height of 16 gives barHeight 20. On a 240x320 screen in layout 0,
        // contentBounds becomes {300, 320}, contentTop 0 and contentHeight 300.
        int strHeight = Utils.fontHeight(this.fontSize);
        // multiTab records whether more than one tab existed when the layout was computed; paint
        // calls recalcSizes again when the tab count crosses that line.
        this.multiTab = this.tabs.size() > 1;
        int margin = 2 + 2;
        barHeight = strHeight + margin;
        switch (this.layoutType) {
            case 0:
            case 4:
                contentBounds[0] = screenHeight - barHeight;
                contentBounds[1] = screenHeight;
                tabBarBounds[0] = 0;
                tabBarBounds[1] = 0;
                contentTop = tabBarBounds[1];
                contentHeight = contentBounds[0] - contentTop;
                break;
            case 1:
                tabBarBounds[0] = 0;
                tabBarBounds[1] = 0;
                contentBounds[0] = screenHeight - barHeight;
                contentBounds[1] = screenHeight;
                contentTop = 0;
                contentHeight = contentBounds[0] - contentTop;
                break;
            // Layout 2 gives the bar zero height at the bottom of the screen, so content fills the
            // whole height.
            case 2:
                tabBarBounds[0] = 0;
                tabBarBounds[1] = 0;
                contentBounds[1] = screenHeight;
                contentBounds[0] = screenHeight;
                contentTop = 0;
                contentHeight = contentBounds[0] - contentTop;
                break;
            default:
                break;
        }
        // Example: width 240 with scaleLevel 8 leaves contentRight at 232 for page content.
        contentRight = screenWidth - scaleLevel;
    }

    private static void adjustForLargeScreen() {
        // Only raises the writer's margins and line gap on screens at least 240 wide; narrower
        // screens keep whatever values ContentWriter already holds.
        if (screenWidth >= 240) {
            ContentWriter.marginRight = 4;
            ContentWriter.marginLeft = 4;
            ContentWriter.lineGap = 4;
        }
    }

    private Display2 newTab(byte type, String url, byte enc, byte align) {
        if (this.tabs == null) {
            return null;
        }
        int index = this.tabs.size();
        // At 14 tabs no tab is created and null is returned; the callers shown ignore the result.
        if (index >= 14) {
            return null;
        }
        // align 0 selects the new tab; any other value opens it in the background, as openLink
        // does with 1.
        if (align == 0) {
            this.currentTabIndex = index;
        }
        Display2 tab = new Display2(this);
        this.tabs.insertElementAt(tab, index);
        // Types: 0 is the shared placeholder page, 1 and 4 the cached start page, 2 an empty
        // (null) item, and 3 a freshly rebuilt start page; other values add no item.
        switch (type) {
            case 0:
                tab.addItem(defaultPage);
                break;
            case 1:
            case 4:
                tab.addItem(getStartPage(false));
                break;
            case 2:
                tab.addItem(null);
                break;
            case 3:
                tab.addItem(getStartPage(true));
                break;
            default:
                break;
        }
        tab.refreshCommands();
        // Types 0 and 4 then load url into the new tab, on top of its first page.
        if (type == 0 || type == 4) {
            load(tab, url, null, enc, null);
        }
        return tab;
    }

    private Display2 openNewTab(byte type, String url, byte enc, byte align) {
        return newTab(type, url, enc, align);
    }

    private void openLink(byte align) {
        Display2 tab = getActiveTab();
        if (tab == null) {
            return;
        }
        BrowserConfig cfg = tab.currentItem();
        if (cfg == null) {
            return;
        }
        short sel = cfg.focusIndex;
        // The focused element must be in range and of type 4; anything else is ignored.
        if (sel < 0 || sel > cfg.itemCount - 1) {
            return;
        }
        byte type = cfg.types[sel];
        byte param = cfg.subtypes[sel];
        if (type != 4) {
            return;
        }
        // Elements with subtype 0 are marked visited before opening.
        if (param == 0) {
            Display2.markLinkVisited(cfg, cfg.focusIndex);
        }
        Object[] pData = Display2.getLinkTarget(cfg);
        String url = (String) pData[0];
        // Targets named img are ignored, as in load.
        if ("img".equals(url)) {
            return;
        }
        int mode = 0;
        // The favorites pseudo-URL opens with type 4, whose load of that URL handleExtUrl routes
        // to the favorites manager; other links use type 0.
        if (url.equals("ext:lp:lp_favor")) {
            mode = 4;
        }
        openNewTab((byte) mode, url, ((Byte) pData[1]).byteValue(), align);
    }

    private void closeTab(int index) {
        // The last tab is never closed, and the caller must fix currentTabIndex afterwards.
        if (index < 0 || index >= this.tabs.size() || this.tabs.size() == 1) {
            return;
        }
        ((Display2) this.tabs.elementAt(index)).dispose();
        this.tabs.removeElementAt(index);
    }

    private void closeOtherTabs() {
        if (this.tabs.size() <= 1) {
            return;
        }
        // Runs backwards so that removals after the current index never shift it. Example: with 3
        // tabs and index 1 selected, tab 2 is removed, 1 is skipped and 0 is removed; the kept tab
        // now sits at 0, and the clamp below moves the index to it.
        for (int i = this.tabs.size() - 1; i >= 0; i--) {
            if (i != this.currentTabIndex) {
                closeTab(i);
            }
        }
        if (this.currentTabIndex >= this.tabs.size()) {
            this.currentTabIndex = this.tabs.size() - 1;
        }
    }

    public final Display2 getActiveTab() {
        Display2 tab = getSelectedTab();
        // Nested displays attached through attachChild, such as settings, favorites and select
        // lists, take over input and painting while they exist.
        if (tab.deepestChild() == null) {
            return tab;
        }
        return tab.deepestChild();
    }

    public final Display2 getSelectedTab() {
        // Out-of-range indices, including the initial -1, return null.
        if (this.currentTabIndex < 0 || this.currentTabIndex >= this.tabs.size()) {
            return null;
        }
        if (this.tabs != null) {
            return (Display2) this.tabs.elementAt(this.currentTabIndex);
        }
        return null;
    }

    private void moveTab(byte delta) {
        if (this.tabs.size() == 1) {
            return;
        }
        // Wraps at both ends: with 3 tabs, index 2 plus 1 becomes 0, and index 0 minus 1 becomes
        // 2.
        int newIndex = this.currentTabIndex + delta;
        if (newIndex < 0) {
            newIndex = this.tabs.size() - 1;
        }
        if (newIndex > this.tabs.size() - 1) {
            newIndex = 0;
        }
        // The image table is emptied on every switch, so cached images belong to one tab at a
        // time.
        clearImageCache();
        this.currentTabIndex = newIndex;
    }

    private final void addHistory(String url, Displayable nextScreen) {
        // Empty input, and input longer than 2048 bytes in the platform default encoding, is
        // rejected with messages[12].
        if (Utils.isEmpty(url)) {
            showMessage(WebClient.messages[12], nextScreen);
            return;
        }
        byte[] bytes = url.getBytes();
        if (bytes.length > 2048) {
            showMessage(WebClient.messages[12], nextScreen);
            return;
        }
        // When 10 entries exist, the oldest (last) one is dropped before the new one goes to the
        // front.
        if (inputHistory.size() >= 10) {
            inputHistory.removeElementAt(inputHistory.size() - 1);
        }
        inputHistory.insertElementAt(url, 0);
        showMessage(WebClient.messages[22], nextScreen);
    }

    public final void notifyWorker() {
        // On platforms 0 and -1 the worker is not woken here; elsewhere it is notified only when
        // its queue holds requests.
        if (Utils.platform != 0 && Utils.platform != -1) {
            if (this.worker != null && ((Object[]) this.worker.payload)[0] != null
                    && ((Vector) ((Object[]) this.worker.payload)[0]).size() > 0) {
                BackgroundTask task = this.worker;
                synchronized (task.payload) {
                    task.payload.notify();
                }
            }
        }
    }

    public final void requestImage(BrowserConfig config, String url, int loadType) {
        BrowserCanvas canvas = this;
        try {
            // A new loader thread at maximum priority is created when none exists or the previous
            // one has finished. Each request is then queued as {int[]{loadType}, config, url}.
            if (canvas.worker == null || !canvas.workerThread.isAlive()) {
                Object[] taskArgs = {new Vector(), canvas};
                canvas.worker = new BackgroundTask((byte) 1, taskArgs);
                canvas.workerThread = new Thread(canvas.worker);
                canvas.workerThread.setPriority(Thread.MAX_PRIORITY);
                canvas.workerThread.start();
            }
        } catch (Exception e) {
        }
        ((Vector) ((Object[]) this.worker.payload)[0]).addElement(new Object[]{new int[]{loadType}, config, url});
    }

    public final void clearImageCache() {
        if (this.imageTable == null) {
            return;
        }
        this.imageTable.clear();
    }

    public final Image getImage(String key) {
        if (this.imageTable == null || key == null) {
            return null;
        }
        return (Image) this.imageTable.get(key);
    }

    public final void cacheImage(Object key, Object image) {
        // Null keys or images are ignored, since Hashtable rejects nulls.
        if (key == null || image == null) {
            return;
        }
        if (this.imageTable == null) {
            this.imageTable = new Hashtable();
        }
        this.imageTable.put(key, image);
    }

    /**
     * Cancelling stops any scheduled repeat task, and clearing the field lets the next press arm a
     * fresh Timer.
     */
    private void cancelTimer() {
        if (this.repeatTimer != null) {
            this.repeatTimer.cancel();
            this.repeatTimer = null;
        }
    }

    private boolean isWorking() {
        if (this.busyState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized so the key code, state and version are written as a unit.
     */
    private synchronized void setState(int keyCode, int state) {
        this.pendingKeyCode = keyCode;
        this.busyState = (byte) state;
        this.stateVersion++;
    }

    public final void handleKey(int keyCode) {
        // FIRE and the keys 0, 5, 7 and 9 never start a repeat.
        boolean ignored = keyCode == FIRE || keyCode == KEY_NUM0 || keyCode == KEY_NUM5 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9;
        if (!ignored) {
            try {
                // The first entry into state 2 also schedules a repaint, and that paint then
                // replays pendingKeyCode through sendKeyDown; later calls only update the key.
                if (this.busyState != 2) {
                    setState(keyCode, 2);
                    markDirty();
                } else {
                    setState(keyCode, 2);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Used by paint's replay of a held key; errors are ignored so that one failing key does not
     * break painting.
     */
    private void sendKeyDown(int keyCode) {
        try {
            dispatchToTab(keyCode, 1);
        } catch (Exception e) {
        }
    }

    private void sendKeyAction(int keyCode) {
        try {
            // While a key is in progress, the new one is stored as state 1 and dispatched from
            // paint's finally block instead of immediately.
            if (this.busyState != 0) {
                setState(keyCode, 1);
                return;
            }
            dispatchToTab(keyCode, 0);
        } catch (Exception e) {
        } catch (OutOfMemoryError e2) {
            // Running out of memory during handling runs every release stage.
            ensureMemory(0, 3);
        }
    }

    /**
     * mode 1 is a repeated key-down from paint, and 0 a normal press.
     */
    private void dispatchToTab(int keyCode, int mode) {
        getActiveTab().handleKey(keyCode, mode);
    }

    /**
     * Dispatch is first by screen type and then by command identity; branches that return early
     * skip the final markDirty.
     */
    public final void commandAction(Command command, Displayable screen) {
        try {
            Display2 tab = getActiveTab();
            if (screen instanceof TextBox) {
                TextBox input = (TextBox) screen;
                String text = input.getString();
                // Writes the box text as the value of the form field behind the focused element; a
                // field with closed set submits the form at once.
                if (command == editCommand) {
                    BrowserConfig cfg = tab.currentItem();
                    short selected = cfg.focusIndex;
                    Frame frame = (Frame) cfg.frames.elementAt(cfg.frameIndex[selected]);
                    frame.title = text;
                    if (frame.closed) {
                        load(null, cfg, 0);
                    }
                    showMainScreen();
                } else if (command == okCommand) {
                    // The trimmed address is added to the recent inputs and loaded with mode -1,
                    // which lets load detect WAP addresses.
                    String inputText = text;
                    BrowserCanvas canvas = this;
                    if (!Utils.isEmpty(inputText)) {
                        String url = inputText.trim();
                        if (!Utils.isEmpty(url)) {
                            GraphicsHelper.addRecent(url);
                            canvas.load(url, null, -1);
                        }
                    }
                    showMainScreen();
                } else if (command == cancelCommand) {
                    showMainScreen();
                } else if (command == clearCommand) {
                    input.setString("");
                } else if (command == newTabCommand) {
                    // Shows the history list in mode 0 over the pushed URL box, so Use can insert
                    // an entry at the caret.
                    this.displayStack.push(this.display.getCurrent());
                    showHistoryList(0);
                } else if (command == settingsCommand) {
                    // Lists the recent inputs; choosing one replaces the URL box text through
                    // useItemCommand. The 100-character cut only affects the display, since the
                    // value is read back by index.
                    this.displayStack.push(this.display.getCurrent());
                    BrowserCanvas canvas2 = this;
                    if (GraphicsHelper.recentInputs.size() == 0) {
                        canvas2.showMessage(WebClient.messages[24], null);
                    } else {
                        List settings = new List(WebClient.messages[4], List.IMPLICIT);
                        int size = GraphicsHelper.recentInputs.size();
                        for (int i = 0; i < size; i++) {
                            String item = (String) GraphicsHelper.recentInputs.elementAt(i);
                            if (item.length() > 100) {
                                item = item.substring(0, 100);
                            }
                            settings.append(item, null);
                        }
                        settings.setSelectedIndex(0, true);
                        settings.addCommand(canvas2.useItemCommand);
                        settings.addCommand(canvas2.backCommand);
                        settings.setSelectCommand(canvas2.useItemCommand);
                        settings.setCommandListener(canvas2);
                        canvas2.display.setCurrent(settings);
                    }
                } else if (command == this.urlCommand) {
                    // Stores the current box text in the history and shows the result over the
                    // current screen.
                    addHistory(input.getString(), null);
                } else if (command == this.saveCommand) {
                    TextBox box = (TextBox) screen;
                    String title = box.getTitle();
                    String value = box.getString();
                    // The index comes from the box title written by insertCommand; for example,
                    // title [3] gives 3. An empty value deletes the entry from both the history
                    // and the list.
                    int index = Integer.parseInt(title.substring(1, title.length() - 1));
                    List history = (List) this.displayStack.pop();
                    if (Utils.isEmpty(value)) {
                        inputHistory.removeElementAt(index);
                        history.delete(index);
                    } else {
                        inputHistory.setElementAt(value, index);
                        if (value.length() > 100) {
                            value = value.substring(0, 100);
                        }
                        history.set(index, value, null);
                    }
                    this.display.setCurrent(history);
                    return;
                } else if (command == this.cancelEditCommand) {
                    this.display.setCurrent((List) this.displayStack.pop());
                    return;
                } else if (command == this.numberCommand) {
                    // Accepts values from 30 to 999. For example, 60 becomes the value "60;" of a
                    // t:arf directive on the current page, which is then reopened; unparseable
                    // text is ignored.
                    String inputText2 = text;
                    BrowserCanvas canvas3 = this;
                    try {
                        int number = Utils.parseInt(inputText2);
                        if (number < 30 || number > 999) {
                            canvas3.showMessage(WebClient.messages[54], null);
                        } else {
                            BrowserConfig cfg2 = canvas3.getActiveTab().currentItem();
                            cfg2.setDirective(Utils.makeDirective("t:arf", new StringBuffer().append(number).append(";").toString(), cfg2.url));
                            canvas3.openPage(cfg2);
                            canvas3.showMainScreen();
                        }
                    } catch (Exception e) {
                    }
                }
                markDirty();
            } else if (screen instanceof List) {
                // Cancel from a List drops every remembered screen and returns to the canvas.
                if (command == this.cancelCommand) {
                    if (this.displayStack != null) {
                        this.displayStack.removeAllElements();
                    }
                    showMainScreen();
                } else if (command == this.applyCommand) {
                    // The five flags follow the order of the list built by action 34: the first
                    // releases tab caches, the second clears recent inputs, the third clears
                    // favorites and lastInputUrl, the fourth zeroes storedVersion, and the fifth
                    // clears settings and sends the u:cc request.
                    boolean[] flags = new boolean[((List) screen).size()];
                    ((List) screen).getSelectedFlags(flags);
                    boolean[] selected2 = flags;
                    BrowserCanvas canvas4 = this;
                    try {
                        boolean clearTabs = selected2[0];
                        boolean clearRecent = selected2[1];
                        boolean clearFavorites = selected2[2];
                        boolean resetVersion = selected2[3];
                        boolean clearCookies = selected2[4];
                        boolean flag = clearTabs || clearRecent || clearFavorites || resetVersion || clearCookies;
                        if (clearTabs) {
                            canvas4.refreshAllTabs();
                            canvas4.getActiveTab().refreshCommands();
                        }
                        if (clearRecent) {
                            GraphicsHelper.recentInputs.removeAllElements();
                            GraphicsHelper.recentInputs.trimToSize();
                        }
                        if (clearFavorites) {
                            lastInputUrl = "";
                            GraphicsHelper.favorites.removeAllElements();
                            GraphicsHelper.favorites.trimToSize();
                        }
                        if (resetVersion) {
                            storedVersion = 0;
                        }
                        if (clearCookies) {
                            canvas4.settings.clear();
                            String url2 = "u:cc";
                            canvas4.load(url2, null, 0);
                        }
                        // With nothing selected the canvas returns; otherwise caches are cleared
                        // and messages[38] is shown, returning to the canvas.
                        if (!flag) {
                            canvas4.showMainScreen();
                        } else {
                            clearCaches();
                            if (!clearTabs && !clearRecent && !resetVersion && !clearFavorites && !clearCookies) {
                                canvas4.showMainScreen();
                            } else {
                                canvas4.showMessage(WebClient.messages[38], canvas4);
                            }
                        }
                    } catch (Throwable th) {
                    }
                } else if (command == this.selectCommand) {
                    // Only a focused image can be zoomed; otherwise messages[23] is shown.
                    int option = ((List) screen).getSelectedIndex();
                    BrowserCanvas canvas6 = this;
                    Display2 tab2 = canvas6.getActiveTab();
                    BrowserConfig cfg3 = tab2.currentItem();
                    boolean hasImage = cfg3.focusIndex != -1
                            && Utils.isImage(cfg3.types[cfg3.focusIndex], cfg3.subtypes[cfg3.focusIndex]);
                    if (!hasImage) {
                        canvas6.showBlockedMessage();
                        canvas6.showMainScreen();
                    } else {
                        String url3 = Display2.getElementUrl(cfg3, cfg3.focusIndex);
                        // List positions 0 to 2 are sent as they are, position 3 becomes 99 and 4
                        // becomes 999. The u:zi request carries command, url and zoom as parallel
                        // key and value arrays.
                        if (option == 3) {
                            option = 99;
                        } else if (option >= 4) {
                            option = 999;
                        }
                        String[] keys = {"command", "url", "zoom"};
                        String[] vals = {"fullimg", url3, String.valueOf(option)};
                        canvas6.load(null, "u:zi", null, 0, new String[][]{keys, vals});
                        canvas6.showMainScreen();
                    }
                } else if (command == this.confirmCommand) {
                    // Positions 0, 2 and 3 take variants 0, 1 and 2 of the focused element's text,
                    // and position 1 takes its link target; addHistory rejects a null result.
                    int choice = ((List) screen).getSelectedIndex();
                    BrowserCanvas canvas7 = this;
                    String ctx = null;
                    Display2 tab3 = canvas7.getActiveTab();
                    BrowserConfig cfg4 = tab3.currentItem();
                    try {
                        switch (choice) {
                            case 0:
                                ctx = tab3.getItemText(cfg4, 0);
                                break;
                            case 1:
                                Object[] ctxObj = Display2.getLinkTarget(cfg4);
                                if (ctxObj != null) {
                                    ctx = (String) ctxObj[0];
                                }
                                break;
                            case 2:
                                ctx = tab3.getItemText(cfg4, 1);
                                break;
                            case 3:
                                ctx = tab3.getItemText(cfg4, 2);
                                break;
                            default:
                                break;
                        }
                        canvas7.addHistory(ctx, canvas7);
                    } catch (Throwable th2) {
                        canvas7.showMessage(WebClient.messages[12], canvas7);
                    }
                } else if (command == this.useCommand) {
                    // Inserts the chosen history entry into the screen below it on the stack. If
                    // that box has no room, it is pushed back and the list stays up.
                    int index2 = ((List) screen).getSelectedIndex();
                    if (index2 == -1) {
                        return;
                    }
                    String address = (String) inputHistory.elementAt(index2);
                    Displayable previous = (Displayable) this.displayStack.pop();
                    try {
                        if (previous instanceof TextBox) {
                            TextBox inputBox = (TextBox) previous;
                            int remaining = inputBox.getMaxSize() - inputBox.size();
                            if (address.length() > remaining) {
                                showBlockedMessage();
                                this.displayStack.push(inputBox);
                                return;
                            }
                            try {
                                // If inserting at the caret throws, the entry is appended to the
                                // end instead.
                                inputBox.insert(address, inputBox.getCaretPosition());
                            } catch (Exception e3) {
                                inputBox.setString(new StringBuffer().append(inputBox.getString()).append(address).toString());
                            }
                        }
                    } catch (Exception e4) {
                        showBlockedMessage();
                    }
                    this.display.setCurrent(previous);
                    return;
                } else if (command == this.deleteCommand) {
                    // Removing the same index from the Vector and the List keeps them aligned.
                    int index3 = ((List) screen).getSelectedIndex();
                    if (index3 == -1) {
                        return;
                    }
                    inputHistory.removeElementAt(index3);
                    ((List) screen).delete(index3);
                    return;
                } else if (command == this.clearAllCommand) {
                    inputHistory.removeAllElements();
                    ((List) screen).deleteAll();
                    return;
                } else if (command == this.insertCommand) {
                    int index4 = ((List) screen).getSelectedIndex();
                    if (index4 == -1) {
                        return;
                    }
                    this.displayStack.push(screen);
                    String entry = (String) inputHistory.elementAt(index4);
                    // The edit box allows 512 characters beyond the entry. On platform 4 the
                    // capacity is capped at 256, and a longer entry is cut to fit.
                    int capacity = entry.length() + 512;
                    if (Utils.platform == 4 && capacity > 256) {
                        capacity = 256;
                        if (entry.length() > 256) {
                            entry = entry.substring(0, 256);
                        }
                    }
                    // The title [index] is how saveCommand finds the entry again.
                    TextBox box2 = new TextBox(new StringBuffer().append("[").append(index4).append("]").toString(), entry, capacity, TextField.ANY);
                    box2.addCommand(this.saveCommand);
                    box2.addCommand(this.cancelEditCommand);
                    box2.setCommandListener(this);
                    this.display.setCurrent(box2);
                    return;
                } else if (command == this.useItemCommand) {
                    int index5 = ((List) screen).getSelectedIndex();
                    if (index5 == -1) {
                        return;
                    }
                    // Replaces the text of the URL box pushed by settingsCommand with the chosen
                    // recent input.
                    String value2 = (String) GraphicsHelper.recentInputs.elementAt(index5);
                    TextBox target = (TextBox) this.displayStack.pop();
                    target.setString(value2);
                    this.display.setCurrent(target);
                    return;
                }
                markDirty();
            } else if (command == this.cancelCommand) {
                showMainScreen();
            }
            // Back pops to the previous screen from whichever branch ran.
            if (command == this.backCommand) {
                this.display.setCurrent((Displayable) this.displayStack.pop());
            }
        } catch (Exception e5) {
            // Any exception, including a pop from an empty displayStack, returns to the canvas.
            showMainScreen();
        }
    }

    private void showMainScreen() {
        this.display.setCurrent(this);
    }

    public final void runAction(byte action) {
        runActionWithArg(action, (byte) -128, null);
    }

    /**
     * arg -128 is the default passed by runAction; param carries a Display2 for action 4 and a
     * BrowserConfig for actions 99 and 100.
     */
    public final void runActionWithArg(byte action, byte arg, Object param) {
        switch (action) {
            case -127:
                exitApp();
                return;
            case -121:
                // Actions -121 and -120 forward arg to the active display's container; -120 does
                // so only for nested displays.
                getActiveTab().container.runCommand(arg);
                return;
            case -120:
                Display2 tab0 = getActiveTab();
                if (tab0.isNested()) {
                    tab0.container.step(arg);
                }
                return;
            // Turning night mode on or off saves the settings and changes the background colour;
            // asking for the current mode does nothing.
            case -102:
                if (!nightMode) {
                    nightMode = true;
                    Utils.saveSettings();
                    backgroundColor = 723984;
                    markDirty();
                    return;
                }
                return;
            case -101:
                if (nightMode) {
                    nightMode = false;
                    Utils.saveSettings();
                    backgroundColor = 16316671;
                    markDirty();
                    return;
                }
                return;
            // Opens the settings page as a nested display of type 1 under the active one.
            case -100:
                BrowserCanvas canvas = this;
                Display2 tab = new Display2(canvas, (byte) 1);
                BrowserConfig config = new BrowserConfig();
                tab.addItem(config);
                canvas.attachChild(null, tab);
                GraphicsHelper.buildSettingsPage(config);
                canvas.markDirty();
                return;
            case 1:
                load("ext:startpage", null, 0);
                return;
            // No URL box is shown while the active display is busy. The box is prefilled with
            // lastInputUrl and asks for 2048 characters.
            case 2:
                BrowserCanvas canvas2 = this;
                if (!getActiveTab().isBusy()) {
                    String defaultUrl = lastInputUrl;
                    String prefillUrl = Utils.isEmpty(defaultUrl) ? "" : defaultUrl;
                    TextBox input = new TextBox("URL", prefillUrl, 2048, TextField.URL);
                    input.addCommand(canvas2.okCommand);
                    input.addCommand(canvas2.newTabCommand);
                    input.addCommand(canvas2.clearCommand);
                    input.addCommand(canvas2.settingsCommand);
                    input.addCommand(canvas2.urlCommand);
                    input.addCommand(canvas2.cancelCommand);
                    input.setCommandListener(canvas2);
                    canvas2.display.setCurrent(input);
                }
                return;
            // Opens the favorites manager nested under param, or under the active display when
            // param is null.
            case 4:
                Display2 oldTab = (Display2) param;
                BrowserCanvas canvas3 = this;
                try {
                    BrowserConfig config3 = new BrowserConfig();
                    Display2 tab3 = new Display2(canvas3, (byte) 5);
                    canvas3.attachChild(oldTab, tab3);
                    tab3.addItem(config3);
                    FavoriteManager fav = new FavoriteManager(canvas3, tab3, 1);
                    fav.show(config3);
                    tab3.setContainer(fav);
                    canvas3.markDirty();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 7:
                load("ext:lp:lp_help", null, 0);
                return;
            case 8:
                load("ext:lp:lp_history", null, 0);
                return;
            // The refresh-interval box is offered only on a content type 1 page that is not
            // loading, and it starts at 30.
            case 9:
                Display2 tab4 = getActiveTab();
                if (tab4.currentItem().contentType == 1 && !tab4.isBusy()) {
                    BrowserCanvas canvas4 = this;
                    TextBox input2 = new TextBox(WebClient.messages[53], String.valueOf(30), 100, TextField.NUMERIC);
                    input2.addCommand(canvas4.numberCommand);
                    input2.addCommand(canvas4.cancelCommand);
                    input2.setCommandListener(canvas4);
                    canvas4.display.setCurrent(input2);
                    return;
                }
                showMessage(WebClient.messages[52], null);
                return;
            case 11:
                Display2 tab5 = getActiveTab();
                tab5.moveSelection((byte) 1);
                return;
            case 12:
                Display2 tab6 = getActiveTab();
                tab6.moveSelection((byte) -1);
                return;
            // Add-favorite form prefilled with the current page's title and URL; the form type is
            // 4 for content type 1 pages and 0 otherwise.
            case 13:
                BrowserCanvas canvas5 = this;
                BrowserConfig config6 = getActiveTab().currentItem();
                int formType = config6.contentType == 1 ? 4 : 0;
                Display2 favTab = new Display2(canvas5, (byte) 5);
                canvas5.attachChild(null, favTab);
                BrowserConfig config7 = new BrowserConfig();
                FavoriteManager favMgr2 = new FavoriteManager(canvas5, favTab, 2);
                favMgr2.resetSelection();
                favTab.setContainer(favMgr2);
                favTab.addItem(config7);
                favMgr2.openAddForm(formType, config6.title, config6.url);
                canvas5.markDirty();
                return;
            case 14:
                reloadPage();
                return;
            case 21:
                moveTab((byte) 1);
                markDirty();
                return;
            case 22:
                moveTab((byte) -1);
                markDirty();
                return;
            case 23:
                openNewTab((byte) 1, null, (byte) -1, (byte) 0);
                markDirty();
                return;
            case 24:
                BrowserCanvas canvas6 = this;
                closeTab(canvas6.currentTabIndex);
                // closeTab does not adjust the index; for example, closing index 2 of 3 leaves 2
                // tabs, and the index is moved to 1.
                if (canvas6.currentTabIndex >= canvas6.tabs.size()) {
                    canvas6.currentTabIndex = canvas6.tabs.size() - 1;
                }
                markDirty();
                return;
            case 25:
                closeOtherTabs();
                markDirty();
                return;
            // 28 opens the focused link in a background tab, and 29 in a new selected tab.
            case 28:
                openLink((byte) 1);
                markDirty();
                return;
            case 29:
                openLink((byte) 0);
                markDirty();
                return;
            // Four-option list answered by confirmCommand; the chosen text is saved to the
            // history.
            case 30:
                BrowserCanvas canvas7 = this;
                List selector = new List(WebClient.messages[4], List.IMPLICIT);
                selector.append(WebClient.menuItems[23], null);
                selector.append(WebClient.menuItems[24], null);
                selector.append(WebClient.menuItems[25], null);
                selector.append(WebClient.menuItems[31], null);
                selector.setSelectedIndex(0, true);
                selector.addCommand(canvas7.confirmCommand);
                selector.addCommand(canvas7.cancelCommand);
                selector.setSelectCommand(canvas7.confirmCommand);
                selector.setCommandListener(canvas7);
                canvas7.display.setCurrent(selector);
                canvas7.markDirty();
                return;
            case 33:
                BrowserCanvas canvas8 = this;
                Display2 tab8 = getActiveTab();
                // A load in progress is stopped before the overview page is pushed.
                if (tab8.isBusy()) {
                    tab8.setState(0);
                }
                BrowserConfig config8 = new BrowserConfig();
                GraphicsHelper.buildOverviewPage(canvas8, config8);
                tab8.addItem(config8);
                tab8.refreshCommands();
                canvas8.markDirty();
                return;
            case 34:
                BrowserCanvas canvas9 = this;
                List settings = new List(WebClient.messages[4], List.MULTIPLE);
                settings.append(WebClient.messages[33], null);
                settings.append(WebClient.messages[34], null);
                settings.append(WebClient.messages[35], null);
                settings.append(WebClient.messages[36], null);
                settings.append(WebClient.messages[37], null);
                // The first three options start checked.
                settings.setSelectedFlags(new boolean[]{true, true, true, false, false});
                settings.addCommand(canvas9.applyCommand);
                settings.addCommand(canvas9.cancelCommand);
                settings.setSelectCommand(canvas9.applyCommand);
                settings.setCommandListener(canvas9);
                canvas9.display.setCurrent(settings);
                canvas9.markDirty();
                return;
            case 36:
                BrowserCanvas canvas10 = this;
                List zoom = new List(WebClient.messages[4], List.IMPLICIT);
                zoom.append("100%", null);
                zoom.append("300%", null);
                zoom.append("500%", null);
                zoom.append(WebClient.messages[41], null);
                zoom.append(WebClient.messages[42], null);
                zoom.setSelectedIndex(0, true);
                zoom.addCommand(canvas10.selectCommand);
                zoom.addCommand(canvas10.cancelCommand);
                zoom.setSelectCommand(canvas10.selectCommand);
                zoom.setCommandListener(canvas10);
                canvas10.display.setCurrent(zoom);
                canvas10.markDirty();
                return;
            case 37:
                // Passing the dimensions swapped makes sizeChanged see a change on any non-square
                // screen, so the layout is recomputed from the real size.
                sizeChanged(screenHeight, screenWidth);
                clearImageSlots();
                markDirty();
                return;
            case 38:
                showHistoryList(1);
                return;
            case 46:
                BrowserCanvas canvas11 = this;
                Display2 tab9 = getActiveTab();
                if (tab9 == null) {
                    return;
                }
                BrowserConfig config9 = tab9.currentItem();
                if (config9 == null) {
                    return;
                }
                String link = Display2.getElementUrl(config9, config9.focusIndex);
                if (link == null || link.length() <= 0) {
                    return;
                }
                GraphicsHelper.saveLink(canvas11, tab9, link);
                return;
            case 52:
                BrowserCanvas canvas12 = this;
                Utils.resetSettings();
                canvas12.refreshState();
                canvas12.clearImageSlots();
                canvas12.showMessage(WebClient.messages[22], null);
                return;
            // Action 62 leaves the switch without doing anything.
            case 62:
                break;
            case 99:
                applyForm((BrowserConfig) param);
                return;
            case 100:
                applySettings((BrowserConfig) param);
                return;
            case 102:
                Display2 tab10 = getActiveTab();
                BrowserConfig cfg = tab10.currentItem();
                // The page popup is shown only on a top-level display whose page lacks flag bit 2.
                boolean canOpen = tab10.depth == 0 && cfg != null && !Utils.hasFlag(cfg.flags, 2);
                if (canOpen && tab10.depth <= 0) {
                    tab10.showPopup(cfg, null, -1, -1);
                    tab10.markDirty(30);
                    return;
                }
                return;
            case 120:
                Display2 tab11 = getActiveTab();
                BrowserCanvas canvas13 = this;
                Display2 page2 = getActiveTab();
                if (!page2.isNested()) {
                    // The command menu is centred on the width of a fixed sample label and sits 5
                    // pixels above the soft-key bar.
                    int textWidth = Utils.stringWidth(canvas13.fontSize, "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd");
                    int menuX = (contentRight - textWidth) / 2;
                    int menuY = contentBounds[0] - 5;
                    tab11.showPopup(null, canvas13.commandMenu, menuX, menuY);
                    canvas13.markDirty();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private final void showHistoryList(int command) {
        if (inputHistory.size() == 0) {
            showMessage(WebClient.messages[13], null);
            return;
        }
        List history = new List(WebClient.messages[34], List.IMPLICIT);
        int size = inputHistory.size();
        for (int i = 0; i < size; i++) {
            String item = (String) inputHistory.elementAt(i);
            if (item.length() > 100) {
                item = item.substring(0, 100);
            }
            history.append(item, null);
        }
        history.setSelectedIndex(0, true);
        // Mode 0 (from the URL box) inserts entries and offers Back. Any other mode opens the edit
        // box on select and offers Cancel, which clears displayStack.
        if (command == 0) {
            history.addCommand(this.useCommand);
        }
        history.addCommand(this.insertCommand);
        history.addCommand(this.deleteCommand);
        history.addCommand(this.clearAllCommand);
        if (command == 0) {
            history.addCommand(this.backCommand);
            history.setSelectCommand(this.useCommand);
        } else {
            history.addCommand(this.cancelCommand);
            history.setSelectCommand(this.insertCommand);
        }
        history.setCommandListener(this);
        this.display.setCurrent(history);
    }

    final void openPage(BrowserConfig config) {
        Connection conn;
        Display2 tab = getActiveTab();
        // Nested displays are never reloaded.
        if (tab.isNested()) {
            return;
        }
        // Pages with flag bit 16, such as the cached start page, are not fetched.
        if (config != null && !Utils.hasFlag(config.flags, 16)) {
            // Content type 1 pages resend their method, post fields, headers and referer
            // arguments; other pages are requested with only the URL and request mode.
            if (config.contentType != 1) {
                conn = new Connection(this, tab, config, config.requestUrl, (byte) 0, null, null, null, null, null, config.requestMode, null);
            } else {
                conn = new Connection(this, tab, config, config.requestUrl, config.requestMethod, config.postNames, config.postValues, config.headerNames, config.headerValues, config.refererArgs, config.requestMode, null);
            }
            tab.setPendingTask(conn);
            conn.start();
        }
    }

    private final void reloadPage() {
        openPage(getActiveTab().currentItem());
    }

    /**
     * Used by the first option of the clear-data list.
     */
    private final void refreshAllTabs() {
        int n = this.tabs.size();
        for (int i = 0; i < n; i++) {
            Display2 tab = (Display2) this.tabs.elementAt(i);
            // Releases cache target 4, using the tab's full item count as the size.
            tab.releaseCache((byte) 4, tab.items.size(), 0);
        }
    }

    /**
     * Flips full screen, saves it, and recomputes fonts and layout before repainting.
     */
    public final void toggleMode() {
        Utils.fullScreen = !Utils.fullScreen;
        Utils.saveSettings();
        refreshState();
        markDirty();
    }

    public final void load(String url, BrowserConfig config, int mode) {
        load(getSelectedTab(), url, config, mode, null);
    }

    public final void load(Display2 tab, String url, BrowserConfig config, int mode, Object data) {
        load(tab, url, config, mode, data, 0);
    }

    /**
     * Entry point for all page loads. mode -1 enables WAP detection, -2 skips ext: handling, and 2
     * and 4 act as 0. A u: pseudo-URL, a plain URL, or, when url is null, a submission of the form
     * element focused in config each becomes a Connection that is started on the target display.
     */
    public final void load(Display2 target, String url, BrowserConfig config, int mode, Object data, int loadMode) {
        // Only the release stages enabled by bit 1 run here, before any new allocation.
        ensureMemory(0, 1);
        int mode2 = mode;
        boolean forcePost = false;
        boolean forceGet = false;
        if (mode2 == -1) {
            forcePost = true;
            mode2 = 0;
        }
        if (mode2 == -2) {
            forceGet = true;
            mode2 = 0;
        }
        if ("img".equals(url)) {
            return;
        }
        // Phone links are handed to the platform and never loaded.
        if (handleTelLink(url)) {
            return;
        }
        // ext: URLs are handled locally unless mode -2 asked for a network fetch.
        if (url != null && url.startsWith("ext:") && !forceGet) {
            handleExtUrl(url, target);
            return;
        }
        Display2 tab = target != null ? target : getSelectedTab();
        // A nested display does not host pages, so the load goes to the first tab.
        if (tab.isNested()) {
            tab = (Display2) this.tabs.elementAt(0);
        }
        if (tab == null) {
            return;
        }
        // In mode 1, same-page anchor jumps are tried only when the current page's mode is
        // nonzero; in other modes they are always tried first.
        boolean canNavigate = mode2 == 1 ? tab.currentItem().mode != 0 : true;
        if (canNavigate && handleAnchor(url, target)) {
            return;
        }
        BrowserConfig config2 = tab.currentItem();
        String referer = config2.url;
        // Stops whatever the display was doing before the new request.
        tab.setState(0);
        BrowserConfig newConfig = new BrowserConfig();
        // loadMode 2 is carried to the new page as stateFlags bit 1.
        if (loadMode == 2) {
            newConfig.stateFlags |= 1;
        }
        if (mode2 == 2 || mode2 == 4) {
            mode2 = 0;
        }
        byte mode3 = (byte) mode2;
        Connection conn = null;
        // WAP detection for mode -1: the first part from splitUrl starting with "wap.", a second
        // part ending in ".wml", or a first part found in a fixed host list marks the page as
        // content type 1 with request mode 1.
        if (forcePost && url != null) {
            String[] parts = UrlUtils.splitUrl(url.toLowerCase());
            boolean isWap = false;
            if (parts[0].startsWith("wap.")) {
                isWap = true;
            } else if (parts[1] == null || !parts[1].endsWith(".wml")) {
                isWap = "|3g.sina.com|3g.qq.com|".indexOf(new StringBuffer().append("|").append(parts[0]).append("|").toString()) != -1;
            } else {
                isWap = true;
            }
            if (isWap) {
                mode3 = 1;
                newConfig.contentType = 1;
            }
        }
        if (mode3 == 1) {
            mode3 = 1;
            newConfig.contentType = 1;
        }
        // With WAP disabled in settings, every request falls back to mode 0 and content type 0,
        // overriding the checks above.
        if (!Utils.wapEnabled) {
            mode3 = 0;
            newConfig.contentType = 0;
        }
        // baseArgs carries the referer plus two more properties that only form submissions fill.
        String[] baseArgs = {referer, "", ""};
        String[] postBody = null;
        // u:cc sends command=delck. u:zi and u:sf take data as a String[2][] of keys and values,
        // and u:zi also sets stateFlags bit 8, which pointerDragged uses to pan the zoomed page
        // sideways; other u: URLs send no fields.
        if (url != null && url.startsWith("u:")) {
            String[] keyValuePairs = null;
            if (url.equals("u:cc")) {
                keyValuePairs = new String[]{"command"};
                postBody = new String[]{"delck"};
            } else if (url.equals("u:zi") || url.equals("u:sf")) {
                if (url.equals("u:zi")) {
                    newConfig.stateFlags |= 8;
                }
                keyValuePairs = ((String[][]) data)[0];
                postBody = ((String[][]) data)[1];
            }
            Connection conn2 = new Connection(this, tab, newConfig, null, (byte) 0, keyValuePairs, postBody, null, null, baseArgs, mode3, config2);
            conn = conn2;
        } else if (url != null && config == null) {
            // Plain URL: the referer is blanked when leaving a mode-0 page of content type 1.
            // Headers are collected only in mode 0, and $ placeholders are substituted when the
            // current page supports variables.
            if (config2 != null && config2.contentType == 1 && config2.mode == 0) {
                baseArgs[0] = "";
            }
            String originalUrl = url;
            String[][] params = new String[2][];
            if (mode2 == 0 && config2 != null) {
                Utils.collectHeaders(params, config2);
            }
            if (config2 != null && Utils.supportsVariables(config2.mode) && originalUrl.indexOf(36) != -1) {
                originalUrl = UrlUtils.substitute(originalUrl, Utils.collectVariables(config2, null, -2));
            }
            Connection conn3 = new Connection(this, tab, newConfig, originalUrl, (byte) 0, null, null, params[0], params[1], baseArgs, mode3, config2, loadMode);
            conn = conn3;
        } else {
            // Form submission: through its count, the focused element's frame names the node frame
            // holding the target URL, two more properties and a selection byte; a count of -1
            // means there is none.
            if (config == null) {
                return;
            }
            short selectedRef = config.focusIndex;
            short itemRef = config.frameIndex[selectedRef];
            Frame frame = (Frame) config.frames.elementAt(itemRef);
            int nodeIndex = frame.count;
            Frame nodeFrame = null;
            if (nodeIndex != -1) {
                nodeFrame = (Frame) config.frames.elementAt(nodeIndex);
            }
            try {
                String targetUrl = null;
                String prop1 = null;
                String prop2 = null;
                byte selectedItem = 0;
                if (nodeFrame != null) {
                    targetUrl = Utils.toText((byte[]) nodeFrame.entries.elementAt(0));
                    prop1 = Utils.toText((byte[]) nodeFrame.entries.elementAt(1));
                    prop2 = Utils.toText((byte[]) nodeFrame.entries.elementAt(2));
                    selectedItem = nodeFrame.params[2];
                }
                // An ext: target is handled locally instead of being fetched.
                if (targetUrl != null && targetUrl.startsWith("ext:")) {
                    handleExtUrl(targetUrl, null);
                    return;
                }
                byte cardRef = nodeFrame != null ? nodeFrame.params[0] : (byte) 0;
                // The target URL gets variable substitution when the page supports variables, or
                // in mode 1 when it contains $.
                if (Utils.hasText(targetUrl) && Utils.supportsVariables(config2.mode) || (mode2 == 1 && targetUrl != null && targetUrl.indexOf(36) != -1)) {
                    String resolved = UrlUtils.substitute(targetUrl, Utils.collectVariables(config2, nodeFrame.attributes, -2));
                    targetUrl = resolved != null ? resolved : targetUrl;
                }
                // The page URL is sent as the referer, except when leaving a mode-0 page of
                // content type 1 without selection byte 1.
                boolean hasPageContext = config2 == null || config2.contentType != 1 || config2.mode != 0 || selectedItem == 1;
                baseArgs[0] = hasPageContext ? config.url : "";
                baseArgs[1] = prop1;
                baseArgs[2] = prop2;
                String[][] formParams = new String[2][];
                String[][] attachments = new String[2][];
                // Mode 0 gathers form fields, headers and, where supported, variables. Mode 1
                // gathers post fields and, for a target containing #, copies variables into the
                // new page.
                if (mode2 == 0) {
                    Utils.collectFormFields(formParams, config);
                    Utils.collectHeaders(attachments, config);
                    if (Utils.supportsVariables(config.mode)) {
                        Utils.appendVariables(formParams, config);
                    }
                } else if (mode2 == 1) {
                    if (targetUrl != null && targetUrl.indexOf(35) != -1 && nodeFrame != null) {
                        if (newConfig.variables != null) {
                            newConfig.variables.clear();
                            newConfig.variables = null;
                        }
                        newConfig.variables = Utils.collectVariables(config, nodeFrame.attributes, nodeIndex);
                    }
                    Utils.collectPostFields(formParams, config);
                }
                Connection formConn = new Connection(this, tab, newConfig, targetUrl, cardRef, formParams[0], formParams[1], attachments[0], attachments[1], baseArgs, mode3, config2, loadMode);
                conn = formConn;
            } catch (Exception e) {
            }
        }
        // Any exception above leaves conn null, and nothing is loaded.
        if (conn == null) {
            return;
        }
        // The display takes ownership of the Connection before it starts.
        tab.setPendingTask(conn);
        conn.start();
    }

    public final boolean handleTelLink(String url) {
        if (url != null) {
            String number = null;
            if (url.startsWith("tel:")) {
                number = url.substring(4);
            } else if (url.startsWith("ext:tel/")) {
                number = url.substring(8);
            } else if (url.startsWith("wtai://wp/mc;")) {
                number = url.substring(13);
            }
            if (number != null) {
                platformRequestUrl(new StringBuffer().append("tel:").append(number).toString());
                return true;
            }
        }
        return false;
    }

    public final boolean handleAnchor(String url, Display2 target) {
        boolean handled = false;
        int pos;
        // Anchor handling needs a target display and a #; the last # splits the base from the
        // fragment.
        if (url != null && target != null && (pos = url.lastIndexOf(35)) != -1) {
            String fragment = url.substring(pos + 1, url.length());
            String baseUrl = url.substring(0, pos);
            if (fragment != null && fragment.length() != 0) {
                BrowserConfig config = target.currentItem();
                String stored;
                int hashPos;
                // The current page URL is compared without its own fragment.
                if (config.url != null && (hashPos = config.url.lastIndexOf(35)) != -1) {
                    stored = config.url.substring(0, hashPos);
                } else {
                    stored = config.url;
                }
                // Example: #top scrolls to anchor top if the page has it, and counts as handled
                // even if it does not. page.wml#top is handled only when page.wml is the current
                // page and top exists; otherwise it loads normally.
                if (baseUrl.length() == 0 || baseUrl.equals(stored)) {
                    boolean success = config.anchors.containsKey(fragment);
                    if (success) {
                        target.scrollTo(config, ((Integer) config.anchors.get(fragment)).intValue());
                        markDirty();
                    }
                    handled = success || baseUrl.length() == 0;
                }
                // Bases starting with ext:lp: are always treated as handled.
                if (baseUrl.startsWith("ext:lp:")) {
                    handled = true;
                }
            } else {
                // A URL ending in # is handled and loads nothing.
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Pseudo-URLs are tested in order and the first match wins; ext: forms that match nothing do
     * nothing.
     */
    private final void handleExtUrl(String u, Display2 targetPage) {
        if ("ext:lp:lp_favor".equals(u)) {
            runActionWithArg((byte) 4, (byte) -128, targetPage);
            return;
        }
        // The cached start page is pushed without being rebuilt, and only on a top-level display.
        if ("ext:startpage".equals(u)) {
            BrowserCanvas canvas = this;
            Display2 tab = getActiveTab();
            if (!tab.isNested()) {
                tab.addItem(canvas.getStartPage(false));
                tab.refreshCommands();
                canvas.markDirty();
                return;
            }
            return;
        }
        if ("ext:back".equals(u)) {
            runAction((byte) 12);
            return;
        }
        // The external URL is the first ||-separated field after the first ||; for example,
        // ext:dwbywap:a||X||Y opens X through the platform.
        if (u.startsWith("ext:dwbywap:")) {
            int ns = u.indexOf("||") + "||".length();
            String[] array = Utils.split(u.substring(ns), "||");
            String remoteUrl = array[0];
            openExternal(remoteUrl);
            return;
        }
        if (u.equals("ext:refresh")) {
            reloadPage();
            return;
        }
        // Toggles charset mode between 0 and 1, then loads the rest of the URL; when the mode is 2
        // this branch is skipped.
        if (u.startsWith("ext:change:") && Utils.charsetMode != 2) {
            byte newMode = 0;
            if (Utils.charsetMode == 0) {
                newMode = 1;
            }
            Utils.charsetMode = newMode;
            int ns2 = "ext:change:".length();
            String newUrl = u.substring(ns2);
            load(newUrl, null, 0);
            return;
        }
        if (u != null) {
            // ext:a: loads the rest of the URL in mode 1, and ext:e: in mode 0.
            if (u.startsWith("ext:a:")) {
                load(targetPage, u.substring("ext:a:".length(), u.length()), null, 1, null);
                return;
            }
            if (u.startsWith("ext:e:")) {
                load(targetPage, u.substring("ext:e:".length(), u.length()), null, 0, null);
                return;
            }
            // ext:as:NAME:URL and ext:es:NAME:URL mark NAME through Connection.markPath and load
            // URL in mode 1 or 0; for example, ext:as:p1:abc marks p1 and loads abc.
            if (u.startsWith("ext:as:") || u.startsWith("ext:es:")) {
                int loadMode = u.startsWith("ext:as:") ? 1 : 0;
                int startPos = loadMode == 1 ? "ext:as:".length() : "ext:es:".length();
                int colonPos = u.indexOf(58, startPos);
                String savedPath = u.substring(startPos, colonPos);
                String targetUrl = u.substring(colonPos + 1, u.length());
                Connection.markPath(savedPath, 1);
                load(targetPage, targetUrl, null, loadMode == 1 ? 1 : 0, null);
                return;
            }
            // Builds the help or history page into the target or selected tab; other lp names only
            // refresh the commands.
            if (u.startsWith("ext:lp:")) {
                Display2 tab2 = targetPage != null ? targetPage : getSelectedTab();
                BrowserConfig config = null;
                if ("ext:lp:lp_help".equals(u)) {
                    config = new BrowserConfig();
                    GraphicsHelper.buildHelpPage(config);
                } else if ("ext:lp:lp_history".equals(u)) {
                    config = new BrowserConfig();
                    GraphicsHelper.buildHistoryPage(config);
                }
                if (config != null) {
                    tab2.addItem(config);
                }
                tab2.refreshCommands();
                markDirty();
            }
        }
    }

    /**
     * Runs after settings and layout changes and as the final memory-release stage.
     */
    private final void clearImageSlots() {
        for (int i = 0; i < this.imageCache.length; i++) {
            this.imageCache[i] = null;
        }
    }

    /**
     * Shows a select field's options as a nested display of type 9; applyForm later writes the
     * choice back.
     */
    final void openSelect(Frame srcFrame) {
        try {
            BrowserCanvas canvas = this;
            Display2 tab = new Display2(canvas, (byte) 9);
            BrowserConfig config = new BrowserConfig();
            tab.addItem(config);
            canvas.attachChild(null, tab);
            Frame frame = srcFrame;
            BrowserConfig cfg = config;
            try {
                cfg.contentType = 4;
                cfg.extraFlags |= 8;
                cfg.title = WebClient.messages[4];
                ContentWriter w = ContentWriter.open(cfg);
                w.setLayout(0);
                w.setStyle((byte) 0);
                // params[0] equal to 1 marks a multi-select whose per-option states live in
                // buffer; a single select keeps the chosen index in buffer[0].
                boolean multiSelect = frame.params[0] == 1;
                Vector items = frame.items;
                int n = items.size();
                for (int i = 0; i < n; i++) {
                    Object[] item = (Object[]) items.elementAt(i);
                    Object[] option = {item[0], new Boolean(false)};
                    if (multiSelect) {
                        option[1] = new Boolean(frame.buffer[i] == 1);
                    }
                    w.addOption(option, multiSelect);
                }
                // A stored single-select index that is in range becomes the focused option.
                if (!multiSelect && frame.buffer[0] >= 0 && frame.buffer[0] < n) {
                    cfg.focusIndex = (short) frame.buffer[0];
                }
                w.finish();
                w.close();
            } catch (Throwable th) {
            }
            // Scrolls to the focused option so it is in view when the list opens.
            if (config.focusIndex != -1) {
                tab.scrollTo(config, config.yPos[config.focusIndex]);
            }
        } catch (Exception e) {
        }
        markDirty();
    }

    /**
     * Copies the choices from the option page back into the select field of the page below, then
     * reloads the form or follows the choice.
     */
    private final void applyForm(BrowserConfig srcConfig) {
        try {
            Vector selectedValues = srcConfig.frames;
            short selectedIndex = srcConfig.focusIndex;
            // The option display is disposed first; the field written below is the one focused in
            // the page that getActiveTab returns after that call.
            getActiveTab().dispose();
            BrowserConfig targetConfig = getActiveTab().currentItem();
            short target = targetConfig.frameIndex[targetConfig.focusIndex];
            Frame targetFrame = (Frame) targetConfig.frames.elementAt(target);
            int itemCount = targetFrame.items.size();
            int count2 = selectedValues.size();
            boolean multiSelect = targetFrame.params[0] == 1;
            // Multi-select: element 1 of each option frame's row holds its checked state, which is
            // written to buffer as 1 or 0.
            if (multiSelect) {
                boolean[] values = new boolean[itemCount];
                for (int i = 0; i < count2; i++) {
                    Frame valueFrame = (Frame) selectedValues.elementAt(i);
                    Object[] row = (Object[]) valueFrame.items.elementAt(0);
                    values[i] = ((Boolean) row[1]).booleanValue();
                }
                for (int i2 = 0; i2 < itemCount; i2++) {
                    targetFrame.buffer[i2] = (byte) (values[i2] ? 1 : 0);
                }
            } else {
                // A single select stores the focused option index in buffer[0].
                targetFrame.buffer[0] = (byte) selectedIndex;
            }
            showMainScreen();
            // A flagged field submits its form at once. Otherwise, a single select on a content
            // type 1 page whose option has a non-empty third element loads that element as a
            // mode-1 URL.
            if (targetFrame.flagged) {
                load(null, targetConfig, targetConfig.contentType);
            } else if (targetConfig.contentType == 1 && !multiSelect) {
                Object[] entry = (Object[]) targetFrame.items.elementAt(selectedIndex);
                if (entry.length == 4 && entry[2] != null) {
                    String v = (String) entry[2];
                    if (v.length() != 0) {
                        load(v, null, 1);
                    }
                }
            }
        } catch (Exception e) {
        }
        markDirty();
    }

    /**
     * The payload text of each settings frame names the setting it edits; unknown names are
     * skipped.
     */
    private void applySettings(BrowserConfig srcConfig) {
        Vector items = srcConfig.frames;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Frame item = (Frame) items.elementAt(i);
            String attr = null;
            try {
                attr = Utils.toText(item.payload);
            } catch (Exception e) {
            }
            if (!Utils.isEmpty(attr)) {
                if ("ef".equals(attr)) {
                    Utils.fontMode = item.buffer[0];
                } else if ("ei".equals(attr)) {
                    Utils.imageSetting = item.buffer[0];
                } else if ("en".equals(attr)) {
                    // Charset mode 2 is never changed from here.
                    if (Utils.charsetMode != 2) {
                        Utils.charsetMode = item.buffer[0];
                    }
                } else if ("ed".equals(attr)) {
                    Utils.displayOption = item.buffer[0];
                } else if ("es".equals(attr)) {
                    // es and eh read the on/off closed flag, and eh is stored inverted as
                    // wapEnabled.
                    Utils.fullScreen = item.closed;
                } else if ("eu".equals(attr)) {
                    Utils.uaOption = item.buffer[0];
                } else if ("eh".equals(attr)) {
                    Utils.wapEnabled = !item.closed;
                } else if (isBacklightSupported() && "ext:bs_backlight".equals(attr)) {
                    Utils.backlightMode = item.buffer[0];
                }
            }
        }
        // Settings are saved, the image slots emptied, and fonts and layout recomputed.
        Utils.saveSettings();
        clearImageSlots();
        refreshState();
    }

    /**
     * An image setting of 0 becomes 3, and any other value becomes 0.
     */
    public final void toggleImages() {
        Utils.imageSetting = (byte) (Utils.imageSetting == 0 ? 3 : 0);
        Utils.saveSettings();
        showMessage(WebClient.messages[55], null);
    }

    private final void refreshState() {
        Utils.refreshFonts();
        updateLayout();
        recalcSizes();
        adjustForLargeScreen();
    }

    /**
     * notifyDestroyed is called even if destroyApp throws, and client is cleared afterwards.
     */
    private final void exitApp() {
        try {
            this.client.destroyApp(true);
        } catch (Exception e) {
        }
        this.client.notifyDestroyed();
        this.client = null;
    }

    public static void resetAll() {
        clearCaches();
    }

    /**
     * Shared by resetAll and the clear-data list.
     */
    private static void clearCaches() {
        Utils.clearMemoryCaches();
        Utils.saveSettings();
        GraphicsHelper.reset();
    }

    /**
     * On platform 0 the app exits when platformRequest returns true, which in MIDP means the
     * request is carried out only after the MIDlet exits.
     */
    public final void openExternal(String url) {
        if (platformRequestUrl(url) && Utils.platform == 0) {
            exitApp();
        }
    }

    private final boolean platformRequestUrl(String url) {
        try {
            return this.client.platformRequest(url);
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * With no next screen given, the alert returns to the current one.
     */
    private void showMessage(String message, Displayable next) {
        if (next == null) {
            next = this.display.getCurrent();
        }
        Utils.showAlert(this.display, message, next);
    }

    public final void showMessageText(String text) {
        showMessage(text, null);
    }

    private void showBlockedMessage() {
        showMessage(WebClient.messages[23], null);
    }

    /**
     * Runs every stage, asking for at least required bytes.
     */
    public final boolean hasMemory(int required) {
        return ensureMemory(required, 3);
    }

    /**
     * Frees memory until more than required bytes are free, with a minimum of 65536, and the level
     * bits choose which stages run. Returns false during the 5-second backoff or when every stage
     * ran without success, and true otherwise, including when enough memory was already free.
     */
    public final boolean ensureMemory(int required, int level) {
        if (65536 > required) {
            required = 65536;
        }
        boolean fullyCleared = true;
        long now = System.currentTimeMillis();
        // A failed run blocks further attempts for 5 seconds.
        if (this.memoryBackoff) {
            if (now - this.backoffStart < 5000) {
                return false;
            }
            this.memoryBackoff = false;
        }
        try {
            // Cleanup also runs when no tabs exist yet.
            if (Runtime.getRuntime().freeMemory() <= required || this.tabs == null || this.tabs.size() == 0) {
                int stage = 0;
                // Release caches step by step until enough memory is free
                cleanup: while (true) {
                    switch (stage) {
                        case 0:
                            clearImageCache();
                            // Bit 1 of level enables the stages that call releaseCaches with target
                            // 2; bit 2 enables those with targets 3 and 4. Level 3 enables both.
                            if (Utils.hasFlag(level, 1)) {
                                releaseCaches((byte) 2, 3);
                            }
                            break;
                        case 1:
                            if (Utils.hasFlag(level, 1)) {
                                releaseCaches((byte) 2, 4);
                            }
                            break;
                        case 2:
                            if (Utils.hasFlag(level, 1)) {
                                releaseCaches((byte) 2, 8);
                            }
                            break;
                        case 3:
                            if (Utils.hasFlag(level, 2)) {
                                releaseCaches((byte) 3, 2);
                            }
                            break;
                        case 4:
                            if (Utils.hasFlag(level, 2)) {
                                releaseCaches((byte) 3, 5);
                            }
                            break;
                        case 5:
                            if (Utils.hasFlag(level, 2)) {
                                releaseCaches((byte) 3, 8);
                            }
                            break;
                        case 6:
                            if (Utils.hasFlag(level, 2)) {
                                releaseCaches((byte) 4, 6);
                            }
                            break;
                        case 7:
                            if (Utils.hasFlag(level, 2)) {
                                try {
                                    releaseCaches((byte) 4, getActiveTab().items.size() - 2);
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case 8:
                            clearImageSlots();
                            break;
                        // All stages are spent: the backoff starts and failure is reported.
                        default:
                            fullyCleared = false;
                            this.memoryBackoff = true;
                            this.backoffStart = System.currentTimeMillis();
                            break cleanup;
                    }
                    // After each stage the collector runs and a 50 ms pause follows before free
                    // memory is checked; for example, with level 1, stages 3 to 7 only collect and
                    // wait.
                    Utils.gc();
                    Thread.sleep(50L);
                    if (Runtime.getRuntime().freeMemory() > required) {
                        break;
                    }
                    stage++;
                }
            }
        } catch (Throwable th) {
        }
        Utils.gc();
        return fullyCleared;
    }

    /**
     * Returns the sum of what each tab's releaseCache reports; an error ends the loop with the
     * partial sum.
     */
    private final int releaseCaches(byte target, int targetSize) {
        int total = 0;
        try {
            int n = this.tabs.size();
            for (int i = 0; i < n; i++) {
                total += ((Display2) this.tabs.elementAt(i)).releaseCache(target, targetSize, 0);
            }
        } catch (Throwable th) {
        }
        return total;
    }

    /**
     * Same as hasMemory(0): every stage, with the 65536-byte minimum.
     */
    public final boolean ensureMemoryDefault() {
        return ensureMemory(0, 3);
    }

    /**
     * Reports bit 2 of deviceFlags.
     */
    public static boolean isLowMemory() {
        return Utils.hasFlag(deviceFlags, 2);
    }

    /**
     * Requires both bit 8 of deviceFlags and platform 0.
     */
    public static boolean isBacklightSupported() {
        if (!Utils.hasFlag(deviceFlags, 8) || Utils.platform != 0) {
            return false;
        }
        return true;
    }

    /**
     * Each call starts a new thread running a type 6 task.
     */
    private void startRefresh() {
        new Thread(new BackgroundTask((byte) 6, this)).start();
    }

    protected final void keyPressed(int keyCode) {
        // On platforms -1 and 4, or without native repeat events, a press that arrives while a key
        // is still being processed stops that repeat and sets state 2, so no timer is armed for
        // this press.
        if ((Utils.platform == -1 || Utils.platform == 4 || !hasRepeatEvents()) && this.keyRepeatState == 1 && this.busyState != 0) {
            this.keyRepeatState = (byte) 2;
            cancelTimer();
            this.busyState = (byte) 0;
        }
        try {
            sendKeyAction(translateKey(keyCode));
        } catch (Exception e) {
        }
        // Arms an emulated repeat: after 1000 ms a type 2 task receives the translated code of the
        // held key.
        if ((Utils.platform == -1 || Utils.platform == 4 || !hasRepeatEvents()) && this.keyRepeatState == 1) {
            this.heldKeyCode = keyCode;
            cancelTimer();
            this.repeatTimer = new Timer();
            int code = translateKey(this.heldKeyCode);
            Object[] taskArgs = {this, new int[]{code}};
            this.repeatTimer.schedule(new BackgroundTask((byte) 2, taskArgs), 1000L);
        }
    }

    protected final void keyReleased(int keyCode) {
        // A release re-enables timer emulation after state 2, and the timer is cancelled in every
        // case.
        if ((Utils.platform == -1 || Utils.platform == 4 || !hasRepeatEvents()) && this.keyRepeatState == 2) {
            this.keyRepeatState = (byte) 1;
        }
        cancelTimer();
        try {
            int code = translateKey(keyCode);
            // State 0 ends any replay; a repaint follows only if a repeat was running.
            byte oldState = this.busyState;
            setState(code, 0);
            if (oldState == 2) {
                markDirty();
            }
        } catch (Exception e) {
        }
    }

    protected final void keyRepeated(int keyCode) {
        // State 3 turns off timer emulation for the rest of the run, since a release resets only
        // state 2.
        this.keyRepeatState = (byte) 3;
        cancelTimer();
        try {
            int code = translateKey(keyCode);
            handleKey(code);
        } catch (Exception e) {
        }
    }

    /**
     * Draws in layers chosen by the flags taken at entry. Its finally block then throttles and
     * either replays a pending key or repaints if anything was marked dirty in the meantime.
     */
    protected final void paint(Graphics g) {
        GraphicsHelper.beginPaint();
        try {
            BrowserCanvas canvas = this;
            long start = System.currentTimeMillis();
            Display2 tab = null;
            // Flags are cleared on entry, so markDirty calls made during painting request another
            // frame.
            int flags = canvas.dirtyFlags;
            canvas.dirtyFlags = 0;
            try {
                try {
                    // Recomputes geometry when the height has changed or the tab count has crossed
                    // between one and several.
                    if (canvas.getHeight() != screenHeight || (canvas.multiTab && canvas.tabs.size() == 1) || (!canvas.multiTab && canvas.tabs.size() > 1)) {
                        canvas.recalcSizes();
                    }
                    tab = canvas.getActiveTab();
                    // The page layer is drawn for a full repaint (flags 0) or when bit 2 is set,
                    // subject to the bit-16 test against mask 30.
                    if ((!Utils.hasFlag(flags, 16) || Utils.hasFlag(flags, 30)) && (Utils.hasFlag(flags, 2) || flags == 0)) {
                        boolean hasContent = tab.paint(g);
                        BrowserConfig cfg = tab.currentItem();
                        short currentIndex = cfg.focusIndex;
                        // The focus frame is drawn only for a highlightable element whose scanRow
                        // result is 0.
                        if (currentIndex != -1) {
                            byte type = cfg.types[currentIndex];
                            byte param = cfg.subtypes[currentIndex];
                            short x = cfg.xPos[currentIndex];
                            int y = cfg.yPos[currentIndex];
                            short w = cfg.widths[currentIndex];
                            int h = cfg.heights[currentIndex];
                            int visibleTop = cfg.viewHeight() - (cfg.scroll == null ? (short) 0 : cfg.scroll[1]);
                            if (Utils.hasHighlight(type, param) && Utils.scanRow(cfg, currentIndex, Utils.fontHeight(cfg.fontCode), visibleTop) == 0) {
                                GraphicsHelper.pushClip(g);
                                Display2.drawFrame(g, x, y, w, h, type, param);
                                GraphicsHelper.popClip(g);
                            }
                        }
                        // The scroll bar is drawn only when the display reports content.
                        if (hasContent) {
                            BrowserConfig cfg2 = tab.currentItem();
                            // The bar starts below the page's top area, shifted by the vertical
                            // scroll offset when there is one, and runs down to the soft-key bar.
                            int barTop = cfg2.scrollBounds[1] + (cfg2.scroll != null ? cfg2.scroll[1] : (short) 0);
                            int viewHeight = contentBounds[0] - barTop;
                            int totalHeight = cfg2.totalHeight;
                            int barX = screenWidth - scaleLevel;
                            byte barW = scaleLevel;
                            int scrollY = cfg2.scrollY;
                            // Pages shorter than the view get a plain background strip instead of
                            // a bar.
                            if (barW > 0 && totalHeight >= viewHeight) {
                                // Example: a view of 300 and a total of 900 give a thumb of 100,
                                // and scrollY 300 gives an offset of 300*200/600 = 100. Thumbs are
                                // at least 10 pixels high, and a zero track is divided by 1.
                                int thumbHeight = viewHeight * viewHeight / totalHeight;
                                if (thumbHeight < 10) {
                                    thumbHeight = 10;
                                }
                                int trackTotal = totalHeight - viewHeight;
                                int thumbOffset = scrollY * (viewHeight - thumbHeight) / (trackTotal == 0 ? 1 : trackTotal);
                                GraphicsHelper.pushClip(g);
                                GraphicsHelper.fillRoundGradient(g, barX, barTop, barW, viewHeight,
                                        nightMode ? new int[]{0} : new int[]{9737364, 14211288});
                                GraphicsHelper.fillRoundGradient(g, barX, barTop + thumbOffset, barW, thumbHeight,
                                        nightMode ? new int[]{2566186} : new int[]{2712497, 2580653});
                                GraphicsHelper.popClip(g);
                            } else {
                                g.setColor(backgroundColor);
                                g.fillRect(barX, barTop, barW, viewHeight);
                            }
                        }
                        GraphicsHelper.finishLayer(g);
                    }
                    // Soft-key bar: its background and top lines are drawn unless layout 2 hides
                    // the bar, but the soft-key labels are drawn in every layout.
                    if (flags == 0 || Utils.hasFlag(flags, 8) || Utils.hasFlag(flags, 2)) {
                        if (canvas.layoutType != 2) {
                            int cy = contentBounds[0];
                            int ch2 = contentBounds[1] - cy;
                            g.setClip(0, cy, screenWidth, ch2);
                            int[] barColors = nightMode ? new int[]{2500394} : new int[]{817076, 148098};
                            GraphicsHelper.fillGradient(g, 0, cy, screenWidth, ch2, barColors);
                            g.setColor(nightMode ? 0 : 214662);
                            g.drawLine(0, cy, screenWidth, cy);
                            if (!nightMode) {
                                g.setColor(3577044);
                                g.drawLine(0, cy + 1, screenWidth, cy + 1);
                            }
                        }
                        GraphicsHelper.drawSoftKeys(tab, g);
                    }
                    if (flags == 0 || Utils.hasFlag(flags, 2) || Utils.hasFlag(flags, 4)) {
                        int tabCount = canvas.tabs.size();
                        if (tabCount >= 2) {
                            // Tab strip with two or more tabs: each slot gets
                            // (screenWidth-2)/count pixels, and the selected one also gets the
                            // remainder; for example, 240 wide with 3 tabs gives 79, 79 and 80 for
                            // the selected tab.
                            int strW = (screenWidth - 2) / tabCount;
                            int strRem = (screenWidth - 2) % tabCount;
                            int lineStart = 1;
                            int strTop = tabStripBounds[1] + 1;
                            GraphicsHelper.pushClip(g);
                            GraphicsHelper.fullClip(g);
                            g.setClip(0, 0, screenWidth, strTop + 1);
                            g.setColor(nightMode ? 0 : 465213);
                            g.fillRect(0, strTop - 4, screenWidth, strTop);
                            for (int ti = 0; ti < tabCount; ti++) {
                                boolean isActive = ti == canvas.currentTabIndex;
                                int tabSlotWidth = isActive ? strW + strRem : strW;
                                g.setColor(isActive ? nightMode ? 4671046 : 11530239 : nightMode ? 2763306 : 1993132);
                                // Three stacked lines per tab: li runs 0, 1, 3 because of the skip
                                // below, giving dips of 0, 1 and 2 and shrinking each line by li
                                // at both ends.
                                for (int li = 0; li < 4; li++) {
                                    int dip = li > 1 ? li - 1 : li;
                                    g.drawLine(lineStart + li, strTop - 2 - dip, lineStart + tabSlotWidth - li - 2, strTop - 2 - dip);
                                    if (li == 1) {
                                        li++;
                                    }
                                }
                                lineStart += tabSlotWidth;
                            }
                            GraphicsHelper.finishLayer(g);
                            GraphicsHelper.popClip(g);
                        }
                    }
                    if (flags == 0 || Utils.hasFlag(flags, 2) || Utils.hasFlag(flags, 4) || Utils.hasFlag(flags, 16)) {
                        Menu contextMenu;
                        // The menu panel and then the popup are each painted only in state 1,
                        // clipped to the content height.
                        if (tab.menuPanel != null && tab.menuPanel.state != 0 && (contextMenu = tab.menuPanel).state == 1) {
                            g.setClip(0, 0, screenWidth, contentHeight);
                            GraphicsHelper.pushClip(g);
                            g.setFont(Utils.fontFor(tab.host.fontSize));
                            contextMenu.paint(g);
                            GraphicsHelper.popClip(g);
                        }
                    }
                    if (flags == 0 || Utils.hasFlag(flags, 2) || Utils.hasFlag(flags, 4) || Utils.hasFlag(flags, 16)) {
                        Menu popup = tab.popup;
                        if (popup != null && popup.state == 1) {
                            g.setClip(0, 0, screenWidth, contentHeight);
                            GraphicsHelper.pushClip(g);
                            g.setFont(Utils.fontFor(tab.host.fontSize));
                            popup.paint(g);
                            GraphicsHelper.popClip(g);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    canvas.ensureMemory(0, 3);
                } catch (Throwable e2) {
                }
            } finally {
                int elapsed;
                // While a key is pending or more repaints are due, each frame takes at least 30
                // ms.
                if ((tab != null && canvas.busyState != 0 || canvas.dirtyFlags != 0)
                        && (elapsed = (int) (System.currentTimeMillis() - start)) < 30) {
                    Utils.pause(30 - elapsed);
                }
                // State 2 replays the held key as a key-down, and state 1 dispatches the queued
                // key normally; otherwise a repaint follows only if something was marked dirty.
                if (tab != null && canvas.busyState != 0) {
                    try {
                        if (canvas.isWorking()) {
                            canvas.sendKeyDown(canvas.pendingKeyCode);
                        } else {
                            canvas.dispatchToTab(canvas.pendingKeyCode, 0);
                        }
                    } catch (Exception e3) {
                    }
                } else {
                    canvas.repaintIfDirty();
                }
            }
        } catch (Exception e4) {
        }
    }

    /**
     * Requests every layer: bits 2, 4, 8 and 16.
     */
    public final void markDirty() {
        this.dirtyFlags |= 30;
        repaint();
    }

    /**
     * Used at the end of paint, so repaints continue only while something is marked dirty.
     */
    public final void repaintIfDirty() {
        if (this.dirtyFlags != 0) {
            repaint();
        }
    }

    public final void repaintNow() {
        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        // The first touch switches the app into touch mode and saves that setting.
        if (!Utils.touchMode) {
            Utils.touchMode = true;
            Utils.saveSettings();
        }
        this.gestureState = (byte) 0;
        this.pressStartX = this.dragX = (short) x;
        this.pressStartY = this.dragY = (short) y;
    }

    protected final void pointerDragged(int x, int y) {
        Display2 tab = getActiveTab();
        // Drags do nothing while a popup is open.
        if (tab.activePopup() != null) {
            return;
        }
        BrowserConfig cfg = tab.currentItem();
        // Only drags that began inside the page area scroll, and at most one step is taken per 40
        // ms.
        if (this.pressStartY > cfg.scrollBounds[0] && this.pressStartY < contentBounds[0] && System.currentTimeMillis() - this.lastDragTime > 40) {
            this.lastDragTime = System.currentTimeMillis();
            int scrollStep;
            // Pages with stateFlags bit 8, set by the u:zi zoom request, pan sideways by the x
            // movement and scroll opposite to the finger.
            if (Utils.hasFlag(cfg.stateFlags, 8)) {
                int deltaX = x - this.dragX;
                if (cfg.scroll == null) {
                    cfg.scroll = new short[2];
                }
                cfg.scroll[0] += deltaX;
                scrollStep = -(y - this.dragY);
            } else {
                // Drags started in the scroll-bar strip scroll in proportion to page length; for
                // example, a 10-pixel move with a total of 900 and a view of 300 scrolls 30.
                // Elsewhere the page follows the finger.
                boolean inScrollBar = this.pressStartX > contentRight - (scaleLevel + ContentWriter.marginRight);
                if (inScrollBar) {
                    scrollStep = ((y - this.dragY) * cfg.totalHeight) / cfg.viewHeight();
                } else {
                    scrollStep = -(y - this.dragY);
                }
            }
            // A swipe is mostly horizontal: under 20 pixels of vertical travel and more than a
            // quarter of contentRight sideways, on a page that is not panning.
            boolean swiped = !Utils.hasFlag(tab.currentItem().stateFlags, 8) && this.pressStartX != this.dragX && Math.abs(this.pressStartY - y) < 20 && Math.abs(this.pressStartX - x) > contentRight >> 2;
            if (swiped && this.gestureState == 0) {
                // Swiping right moves the selection back (-1) and swiping left moves it forward
                // (1), once per gesture.
                byte direction = x > this.pressStartX ? (byte) -1 : (byte) 1;
                tab.moveSelection(direction);
                this.gestureState = (byte) 1;
            }
            if (this.gestureState != 1) {
                tab.scrollBy(cfg, scrollStep);
            }
            markDirty();
            this.dragX = (short) x;
            this.dragY = (short) y;
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Moves of 10 pixels or more in either direction count as drags, not taps.
        if (Math.abs(this.pressStartX - x) >= 10 || Math.abs(this.pressStartY - y) >= 10) {
            return;
        }
        Display2 tab = getActiveTab();
        Menu menu = tab.activePopup();
        BrowserConfig cfg = tab.currentItem();
        // An open popup receives every tap.
        if (menu != null) {
            menu.handleTap(x, y);
            repaintIfDirty();
            return;
        }
        // Soft-key bar: a tap within the width of a fixed sample label from the left edge acts as
        // key -6, and from the right edge as -7; the middle does nothing.
        if (y > contentBounds[0] && y < contentBounds[1]) {
            int labelWidth = Utils.stringWidth(this.fontSize, "1\u786e\u5b9a1");
            if (x < labelWidth) {
                sendKeyAction(-6);
                return;
            }
            if (x < screenWidth && x > screenWidth - labelWidth) {
                sendKeyAction(-7);
            }
            return;
        }
        // Tab strip: screenWidth is split evenly and the selected tab also gets the remainder. For
        // example, 240 wide with 7 tabs and tab 0 selected gives edges at 36, 70 and 104, so x 50
        // picks tab 1.
        if (y > 0 && y <= tabStripBounds[1] + 1) {
            if (this.tabs.size() <= 1) {
                return;
            }
            int size = this.tabs.size();
            int tabW = screenWidth / size;
            int tabRem = screenWidth % size;
            int tabIdx = -1;
            int accLeft = 0;
            for (int ti = 0; ti < size; ti++) {
                accLeft += tabW;
                if (this.currentTabIndex == ti) {
                    accLeft += tabRem;
                }
                if (x <= accLeft) {
                    tabIdx = ti;
                    break;
                }
            }
            if (tabIdx >= 0 && tabIdx < size) {
                this.currentTabIndex = tabIdx;
            }
            markDirty();
            return;
        }
        // Taps in the page area left of the scroll-bar strip hit-test the elements in the visible
        // range.
        if (y > cfg.scrollBounds[1] && y < contentBounds[0] && x < contentRight - (scaleLevel + ContentWriter.marginRight)) {
            // Converts screen y to page coordinates; for example, y 100 with the page top at 20
            // and scrollY 500 gives 580.
            int tapY = (y - cfg.scrollBounds[1]) + cfg.scrollY;
            // range[2] and range[3] are the first and last visible element indices.
            short[] range = tab.visibleRange(cfg);
            short first = range[2];
            short last = range[3];
            int hitItem = -1;
            for (int idx = first; idx <= last; idx++) {
                short itemX = cfg.xPos[idx];
                int itemY = cfg.yPos[idx];
                short itemW = cfg.widths[idx];
                int itemH = cfg.heights[idx];
                // Boxed elements use a plain rectangle test.
                if (itemW > 0 && itemH > 0) {
                    if (x >= itemX && x <= itemX + itemW && tapY >= itemY && tapY <= itemY + itemH) {
                        hitItem = idx;
                        break;
                    }
                } else {
                    // Wrapped elements keep their start and end points as negated coordinates
                    int lineH = Utils.fontHeight(cfg.fontCode);
                    int startX = -itemX;
                    int startY = -itemY;
                    int endX = -itemW;
                    int endY = -itemH;
                    if (tapY <= endY + lineH && tapY >= startY && (tapY > startY + lineH && tapY < endY
                            || tapY >= startY && tapY <= startY + lineH && x >= startX || tapY >= endY && tapY <= endY + lineH && x <= endX)) {
                        hitItem = idx;
                        break;
                    }
                }
            }
            // Taps on elements that are not focusable only repaint.
            if (hitItem != -1 && Utils.isFocusable(cfg.types[hitItem], cfg.subtypes[hitItem])) {
                if (cfg.focusIndex != hitItem) {
                    cfg.focusIndex = (short) hitItem;
                    cfg.lastFocus = (short) hitItem;
                }
                // A tap on a selectable item selects it and then sends FIRE to activate it.
                sendKeyAction(FIRE);
            }
            markDirty();
        }
    }

    /**
     * Tries, in order: raw keys unchanged, a mapping by key name, a mapping by code (where -99999
     * means none), the game action, and finally the raw code.
     */
    private int translateKey(int keyCode) {
        if (GraphicsHelper.isRawKey(keyCode)) {
            return keyCode;
        }
        String keyName = null;
        try {
            keyName = getKeyName(keyCode);
        } catch (Exception e) {
        }
        if (keyName != null) {
            int action = GraphicsHelper.keyFromName(keyName, keyCode);
            if (action != -99999) {
                return action;
            }
        }
        int action2 = GraphicsHelper.keyFromCode(keyCode);
        if (action2 != -99999) {
            return action2;
        }
        int gameAction = gameActionFor(keyCode);
        if (gameAction != 0) {
            return gameAction;
        }
        return keyCode;
    }

    private int gameActionFor(int keyCode) {
        int action;
        // Letters, codes -8 and -11, and the characters !, ?, +, comma and - are returned
        // unchanged. Other codes map to their game action, which is 0 when there is none, and
        // errors also give 0.
        if ((keyCode >= 97 && keyCode <= 122) || ((keyCode >= 65 && keyCode <= 90) || keyCode == -8 || keyCode == -11 || keyCode == 33 || keyCode == 63 || (keyCode >= 43 && keyCode <= 45))) {
            action = keyCode;
        } else {
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
                return 0;
            }
        }
        return action;
    }
}
