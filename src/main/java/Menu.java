import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key menu tree and the popup menus (skeleton).
 */
public final class Menu {
    static int menuWidth;
    int state;
    int x;
    int y;
    Command leftCommand;
    Command rightCommand;

    public Menu(BrowserCanvas canvas) {
    }

    public Menu(int rows, int kind, BrowserCanvas canvas) {
    }

    public Menu(int rows, int kind, BrowserCanvas canvas, boolean commands) {
    }

    final FavoriteItem addItem(String label, byte action, FavoriteItem parent) {
        return null;
    }

    final FavoriteItem addCommandItem(String label, int keyCode, byte action, FavoriteItem parent) {
        return null;
    }

    final void show(Display2 tab) {
    }

    final void close() {
    }

    final void handleKey(int key) {
    }

    final void handleTap(int x, int y) {
    }

    final void paint(Graphics g) {
    }
}
