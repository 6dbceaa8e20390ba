/*
 * Reacts to drag events on a drop target view. When a plain-text drag starts, the activity's
 * custom action bar turns solid. While the drag is over the view, the background colour and the
 * iv_drop_target icon switch to their "on" state, and they switch back when it leaves. A drop
 * calls the subclass's onPush hook. The action bar background is restored when the drag ends.
 */
package fi.lanrovia.hbx.api.client.ui.listener;

import android.content.ClipDescription;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.CustomActionBarBase;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

public abstract class AbstractPushEventListener implements View.OnDragListener {
    public static final String TAG = AbstractPushEventListener.class.getSimpleName();

    /**
     * Set on the first drop and never cleared, so each listener instance calls onPush at most
     * once; a second drop on the same instance is accepted but does nothing.
     */
    private boolean pushed = false;

    private DataAccessActivity activity;
    private CustomActionBarBase actionBar;


    public AbstractPushEventListener(@NonNull DataAccessActivity activity) {
        this.activity = activity;
        // Read once at construction; it may be null, so every use below checks it first.
        this.actionBar = this.activity.getCustomActionBar();
    }

    protected Context getContext() {
        return this.activity;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:

                // Returning false for drags without plain text tells the system this view does not
                // accept the drag, so it gets no enter, exit or drop events for it.
                if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                {
                    if (actionBar != null)
                        actionBar.setSolidActionbar();
                    return true;
                }

                return false;

            case DragEvent.ACTION_DRAG_ENTERED:
                v.setBackgroundColor(activity.getResources().getColor(R.color.drag_entered));
                // The target view must contain an ImageView with id iv_drop_target, or this lookup
                // yields null and the next call throws.
                ImageView img = ((ImageView) v.findViewById(R.id.iv_drop_target));
                img.setImageDrawable(activity.getResources().getDrawable(R.drawable.push_to_tv_on));
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                v.setBackgroundColor(activity.getResources().getColor(R.color.drag_exited));
                ((ImageView)v.findViewById(R.id.iv_drop_target)).setImageDrawable(activity.getResources().getDrawable(R.drawable.push_to_tv_off));
                break;

            case DragEvent.ACTION_DROP:

                if (!pushed) {
                    pushed = true;
                    onPush();
                }

                // True marks the drop as consumed whether or not onPush ran this time.
                return true;

            case DragEvent.ACTION_DRAG_ENDED:

                if (actionBar != null)
                    actionBar.resetActionbarBackground();

                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Called from onDrag on the UI thread, at most once per instance, on the first drop.
     */
    protected abstract void onPush();

}
