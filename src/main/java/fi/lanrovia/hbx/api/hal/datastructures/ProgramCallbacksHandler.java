/*
 * Declares callbacks that a listener implements to play media, open item details or open a bucket.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.view.View;

public class ProgramCallbacksHandler
{
    public interface ProgramCallbacks
    {
        void onItemPlay(Media item);

        void onItemDetailsSelected(View view, Media item);

        void onOpenBucket(MediaBucket bucket);
    }
}
