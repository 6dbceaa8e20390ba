/*
 * Checks a runtime permission through the support library's ContextCompat and returns true only
 * when it is granted.
 */
package fi.lanrovia.hbx.api.client.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Small platform helpers.
 */
public class AndroidUtil {

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
