package fi.lanrovia.hbx.api.client.ui.listener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * Swipe-to-dismiss for RecyclerView rows. A row follows the finger sideways; released past a third
 * of its width, or flung sideways, it slides out and DismissCallbacks.onDismiss gets its adapter
 * position. Otherwise it slides back.
 *
 * Set it with RecyclerView.setOnTouchListener. The constructor also registers an item touch
 * listener on the same RecyclerView, because rows with click listeners take the touch stream
 * before the RecyclerView's own touch listener sees it.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {
    private static final String TAG = SwipeDismissRecyclerViewTouchListener.class.getSimpleName();

    /**
     * Decides which rows can be swiped away and receives the dismissed positions.
     */
    public interface DismissCallbacks {
        /**
         * Asked on ACTION_DOWN with the touched row's adapter position; false leaves downView
         * null, so the rest of that gesture is ignored.
         */
        boolean canDismiss(int position);

        /**
         * Called after the row has slid out. The row view is reset right after this returns, so
         * the adapter should remove the item here (or rebind it).
         */
        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    private final RecyclerView recyclerView;
    private final DismissCallbacks callbacks;

    /**
     * Touch slop in pixels. A drag must go past it sideways before swiping starts, and it is then
     * subtracted from the row's translation.
     */
    private final int slop;
    /**
     * Sixteen times the platform's minimum fling velocity, in pixels per second, so only a release
     * much faster than an ordinary fling counts as a dismissing fling.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Duration in milliseconds of both the slide-out and the slide-back animations.
     */
    private final long animationTime;

    /**
     * Read on ACTION_DOWN and ACTION_MOVE only. ACTION_UP does not check it, so a swipe that was
     * under way before swiping was disabled is still settled when the finger lifts.
     */
    private boolean enabled = true;

    /*
     * State of the current gesture. downView is null when the gesture did not start on a row that
     * can be dismissed.
     */
    private View downView;
    /**
     * Adapter position taken on ACTION_DOWN. animateOut falls back to it if the row has no current
     * position when the slide ends.
     */
    private int downPosition = RecyclerView.NO_POSITION;
    private float downX;
    private float downY;
    /**
     * Starts at 1 so processTouch reads the RecyclerView width again (below 2) until layout gives
     * a real one. It is also the length for the one-third threshold, the fade and the slide-out
     * distance.
     */
    private int viewWidth = 1;
    private boolean swiping;
    /**
     * +slop or -slop, following the drag direction. Subtracting it makes the row start moving from
     * where the slop was crossed; e.g. slop 16 and a finger 40 px to the right give a translation
     * of 24.
     */
    private int swipingSlop;
    /**
     * Obtained only on a down over a row that can be dismissed, and recycled in resetGesture. Null
     * means no gesture is being tracked.
     */
    private VelocityTracker velocityTracker;

    /*
     * The same event can reach both the touch listener and the item touch listener. The last one
     * handled is remembered so it is processed once.
     */
    private MotionEvent lastEvent;
    /**
     * Compared together with the object reference because MotionEvent objects are pooled, so the
     * same instance can come back carrying a later event.
     */
    private long lastEventTime;
    private int lastEventAction;
    private boolean lastResult;
    /**
     * True only while the synthetic ACTION_CANCEL from the ACTION_MOVE branch is being dispatched
     * to the RecyclerView.
     */
    private boolean sendingCancel;

    /**
     * Reads the platform's touch slop, fling limits and short animation time once, then hooks the
     * item touch listener into the same RecyclerView.
     */
    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;

        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Rows that consume touches still let the RecyclerView's interceptors see events
                // first, so the gesture is tracked here even over clickable rows.
                handleTouch(e);
                // Taking over the gesture cancels the row's own touch handling (press, click).
                return swiping && !sendingCancel;
            }

            // RecyclerView routes events here only after onInterceptTouchEvent has returned true,
            // that is, once a swipe has started. The rest of the gesture arrives here.
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                handleTouch(e);
            }

            // Nothing is kept for this. The gesture state is cleared on the next ACTION_DOWN in
            // any case.
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
    }

    /**
     * Swipes are ignored while disabled, for example while the list scrolls.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns a scroll listener that disables swiping while the user drags the list vertically.
     */
    public RecyclerView.OnScrollListener makeScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Swiping is enabled again for the idle and settling states, so it is allowed once
                // the finger leaves the list, even while a fling still moves it.
                setEnabled(newState != RecyclerView.SCROLL_STATE_DRAGGING);
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns true while swiping, so the RecyclerView's own onTouchEvent does not also act on
        // the same moves.
        return handleTouch(motionEvent);
    }

    private boolean handleTouch(MotionEvent motionEvent) {
        // The cancel event sent to the RecyclerView below comes back through the item touch
        // listener; it must not reset this gesture.
        if (sendingCancel) {
            return false;
        }
        // The same object, time and action mean the other listener has already processed this
        // delivery. The cached result keeps both paths giving the same answer.
        if (motionEvent == lastEvent && motionEvent.getEventTime() == lastEventTime
                && motionEvent.getActionMasked() == lastEventAction) {
            return lastResult;
        }
        lastEvent = motionEvent;
        lastEventTime = motionEvent.getEventTime();
        lastEventAction = motionEvent.getActionMasked();
        lastResult = processTouch(motionEvent);
        return lastResult;
    }

    private boolean processTouch(MotionEvent motionEvent) {
        // A width of 0 or 1 means layout had not happened when it was last read.
        if (viewWidth < 2) {
            viewWidth = recyclerView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Any state left by a gesture that never got ACTION_UP or ACTION_CANCEL is dropped
                // first, and its tracker is recycled.
                resetGesture();
                if (!enabled) {
                    return false;
                }
                // findChildViewUnder takes coordinates local to the RecyclerView (getX/getY). The
                // deltas below use raw screen coordinates throughout, so both ends of each delta
                // are in the same space.
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (child != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    // A row without an adapter position is skipped before canDismiss ever sees it.
                    if (position != RecyclerView.NO_POSITION && callbacks.canDismiss(position)) {
                        downView = child;
                        downPosition = position;
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();
                        viewWidth = recyclerView.getWidth();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    }
                }
                // The down event is never consumed, so taps and scrolling work as usual.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                // No row is being tracked, or swiping was disabled during the gesture, so the move
                // is left to the RecyclerView.
                if (velocityTracker == null || downView == null || !enabled) {
                    return false;
                }
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;

                // A mostly horizontal move past the touch slop starts the swipe.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    // The vertical movement must stay under half the horizontal one. For example,
                    // with slop 16, dx 30 and dy 14 start a swipe, while dx 30 and dy 15 do not.
                    swiping = true;
                    swipingSlop = (deltaX > 0 ? slop : -slop);
                    ViewParent parent = recyclerView.getParent();
                    if (parent != null) {
                        // Keeps a surrounding pager from taking the horizontal move.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    // Cancels the RecyclerView's own scroll tracking for this gesture.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // The cancel is sent as a copy, so the original event still travels on
                    // normally. The copy is recycled right after dispatch.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    // Cleared immediately after the call, so only this synthetic cancel is ignored
                    // by handleTouch.
                    sendingCancel = true;
                    recyclerView.onTouchEvent(cancelEvent);
                    sendingCancel = false;
                    cancelEvent.recycle();
                }

                if (swiping) {
                    downView.setTranslationX(deltaX - swipingSlop);
                    // Fades linearly and is fully transparent at half the width. For example,
                    // width 1000 and dx 250 give alpha 0.5, and any dx of 500 or more gives 0.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consumed, so the list does not scroll along with the swipe.
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                // An ACTION_UP for a gesture that was not on a dismissible row only clears the
                // state.
                if (velocityTracker == null || downView == null) {
                    resetGesture();
                    return false;
                }
                // Kept here because resetGesture clears swiping before the return value is
                // produced.
                boolean wasSwiping = swiping;
                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                // Units of 1000 give pixels per second, the same unit as the ViewConfiguration
                // fling limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());

                boolean dismiss = false;
                boolean dismissRight = false;
                // viewWidth / 3 is integer division. For example, a width of 1080 needs more than
                // 360 px of drag in either direction.
                if (Math.abs(deltaX) > viewWidth / 3 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (swiping && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fling only dismisses in the direction the row was already dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // This only matters when dismiss is true, and then the fling and the drag
                    // point the same way. For example, a row dragged 100 px left and then flung
                    // right at 3000 px/s has dismiss false and slides back.
                    dismissRight = velocityX > 0;
                }

                // Neither branch runs for a tap: swiping stayed false, so the row never moved.
                if (dismiss) {
                    animateOut(downView, downPosition, dismissRight);
                } else if (swiping) {
                    animateBack(downView);
                }
                // The state is cleared right after the animations start. They hold their own view
                // and position, so the next gesture can begin while a row is still sliding.
                resetGesture();
                // True only when a swipe was in progress, so a tap's release falls through to the
                // row's click handling.
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                // A cancel slides a moved row back; it never dismisses.
                if (downView != null && swiping) {
                    animateBack(downView);
                }
                resetGesture();
                return false;
            }

            default:
                return false;
        }
    }

    /**
     * setListener(null) removes a slide-out listener that may still sit on the view's animator. An
     * interrupted slide-out then does not report a dismissal.
     */
    private void animateBack(View view) {
        view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(animationTime)
                .setListener(null);
    }

    /**
     * Slides the row a full width to the chosen side, starting from its current translation, while
     * fading it to transparent.
     */
    private void animateOut(final View view, final int position, boolean toRight) {
        view.animate()
                .translationX(toRight ? viewWidth : -viewWidth)
                .alpha(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Cleared first, because the view's animator keeps its listener for any
                        // later animation on the same view.
                        view.animate().setListener(null);
                        // The row may have moved while it slid out.
                        int currentPosition = recyclerView.getChildAdapterPosition(view);
                        // For example, an item inserted above the row during the slide turns
                        // position 4 into 5, and 5 is what gets reported.
                        int dismissedPosition = (currentPosition != RecyclerView.NO_POSITION) ? currentPosition : position;
                        // Always a one-element array, even though the callback's type allows
                        // several positions.
                        callbacks.onDismiss(recyclerView, new int[]{dismissedPosition});
                        // The view may be recycled for another row, so it is put back in place.
                        view.setTranslationX(0);
                        view.setAlpha(1);
                    }
                });
    }

    /**
     * Clears only per-gesture fields. viewWidth and the last-event cache stay as they are.
     */
    private void resetGesture() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downView = null;
        downPosition = RecyclerView.NO_POSITION;
        downX = 0;
        downY = 0;
        swiping = false;
    }
}
