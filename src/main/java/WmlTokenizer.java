import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

/**
 * XML pull tokenizer for WML decks. WmlDocumentLoader leaves already-decoded prefix characters in
 * buffer[offset..count) and attaches either a Reader or a UTF-8/UTF-16 byte stream, which is
 * decoded here. reset() moves to the first token, advance() to the next one.
 *
 * Token types: 1 end of document, 2 start tag, 3 end tag, 4 text, 6 entity reference. Text and
 * references outside the root element are dropped. The tokenizer is lenient in the ways common
 * in real decks: a '&' or '<' that starts no reference or tag is text, an end tag closes any
 * unclosed elements inside it, an end tag matching no open element is ignored, and elements
 * still open at end of input get synthetic end tags. Markup cut off by end of input (tag,
 * quoted value, comment, CDATA, declaration) and a failed require() throw IOException unchecked.
 */
public final class WmlTokenizer {
    int tokenType;
    /** Start or end tag name; for text and references the innermost open element. */
    String tagName;
    int attrCount;
    boolean selfClosing;
    /** Set on a type-6 token for an unknown named entity; its text is then the raw "&name;". */
    boolean unknownEntity;
    /** The document encoding, used by the builder as default charset. */
    String charset;
    String text;
    InputStream input;
    Reader reader;
    InputStream byteStream;
    char[] buffer = new char[8192];
    int count;
    int offset;
    int mode;
    int lineNumber;
    int columnNumber;
    boolean inTag;
    /** One pushed-back character, or -1. */
    int peekChar = -1;
    String systemId;
    /** Depth that pending end tags unwind to; below depth only while end tags are due. */
    int targetDepth;
    /** Number of open elements; an end tag token is already popped. */
    int depth;
    Hashtable entities;
    String encoding;
    /** Open element names, outermost first. */
    String[] tags;
    String[] values;
    String[] names;
    int[] stack;
    StringBuffer pending;
    Hashtable table;

    private byte[] raw;
    private int rawPos;
    private int rawLen;
    private boolean utf16;
    private boolean littleEndian;

    final void reset() {
        // offset and count are left alone so that the loader's prefix characters are read first.
        tokenType = depth = targetDepth = attrCount = rawPos = rawLen = 0;
        tagName = text = null;
        charset = encoding != null && encoding.length() > 0 ? encoding : "UTF-8";
        String upper = charset.toUpperCase();
        utf16 = upper.startsWith("UTF-16");
        // "UTF-16" without a suffix is read big-endian.
        littleEndian = upper.endsWith("LE");
        // Buffers are allocated once and kept across resets.
        if (tags == null) {
            raw = new byte[2048];
            tags = new String[16];
            names = new String[8];
            values = new String[8];
            pending = new StringBuffer(256);
        }
        advance();
    }

