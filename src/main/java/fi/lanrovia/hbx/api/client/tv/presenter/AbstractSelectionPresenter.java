/*
 * Leanback presenter base that, on every bind, asks a SelectionProvider whether the item is
 * selected and passes the holder, item and answer to a SelectionReceiver. Both collaborators start
 * as shared default instances. The provider reports nothing as selected and the receiver does
 * nothing. Either can be replaced through the constructor or the setters.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.Presenter;

public abstract class AbstractSelectionPresenter extends Presenter {
    /**
     * Shared default provider that answers false for every item.
     */
    public static final SelectionProvider DEFAULT_SELECTION_PROVIDER = new SelectionProvider() {
        @Override
        public final boolean isSelected(Object o) {
            return false;
        }
    };

    /**
     * Shared default receiver that ignores the selection result.
     */
    public static final SelectionReceiver DEFAULT_SELECTION_RECEIVER = new SelectionReceiver() {
        @Override
        public final void onSelectViewHolder(Presenter.ViewHolder holder, Object item, boolean selected) {}
    };

    public static interface SelectionProvider {
        public boolean isSelected(Object item);
    }

    public static interface SelectionReceiver {
        public void onSelectViewHolder(Presenter.ViewHolder holder, Object item, boolean selected);
    }

    private SelectionProvider mSelectionProvider;
    private SelectionReceiver mSelectionReceiver;

    public AbstractSelectionPresenter() {
        this(DEFAULT_SELECTION_PROVIDER, DEFAULT_SELECTION_RECEIVER);
    }

    public AbstractSelectionPresenter(@NonNull SelectionProvider selectionProvider,
                                      @NonNull SelectionReceiver selectionReceiver) {
        mSelectionProvider = selectionProvider;
        mSelectionReceiver = selectionReceiver;
    }

    public SelectionProvider getSelectionProvider() {
        return mSelectionProvider;
    }

    public SelectionReceiver getSelectionReceiver() {
        return mSelectionReceiver;
    }

    /**
     * Subclasses that override this must call super to keep the selection callback. A provider or
     * receiver swapped in through the setters only affects later binds, because the setters do not
     * rebind holders that are already bound.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        mSelectionReceiver.onSelectViewHolder(holder, item, mSelectionProvider.isSelected(item));
    }

    public void setSelectionProvider(@NonNull SelectionProvider selectionProvider) {
        this.mSelectionProvider = selectionProvider;
    }

    public void setSelectionReceiver(@NonNull SelectionReceiver selectionReceiver) {
        this.mSelectionReceiver = selectionReceiver;
    }
}
