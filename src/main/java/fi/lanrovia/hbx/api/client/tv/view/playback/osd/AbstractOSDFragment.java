/*
 * Base for on-screen overlays that appear when tickled and hide after a timeout unless pinned
 * (sticky). A delayed TICKLE message on a TimeoutHandler calls onTimeout, which hides the fragment
 * with a fragment-manager hide transaction and the subclass's exit animation. Subclasses supply
 * the animations and the timeout, read once in onCreate; tickle does nothing before onCreate, but
 * sticky and the timeout helpers need the handler it creates. Each onStart unpins and hides the
 * overlay, and onStop cancels a pending timeout.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;

import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

public abstract class AbstractOSDFragment extends Fragment
{
    /**
     * Message code of the pending auto-hide; scheduleTimeout keeps at most one queued.
     */
    private static final int TICKLE = 1;

    private Handler                   handler;
    private Optional<Animation>       entranceAnimation = Optional.absent();
    private Optional<Animation>       exitAnimation      = Optional.absent();
    private boolean                   stickyState = false;
    /**
     * Auto-hide delay in milliseconds from getTimeout; zero or negative disables auto-hide, since
     * scheduleTimeout then queues nothing.
     */
    private long                      timeout = -1L;

    /**
     * Holds the fragment only through a WeakReference, so a queued message does not by itself keep
     * the fragment reachable.
     */
    static final class TimeoutHandler extends Handler
    {
        private WeakReference owner;

        public TimeoutHandler(AbstractOSDFragment fragment)
        {
            owner = new WeakReference(fragment);
        }

        @Override
        public final void handleMessage(Message message)
        {
            synchronized(owner.get())
            {
                if(message.what == TICKLE)
                {
                    ((AbstractOSDFragment) owner.get()).onTimeout();
                }
            }
        }
    }


    /**
     * Returns true only if a timeout was pending and has been removed.
     */
    private synchronized boolean cancelTimeout()
    {
        boolean result = true;

        if(handler.hasMessages(TICKLE))
        {
            handler.removeMessages(TICKLE);
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Queues a timeout only when none is pending and timeout is positive, and returns whether it
     * did. Example: with timeout 5000 and nothing queued, TICKLE is posted to fire in 5000 ms.
     */
    private synchronized boolean scheduleTimeout()
    {
        boolean result = true;

        if(handler.hasMessages(TICKLE) || timeout <= 0)
        {
            result = false;
        }
        else
        {
            handler.sendEmptyMessageDelayed(TICKLE, timeout);
        }

        return result;
    }

    protected abstract Animation getEntranceAnimation();

    protected abstract Animation getExitAnimation();

    protected abstract long getTimeout();

    public boolean isSticky()
    {
        return stickyState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handler           = new TimeoutHandler(this);
        entranceAnimation = Optional.fromNullable(getEntranceAnimation());
        exitAnimation     = Optional.fromNullable(getExitAnimation());
        timeout           = getTimeout();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Every start begins hidden and unpinned.
        sticky(false);
    }

    @Override
    public void onStop()
    {
        cancelTimeout();
        super.onStop();
    }

    protected void onTimeout()
    {
        if(!isSticky())
        {
            setVisible(false);
        }
    }

    /**
     * Commits a show or hide only when isHidden says the state actually changes, so repeated calls
     * do nothing; the entrance animation starts after the show commit, the exit animation before
     * the hide commit.
     */
    protected void setVisible(boolean visible)
    {
        View view = getView();

        if(visible && isHidden())
        {
            getFragmentManager().beginTransaction().show(this).commit();

            if(view != null && entranceAnimation.isPresent())
            {
                view.startAnimation(entranceAnimation.get());
            }
        }
        else if(!visible && !isHidden())
        {
            if(view != null && exitAnimation.isPresent())
            {
                view.startAnimation(exitAnimation.get());
            }

            getFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    /**
     * If <code>sticky</code> is <code>true</code>, this fragment is made visible and no tickle or timeout will cause it
     * to hide itself. If <code>sticky</code> state is <code>false</code>, the fragment is hidden immediately.
     *
     * @param sticky <code>true</code> if this fragment needs to stick around indefinitely, <code>false</code> otherwise.
     */
    public void sticky(boolean sticky)
    {
        stickyState = sticky;

        if(stickyState)
        {
            // Pinning drops any pending auto-hide.
            if(handler.hasMessages(TICKLE))
            {
                handler.removeMessages(TICKLE);
            }

            setVisible(true);
        }
        else
        {
            setVisible(false);
        }
    }

    /**
     * Shows the overlay and restarts the countdown: the pending timeout is removed first because
     * scheduleTimeout refuses while one is queued. Example: with a 5000 ms timeout, tickling 3000
     * ms after the first tickle moves the hide from 5000 ms to 8000 ms.
     */
    public void tickle()
    {
        if(handler != null)
        {
            cancelTimeout();

            setVisible(true);

            scheduleTimeout();
        }
    }

    public void toggleSticky()
    {
        sticky(!isSticky());
    }
}
