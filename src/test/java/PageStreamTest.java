/*
 * Builds server message streams by hand with the Stream builder and feeds them to
 * WmlDocumentLoader.processMessages through a BufferedSource, checking views, end markers, image
 * handling, cancellation and stored records. Each message starts with an int kind: 1 for a page, 2
 * for an image, 40001 for a view, plus 40002 and 40003; end writes a zero int after the last one.
 * start encodes a 4 by 3 PNG with ImageIO as the data of every image. read builds a fresh page for
 * each stream and can take a Connection, whose cancel and items the loader uses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the server's message stream that WmlDocumentLoader.processMessages reads. */
public class PageStreamTest extends MidletHarness {
    /**
     * A 4 by 3 RGB image left at all-zero pixels, encoded as PNG.
     */
    static byte[] png;

    @BeforeClass
    public static void start() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", b);
        png = b.toByteArray();
        startMidlet();
    }

    /** A message stream under construction. */
    static final class Stream {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        /** A page message whose tokens are a title, a text and an image token for each url. */
        Stream page(String text, String... images) throws IOException {
            // Header: kind 1, int 0, an empty UTF string, then 240 and 320; byte 2 then the title
            // string, byte -2 then the text, and -26 closing the page.
            out.writeInt(1);
            out.writeInt(0);
            out.writeUTF("");
            out.writeInt(240);
            out.writeInt(320);
            out.writeByte(2);
            string(0, "Title");
            out.writeByte(-2);
            string(0, text);
            for (String url : images) {
                // Each image token is 66, its url as string 80 and alt as string 81, closed by -1.
                out.writeByte(66);
                string(80, url);
                string(81, "alt");
                out.writeByte(-1);
            }
            out.writeByte(-26);
            return this;
        }

        /**
         * A code byte, the length in UTF-8 bytes rather than chars, then the bytes; "Title" gives
         * 0, 5 and five bytes.
         */
        void string(int code, String s) throws IOException {
            byte[] b = s.getBytes("UTF-8");
            out.writeByte(code);
            out.writeInt(b.length);
            out.write(b);
        }

        /** An image message: its data under the name url (with "#w,h" or not). */
        Stream image(String name) throws IOException {
            // The name goes through writeUTF with its own 2-byte length, while the data length is
            // a 4-byte int.
            out.writeInt(2);
            out.writeInt(png.length);
            out.writeUTF(name);
            out.write(png);
            return this;
        }

        /** A 40003 message with one record. */
        Stream record(String key, String value, byte[] data) throws IOException {
            // Kind 40003, int 0, empty string, record count 1, empty string, then key, value and
            // the data with its int length.
            out.writeInt(40003);
            out.writeInt(0);
            out.writeUTF("");
            out.writeInt(1);
            out.writeUTF("");
            out.writeUTF(key);
            out.writeUTF(value);
            out.writeInt(data.length);
            out.write(data);
            return this;
        }

        /** Wraps what is written so far in a 40001 view of its length. */
        Stream view() throws IOException {
            // Takes every byte written so far as the body, so messages written after view() fall
            // outside it.
            byte[] inner = bytes.toByteArray();
            bytes.reset();
            out.writeInt(40001);
            out.writeInt(inner.length);
            out.writeUTF("");
            out.write(inner);
            return this;
        }

        byte[] end() throws IOException {
            out.writeInt(0);
            return bytes.toByteArray();
        }
    }

    /** Reads a stream into a new page the way Connection.read does. */
    static BrowserConfig read(InputStream in, Connection state) {
        // Source kind 0; pageState may be null, and release runs after the messages are read.
        BrowserConfig page = new BrowserConfig();
        BufferedSource source = new BufferedSource((byte) 0, in);
        WmlDocumentLoader loader = new WmlDocumentLoader(WebClient.mainScreen, WebClient.mainScreen.getActiveTab(), page,
                new DataInputStream(source), source);
        loader.pageState = state;
        loader.processMessages();
        loader.release();
        return page;
    }

    static BrowserConfig read(byte[] stream) {
        return read(new ByteArrayInputStream(stream), null);
    }

    /**
     * Item 2 of the page, the text token that follows the title.
     */
    static String text(BrowserConfig page) {
        return WebClient.mainScreen.getActiveTab().getItemText(page, 2);
    }

    @Test
    public void aPageInsideA40001ViewIsReadAndNothingAfterTheView() throws Exception {
        // a.png arrives inside the view and b.png after it; b's slot still holding its url shows
        // reading stopped at the view's end.
        byte[] stream = new Stream().page("inside", "http://h/a.png", "http://h/b.png").image("http://h/a.png#4,3").view()
                .image("http://h/b.png#4,3").end();
        BrowserConfig page = read(stream);
        assertEquals("Title", page.title);
        assertEquals("inside", text(page));
        assertTrue(page.imageSources.elementAt(0) instanceof byte[]);
        assertEquals("http://h/b.png", page.imageSources.elementAt(1));
    }

    @Test
    public void aRawEndMarkerEndsThePageAndTheNextMessageIsRead() throws Exception {
        Stream stream = new Stream().page("x", "http://h/a.png");
        byte[] page = stream.bytes.toByteArray();
        // Replaces the closing -26 with -1; the following image must still fill slot 0.
        page[page.length - 1] = -1;
        stream.bytes.reset();
        stream.out.write(page);
        assertTrue(read(stream.image("http://h/a.png#4,3").end()).imageSources.elementAt(0) instanceof byte[]);
    }

    @Test
    public void anImageWithItsSizeIsKeptUndecodedAndOneWithoutIsDecoded() throws Exception {
        // a.png carries "#4,3", so its bytes are kept and its images slot stays null until
        // loadImage decodes it; b.png carries no size and is decoded at once.
        BrowserConfig page = read(new Stream().page("x", "http://h/a.png", "http://h/b.png").image("http://h/a.png#4,3")
                .image("http://h/b.png").end());
        assertArrayEquals(png, (byte[]) page.imageSources.elementAt(0));
        assertNull(page.images.elementAt(0));
        assertArrayEquals(png, (byte[]) page.imageSources.elementAt(1));
        assertEquals(4, ((Image) page.images.elementAt(1)).getWidth());
        assertEquals(3, page.loadImage((short) 0).getHeight());
    }

    @Test
    public void aCancelledLoadReadsNoFurtherMessage() throws Exception {
        byte[] stream = new Stream().page("x", "http://h/a.png").image("http://h/a.png").end();
        // The page message alone ends at pageEnd, where the image message starts.
        int pageEnd = new Stream().page("x", "http://h/a.png").bytes.size();
        Connection load = new Connection(WebClient.mainScreen, WebClient.mainScreen.getActiveTab(), new BrowserConfig(),
                "http://h/", (byte) 0, null, null, null, null, null, (byte) 0, null);
        // The stop key cancels the load once the page message is read.
        InputStream in = new ByteArrayInputStream(stream) {
            public synchronized int read(byte[] b, int off, int len) {
                if (pos >= pageEnd) {
                    load.cancel();
                }
                // No read crosses pageEnd, and once pos has reached it the load is cancelled and
                // Math.max gives one byte per read; the image never lands, so slot 0 keeps its
                // url.
                return super.read(b, off, Math.min(len, Math.max(1, pageEnd - pos)));
            }

            public synchronized int read() {
                if (pos >= pageEnd) {
                    load.cancel();
                }
                return super.read();
            }
        };
        BrowserConfig page = read(in, load);
        assertEquals("x", text(page));
        assertEquals("http://h/a.png", page.imageSources.elementAt(0));
    }

    @Test
    public void aStartRecordIsStoredOnlyWhenItsValueChanged() throws Exception {
        // A value unique to this run differs from any lp_navi record already stored, so the first
        // store really changes it.
        String v1 = "http://h/start?v=" + System.nanoTime(), v2 = v1 + "2";
        read(new Stream().record("lp_navi", v1, new byte[]{1}).end());
        assertArrayEquals(new byte[]{1}, (byte[]) Utils.findItem("lp_navi").data);
        // The same value v1 with new data 2 is ignored; the new value v2 replaces both value and
        // data.
        read(new Stream().record("lp_navi", v1, new byte[]{2}).end());
        assertArrayEquals(new byte[]{1}, (byte[]) Utils.findItem("lp_navi").data);
        read(new Stream().record("lp_navi", v2, new byte[]{3}).end());
        assertEquals(v2, Utils.findItem("lp_navi").value);
        assertArrayEquals(new byte[]{3}, (byte[]) Utils.findItem("lp_navi").data);
        // A navigation pair whose start page address changed is kept as a link of the load.
        Stream navi = new Stream();
        // Kind 40002, int 0, empty string, count 1, then key and value; the stored value is v2
        // here, so v1 differs from it.
        navi.out.writeInt(40002);
        navi.out.writeInt(0);
        navi.out.writeUTF("");
        navi.out.writeInt(1);
        navi.out.writeUTF("lp_navi");
        navi.out.writeUTF(v1);
        Connection load = new Connection(WebClient.mainScreen, WebClient.mainScreen.getActiveTab(), new BrowserConfig(),
                "http://h/", (byte) 0, null, null, null, null, null, (byte) 0, null);
        read(new ByteArrayInputStream(navi.end()), load);
        assertEquals(v1, load.items.elementAt(0));
    }
}
