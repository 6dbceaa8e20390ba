/*
 * Base for info-bar overlays: fades in and out, hides itself 5000 ms after a tickle through the
 * AbstractOSDFragment timeout, and calls the subclass's update() every 500 ms while the fragment
 * is started. The polling handler is created in onCreate, the loop starts in onStart and stops in
 * onStop. setLogo loads a remote image into a view, asking for a given width.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import fi.lanrovia.hbx.api.client.R;

public abstract class AbstractInfoBarFragment extends AbstractOSDFragment
{
    private static final String TAG = AbstractInfoBarFragment.class.getSimpleName();

    /**
     * Created in onCreate on the calling thread's looper; it runs only the update loop, apart from
     * the base class's timeout handler.
     */
    private Handler  handler2 = null;

    /**
     * Non-null only while the loop is scheduled, which keeps scheduleUpdates(true) from starting a
     * second loop.
     */
    private Runnable updateRunnable = null;


    @Override
    protected Animation getEntranceAnimation()
    {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
    }

    @Override
    protected Animation getExitAnimation()
    {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
    }

    @Override
    protected long getTimeout()
    {
        // Milliseconds the bar stays up after a tickle before auto-hiding.
        return 5000L;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handler2 = new Handler();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        scheduleUpdates(true);
    }

    @Override
    public void onStop()
    {
        scheduleUpdates(false);
        super.onStop();
    }


    protected abstract void update();

    protected void setLogo(String uri, ImageView view, int maxWidth)
    {
        if(uri == null)
        {
            view.setImageDrawable(null);
            return;
        }

        try
        {
            // Example: with maxWidth 200, the parsed uri gets width=200 appended to its query,
            // keeping any existing parameters.
            Uri channelLogoUri = Uri.parse(uri)
                    .buildUpon()
                    .appendQueryParameter("width", String.valueOf(maxWidth))
                    .build();

            Glide.with(this)
                    .load(channelLogoUri.toString())
                    .fitCenter()
                    .into(view);
        }
        catch(Exception e)
        {
            // A failure while parsing or loading clears the view rather than leaving a previous
            // logo in place.
            Log.w(TAG, "Failed to set channel logo.", e);
            view.setImageDrawable(null);
        }
    }

    private void scheduleUpdates(boolean schedule)
    {
        if(schedule)
        {
            if(updateRunnable == null)
            {
                updateRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        update();
                        // Reposts itself, so update() keeps running about every 500 ms until
                        // scheduleUpdates(false) removes it.
                        handler2.postDelayed(this, 500L);
                    }
                };

                handler2.postDelayed(updateRunnable, 500L);
            }
        }
        else
        {
            if(handler2 != null && updateRunnable != null)
            {
                handler2.removeCallbacks(updateRunnable);
                // Clearing the runnable lets the next onStart start a fresh loop.
                updateRunnable = null;
            }
        }
    }
}
