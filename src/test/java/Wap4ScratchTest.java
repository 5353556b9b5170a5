import static org.junit.Assert.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;

public class Wap4ScratchTest extends MidletHarness {
    static String base;
    static List<String> log = Collections.synchronizedList(new ArrayList<>());
    static final String H = "<?xml version=\"1.0\"?>\n<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n";
    static Map<String, String> pages = new HashMap<>();
    @BeforeClass
    public static void start() throws Exception {
        pages.put("/a.wml", H + "<wml><template><do type=\"prev\" label=\"Back\"><prev/></do></template>"
            + "<card id=\"c1\" title=\"First card\"><p>Hello &amp; welcome &#65;&#x42;.<br/>Line two <a href=\"b.wml\">Go B</a> "
            + "<a href=\"#c2\">Card two</a> <anchor>Anch<go href=\"b.wml\"/></anchor> <img src=\"pic.png\" alt=\"Pic\"/></p>"
            + "<do type=\"accept\" label=\"DoB\"><go href=\"b.wml\"/></do></card><card id=\"c2\" title=\"Second\"><p>Card two text</p></card></wml>");
        pages.put("/b.wml", H + "<wml><card title=\"B\"><p>Deck B <anchor>Prev<prev/></anchor></p></card></wml>");
        pages.put("/form.wml", H + "<wml><card id=\"f\" title=\"Form\"><p>Name: <input name=\"n\" value=\"x\"/>"
            + "Color: <select name=\"s\" value=\"g\"><option value=\"r\">Red</option><option value=\"g\">Green</option><option value=\"b\">Blue</option></select>"
            + "Multi: <select name=\"m\" multiple=\"true\"><option value=\"1\">One</option><option value=\"2\">Two</option><option value=\"3\">Three</option></select>"
            + "<anchor>Send<go href=\"post?q=$(n)&amp;s=$(s)\" method=\"post\"><postfield name=\"name\" value=\"$(n)\"/><postfield name=\"color\" value=\"$(s)\"/><postfield name=\"multi\" value=\"$(m)\"/><postfield name=\"v\" value=\"$(v)\"/><setvar name=\"v\" value=\"set\"/></go></anchor>"
            + " <a href=\"post?link=$(n:e)\">Lnk</a></p></card></wml>");
        pages.put("/slow.wml", H + "<wml><card title=\"Slow\"><p>slow</p></card></wml>");
        pages.put("/timer.wml", H + "<wml><card title=\"T\" ontimer=\"b.wml\"><timer value=\"10\"/><p>Wait</p></card></wml>");
        pages.put("/fwd.wml", H + "<wml><card title=\"F\" onenterforward=\"b.wml\"><p>Fwd</p></card></wml>");
        pages.put("/broken.wml", H + "<wml><card title=\"X\"><p>Broken <a href=\"b.wml\">x</p>");
        pages.put("/garbage.wml", "this is not a deck at all");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); InputStream is = ex.getRequestBody(); int c; while ((c = is.read()) != -1) bo.write(c); byte[] in = bo.toByteArray();
            log.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " body=" + new String(in, "UTF-8") + " cookie=" + ex.getRequestHeaders().getFirst("Cookie") + " ref=" + ex.getRequestHeaders().getFirst("Referer"));
            String p = pages.get(path);
            if (path.equals("/slow.wml")) { try { Thread.sleep(3000); } catch (InterruptedException e) {} }
            if (path.equals("/post")) p = H + "<wml><card title=\"Got\"><p>ok</p></card></wml>";
            if (p == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            byte[] body = p.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/vnd.wap.wml");
            ex.getResponseHeaders().add("Set-Cookie", "sid=42; path=/");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body); ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        startMidlet();
    }
    static String text(BrowserConfig p) {
        StringBuilder sb = new StringBuilder();
        for (Object o : p.charTable) sb.append(new String((char[]) o)).append('|');
        return sb.toString();
    }
    static void dump(String label, BrowserConfig p) {
        System.out.println("== " + label + " url=" + p.url + " title=" + p.title + " ct=" + p.contentType + " mode=" + p.mode + " items=" + p.itemCount + " vars=" + p.variables + " text=" + text(p));
        for (int i = 0; i < p.itemCount; i++) System.out.println("  el " + i + " t=" + p.types[i] + "/" + p.subtypes[i] + " x=" + p.xPos[i] + " y=" + p.yPos[i] + " w=" + p.widths[i] + " h=" + p.heights[i] + " fr=" + p.frameIndex[i]);
        for (int i = 0; i < p.frames.size(); i++) { Frame f = (Frame) p.frames.elementAt(i); System.out.println("  fr " + i + " k=" + f.kind + "/" + f.subKind + " name=" + Utils.toText(f.payload) + " title=" + f.title + " count=" + f.count + " entries=" + (f.entries == null ? null : f.entries.size() > 0 ? Utils.toText((byte[]) f.entries.elementAt(0)) : "") + " items=" + (f.items == null ? null : f.items.size()) + " attrs=" + f.attributes + " nonce=" + Arrays.toString(f.nonce) + " buf=" + Arrays.toString(f.buffer)); }
        System.out.println("  navi=" + p.naviLinks + " log=" + log);
        log.clear();
    }
    static void go(String path) throws Exception {
        onUi(() -> WebClient.mainScreen.load(base + path, null, 1));
        Thread.sleep(300); idle();
    }
    static void focus(int idx) throws Exception { onUi(() -> page().focusIndex = (short) idx); }
    @Test
    public void c_form() throws Exception {
        go("/form.wml");
        focus(1); key(8); Thread.sleep(200);
        System.out.println("current " + WebClient.display.getCurrent());
        javax.microedition.lcdui.TextBox tb = (javax.microedition.lcdui.TextBox) WebClient.display.getCurrent();
        System.out.println("tb text=" + tb.getString() + " max=" + tb.getMaxSize());
        onUi(() -> { tb.setString("Jo Doe&1"); WebClient.mainScreen.commandAction(WebClient.mainScreen.editCommand, tb); });
        idle();
        System.out.println("current " + WebClient.display.getCurrent() + " title=" + ((Frame) page().frames.elementAt(0)).title);
        focus(3); key(8); Thread.sleep(200); idle();
        System.out.println("active tab depth " + WebClient.mainScreen.getActiveTab().depth);
        BrowserConfig d = WebClient.mainScreen.getActiveTab().currentItem();
        dump("select dialog", d);
        System.out.println("dialog focus0 " + d.focusIndex + " scrollY " + d.scrollY);
        key(6); System.out.println("dialog focus1 " + d.focusIndex); key(6); System.out.println("dialog focus " + d.focusIndex);
        key(8); idle();
        System.out.println("after pick: depth " + WebClient.mainScreen.getActiveTab().depth + " buf=" + Arrays.toString(((Frame) page().frames.elementAt(1)).buffer));
        focus(5); key(8); idle();
        d = WebClient.mainScreen.getActiveTab().currentItem();
        dump("multi dialog", d);
        key(8); key(6); key(6); key(8); System.out.println("dialog focus " + d.focusIndex);
        key(-6); idle();
        System.out.println("after multi: depth " + WebClient.mainScreen.getActiveTab().depth + " buf=" + Arrays.toString(((Frame) page().frames.elementAt(2)).buffer));
        focus(6); key(8); Thread.sleep(300); idle();
        dump("after post", page());
        go("/form.wml"); focus(7); key(8); Thread.sleep(300); idle();
        dump("after link", page());
    }
    static String hist() { Display2 t = WebClient.mainScreen.getActiveTab(); StringBuilder b = new StringBuilder(); for (Object o : t.items) b.append(((BrowserConfig) o).url).append(o == t.currentItem() ? "*" : "").append(", "); return b + " busy=" + t.isBusy() + " right=" + (t.rightCommand == null ? null : t.rightCommand.getLabel()); }
    @Test
    public void f_nav() throws Exception {
        go("/a.wml"); go("/b.wml");
        System.out.println("H1 " + hist());
        key(55); System.out.println("H after 7: " + hist() + " log=" + log); log.clear();
        key(57); System.out.println("H after 9: " + hist() + " log=" + log); log.clear();
        key(-7); System.out.println("H after rsk: " + hist() + " log=" + log); log.clear();
        onUi(() -> { WebClient.mainScreen.pointerPressed(20, 150); });
        Thread.sleep(60);
        onUi(() -> { WebClient.mainScreen.pointerDragged(150, 152); });
        onUi(() -> { WebClient.mainScreen.pointerReleased(150, 152); });
        idle(); System.out.println("H after swipe right->left: " + hist());
        onUi(() -> { WebClient.mainScreen.pointerPressed(150, 150); });
        Thread.sleep(60);
        onUi(() -> { WebClient.mainScreen.pointerDragged(20, 152); });
        onUi(() -> { WebClient.mainScreen.pointerReleased(20, 152); });
        idle(); System.out.println("H after swipe left->right: " + hist());
        Utils.touchMode = false;
        log.clear(); key(42); Thread.sleep(300); idle(); System.out.println("H after reload: " + hist() + " log=" + log); log.clear();
        go("/b.wml"); // prev
        focus(1); key(8); Thread.sleep(300); idle(); System.out.println("H after prev: " + hist() + " log=" + log); log.clear();
        onUi(() -> WebClient.mainScreen.load(base + "/slow.wml", null, 1));
        Thread.sleep(500); System.out.println("H loading: " + hist() + " title=" + WebClient.mainScreen.getActiveTab().title);
        key(-7); System.out.println("H after stop: " + hist());
        Thread.sleep(3500); System.out.println("H later: " + hist() + " log=" + log);
    }
}
