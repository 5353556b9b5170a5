/**
 * One node of a list or tree: a bookmark (type, title, url), a stored record (key, value, data)
 * or a menu entry (title, type as its action byte).
 */
public final class FavoriteItem {
    /**
     * Type 1 marks a folder in FavoriteManager's list; other types are bookmarks.
     */
    byte type;
    String title;
    String url;
    String key;
    String value;
    Object data;
}
