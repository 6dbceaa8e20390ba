/*
 * Broadcast receiver that reacts to ACTION_MY_PACKAGE_REPLACED. It first deletes the HTTP cache on
 * the calling thread, then clears Glide's disk cache on an AsyncTask thread, and finally ends the
 * process.
 */
package fi.lanrovia.hbx.api.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bumptech.glide.Glide;

import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import android.os.AsyncTask;

/**
 * Called when package is replaced -> Clears caches
 */
public class PackageReplacedBroadcastReceiver extends BroadcastReceiver {

    private static final String logTag = PackageReplacedBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        new StringBuilder("Clearing caches: ").append(intent.getAction());

        // Any other action falls through with nothing done.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            System.runFinalization();

            HttpClientHelper.deleteCache();
            // Glide requires disk-cache clearing off the main thread. System.exit runs inside the
            // same task, so the process ends only after clearDiskCache returns.
            AsyncTask.execute(() -> {
                // This method must be called on a background thread.
                Glide.get(context).clearDiskCache();

                System.runFinalization();
                System.exit(0);
            });
        }
    }
}
