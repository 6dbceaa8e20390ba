/*
 * Starts a drag of a media item after fetching its extended representation. A long click or long
 * press runs a background fetch of the item's resource link with an extra query string. When the
 * fetch finishes, the result is parsed into a Media and handed to a PushIntentFragment, which is
 * shown in the fragmentDropTargets container. A plain-text drag then starts from the stored view,
 * and a drag listener on that view removes the fragment when the drag ends, so the drop targets
 * are visible only during the drag.
 */
package fi.lanrovia.hbx.api.client.ui.listener;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.PushIntentFragment;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;

public class PushGestureListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnLongClickListener {

    private static final String TAG = PushGestureListener.class.getSimpleName();

    /**
     * The drag source; it is used both as the shadow and as the local state of the drag.
     */
    private final View view;

    private Context context;

    /**
     * Read each time a long press starts a fetch, so replacing it through setMediaItem changes
     * what the next drag loads.
     */
    private HalResource mediaItem;


    public PushGestureListener(Context context, View view, HalResource mediaItem) {
        super();
        this.view = view;
        this.context = context;
        this.mediaItem = mediaItem;

    }

    private void loadExtendedMediaAndDrag() {
        // Without a view or an item nothing is fetched and no drag starts.
        if ((view != null) && (mediaItem != null)) {

            // The URL is the item's href followed by "?" and the hal_media_view_extended string
            // resource. Each long click or press starts its own task, so two quick presses run two
            // fetches.
            new AsyncHALContentTask(context, R.id.async_task_fetch_extended_media_devices) {
                @Override
                protected void onPostExecute(Void result) {
                    // The fragment manager comes from the activity, so the drag is set up only
                    // when the fetch produced a result and the context is an AppCompatActivity.
                    if ((mTaskRR != null) && mContext instanceof AppCompatActivity) {
                        try {
                            // The fetched representation is cast to Media, so it must describe a
                            // media resource.
                            Media extendedMediaItem = (Media) HalObjectInstantiator.getObjectFromReadableRepresentation(mTaskRR);

                            final PushIntentFragment fragment = (PushIntentFragment) Fragment.instantiate(mContext, PushIntentFragment.class.getName());

                            // The media is set before the fragment is committed and shown.
                            fragment.setMedia(extendedMediaItem);

                            // Show the drop target fragment in its container.
                            ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().replace(R.id.fragmentDropTargets, fragment, "push to device").commit();

                            // Define the drag shadow for dragging.
                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

                            // Create drag data object.
                            final ClipData data = ClipData.newPlainText("", "");

                            // Start the dragging.
                            view.startDrag(data, shadowBuilder, view, 0);

                            // Remove the drop target fragment once the drag ends.
                            view.setOnDragListener(new View.OnDragListener() {
                                @Override
                                public boolean onDrag(View v, DragEvent event) {
                                    switch (event.getAction())
                                    {
                                        case DragEvent.ACTION_DRAG_STARTED:
                                            // Only accept plain text drags.
                                            return event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);

                                        case DragEvent.ACTION_DRAG_ENDED:
                                            // A commit after the activity state is saved throws
                                            // IllegalStateException. It is logged rather than
                                            // rethrown, and the fragment then stays in its
                                            // container.
                                            try {
                                                ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                                            } catch (IllegalStateException e) {
                                                Log.e(PushGestureListener.TAG, "Unable to remove drop target fragment", e);
                                            }

                                            return true;

                                        default:
                                            return true;
                                    }
                                }
                            });

                        } catch (IllegalStateException e) {
                            // This covers failures in showing the fragment or starting the drag;
                            // they are logged and no drag happens.
                            Log.e(PushGestureListener.TAG, "Drag drop issue", e);
                        }
                    }
                    // The base class's post-execute handling runs whether or not a drag was
                    // started.
                    super.onPostExecute(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaItem.getResourceLink().getHref() + "?" + context.getString(R.string.hal_media_view_extended));
        }
    }

    public View getView () {
        return this.view;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // The superclass returns false, so flings are not consumed.
        return super.onFling(e1, e2, velocityX, velocityY);
    }


    @Override
    public boolean onLongClick(View v) {
        loadExtendedMediaAndDrag();

        // Returning true consumes the long click, so the view does no further long-click handling.
        return true;
    }

    @Override
    @TargetApi(16)
    public void onLongPress (MotionEvent event) {

        // Uses the same fetch-and-drag path as onLongClick. The TargetApi annotation only affects
        // lint.
        loadExtendedMediaAndDrag();

    }

    public void setMediaItem(Media mediaItem)
    {
        // Accepts only Media, which is narrower than the HalResource taken by the constructor.
        this.mediaItem = mediaItem;
    }
}
