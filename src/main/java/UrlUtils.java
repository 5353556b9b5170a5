/*
 * Static helpers for addresses. resolveUrl splits the base into a scheme-and-host root and a path,
 * chooses a case by how the relative address starts, and sends path results through normalize to
 * remove dot segments. splitUrl gives the host without port and the path without query. substitute
 * expands variable references and can pass each value through escape or unescape. firstOf is
 * shared to find where a query or fragment begins.
 */
import java.util.Hashtable;

/**
 * Address rules: relative to absolute, host and path, and $(name) substitution.
 */
public final class UrlUtils {

    /** Resolves url against base the way a browser does; an absolute url is returned as is. */
    public static String resolveUrl(String base, String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        // An address with "://" or one of these prefixes is returned unchanged, as is any address
        // when there is no base.
        if (base == null || url.indexOf("://") != -1 || url.startsWith("ext:") || url.startsWith("tel:")
                || url.startsWith("wtai:") || url.startsWith("u:")) {
            return url;
        }
        int schemeEnd = base.indexOf("://");
        if (schemeEnd == -1) {
            return url;
        }
        int hostEnd = base.indexOf('/', schemeEnd + 3);
        String root = hostEnd == -1 ? base : base.substring(0, hostEnd);
        String path = hostEnd == -1 ? "/" : base.substring(hostEnd);
        int cut = firstOf(path, "?#");
        // An empty address gives the whole base back, with "/" added when the base has no path.
        if (url.length() == 0) {
            return root + path;
        }
        if (url.startsWith("#")) {
            int hash = path.indexOf('#');
            return root + (hash == -1 ? path : path.substring(0, hash)) + url;
        }
        if (url.startsWith("?")) {
            return root + (cut == -1 ? path : path.substring(0, cut)) + url;
        }
        if (url.startsWith("//")) {
            // Keeps the base scheme and its colon: "//c.d/e" gives "http:" + "//c.d/e".
            return base.substring(0, schemeEnd + 1) + url;
        }
        if (url.startsWith("/")) {
            return root + normalize(url);
        }
        String dir = cut == -1 ? path : path.substring(0, cut);
        // Keeps the path up to and including its last '/'; the path always starts with '/', so the
        // cut is never empty. "../z.wml" against "/x/y.wml" gives "/x/../z.wml", which normalizes
        // to "/z.wml".
        dir = dir.substring(0, dir.lastIndexOf('/') + 1);
        return root + normalize(dir + url);
    }

    /**
     * Smallest index in text of any character of chars, or -1 when none occurs.
     */
    private static int firstOf(String text, String chars) {
        int first = -1;
        for (int i = 0; i < chars.length(); i++) {
            int at = text.indexOf(chars.charAt(i));
            if (at != -1 && (first == -1 || at < first)) {
                first = at;
            }
        }
        return first;
    }

    /** Removes the "." and ".." segments of an absolute path, keeping its query. */
    private static String normalize(String path) {
        int cut = firstOf(path, "?#");
        String tail = cut == -1 ? "" : path.substring(cut);
        String[] parts = Utils.split(cut == -1 ? path : path.substring(0, cut), "/");
        String[] kept = new String[parts.length];
        int n = 0;
        // Starts at 1, passing over the segment before the leading '/'.
        for (int i = 1; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            // ".." drops one kept segment but never goes above the root; when it is last, an empty
            // segment makes the result end in '/': "/a/b/.." gives "/a/".
            if (parts[i].equals("..")) {
                if (n > 0) {
                    n--;
                }
                if (last) {
                    kept[n++] = "";
                }
            } else if (parts[i].equals(".")) {
                if (last) {
                    kept[n++] = "";
                }
            } else {
                // Empty segments, as from "//", are kept.
                kept[n++] = parts[i];
            }
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < n; i++) {
            out.append('/').append(kept[i]);
        }
        // A path whose segments all cancel becomes "/".
        if (n == 0) {
            out.append('/');
        }
        return out.append(tail).toString();
    }

    /** {host, path} of an address, the path null when there is none. */
    public static String[] splitUrl(String url) {
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int slash = url.indexOf('/', start);
        String host = slash == -1 ? url.substring(start) : url.substring(start, slash);
        // No '/' after the host gives a null path.
        String path = slash == -1 ? null : url.substring(slash);
        if (path != null) {
            int query = firstOf(path, "?#");
            if (query != -1) {
                path = path.substring(0, query);
            }
        }
        int colon = host.indexOf(':');
        return new String[]{colon == -1 ? host : host.substring(0, colon), path};
    }

    /**
     * Replaces $(name), $(name:escape), $(name:unesc), $(name:noesc) and $name with the values of
     * vars; "$$" stands for one '$'. A name without a value gives "".
     */
    public static String substitute(String text, Hashtable vars) {
        // Returns the same object when there is nothing to replace.
        if (text == null || text.indexOf('$') == -1) {
            return text;
        }
        StringBuffer out = new StringBuffer(text.length());
        int i = 0;
        int length = text.length();
        while (i < length) {
            char c = text.charAt(i++);
            // A '$' at the very end stays as written.
            if (c != '$' || i >= length) {
                out.append(c);
                continue;
            }
            if (text.charAt(i) == '$') {
                out.append('$');
                i++;
                continue;
            }
            String name;
            String conversion = null;
            if (text.charAt(i) == '(') {
                int close = text.indexOf(')', i);
                // "$(" without ')' keeps the '$', and the '(' is then copied as text.
                if (close == -1) {
                    out.append(c);
                    continue;
                }
                name = text.substring(i + 1, close);
                i = close + 1;
                int colon = name.indexOf(':');
                if (colon != -1) {
                    // Only the first letter counts: "e..." escapes, "u..." unescapes, anything
                    // else, such as noesc, leaves the value as is.
                    conversion = name.substring(colon + 1).toLowerCase();
                    name = name.substring(0, colon);
                }
            } else {
                int end = i;
                while (end < length && Utils.isNameChar(text.charAt(end))) {
                    end++;
                }
                // A '$' followed by no name character stays as written.
                if (end == i) {
                    out.append(c);
                    continue;
                }
                name = text.substring(i, end);
                i = end;
            }
            Object value = vars == null ? null : vars.get(name);
            String s = value == null ? "" : value.toString();
            // With vars {q: "a b"}, "$(q:escape)" gives "a+b".
            if (conversion != null && conversion.startsWith("e")) {
                s = escape(s);
            } else if (conversion != null && conversion.startsWith("u")) {
                s = unescape(s);
            }
            out.append(s);
        }
        return out.toString();
    }

    /** URL-encodes the UTF-8 bytes of text, as a form field is sent. */
    public static String escape(String text) {
        byte[] bytes = Utils.toBytes(text);
        StringBuffer out = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 255;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) != -1) {
                out.append((char) b);
            } else if (b == ' ') {
                out.append('+');
            } else {
                // Upper-case hex of the byte: 0xC3 becomes "%C3".
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    private static String unescape(String text) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                // The two characters after '%' are read as one byte; Integer.parseInt throws
                // NumberFormatException when they are not hex.
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                // Other characters go in as their own bytes, so decoded %XX bytes and literal text
                // are turned back into characters together and multi-byte sequences join up.
                byte[] b = Utils.toBytes(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        return Utils.toText(out.toByteArray());
    }
}
