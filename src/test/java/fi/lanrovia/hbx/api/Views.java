/*
 * Walks a view tree depth first, children in order, and returns the first shown match; a view that
 * is not shown is skipped together with its whole subtree.
 */
package fi.lanrovia.hbx.api;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Test helper: the app's views, found as the user sees them. */
public final class Views {

    private Views() {
    }

    /** A shown view: a TextView with this text, or (text null) an indeterminate progress spinner. */
    public static View find(View view, String text) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // never searched.
        if (!view.isShown()) return null;
        // The text must equal the whole displayed text; TextView subclasses such as Button and
        // EditText match too.
        if (text == null ? view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()
                : view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // For a plain View the loop runs zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first shown view of this type. */
    public static <T extends View> T first(View view, Class<T> type) {
        // A hidden view yields null; a shown view of the type is returned without looking inside
        // it.
        if (!view.isShown() || type.isInstance(view)) return view.isShown() ? type.cast(view) : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
