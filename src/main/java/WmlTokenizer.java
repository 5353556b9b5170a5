import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

/**
 * XML pull tokenizer for WML decks (skeleton).
 */
public final class WmlTokenizer {
    int tokenType;
    String tagName;
    int attrCount;
    boolean selfClosing;
    boolean textSkipped;
    String value;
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
    int peekChar = -1;
    String systemId;
    int nestingDepth;
    int depth;
    Hashtable entities;
    String encoding;
    String[] tags;
    String[] values;
    String[] names;
    int[] stack;
    StringBuffer pending;
    Hashtable table;

    final void advance() {
    }

    final String getAttribute(String name) {
        return null;
    }

    final String getAttributeName(int index) {
        return null;
    }

    final String getAttributeValue(int index) {
        return null;
    }

    final String readText(int mode) {
        return null;
    }

    final void reset() {
    }

    final void setDepth(int depth) {
    }

    final void skip(int type) {
    }
}
