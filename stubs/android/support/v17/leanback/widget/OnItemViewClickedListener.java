// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

/**
 * Item click listener. Implementers override exactly one of the two forms: the one taking
 * {@code Object row} or the one taking {@code Row row}; each default hands the call on to the
 * other form. The stand-in always calls the {@code Object} form (row is null for grids).
 */
public interface OnItemViewClickedListener extends BaseOnItemViewClickedListener<Object> {
    @Override
    default void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Object row) {
        onItemClicked(itemViewHolder, item, rowViewHolder, (Row) row);
    }

    default void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row) {
        onItemClicked(itemViewHolder, item, rowViewHolder, (Object) row);
    }
}
