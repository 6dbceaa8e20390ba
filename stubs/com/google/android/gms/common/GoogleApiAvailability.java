// Plain stand-in for the Google Play services API (not served here); holds only the members the app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Play services availability. The stand-ins in this source tree are present, so the check
 * answers SUCCESS: the app then sets up its CastContext (in which no session ever connects) and
 * plays locally, instead of showing an error dialog in every activity.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored here; the library checks the installed Play services app.
        return ConnectionResult.SUCCESS;
    }

    /** Posts nothing: there is no Play services app here to install or update. */
    public void showErrorNotification(Context context, int errorCode) {
    }

    /** Null for SUCCESS (nothing to resolve); otherwise a plain message dialog. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        // Unlike the library's dialog, this one offers no install or update action and appears for
        // every non-zero code.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (code " + errorCode + ").")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
