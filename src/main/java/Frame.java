/*
 * Holds one mutable record whose fields start unset (-1, null or false), tagged by a kind byte and
 * an optional sub-kind, with entry and attribute storage created only for kinds 3 and 41.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class Frame {
    byte kind = -1;
    byte subKind = -1;
    byte[] payload = null;
    byte[] hint = null;
    String name = null;
    String title = null;
    byte[] data = null;
    int count = -1;
    int index = -1;
    byte[] buffer = null;
    byte[] defaultSelection = null;
    Vector items = null;
    boolean closed = false;
    boolean ready = false;
    Vector entries = null;
    Hashtable attributes = null;
    /**
     * Unlike the other arrays, params starts as eight zero bytes.
     */
    byte[] params = new byte[8];
    boolean flagged = false;
    boolean dirty = false;
    boolean enabled = false;
    boolean readOnly = false;

    public Frame(byte kind) {
        // Passes -1 as the sub-kind, so a frame built this way has none.
        this(kind, (byte) -1);
    }

    public Frame(byte kind, byte subKind) {
        this.kind = kind;
        this.subKind = subKind;
        // Kinds 3 and 41 get their entries and attributes storage up front.
        if (this.kind != -1 && (this.kind == 3 || this.kind == 41)) {
            this.entries = new Vector<Object>(3);
            this.attributes = new Hashtable<Object, Object>();
        }
    }
}
