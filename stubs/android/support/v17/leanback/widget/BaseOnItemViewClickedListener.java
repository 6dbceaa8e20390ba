// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

/** Told when an item view in a row or grid is clicked; T is the type of the row argument. */
public interface BaseOnItemViewClickedListener<T> {
    void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                       RowPresenter.ViewHolder rowViewHolder, T row);
}
