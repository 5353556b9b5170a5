import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The bookmarks screen (skeleton).
 */
public final class FavoriteManager {
    Menu menu;

    public FavoriteManager(BrowserCanvas canvas, Display2 tab, int mode) {
    }

    static void drawItem(Graphics g, BrowserConfig page, int index) {
    }

    final void onAction(int key) {
    }

    final void onCommand(Command command) {
    }

    final void resetSelection() {
    }

    final void setValue(byte value) {
    }

    final void step(byte delta) {
    }

    final void show(BrowserConfig page) {
    }

    final void saveItem(int type, String title, String url) {
    }
}
