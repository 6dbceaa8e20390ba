// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

/** Told when an action button of a details overview row is clicked. */
public interface OnActionClickedListener {
    void onActionClicked(Action action);
}
