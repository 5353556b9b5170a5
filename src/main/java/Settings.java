import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The cookie store of the pages loaded directly: name=value pairs per host.
 */
public final class Settings {
    private Hashtable cookies = new Hashtable();

    /** The Cookie header for host, or null when it has none. */
    final synchronized String cookieFor(String host) {
        Hashtable pairs = (Hashtable) this.cookies.get(host);
        if (pairs == null || pairs.isEmpty()) {
            return null;
        }
        StringBuffer header = new StringBuffer();
        for (Enumeration names = pairs.keys(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            // Hashtable order is not defined, so the order of the pairs in the header is not
            // fixed. Cookies match the exact host string only.
            header.append(header.length() > 0 ? "; " : "").append(name).append('=').append(pairs.get(name));
        }
        return header.toString();
    }

    /** Keeps the name=value of a Set-Cookie header; an empty value removes the cookie. */
    final synchronized void store(String host, String setCookie) {
        int end = setCookie.indexOf(';');
        String pair = end == -1 ? setCookie : setCookie.substring(0, end);
        int eq = pair.indexOf('=');
        // A pair without '=' or with an empty name is ignored. Example: "a=1; Path=/" keeps a=1
        // and drops every attribute.
        if (eq <= 0) {
            return;
        }
        Hashtable pairs = (Hashtable) this.cookies.get(host);
        if (pairs == null) {
            pairs = new Hashtable();
            this.cookies.put(host, pairs);
        }
        String name = pair.substring(0, eq).trim();
        String value = pair.substring(eq + 1).trim();
        // "a=" removes cookie a.
        if (value.length() == 0) {
            pairs.remove(name);
        } else {
            pairs.put(name, value);
        }
    }

    final synchronized void clear() {
        this.cookies.clear();
    }
}
