import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The start screen: the name and one line of WebClient.progressMessages, until show(4) hands
 * over to the browser canvas. current is the step shown, -1 once handed over.
 */
public final class SplashScreen extends Canvas {
    int current = 0;

    public SplashScreen() {
        setFullScreenMode(true);
    }

    /** Shows the splash at a step: 1 checking the network, 2 loading the start page. */
    final void setStep(int step) {
        this.current = step;
        // Brings the splash to the front as well.
        WebClient.display.setCurrent(this);
        repaint();
    }

    /** Step 4 (loading done) hands over to the browser canvas; other steps are only shown. */
    final void show(int step) {
        // Without the browser canvas, step 4 is only stored and repainted like any other step.
        if (step == 4 && WebClient.mainScreen != null) {
            // -1 marks the hand-over, so showNotify sends the display back to the browser.
            this.current = -1;
            WebClient.display.setCurrent(WebClient.mainScreen);
            WebClient.mainScreen.markDirty();
            return;
        }
        this.current = step;
        repaint();
    }

    protected final void showNotify() {
        // Shown again after a pause once the browser has taken over: hand straight back.
        if (this.current == -1 && WebClient.mainScreen != null) {
            WebClient.display.setCurrent(WebClient.mainScreen);
        }
    }

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        GraphicsHelper.fillGradient(g, 0, 0, w, h, new int[]{815792, 478866});
        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("WebClient", w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
        // Step 0 and -1 draw only the name; a step past the message list draws nothing more.
        if (this.current > 0 && this.current < WebClient.progressMessages.length) {
            g.setFont(Font.getDefaultFont());
            g.drawString(WebClient.progressMessages[this.current], w / 2, h * 2 / 3, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
