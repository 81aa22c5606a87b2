/*
 * Foreground service that keeps the process running with a partial CPU wake lock and a Wi-Fi lock,
 * both taken in onCreate and released in onDestroy. onStartCommand promotes it to the foreground
 * with a notification built from the intent's title and text extras, and falls back to fewer
 * service types if the system refuses one. A static weak reference exposes the running instance,
 * so the plugin can replace the notification text through updateNotification.
 */
package com.syraren.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.lang.ref.WeakReference;

/**
 * Foreground service keeping the app process alive while it is in the
 * background. Holds a partial wake lock and a Wi-Fi lock while running.
 */
public class BackgroundAudioService extends Service {

    static final String CHANNEL_ID      = "syraren_offline_bg";
    static final int    NOTIFICATION_ID = 1;

    /**
     * Weak, so this static field does not keep a destroyed service alive. It is set in onCreate
     * and cleared in onDestroy, so getInstance returns null while no service runs.
     */
    private static WeakReference<BackgroundAudioService> instanceRef;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock  wifiLock;

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        instanceRef = new WeakReference<>(this);
        createNotificationChannel();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Fallback timeout only; explicitly released in onDestroy.
        wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "SyraRenOffline:BackgroundAudio");
        // The lock times out after 4 × 60 × 60 × 1000 = 14,400,000 ms if it is never released.
        wakeLock.acquire(4 * 60 * 60 * 1000L); // 4 h safety timeout

        WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // Android 10 and later get the low-latency mode; older releases fall back to
            // high-performance mode.
            int wifiMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifiLock = wm.createWifiLock(wifiMode, "SyraRenOffline:WiFi");
            wifiLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        instanceRef = null;
        // Removes the ongoing notification as the service leaves the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // isHeld avoids releasing a lock that has already timed out, which would throw.
        if (wakeLock  != null && wakeLock.isHeld())  wakeLock.release();
        if (wifiLock  != null && wifiLock.isHeld())  wifiLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults cover a null intent or missing extras: the title falls back to a fixed string
        // and the text to the channel-name resource.
        String title = intent != null ? intent.getStringExtra("title") : null;
        String text  = intent != null ? intent.getStringExtra("text")  : null;

        Notification n = buildNotification(
                title != null ? title : "SyraRen Offline",
                text  != null ? text  : getString(R.string.notif_channel_name));

        try {
            // Android 11 and later declare both media-playback and microphone types, Android 10
            // declares media playback only, and older releases pass no type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(
                        NOTIFICATION_ID,
                        n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                        NOTIFICATION_ID,
                        n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        } catch (SecurityException e) {
            // Service type not permitted - retry with media playback only.
            try {
                // When the first attempt is refused, this retries with media playback only, then
                // finally with no type at all.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                            NOTIFICATION_ID,
                            n,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, n);
                }
            } catch (SecurityException fallback) {
                startForeground(NOTIFICATION_ID, n);
            }
        }

        // Not sticky: if the system kills the process, the service is not recreated until start is
        // called again.
        return START_NOT_STICKY;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    static BackgroundAudioService getInstance() {
        WeakReference<BackgroundAudioService> ref = instanceRef;
        return ref != null ? ref.get() : null;
    }

    public void updateNotification(String title, String text) {
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification(title, text));
    }

    private Notification buildNotification(String title, String text) {
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, openApp,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Each build uses the same channel and ID, with alert-once set, so updateNotification
        // replaces the text without alerting again.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    private void createNotificationChannel() {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription(getString(R.string.notif_channel_desc));
        ch.setSound(null, null);
        ch.enableVibration(false);

        NotificationManager mgr = getSystemService(NotificationManager.class);
        mgr.createNotificationChannel(ch);
    }
}
