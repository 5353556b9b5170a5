/*
 * Unit checks of UrlUtils alone, with no MIDlet running: resolveUrl against a base with a port,
 * query and fragment, splitUrl into host and path, and substitute for $ variables with
 * conversions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/** The address rules the loaders rest on: relative links, the WAP sniff's host and path, $(name). */
public class UrlRulesTest {
    /**
     * The base has a port, a query and a fragment, so each case shows which parts a relative link
     * keeps.
     */
    private static final String BASE = "http://wap.example.com:8080/dir/sub/page.wml?x=1#card";

    @Test
    public void relativeAddressesResolveAgainstThePage() {
        assertEquals("http://wap.example.com:8080/dir/sub/next.wml", UrlUtils.resolveUrl(BASE, "next.wml"));
        assertEquals("http://wap.example.com:8080/dir/up.wml", UrlUtils.resolveUrl(BASE, "../up.wml"));
        assertEquals("http://wap.example.com:8080/top.wml", UrlUtils.resolveUrl(BASE, "/a/../top.wml"));
        assertEquals("http://wap.example.com:8080/dir/sub/page.wml?y=2", UrlUtils.resolveUrl(BASE, "?y=2"));
        // A fragment-only link keeps the base's query and replaces only the fragment.
        assertEquals("http://wap.example.com:8080/dir/sub/page.wml?x=1#c2", UrlUtils.resolveUrl(BASE, "#c2"));
        // A scheme-relative link takes http from the base and drops the base's host and port.
        assertEquals("http://other.org/p", UrlUtils.resolveUrl(BASE, "//other.org/p"));
        assertEquals("https://a.b/c", UrlUtils.resolveUrl(BASE, "https://a.b/c"));
        assertEquals("ext:lp:lp_help", UrlUtils.resolveUrl(BASE, "ext:lp:lp_help"));
        assertEquals("http://h.com/x", UrlUtils.resolveUrl("http://h.com", "x"));
    }

    @Test
    public void splitGivesTheHostWithoutPortAndThePathWithoutQuery() {
        assertArrayEquals(new String[]{"wap.example.com", "/dir/sub/page.wml"}, UrlUtils.splitUrl(BASE));
        // Without a path the second element is null.
        assertArrayEquals(new String[]{"3g.qq.com", null}, UrlUtils.splitUrl("3g.qq.com"));
    }

    @Test
    public void variablesAreSubstitutedWithTheirConversions() {
        Hashtable vars = new Hashtable();
        vars.put("q", "a b&c");
        vars.put("n", "7");
        // $n works without parentheses, an unknown variable becomes empty, and plain substitution
        // escapes nothing.
        assertEquals("s?q=a b&c&n=7&m=", UrlUtils.substitute("s?q=$(q)&n=$n&m=$(missing)", vars));
        // escape turns the space into + and & into %26.
        assertEquals("q=a+b%26c", UrlUtils.substitute("q=$(q:escape)", vars));
        vars.put("e", "a%20b");
        // unesc decodes %20 to a space, and $$ yields one literal dollar.
        assertEquals("a b $", UrlUtils.substitute("$(e:unesc) $$", vars));
        assertEquals("7", UrlUtils.substitute("$(n:noesc)", vars));
    }
}
