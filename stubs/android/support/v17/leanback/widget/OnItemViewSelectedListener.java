// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

/**
 * Item select listener. Implementers override exactly one of the two forms (Object row or Row
 * row); each default hands the call on to the other form.
 */
public interface OnItemViewSelectedListener extends BaseOnItemViewSelectedListener<Object> {
    @Override
    default void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                RowPresenter.ViewHolder rowViewHolder, Object row) {
        onItemSelected(itemViewHolder, item, rowViewHolder, (Row) row);
    }

    default void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                RowPresenter.ViewHolder rowViewHolder, Row row) {
        onItemSelected(itemViewHolder, item, rowViewHolder, (Object) row);
    }
}
