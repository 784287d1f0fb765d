/*
 * Runs the floating player created by FloatingPlayerView as a foreground service and keeps the
 * network and CPU awake while it runs. onCreate takes a Wi-Fi lock and a partial wake lock.
 * onStartCommand either stops the service or, on the first start, creates the player and moves the
 * service to the foreground with a notification. Tapping that notification sends a stop action
 * back here, and later starts only refresh the player. onDestroy releases the locks and the
 * player, leaves the foreground and stops listening for calls. A ringing phone pauses the player,
 * and a screen-off broadcast is reposted as a ScreenOffEvent on EventBus.
 */
package com.dortemex.app.ytmusic.support;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.event.ScreenOffEvent;
import com.dortemex.app.ytmusic.ui.floating.FloatingPlayerBase;
import com.dortemex.app.ytmusic.ui.floating.FloatingPlayerView;

import org.greenrobot.eventbus.EventBus;

public class FloatingService extends Service {

    /**
     * This field and the three manager fields below are assigned by the subclass before
     * super.onCreate, and onCreate uses them right away.
     */
    NotificationManager notificationManager;

    WifiManager wifiManager;

    PowerManager powerManager;

    TelephonyManager telephonyManager;

    /**
     * Null means no player exists yet. onStartCommand uses this to tell a first start from a
     * repeated one.
     */
    private FloatingPlayerBase controller;

    /**
     * A null lock means it is not held. The null checks in onCreate and onDestroy make each lock
     * be acquired once and released once.
     */
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Only the RINGING state acts: the player is paused, and this listener never resumes it when
     * the call ends.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(state==TelephonyManager.CALL_STATE_RINGING){
                if (controller != null) {
                    controller.pause();
                }
            }
        }
    };

    /**
     * Called from the subclass's setup, after telephonyManager has been assigned.
     */
    void registerPhoneListener() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    @SuppressLint("WakelockTimeout")
    public void onCreate() {
        super.onCreate();

        if (wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(
                    getResources().getText(R.string.label_noti_floating_title).toString());
            // With reference counting, each acquire needs a matching release. The null checks pair
            // the single acquire here with the single release in onDestroy.
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
        }
        if (wakeLock == null) {
            // A partial wake lock keeps the CPU running while the screen is off. It is taken with
            // no timeout, so it is held until onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getResources().getText(R.string.label_noti_floating_title).toString());
            wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        stopController();
        stopForeground(true);
        // LISTEN_NONE stops call-state callbacks, so the listener receives no more events once the
        // service is gone.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY, a restart after the system kills the service delivers a null intent.
        // Nothing is rebuilt in that case, and the service stops, which releases its locks.
        if (intent == null) {
            stopSelf();
        } else if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
            // The notification is cancelled directly before stopSelf, and stopForeground(true) in
            // onDestroy also removes it.
            notificationManager.cancel(NOTI_ID_REQUEST);
            stopSelf();
        } else {
            // On the first start the player is created, and then startForeground is called. On
            // Android O and later, launch uses startForegroundService, which requires this call
            // soon after the service starts.
            if (controller == null) {
                controller = FloatingPlayerView.create(this);
                startForeground(NOTI_ID_REQUEST, buildNotification());
            } else {
                // Later starts only refresh the existing player, so repeated launches never create
                // a second floating view.
                controller.refresh();
            }
        }
        return START_STICKY;
    }

    private void stopController() {
        if(controller != null) {
            controller.release();
            controller = null;
        }
    }

    /**
     * The action on the notification's intent. onStartCommand compares against it to take the stop
     * branch.
     */
    private static final String ACTION_STOP_SERVICE = "com.dortemex.app.ytmusic.support.FloatingService.ACTION_STOP_SERVICE";
    /**
     * notify, startForeground and cancel all use this one id, so they all act on the same
     * notification.
     */
    private static final int NOTI_ID_REQUEST = 999999992;

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        // The intent targets FloatingService_, the class that launch starts, so a tap on the
        // notification reaches this running service with the stop action.
        Intent intent = FloatingService_.newIntentBuilder(getApplicationContext()).get();
        intent.setAction(ACTION_STOP_SERVICE);

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for this
        // intent and makes a new one for this notification.
        PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(),
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification;
        // From Android O on, a channel is required. Before O, the minimum priority keeps the
        // notification unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(getApplicationContext(), createChannel())
                    .setContentTitle(getText(R.string.label_noti_floating_title))
                    .setContentText(getText(R.string.label_noti_floating_text))
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentIntent(contentIntent)
                    .setSound(null)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(getText(R.string.label_noti_floating_title))
                    .setContentText(getText(R.string.label_noti_floating_text))
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build();
        }
        // The same notification is posted here and then passed to startForeground under the same
        // id, so only one notification shows.
        notificationManager.notify(NOTI_ID_REQUEST, notification);
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String createChannel() {
        // The channel is looked up by id first, so it is created only once. An existing channel is
        // used as it is.
        String channelName = "mtube_noti_floating";
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelName);
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelName,
                    getText(R.string.label_noti_channel_floating),
                    NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription(getString((R.string.label_noti_channel_floating)));
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return channelName;
    }

    // Called when the screen turns off.
    void onScreenOff(Context context, Intent intent) {
        // The event goes to the default EventBus, and this class does not handle it itself.
        EventBus.getDefault().post(new ScreenOffEvent());
    }

    /**
     * On O and later a start from the background must use startForegroundService, which requires
     * onStartCommand to call startForeground. Earlier versions start the service normally through
     * the intent builder.
     */
    public static void launch(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(FloatingService_.newIntentBuilder(context).get());
        } else {
            FloatingService_.newIntentBuilder(context).start();
        }
    }
}
