// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

/** The title of a row. */
public class HeaderItem {
    private final String name;

    public HeaderItem(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
