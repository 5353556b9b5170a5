import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (once per test JVM, with the system
 * class loader so the test sees its classes and statics), drives its canvas on the event thread,
 * and serves pages and the transcoding stand-in on 127.0.0.1.
 */
public class MidletHarness {
    /**
     * Stays 0 unless startServer ran; only then is the server address written into the jad.
     */
    static int serverPort;
    /** The record store kind: "memory" (fresh each run) or "file" (kept under user.home). */
    static String rms = "memory";
    private static boolean started;

    /** Starts the MIDlet and waits until the browser canvas is shown. */
    static synchronized void startMidlet() throws Exception {
        // The MIDlet and its statics live for the whole JVM; a second start would clash with the
        // first.
        if (started) {
            return;
        }
        started = true;
        File jad = File.createTempFile("webclient", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: WebClient\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n");
            // Without a server port, no wc_server property is written.
            if (serverPort > 0) {
                w.write("wc_server: http://127.0.0.1:" + serverPort + "/\n");
            }
        }
        // Headless.main runs on its own thread so this thread can wait for the canvas.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--usesystemclassloader",
                "--rms", rms, "--propertiesjad", jad.getPath(), "WebClient"}));
        // Daemon, so the emulator thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitFor(() -> WebClient.mainScreen != null && WebClient.display.getCurrent() == WebClient.mainScreen, 30000);
        idle();
    }

    /** Starts the transcoding stand-in from stubs/ on a free port, for the next startMidlet. */
    static void startServer() throws Exception {
        serverPort = freePort();
        // Runs the stub as a single source file; output goes to target/server.log, so target must
        // exist.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TranscodingServer.java",
                String.valueOf(serverPort)).redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        // The server process is stopped when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Polls until the port accepts connections; compiling the stub can take a while, hence 60
        // seconds.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", serverPort)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 60000);
    }

    /** Serves the given paths (content type, then body) on 127.0.0.1; returns the base URL. */
    static String serve(Map<String, String[]> pages) throws IOException {
        // Port 0 picks a free port; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] page = pages.get(exchange.getRequestURI().getPath());
            // An unknown path gives 404 with an empty body.
            byte[] body = page == null ? new byte[0] : page[1].getBytes("UTF-8");
            if (page != null) {
                exchange.getResponseHeaders().set("Content-Type", page[0]);
            }
            // A length of -1 means no body; 0 would mean a chunked body, so an empty page is also
            // sent as -1.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static int freePort() throws IOException {
        // The port is free once this socket closes; another process may take it before the stub
        // binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs r on the MIDlet's event thread and waits for it. */
    static void onUi(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // An array lets the lambda hand a failure back to the test thread.
        Throwable[] failure = new Throwable[1];
        // callSerially runs after the events already queued, so returning means those are done
        // too.
        WebClient.display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread stuck");
        }
        if (failure[0] != null) {
            // Rethrown on the test thread, so the failure is reported by the test.
            throw new AssertionError(failure[0]);
        }
    }

    /** Presses and releases a key as the phone sends it. */
    static void key(int code) throws InterruptedException {
        onUi(() -> {
            // Sent straight to the canvas, whatever screen is shown.
            WebClient.mainScreen.keyPressed(code);
            WebClient.mainScreen.keyReleased(code);
        });
        idle();
    }

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            key(code);
        }
    }

    static BrowserCanvas canvas() {
        return WebClient.mainScreen;
    }

    static Display2 tab() {
        return canvas().getActiveTab();
    }

    static BrowserConfig page() {
        return tab().currentItem();
    }

    /** Waits for a screen of the given kind and returns it. */
    static <T extends javax.microedition.lcdui.Displayable> T shows(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(WebClient.display.getCurrent()), 5000);
        return type.cast(WebClient.display.getCurrent());
    }

    /** Waits until no tab is loading and the event thread has caught up. */
    static void idle() throws InterruptedException {
        // Then serviceRepaints on the event thread flushes any pending paint.
        waitFor(() -> !WebClient.mainScreen.getSelectedTab().isBusy(), 30000);
        onUi(() -> WebClient.mainScreen.serviceRepaints());
    }

    static void waitFor(Check check, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms; the check may run on the test thread while the event thread changes
        // state.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    interface Check {
        boolean ok() throws InterruptedException;
    }
}
