// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import java.util.HashMap;

/** Picks a presenter by the item's class, walking up to its superclasses. */
public final class ClassPresenterSelector extends PresenterSelector {
    private final HashMap<Class<?>, Presenter> presenters = new HashMap<Class<?>, Presenter>();

    public ClassPresenterSelector() {
    }

    public ClassPresenterSelector addClassPresenter(Class<?> cls, Presenter presenter) {
        presenters.put(cls, presenter);
        return this;
    }

    @Override
    public Presenter getPresenter(Object item) {
        if (item == null) {
            return null;
        }
        for (Class<?> c = item.getClass(); c != null; c = c.getSuperclass()) {
            Presenter p = presenters.get(c);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
