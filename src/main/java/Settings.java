import java.util.Hashtable;

/**
 * The cookie store: one cookie header line per host.
 */
public final class Settings {
    private Hashtable cookies = new Hashtable();

    final void clear() {
        this.cookies.clear();
    }
}
