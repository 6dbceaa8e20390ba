// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.app;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import java.util.WeakHashMap;

/**
 * Keeps one background per activity on its window: the bitmap given last, else the theme
 * drawable, else black.
 */
public final class BackgroundManager {
    private static final WeakHashMap<Activity, BackgroundManager> INSTANCES =
            new WeakHashMap<Activity, BackgroundManager>();

    private final Activity activity;
    private Window window;
    private int themeDrawableResourceId;
    private Bitmap bitmap;

    private BackgroundManager(Activity activity) {
        this.activity = activity;
    }

    public static BackgroundManager getInstance(Activity activity) {
        BackgroundManager manager = INSTANCES.get(activity);
        if (manager == null) {
            manager = new BackgroundManager(activity);
            INSTANCES.put(activity, manager);
        }
        return manager;
    }

    public void setThemeDrawableResourceId(int resourceId) {
        themeDrawableResourceId = resourceId;
        apply();
    }

    /** Attaching again is allowed and just shows the current background on the window. */
    public void attach(Window window) {
        // Unlike leanback's BackgroundManager, which throws IllegalStateException when an attached
        // manager is attached again, this stub just takes the new window and redraws.
        this.window = window;
        apply();
    }

    public boolean isAttached() {
        return window != null;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        apply();
    }

    /** Drops the bitmap; the window shows the theme drawable. Stays attached. */
    public void release() {
        bitmap = null;
        apply();
    }

    private void apply() {
        if (window == null) {
            return;
        }
        Drawable drawable = null;
        if (bitmap != null) {
            drawable = new BitmapDrawable(activity.getResources(), bitmap);
        } else if (themeDrawableResourceId != 0) {
            try {
                drawable = ContextCompat.getDrawable(activity, themeDrawableResourceId);
            } catch (Resources.NotFoundException e) {
                drawable = null;
            }
        }
        // The background is set at once, whereas leanback's manager fades between backgrounds.
        window.setBackgroundDrawable(drawable != null ? drawable : new ColorDrawable(Color.BLACK));
    }
}