    final void advance() {
        try {
            next();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Requires the current token to be of the given type; does not move. */
    final void require(int type) {
        if (tokenType != type) {
            throw sneakyThrow(error(tokenType == 2 ? "end tag expected, start tag found"
                    : "end tag expected"));
        }
    }

    final String readText(int mode) {
        return text;
    }

    final String getAttribute(String name) {
        for (int i = 0; i < attrCount; i++) {
            if (names[i].equals(name)) {
                return values[i];
            }
        }
        return null;
    }

    final String getAttributeName(int index) {
        return index >= 0 && index < attrCount ? names[index] : null;
    }

    final String getAttributeValue(int index) {
        return index >= 0 && index < attrCount ? values[index] : null;
    }

    final void setDepth(int depth) {
        // Setting both leaves no end tags due.
        this.depth = targetDepth = depth;
    }

    private void next() throws IOException {
        attrCount = 0;
        selfClosing = unknownEntity = false;
        text = null;
        StringBuffer sb = pending;
        // Leaving the loop instead of returning emits a due end tag or stays at end of input.
        while (depth <= targetDepth && tokenType != 1) {
            int c = read();
            if (c == -1) {
                // At end of input every open element is closed, one synthetic end tag per call.
                // Type 1 comes only once depth reaches 0.
                targetDepth = 0;
                tokenType = depth == 0 ? 1 : tokenType;
                break;
            }
            sb.setLength(0);
            if (c == '<') {
                c = read();
                if (c == '/') {
                    String name = readName(skipSpace());
                    skipTo(0, 0, null);
                    // Searches from the innermost element out. A match at i makes elements
                    // i..depth-1 due, and they are emitted one per call after the loop. Names
                    // compare case-sensitively. With no match, targetDepth is unchanged and the
                    // end tag is dropped.
                    for (int i = depth - 1; i >= 0; i--) {
                        if (tags[i].equals(name)) {
                            targetDepth = i;
                            break;
                        }
                    }
                    continue;
                } else if (c == '?') {
                    skipTo('?', 1, null);
                    continue;
                } else if (c == '!') {
                    if ((c = read()) == '-' && (c = read()) == '-') {
                        skipTo('-', 2, null);
                    } else if (c == '[' && read() == 'C' && read() == 'D' && read() == 'A'
                            && read() == 'T' && read() == 'A' && read() == '[') {
                        skipTo(']', 2, sb);
                        // CDATA outside the root, or empty CDATA, yields no token.
                        if (depth > 0 && sb.length() > 0) {
                            emitText(4, sb);
                            return;
                        }
                    } else {
                        // A '[' is not pushed back, so skipTo does not count it as an open
                        // internal subset. Any other character is pushed back, so a quote or
                        // bracket there is still seen.
                        peekChar = c == '[' ? -1 : c;
                        skipTo(0, 0, null);
                    }
                    continue;
                } else if (isNameStart(c)) {
                    startTag(readName(c));
                    return;
                }
                // A '<' that starts no tag is text. The character after it is pushed back and read
                // into the same text.
                sb.append('<');
                peekChar = c;
            } else if (c != '&') {
                sb.append((char) c);
            } else if ((c = reference(sb)) != 2) {
                if (depth > 0) {
                    unknownEntity = c == 1;
                    emitText(6, sb);
                    return;
                }
                continue;
            }
            // Text runs to the next '<' or '&', which is pushed back for the following call.
            while ((c = read()) != -1 && c != '<' && c != '&') {
                sb.append((char) c);
            }
            peekChar = c;
            if (depth > 0) {
                emitText(4, sb);
                return;
            }
        }
        if (depth > targetDepth) {
            endTag();
        }
    }

    private void emitText(int type, StringBuffer sb) {
        tokenType = type;
        text = sb.toString();
        tagName = tags[depth - 1];
    }

    private void endTag() {
        tokenType = 3;
        tagName = tags[--depth];
        tags[depth] = null;
    }

    /** Reads the attributes after the tag name up to '>' or "/>", then pushes the element. */
    private void startTag(String name) throws IOException {
        for (;;) {
            int c = skipSpace();
            if (c == '>') {
                break;
            } else if (c == -1) {
                throw error("unclosed tag");
            } else if (c == '/') {
                // White space between '/' and '>' is allowed. A '/' not followed by '>' is
                // skipped.
                if ((c = skipSpace()) == '>') {
                    selfClosing = true;
                    break;
                }
                peekChar = c;
                continue;
            }
            String attr = readName(c);
            // An attribute without '=' gets its own name as value.
            String val = attr;
            if ((c = skipSpace()) == '=') {
                val = readValue(skipSpace());
            } else {
                peekChar = c;
            }
            if (attrCount == names.length) {
                names = grow(names);
                values = grow(values);
            }
            names[attrCount] = attr;
            values[attrCount++] = val;
        }
        if (depth == tags.length) {
            tags = grow(tags);
        }
        tags[depth++] = name;
        // A self-closing tag leaves its end tag due, so the next advance() returns it at once.
        targetDepth = selfClosing ? depth - 1 : depth;
        tokenType = 2;
        tagName = name;
    }

    /**
     * Quoted values end at the matching quote; unquoted ones at white space or '>', where a
     * trailing "/>" makes the tag self-closing. References are resolved, an unknown or malformed
     * one is kept literally, and white space characters become spaces.
     */
    private String readValue(int c) throws IOException {
        StringBuffer sb = pending;
        sb.setLength(0);
        int quote = c == '"' || c == '\'' ? c : 0;
        if (quote != 0) {
            c = read();
        }
        for (;; c = read()) {
            if (c == -1) {
                throw error("unclosed attribute value");
            } else if (c == quote) {
                break;
            } else if (quote == 0 && (c == '>' || c <= ' ')) {
                peekChar = c;
                break;
            } else if (quote == 0 && c == '/') {
                if ((c = read()) == '>') {
                    selfClosing = true;
                    // '>' is pushed back so that startTag ends the tag. A '/' not before '>' is
                    // kept, as in href=a/b.
                    peekChar = c;
                    break;
                }
                sb.append('/');
                peekChar = c;
            } else if (c == '&') {
                reference(sb);
            } else {
                // Tabs and line feeds become spaces. read() has already turned CR into LF.
                sb.append(c < ' ' ? ' ' : (char) c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a reference after its '&' and appends its replacement. Returns 0 when resolved, 1 for
     * an unknown named entity (appended as written), 2 when no "name;" or "#n;" follows; then the
     * characters read are appended as written and the one that ended the reference is pushed back.
     */
    private int reference(StringBuffer out) throws IOException {
        int start = out.length();
        out.append('&');
        int c = read();
        boolean numeric = c == '#';
        int radix = 10;
        if (numeric) {
            out.append('#');
            if ((c = read()) == 'x' || c == 'X') {
                out.append((char) c);
                radix = 16;
                c = read();
            }
        }
        int digits = out.length();
        int code = 0;
        // The bound stops accumulation before the int could overflow and wrap into range.
        // "&#1114112;" exceeds 0x10FFFF and stays literal.
        while (numeric ? Character.digit((char) c, radix) >= 0 && code <= 0x10FFFF
                : isNameStart(c) || c >= '0' && c <= '9' || c == '.' || c == '-') {
            if (numeric) {
                code = code * radix + Character.digit((char) c, radix);
            }
            out.append((char) c);
            c = read();
        }
        // "&;", "&#;", "&#0;" and out-of-range codes are not references.
        if (c != ';' || out.length() == digits || numeric && (code == 0 || code > 0x10FFFF)) {
            peekChar = c;
            return 2;
        }
        Object replacement = numeric || entities == null ? null
                : entities.get(out.toString().substring(digits));
        if (!numeric && replacement == null) {
            out.append(';');
            return 1;
        }
        out.setLength(start);
        if (replacement != null) {
            out.append((String) replacement);
        } else if (code >= 0x10000) {
            out.append((char) (0xD7C0 + (code >> 10))).append((char) (0xDC00 | code & 0x3FF));
        } else {
            out.append((char) code);
        }
        return 0;
    }

    /** Reads a name from c up to white space, '>', '/' or '=' (the last two only after c). */
    private String readName(int c) throws IOException {
        StringBuffer sb = pending;
        sb.setLength(0);
        // The first character is always taken, so a name read in startTag consumes at least one
        // character and the attribute loop moves on.
        while (c > ' ' && c != '>' && (sb.length() == 0 || c != '/' && c != '=')) {
            sb.append((char) c);
            c = read();
        }
        peekChar = c;
        return sb.toString();
    }

    private static boolean isNameStart(int c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == ':' || c >= 0x80;
    }

    private int skipSpace() throws IOException {
        int c;
        while ((c = read()) != -1 && c <= ' ') {
        }
        return c;
    }

    /**
     * Consumes up to a '>' preceded by at least need copies of mark ("?>", "-->", "]]>"); keep,
     * when not null, gets the content. Mark 0 ends a declaration such as DOCTYPE, where need
     * counts open '[' of the internal subset and quoted strings are passed over.
     */
    private void skipTo(int mark, int need, StringBuffer keep) throws IOException {
        int run = 0;
        int quote = 0;
        for (;;) {
            int c = read();
            if (c == -1) {
                throw error("unterminated markup");
            } else if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '>' && run >= need) {
                if (keep != null) {
                    // Drops the trailing "]]" of a CDATA section, so "a]]" becomes "a".
                    keep.setLength(keep.length() - need);
                }
                return;
            } else if (mark != 0) {
                run = c == mark ? run + 1 : 0;
                if (keep != null) {
                    keep.append((char) c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '[' || c == ']') {
                // '>' ends a declaration only when every '[' has been closed, so '>' inside an
                // internal subset is passed over.
                need += c == '[' ? 1 : -1;
            }
        }
    }

    /** Next character with CR and CR LF turned into LF, or -1 at end of input. */
    private int read() throws IOException {
        int c = peekChar;
        if (c != -1) {
            peekChar = -1;
            return c;
        }
        if (offset >= count && !fill()) {
            return -1;
        }
        c = buffer[offset++];
        if (c == '\r') {
            // A CR at the end of the buffer needs a refill to see whether LF follows.
            if ((offset < count || fill()) && buffer[offset] == '\n') {
                offset++;
            }
            c = '\n';
        }
        if (c == '\n') {
            lineNumber++;
            columnNumber = 0;
        } else {
            columnNumber++;
        }
        return c;
    }

    private boolean fill() throws IOException {
        offset = 0;
        // Reader.read returns -1 at end of input, which is clamped to 0.
        count = reader != null ? Math.max(reader.read(buffer, 0, buffer.length), 0)
                : byteStream != null ? decode() : 0;
        return count > 0;
    }

    /**
     * Decodes UTF-8 or UTF-16 bytes into buffer, returning the number of chars (0 at end of
     * input). Supplementary characters become surrogate pairs. A byte that does not start a
     * well-formed UTF-8 sequence is taken as ISO-8859-1, which suits mislabelled Latin-1 pages.
     */
    private int decode() throws IOException {
        int n = 0;
        for (;;) {
            // Stops one char short of the end so that a surrogate pair always fits.
            while (n < buffer.length - 1 && rawPos < rawLen) {
                int b = raw[rawPos] & 0xFF;
                // Lead bytes below 0xC2 (ASCII, stray continuation bytes, overlong C0/C1) and
                // above 0xF4 count as one byte. UTF-16 units are always two bytes.
                int len = utf16 ? 2 : b < 0xC2 || b > 0xF4 ? 1 : b < 0xE0 ? 2 : b < 0xF0 ? 3 : 4;
                // A sequence split across reads waits in raw for more bytes.
                if (rawLen - rawPos < len) {
                    break;
                }
                // ">>" binds tighter than "&", so the mask is 0x7F >> len: 0x1F for a 2-byte lead,
                // 0x0F for 3 and 0x07 for 4.
                int code = len == 1 ? b : b & 0x7F >> len;
                if (utf16) {
                    int b2 = raw[rawPos + 1] & 0xFF;
                    code = littleEndian ? b2 << 8 | b : b << 8 | b2;
                }
                for (int i = 1; i < len && !utf16; i++) {
                    int cb = raw[rawPos + i] & 0xFF;
                    // A byte that is not 10xxxxxx breaks the sequence. The lead byte alone is then
                    // kept as Latin-1, and the next byte is decoded afresh.
                    code = (cb & 0xC0) == 0x80 ? code << 6 | cb & 0x3F : -1;
                    if (code < 0) {
                        code = b;
                        len = 1;
                    }
                }
                rawPos += len;
                if (code >= 0x10000) {
                    // 0xD7C0 is 0xD800 minus (0x10000 >> 10), so no subtraction is needed. U+1F600
                    // gives 0xD7C0 + 0x7D = 0xD83D, then the low half 0xDC00 | 0x200 = 0xDE00.
                    buffer[n++] = (char) (0xD7C0 + (code >> 10));
                    code = 0xDC00 | code & 0x3FF;
                }
                buffer[n++] = (char) code;
            }
            if (n > 0) {
                return n;
            }
            int left = rawLen - rawPos;
            // Moves the undecoded tail to the front before reading more.
            System.arraycopy(raw, rawPos, raw, 0, left);
            rawPos = 0;
            rawLen = left;
            int r = byteStream.read(raw, left, raw.length - left);
            if (r < 0) {
                // A sequence cut off by end of input becomes one U+FFFD.
                rawLen = 0;
                buffer[0] = '\uFFFD';
                // Any bytes still left here formed an incomplete sequence.
                return left > 0 ? 1 : 0;
            }
            rawLen += r;
        }
    }

    /** StringBuffer keeps CLDC away from the StringBuilder that javac uses for string +. */
    private IOException error(String message) {
        // lineNumber counts line feeds from 0, so +1 makes it 1-based. The column is the number of
        // characters since the last line feed.
        return new IOException(new StringBuffer(message).append(" at line ").append(lineNumber + 1)
                .append(':').append(columnNumber).toString());
    }

    private static String[] grow(String[] a) {
        String[] b = new String[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** Throws a checked exception through methods that do not declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the checked exception passes through. The return
        // type lets callers write "throw" for flow analysis.
        throw (T) thrown;
    }
}
