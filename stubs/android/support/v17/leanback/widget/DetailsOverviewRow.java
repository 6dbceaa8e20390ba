// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** The overview row of a details screen: an item, its image and an adapter of Actions. */
public class DetailsOverviewRow extends Row {

    /** Told when the image or the actions adapter changes (used by the row presenter). */
    interface Listener {
        void onImageChanged(DetailsOverviewRow row);

        void onActionsAdapterChanged(DetailsOverviewRow row);
    }

    private final Object item;
    private Drawable imageDrawable;
    private ObjectAdapter actionsAdapter;
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();

    public DetailsOverviewRow(Object item) {
        super(null);
        this.item = item;
    }

    final Object getItem() {
        return item;
    }

    final ObjectAdapter getActionsAdapter() {
        return actionsAdapter;
    }

    final void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    final void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public final void setActionsAdapter(ObjectAdapter adapter) {
        if (adapter == actionsAdapter) {
            return;
        }
        actionsAdapter = adapter;
        for (Listener l : listeners.toArray(new Listener[listeners.size()])) {
            l.onActionsAdapterChanged(this);
        }
    }

    public final void setImageBitmap(Context context, Bitmap bitmap) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        setImageDrawable(bitmap == null ? null : new BitmapDrawable(resources, bitmap));
    }

    public final void setImageDrawable(Drawable drawable) {
        imageDrawable = drawable;
        for (Listener l : listeners.toArray(new Listener[listeners.size()])) {
            l.onImageChanged(this);
        }
    }

    public final Drawable getImageDrawable() {
        return imageDrawable;
    }
}
