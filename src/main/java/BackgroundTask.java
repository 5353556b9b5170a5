import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Work off the event thread. Kind 1 is the image queue worker (payload {Vector of
 * {int[]{slot}, page, url}, canvas}), kind 2 the repeat of a held key (payload {canvas,
 * int[]{key}}), kind 6 the canvas refresh after a layout change (payload the canvas).
 */
public final class BackgroundTask extends TimerTask {
    /**
     * Selects the job run() does: 1, 2 or 6; any other kind does nothing.
     */
    private final byte kind;
    Object payload;

    public BackgroundTask(byte kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public final void run() {
        switch (this.kind) {
            case 1:
                runImageQueue();
                break;
            case 2:
                Object[] args = (Object[]) this.payload;
                ((BrowserCanvas) args[0]).handleKey(((int[]) args[1])[0]);
                break;
            case 6:
                BrowserCanvas canvas = (BrowserCanvas) this.payload;
                // The canvas is marked dirty before the repaint is serviced, so the repaint draws
                // the new layout.
                canvas.markDirty();
                canvas.serviceRepaints();
                break;
            default:
                break;
        }
    }

    private void runImageQueue() {
        Object[] args = (Object[]) this.payload;
        Vector queue = (Vector) args[0];
        BrowserCanvas canvas = (BrowserCanvas) args[1];
        // One job at a time, oldest first; the loop ends only when a wait is interrupted.
        while (true) {
            Object[] job;
            // The queue is guarded by the payload array itself. Whoever adds a job must hold that
            // lock and notify it, or this wait never wakes.
            synchronized (this.payload) {
                while (queue.isEmpty()) {
                    try {
                        this.payload.wait();
                    } catch (InterruptedException e) {
                        // Interruption is the only way out of the worker.
                        return;
                    }
                }
                job = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            short slot = (short) ((int[]) job[0])[0];
            BrowserConfig page = (BrowserConfig) job[1];
            String url = (String) job[2];
            // A slot can be queued by every paint until its image is in; later entries find it
            // done, or given up when its source was dropped.
            if (canvas.getImage(url) != null || slot >= page.images.size() || page.images.elementAt(slot) != null
                    || page.imageSources.elementAt(slot) == null) {
                continue;
            }
            // Loaded outside the lock, so adding jobs is not held up while an image is fetched and
            // decoded.
            Image image = page.loadImage(slot);
            // On failure loadImage has already cleared the slot's source, so later entries for the
            // slot are skipped.
            if (image != null) {
                canvas.cacheImage(url, image);
                canvas.markDirty();
            }
        }
    }
}
