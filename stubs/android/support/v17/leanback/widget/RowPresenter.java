// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.view.View;

/** A presenter of rows; its view holder carries the row and the item click/select listeners. */
public abstract class RowPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {
        Row row;
        @SuppressWarnings("rawtypes")
        BaseOnItemViewClickedListener clickedListener;
        @SuppressWarnings("rawtypes")
        BaseOnItemViewSelectedListener selectedListener;

        public ViewHolder(View view) {
            super(view);
        }

        /**
         * Package-private in this stub; leanback's RowPresenter.ViewHolder.getRow() is public.
         */
        final Row getRow() {
            return row;
        }

        /** Set by the fragment showing the row. */
        public final void setOnItemViewClickedListener(BaseOnItemViewClickedListener<?> listener) {
            if (listener != clickedListener) {
                clickedListener = listener;
                onListenersChanged();
            }
        }

        /** Set by the fragment showing the row. */
        public final void setOnItemViewSelectedListener(BaseOnItemViewSelectedListener<?> listener) {
            if (listener != selectedListener) {
                selectedListener = listener;
                onListenersChanged();
            }
        }

        void onListenersChanged() {
        }
    }
}
