/**
 * Runs the MIDlet once in its own JVM with a file record store: "write" puts a bookmark, a
 * clipboard entry, a recent input, a version and a font size in and exits through the exit
 * action; "read" prints what the next start read back.
 */
public class RestartProbe extends MidletHarness {
    public static void main(String[] args) throws Exception {
        // The file record store is what lets the read run, in a new JVM, see what the write run
        // stored.
        rms = "file";
        startMidlet();
        if (args[0].equals("write")) {
            onUi(() -> {
                FavoriteItem item = new FavoriteItem();
                item.type = 4;
                item.title = "Kept";
                item.url = "http://127.0.0.1/kept.wml";
                GraphicsHelper.favorites.addElement(item);
                BrowserCanvas.inputHistory.addElement("copied text");
                GraphicsHelper.addRecent("127.0.0.1/typed");
                BrowserCanvas.storedVersion = 7;
                Utils.fontMode = 2;
                // The values above are only set in memory; the write run ends through the exit
                // action, so the read run checks what that path stores.
                WebClient.mainScreen.runAction((byte) -127);
            });
        } else {
            // Expects the written bookmark at index 0; an empty list throws here and no saved line
            // is printed.
            FavoriteItem item = (FavoriteItem) GraphicsHelper.favorites.elementAt(0);
            System.out.println("saved " + item.type + " " + item.title + " " + item.url + " | " + BrowserCanvas.inputHistory
                    + " | " + GraphicsHelper.recentInputs + " | " + BrowserCanvas.storedVersion + " | " + Utils.fontMode);
        }
        // Ends the JVM even while MIDlet threads still run; StartTest requires exit code 0.
        System.exit(0);
    }
}
