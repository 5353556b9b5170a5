/*
 * These tests check the tokenizer on its own and check whole decks after parsing. The string
 * helpers make that possible: tokens() turns the token stream into markup-like text, and text()
 * joins the laid-out text runs. Both are compared against literal expectations. The form tests
 * build one filled deck and check two things: the postfields that Utils.collectPostFields gathers,
 * and the href after UrlUtils.substitute has replaced its variables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tokenizer and variable rules WAP decks rest on: markup, entities, the encoding from the XML
 * declaration or byte-order mark, and $(name) / $(name:type) from a deck's fields and setvars.
 * Decks are parsed the way Connection does it (WmlDocumentLoader.parseDocument on the bytes);
 * the MIDlet runs for the fonts the layout measures with.
 */
public class WmlRulesTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, before any deck is parsed, because laying out a deck needs the
        // running MIDlet's fonts.
        startMidlet();
    }

    /** Parses bytes as the deck at address, as Connection.read does. */
    static BrowserConfig deck(byte[] bytes, String address) {
        BrowserConfig page = new BrowserConfig();
        page.setUrl(address);
        page.mode = 1;
        Display2 tab = new Display2(WebClient.mainScreen, (byte) 2);
        Connection request = new Connection(WebClient.mainScreen, tab, page, address, (byte) 0, null, null, null, null, null, (byte) 1, null);
        BufferedSource source = new BufferedSource((byte) 0, new ByteArrayInputStream(bytes));
        WmlDocumentLoader loader = new WmlDocumentLoader(WebClient.mainScreen, tab, page, new DataInputStream(source), source);
        loader.pageState = request;
        loader.parseDocument();
        loader.release();
        return page;
    }

    static BrowserConfig deck(String wml) throws Exception {
        return deck(wml.getBytes("UTF-8"), "http://wap.test/d.wml");
    }

    /** The page's text runs (one a line in these short decks) joined by spaces. */
    static String text(BrowserConfig page) {
        StringBuilder all = new StringBuilder();
        for (Object run : page.charTable) {
            // Every run is a char[]. Runs are joined with one space, so "&lt;1&gt; &quot;q&apos;"
            // and the next line read "<1> \"q' n b ...".
            all.append(all.length() > 0 ? " " : "").append((char[]) run);
        }
        return all.toString();
    }

    /** The token stream of a reader-fed tokenizer: <tag a=v>, </tag>, "text", &"reference". */
    static String tokens(String xml) {
        WmlTokenizer t = new WmlTokenizer();
        t.reader = new StringReader(xml);
        t.entities = new Hashtable();
        t.entities.put("amp", "&");
        t.setDepth(0);
        // Only "amp" is in the entity table, so the token text depends on which references this
        // table can resolve.
        t.reset();
        StringBuilder out = new StringBuilder();
        // Type 1 ends the stream, and the loop also stops after 100 tokens if no end token ever
        // comes. Types 2 and 3 are start and end tags, type 6 is a reference, and every other type
        // is written as quoted text.
        for (int n = 0; t.tokenType != 1 && n < 100; n++, t.advance()) {
            if (t.tokenType == 2) {
                out.append('<').append(t.tagName);
                for (int i = 0; i < t.attrCount; i++) {
                    out.append(' ').append(t.getAttributeName(i)).append('=').append(t.getAttributeValue(i));
                }
                // A self-closing tag is still followed by its own end token, so <br/> prints as
                // "<br/></br>".
                out.append(t.selfClosing ? "/>" : ">");
            } else if (t.tokenType == 3) {
                out.append("</").append(t.tagName).append('>');
            } else {
                out.append(t.tokenType == 6 ? "&" : "").append('"').append(t.text).append('"');
            }
        }
        return out.toString();
    }

    @Test
    public void declarationDoctypeCommentsAreSkippedAndCdataIsText() {
        // The declaration, the DOCTYPE with its bracketed subset (which contains a '>'), and both
        // comments leave no tokens. The CDATA section becomes one text token "<b>&amp;" with
        // nothing decoded, and it stays separate from the text "a" before it and "b" after it.
        assertEquals("<wml><card id=c title=T>\"a\"\"<b>&amp;\"\"b\"<br/></br></card></wml>",
                tokens("<?xml version=\"1.0\"?>\n<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"x.dtd\" [<!ENTITY e \">\">]>"
                        + "<!-- <card> --><wml><card id=\"c\" title='T'>a<!-- <p>x</p> --><![CDATA[<b>&amp;]]>b<br/></card></wml>"));
    }

    @Test
    public void unclosedElementsAreClosedByTheirParentAndStrayEndTagsDropped() {
        // The stray </i> is dropped. </card> first closes the open <b> and <p>, and a closing
        // </wml> is produced even though the input has none.
        assertEquals("<wml><card><p>\"x\"<b>\"y\"\"z\"</b></p></card></wml>", tokens("<wml><card><p>x<b>y</i>z</card>"));
    }

    @Test
    public void entitiesResolveInTextAndAttributes() throws Exception {
        BrowserConfig page = deck("<wml><card title=\"a&amp;b&#33;\"><p>&lt;1&gt; &quot;q&apos;<br/>n&nbsp;b s&shy;h &copy;<br/>&#233;&#xE9; &#128512;<br/>x&unknown;y a & b &#;</p></card></wml>");
        assertEquals("a&b!", page.title);
        // Worked example: &#33; gives "!", &shy; shows as "-", &#128512; becomes the surrogate
        // pair, &unknown; vanishes ("xy"), and both a bare "&" and "&#;" stay as written.
        assertEquals("<1> \"q' n b s-h \u00a9 \u00e9\u00e9 \ud83d\ude00 xy a & b &#;", text(page));
    }

    @Test
    public void encodingComesFromTheByteOrderMarkOrTheDeclaration() throws Exception {
        String body = "<wml><card title=\"T\"><p>caf\u00e9 \u4e2d</p></card></wml>";
        String declared = "<?xml version=\"1.0\" encoding=\"%s\"?>" + body;
        // The seven decks are: plain UTF-8, UTF-8 with a BOM, UTF-16LE and UTF-16BE with a BOM,
        // UTF-16LE and UTF-16BE declared without a BOM, and GBK declared. Every one must give the
        // same text.
        byte[][] decks = {
            body.getBytes("UTF-8"),
            ("\ufeff" + body).getBytes("UTF-8"),
            ("\ufeff" + body).getBytes("UTF-16LE"),
            ("\ufeff" + body).getBytes("UTF-16BE"),
            String.format(declared, "UTF-16LE").getBytes("UTF-16LE"),
            String.format(declared, "UTF-16BE").getBytes("UTF-16BE"),
            String.format(declared, "GBK").getBytes("GBK"),
        };
        for (int i = 0; i < decks.length; i++) {
            assertEquals("deck " + i, "caf\u00e9 \u4e2d", text(deck(decks[i], "http://wap.test/d.wml")));
        }
        // ISO-8859-1 cannot encode the CJK character, so it is removed before encoding.
        assertEquals("caf\u00e9", text(deck(String.format(declared, "ISO-8859-1").replace(" \u4e2d", "").getBytes("ISO-8859-1"),
                "http://wap.test/d.wml")));
        // windows-1251 gets Cyrillic text in place of the body text, so its single-byte decoding
        // is what the check exercises.
        assertEquals("\u041f\u0440\u0438", text(deck(String.format(declared, "windows-1251").replace("caf\u00e9 \u4e2d", "\u041f\u0440\u0438")
                .getBytes("windows-1251"), "http://wap.test/d.wml")));
    }

    /** Fills the form deck's fields as a user would and gives the anchor the focus. */
    static BrowserConfig filledForm() throws Exception {
        // The go href uses each conversion: $(n:e), $(n:n), plain $(s), $(m:escape), the setvar's
        // $(v), and $(none), which no field or setvar defines.
        BrowserConfig page = deck("<wml><card><p><input name=\"n\" value=\"x\"/>"
                + "<select name=\"s\"><option value=\"r\">R</option><option value=\"g\">G</option></select>"
                + "<select name=\"m\" multiple=\"true\" value=\"1\"><option value=\"1\">1</option><option value=\"2\">2</option>"
                + "<option value=\"3\">3</option></select>"
                + "<anchor>Go<go href=\"s?n=$(n:e)&amp;raw=$(n:n)&amp;s=$(s)&amp;m=$(m:escape)&amp;v=$(v)&amp;no=$(none)\" method=\"post\">"
                + "<postfield name=\"n\" value=\"$(n)\"/><postfield name=\"sv\" value=\"$(s)-$(v)\"/><postfield name=\"m\" value=\"$(m)\"/>"
                + "<setvar name=\"v\" value=\"$(s)!\"/></go></anchor></p></card></wml>");
        ((Frame) page.frames.elementAt(0)).title = "a b&c";
        ((Frame) page.frames.elementAt(1)).buffer[0] = 1;
        ((Frame) page.frames.elementAt(2)).buffer[2] = 1;
        for (short i = 0; i < page.itemCount; i++) {
            if (page.types[i] == 12 && page.subtypes[i] == 4) {
                // This sets the focus on the anchor's item; the later tests find the anchor's go
                // from focusIndex through frameIndex.
                page.focusIndex = i;
            }
        }
        return page;
    }

    @Test
    public void postfieldsTakeTheFieldsAndTheSetvarsOfTheGo() throws Exception {
        String[][] fields = new String[2][];
        Utils.collectPostFields(fields, filledForm());
        assertEquals(Arrays.asList("n", "sv", "m"), Arrays.asList(fields[0]));
        // Worked example: the first field holds "a b&c". The single select has buffer[0] set,
        // which gives "g". The multiple select starts at "1" and has buffer[2] set, which gives
        // "1;3". "g-g!" shows that the setvar v="$(s)!" is applied before the postfield values are
        // substituted.
        assertEquals(Arrays.asList("a b&c", "g-g!", "1;3"), Arrays.asList(fields[1]));
    }

    @Test
    public void hrefVariablesTakeTheirConversions() throws Exception {
        BrowserConfig page = filledForm();
        Frame anchor = (Frame) page.frames.elementAt(page.frameIndex[page.focusIndex]);
        // The anchor frame's count is the index of its go frame, and entry 0 of the go frame holds
        // the href bytes.
        Frame go = (Frame) page.frames.elementAt(anchor.count);
        String href = Utils.toText((byte[]) go.entries.elementAt(0));
        // Worked example: :e encodes "a b&c" as "a+b%26c", :n keeps it raw, :escape turns "1;3"
        // into "1%3B3", and the undefined $(none) gives an empty value.
        assertEquals("http://wap.test/s?n=a+b%26c&raw=a b&c&s=g&m=1%3B3&v=g!&no=",
                UrlUtils.substitute(href, Utils.collectVariables(page, go.attributes, -2)));
    }
}
