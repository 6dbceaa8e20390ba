// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

/** A row shown by a row presenter; may carry a header. */
public class Row {
    private final HeaderItem headerItem;

    /**
     * Package-private in this stub, so app code cannot build a plain Row; leanback's
     * Row(HeaderItem) constructor is public.
     */
    Row(HeaderItem headerItem) {
        this.headerItem = headerItem;
    }

    public final HeaderItem getHeaderItem() {
        return headerItem;
    }
}
