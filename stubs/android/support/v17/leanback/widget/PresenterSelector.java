// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

/** Picks the presenter for an item. */
public abstract class PresenterSelector {
    public abstract Presenter getPresenter(Object item);
}
