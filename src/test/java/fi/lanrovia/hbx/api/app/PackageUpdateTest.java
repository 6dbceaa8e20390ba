/*
 * Sends the update broadcast to the app. It checks that the HTTP response cache is uninstalled and
 * its directory deleted. The image-cache clear is only queued, through an executor that records
 * AsyncTask work instead of running it.
 */
package fi.lanrovia.hbx.api.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fi.lanrovia.hbx.api.client.util.HttpClientHelper;

/** The system's broadcast after an update of this app, delivered to the receiver the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class PackageUpdateTest {

    @Test
    public void myPackageReplacedClearsTheHttpCacheAndQueuesTheImageCacheClear() {
        Application app = RuntimeEnvironment.getApplication();
        // The image-cache clear ends with the process exit Android expects after an update: held, not run.
        List<Runnable> background = new ArrayList<>();
        // AsyncTask's default executor now only adds each task to the list, so background.size()
        // counts the queued tasks.
        AsyncTask.setDefaultExecutor(background::add);
        try {
            // Precondition: a cache is installed before the broadcast, so the null afterwards
            // shows the receiver removed it.
            assertNotNull(HttpResponseCache.getInstalled());
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
            // The broadcast reaches the receiver only when the main looper runs.
            ShadowLooper.idleMainLooper();
            assertNull(HttpResponseCache.getInstalled());
            assertFalse(new File(app.getCacheDir(), "http").exists());
            assertEquals(1, background.size());
        } finally {
            // Restores the platform default so later tests run their AsyncTasks again.
            AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
            HttpClientHelper.initHttpCache(app); // as the restarted app does (its onTerminate reads the cache)
        }
    }
}
