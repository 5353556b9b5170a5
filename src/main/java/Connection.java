import java.io.DataInputStream;
import java.util.Vector;

/** One request on a background thread (skeleton). */
public final class Connection implements Runnable {
    static final String[] userAgents = {"WebClient/1.0", "Mozilla/5.0 (MIDP-2.0) WebClient/1.0", "Nokia6300/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.1"};
    static int type;
    String contentType;
    String url;
    String title;
    boolean hasTimer;
    boolean isForward;
    int delay;
    String[] optionNames;
    String[] optionValues;
    Vector items;
    int lastStatus;
    int status = 1;
    int state = 1;
    BrowserConfig location;

    public Connection(BrowserCanvas canvas, Display2 tab, BrowserConfig page, String url, byte method, String[] names, String[] values, String[] headerNames, String[] headerValues, String[] referer, byte mode, BrowserConfig from) {
        this(canvas, tab, page, url, method, names, values, headerNames, headerValues, referer, mode, from, 0);
    }

    public Connection(BrowserCanvas canvas, Display2 tab, BrowserConfig page, String url, byte method, String[] names, String[] values, String[] headerNames, String[] headerValues, String[] referer, byte mode, BrowserConfig from, int loadMode) {
    }

    static void loadState(DataInputStream in) throws java.io.IOException {}
    static void markPath(String path, int value) {}
    static byte[] fetch(String url) throws java.io.IOException { return null; }
    final void start() {}
    public final void run() {}
    final void cancel() {}
    final void setState(int progress, int state) {}
    final void setProgress(int progress, int step) {}
    final void reportProgress(int position, int done, int total, int step, int kind) {}
    final void flush() {}
    final void addLink(String url) {}
    final void prefetch(String url) {}
}
