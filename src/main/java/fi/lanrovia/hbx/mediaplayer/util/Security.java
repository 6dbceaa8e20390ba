/*
 * Static lookups of the device's identity values: the Wi-Fi MAC address, a serial, and the
 * manufacturer joined with the model.
 */
package fi.lanrovia.hbx.mediaplayer.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The device identity sent to the server: MAC address, serial and model.
 */
public class Security {

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager, connection info or MAC address gives an empty string, never null.
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        return info != null && info.getMacAddress() != null ? info.getMacAddress() : "";
    }

    /**
     * The build serial where the platform gives one, else the device's Android id.
     */
    public static String getSerial(Context context) {
        String serial = Build.SERIAL;
        // Build.UNKNOWN is the platform's placeholder when it has no serial, so it counts as
        // missing, the same as null.
        if (serial == null || Build.UNKNOWN.equals(serial)) {
            serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return serial;
    }

    public static String getDeviceName() {
        // Joined with one space; e.g. manufacturer X and model Y give "X Y".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
