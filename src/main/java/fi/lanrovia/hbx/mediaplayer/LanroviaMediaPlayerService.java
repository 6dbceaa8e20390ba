/*
 * Runs radio playback in the background on top of a LanroviaMediaPlayer. An ACTION_PLAY_RADIO
 * intent carrying a URI goes through setPlaybackUri, which takes the Wi-Fi lock, creates an
 * InternalAudioPlayer on first use or stops the current one, and sets the URI. startPlayback then
 * opens the stream, and the player's prepared callback makes the service call start. While
 * playing, the service shows a notification whose tap and dismissal both broadcast ACTION_DELETE,
 * which the receiver registered in onCreate turns into releaseResources. Errors, a null restart
 * intent, stopPlayback and onDestroy all end in the same release.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class LanroviaMediaPlayerService extends Service implements
        AudioManager.OnAudioFocusChangeListener, LanroviaMediaPlayer.OnErrorListener,
        LanroviaMediaPlayer.OnPreparedListener {

    public static final int NOTIFICATION_ID = 1;
    public static final String ACTION_PLAY_RADIO = "fi.lanrovia.hbx.action.PLAY_RADIO";
    public static final String ACTION_DELETE = "fi.lanrovia.hbx.action.STOP_RADIO_INTENT";

    private final IBinder binder = new MediaBinder();
    private Messenger messenger;

    private static String logTag = "client.MediaService";

    private WifiManager.WifiLock wifiLock;
    private Context context;
    /**
     * Null until the first setPlaybackUri and again after releaseResources; startPlayback and
     * onPrepared use it without a null check, so setPlaybackUri has to come first.
     */
    private LanroviaMediaPlayer player;
    private TelephonyManager telephonyManager;
    private CallStateListener callStateListener;

    @Override
    public void onAudioFocusChange(final int focusState) {

    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.context = getApplicationContext();

        if (callStateListener == null) {
            callStateListener = new CallStateListener();
        }

        // Start listening for PhoneState changes
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Registered here and removed with LISTEN_NONE in onDestroy; without that removal, the
        // telephony service would keep calling into a destroyed service.
        telephonyManager.listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps Wi-Fi active while streaming. One play intent acquires it three
        // times, once in setPlaybackUri and twice through showPlayingNotification, which is why
        // reference counting is turned off below.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "lanrovia_radio_lock");
        // The lock is acquired several times per playback but released once
        wifiLock.setReferenceCounted(false);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DELETE);
        // Any ACTION_DELETE broadcast, including those from the notification, releases playback;
        // the service itself keeps running.
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                releaseResources();
            }
        };

        registerReceiver(stopReceiver, intentFilter);
    }

    /* (non-Javadoc)
   * @see android.app.Service#onDestroy()
   */
    @Override
    public void onDestroy() {
        // Telephony listening stops first, then playback is released, and the receiver is
        // unregistered before super.onDestroy so it does not outlive the service.
        telephonyManager.listen(callStateListener,
                PhoneStateListener.LISTEN_NONE);

        releaseResources();
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onError(final int errorCode, final int errorType) {
        // Any error code ends playback completely rather than retrying; true is the value handed
        // back to the player.
        Log.e(logTag, "An error has occurred: " + errorCode + ", " + errorType);
        releaseResources();
        return true;
    }

    @Override
    public void onPrepared() {
        // The service registers itself as the prepared listener, so playback starts as soon as the
        // player is ready; nothing else in the service calls start.
        player.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {

        // A null intent arrives when the system restarts the service after its process was killed,
        // which the default onStartCommand result allows. There is no URI to resume, so everything
        // is released.
        if (intent == null) {
            releaseResources();
        } else {
            String action = intent.getAction();

            // Intents with any other action do nothing beyond returning the default result.
            if (ACTION_PLAY_RADIO.equals(action)) {
                Uri uri = intent.getData();

                setPlaybackUri(uri);
                startPlayback();

                // Show the playing notification while playing
                showPlayingNotification();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void setErrorMessage(final String message) {

    }

    public void setMessenger(final Messenger messenger) {
        this.messenger = messenger;
    }

    public void setPlaybackUri(final Uri uri) {
        wifiLock.acquire();

        // The first call creates and wires the player; later calls reuse it after stopping the
        // current stream, so the service stays its error and prepared listener.
        if (player == null) {
            player = new InternalAudioPlayer();
            player.initMediaPlayer(context);
            player.setOnHBErrorListener(this);
            player.setOnHBPreparedListener(this);
        } else {
            player.stopPlayback();
        }

        // Show the playing notification while playing
        showPlayingNotification();
        player.setVideoURI(uri);
    }

    public void startPlayback() {
        player.openVideo();
    }

    public void stopPlayback() {
        releaseResources();
    }

    public boolean isPlaying() {
        // Reports false when no player exists, for example before the first play intent or after a
        // release.
        return this.player != null ? this.player.isPlaying() : false;
    }

    private BroadcastReceiver stopReceiver;

    private void showPlayingNotification() {
        wifiLock.acquire();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        // Tapping the notification (content intent) and dismissing it (delete intent) both
        // broadcast ACTION_DELETE with request code 0, so either action stops playback through the
        // receiver.
        builder.setTicker("Playing ")
                .setSmallIcon(R.drawable.selector_btn_play).setOngoing(true)
                .setContentTitle(
                        context.getResources().getString(R.string.app_name))
                .setContentText("Playing: Radio")
                .setContentIntent(
                        PendingIntent
                                .getBroadcast(
                                        context,
                                        0,
                                        new Intent(ACTION_DELETE),
                                        0))
                .setDeleteIntent(
                        PendingIntent
                                .getBroadcast(
                                        context,
                                        0,
                                        new Intent(ACTION_DELETE),
                                        0));

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Every call posts under the same NOTIFICATION_ID, so the notification is replaced rather
        // than duplicated, and FLAG_ONLY_ALERT_ONCE keeps the replacements silent.
        notification.flags |= Notification.FLAG_AUTO_CANCEL
                | Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_ONLY_ALERT_ONCE;
        notificationManager.notify(NOTIFICATION_ID,
                notification);
    }

    private void releaseResources() {
        // Each step either checks its own state or is harmless to repeat, so releaseResources can
        // run several times, for example from onError and then from onDestroy.
        if (this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }

        stopForeground(true);

        if (this.player != null) {
            // true is passed because this player is discarded; the next setPlaybackUri creates a
            // new one.
            this.player.release(true);
            this.player = null;
        }
        if (context != null) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // cancelAll removes every notification this app has posted, not only NOTIFICATION_ID.
            notificationManager.cancelAll();
        }
    }

    /**
     * Forwards a {@link Message} using the messenger set by {@link #setMessenger(Messenger)}.
     *
     * If no messenger has been set the message will not be forwarded
     *
     * @param msg
     */
    protected void forwardMessage(final Message msg) {
        if (this.messenger != null) {
            try {
                // A fresh Message is sent because a Message can be queued for only one delivery at
                // a time; copyFrom copies its fields and data bundle, leaving the original with
                // its current owner.
                Message clientMessage = new Message();
                clientMessage.copyFrom(msg);
                this.messenger.send(clientMessage);
            } catch (RemoteException e) {
                // The message is dropped after logging, and the messenger is kept for later calls.
                Log.w(logTag, "Exception sending message", e);
            }
        }
    }

    /**
     * MediaBinder declares no members, so binding gives a client only this Binder instance.
     */
    public class MediaBinder extends Binder {
    }

    final class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only the ringing state is handled, by showing a long toast with the caller's number;
            // the other states change nothing, and playback goes on.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Toast.makeText(
                            LanroviaMediaPlayerService.this.context,
                            "Incoming: " + incomingNumber,
                            Toast.LENGTH_LONG).show();

                    break;
            }
        }
    }
}
