// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

/** A row holding a header and an adapter of items, shown horizontally by ListRowPresenter. */
public class ListRow extends Row {
    private final ObjectAdapter adapter;

    public ListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header);
        // A null adapter is accepted here, while leanback's ListRow throws
        // IllegalArgumentException for it.
        this.adapter = adapter;
    }

    public final ObjectAdapter getAdapter() {
        return adapter;
    }
}
