// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

/** Creates views for items and binds items to them. */
public abstract class Presenter {

    /** Holds the view a presenter created. */
    public static class ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            this.view = view;
        }
    }

    /** A piece of work run on a row's view holder once it is shown (see ListRowPresenter.SelectItemViewHolderTask). */
    public static abstract class ViewHolderTask {
        public void run(Presenter.ViewHolder holder) {
        }
    }

    public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(ViewHolder viewHolder, Object item);

    public abstract void onUnbindViewHolder(ViewHolder viewHolder);
}
