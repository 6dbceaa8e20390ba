/*
 * Application subclass whose onCreate prepares process-wide services before any screen runs. It
 * points Joda-Time at a custom zone provider and initialises it. It replaces the SERIF and DEFAULT
 * typefaces with font families named in string resources. It sets up the HTTP cache, initialises
 * the HAL reader with "HBX-TOKEN" and creates the channel media holder. onTerminate logs the
 * installed cache's request, hit and network counts, then flushes the cache.
 */
package fi.lanrovia.hbx.api.app;

import android.net.http.HttpResponseCache;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.TypefaceUtil;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.kled.R;

import net.danlew.android.joda.JodaTimeAndroid;

public class LanroviaMobileApplication extends MultiDexApplication {

    private static final String logTag = LanroviaMobileApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        //set provider of fast date-time zone
        System.setProperty("org.joda.time.DateTimeZone.Provider", "fi.lanrovia.hbx.api.client.util.FastDateTimeZoneProvider");

        // Comes after the provider property is set, because Joda-Time reads that property when it
        // first loads its zone provider.
        JodaTimeAndroid.init(this);

        //Set dynamic font resources
        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", getResources().getString(R.string.font_family_header));
        TypefaceUtil.overrideFont(getApplicationContext(), "DEFAULT", getResources().getString(R.string.font_family_text));

        //http caching service
        HttpClientHelper.initHttpCache(getApplicationContext());

        //init HAL environment
        HalReader.initHal("HBX-TOKEN");

        // Called only for the side effect of creating the singleton; the returned instance is
        // discarded.
        ChannelMediaHolder.getInstance();
    }

    @Override
    public void onTerminate() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        Log.i(logTag, "Request count: " + cache.getRequestCount() + " Hit count: " + cache.getHitCount() + " Network count: " + cache.getNetworkCount());
        HttpClientHelper.flushCache();
        super.onTerminate();
    }
}
