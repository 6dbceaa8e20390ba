/*
 * Turns taps on a RecyclerView into item-click callbacks. Each intercepted event goes to a
 * GestureDetector whose listener reports only single-tap-up as handled. When that happens over a
 * child view, the callback receives the child and its position from getChildPosition. Events are
 * never intercepted, so scrolling and the children's own touch handling carry on as usual.
 */
package fi.lanrovia.hbx.api.client.ui.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private static String TAG = RecyclerItemClickListener.class.getSimpleName();
    private OnItemClickListener itemClickListener;


    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Shared across all events, since tap detection depends on the sequence of down and up events
     * it has seen.
     */
    GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Only a single tap-up is handled, so long presses, scrolls and flings make
            // onTouchEvent return false and report no click.
            @Override public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * Reports a single tap on a child view to the item click listener without intercepting the event.
     * The GestureDetector returns true, if there was a single touch.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {



        View childView = rv.findChildViewUnder(e.getX(), e.getY());

        // The detector is called last, so it only sees events that land on a child while a click
        // listener is set.
        if (childView != null && itemClickListener != null && gestureDetector.onTouchEvent(e)) {
                itemClickListener.onItemClick(childView, rv.getChildPosition(childView));

        }

        // Returning false keeps the RecyclerView from taking the gesture, so the empty
        // onTouchEvent below is never reached for this listener.
        return false;

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent (boolean disallowIntercept) {

    }

    @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

}
