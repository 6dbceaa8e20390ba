/*
 * Supplies the Cast framework with its options: the receiver application id from a string
 * resource, plus media options. On Lollipop and later, both the notification and the expanded
 * controller open ExpandedControlsActivity.
 */
package fi.lanrovia.hbx.api.cast;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import fi.lanrovia.kled.R;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No additional session providers are offered.
        return null;
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : ExpandedControlsActivity.class.getName())
                .build();

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : notificationOptions.getTargetActivityClassName())
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.cast_receiver_id))
                .setCastMediaOptions(mediaOptions)
                .build();
    }
}
