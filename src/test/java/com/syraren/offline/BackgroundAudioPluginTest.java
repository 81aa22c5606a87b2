/*
 * Drives the BackgroundAudio plugin through a Page by calling its methods with JSON arguments. It
 * then checks what Robolectric records: started and stopped services, the foreground notification,
 * wake and Wi-Fi locks, permission requests and launched settings screens. Robolectric does not
 * run a service by itself, so the tests take the recorded service intent, run its lifecycle by
 * hand and then destroy it.
 */
package com.syraren.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioPluginTest {

    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    @After
    public void stop() {
        page.close();
    }

    /** Runs the service intent that the plugin started, as the system would. */
    private ServiceController<BackgroundAudioService> runStartedService() {
        // Takes the oldest service intent recorded by the shadow application, which is the one the
        // plugin's start call sent; the controller then runs onCreate and onStartCommand with
        // flags 0 and start id 1.
        Intent started = shadowOf(page.activity.getApplication()).getNextStartedService();
        return Robolectric.buildService(BackgroundAudioService.class, started).create().startCommand(0, 1);
    }

    /**
     * Counts the Wi-Fi locks that the shadow WifiManager sees as held.
     */
    private int activeWifiLocks() {
        return shadowOf((WifiManager) page.activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    @Test
    public void startRunsTheForegroundServiceAndStopEndsIt() throws Exception {
        // The title and text in the call's JSON are expected to reach the service and appear in
        // its foreground notification.
        page.call("BackgroundAudio", "start", "{\"title\":\"Room 123456\",\"text\":\"On air\"}").next();
        ServiceController<BackgroundAudioService> service = runStartedService();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Room 123456", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On air", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(BackgroundAudioService.CHANNEL_ID, n.getChannelId());
        // While the service runs, the latest wake lock is held and exactly one Wi-Fi lock is
        // active; destroy must release both.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, activeWifiLocks());

        page.call("BackgroundAudio", "stop", "{}").next();
        // stop only asks the system to stop the service, which is recorded as a stopped-service
        // intent; the test still calls destroy itself before it checks the locks.
        assertEquals(BackgroundAudioService.class.getName(),
                shadowOf(page.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, activeWifiLocks());
    }

    @Test
    public void startWithoutExtrasUsesTheDefaultTitleAndTheChannelName() throws Exception {
        // A bare intent, sent with no plugin call, carries no title or text extras.
        Intent bare = new Intent(page.activity, BackgroundAudioService.class);
        ServiceController<BackgroundAudioService> service =
                Robolectric.buildService(BackgroundAudioService.class, bare).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // Missing extras fall back to a fixed default title and text.
        assertEquals("SyraRen Offline", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sesja offline", n.extras.getString(Notification.EXTRA_TEXT));
        service.destroy();
    }

    @Test
    public void updateNotificationReplacesTheRunningOne() throws Exception {
        // updateNotification before any service runs is expected to succeed; only the notification
        // after start and the second update is checked.
        page.call("BackgroundAudio", "updateNotification", "{\"title\":\"Idle\"}").next();
        page.call("BackgroundAudio", "start", "{}").next();
        ServiceController<BackgroundAudioService> service = runStartedService();
        page.call("BackgroundAudio", "updateNotification", "{\"title\":\"Talking\",\"text\":\"Ann\"}").next();
        NotificationManager nm = page.activity.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(BackgroundAudioService.NOTIFICATION_ID);
        assertEquals("Talking", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TEXT));
        // A single posted notification under NOTIFICATION_ID shows that the update replaced the
        // foreground one instead of adding a second.
        assertEquals(1, shadowOf(nm).size());
        service.destroy();
    }

    @Test
    public void notificationPermissionStatusFollowsTheAsk() throws Exception {
        // Before any ask the status is can-request; a denied answer to request code 1004 resolves
        // the pending request as denied, and from then on check reports must-use-settings.
        assertEquals("can-request",
                page.call("BackgroundAudio", "checkNotificationPermission", "{}").next().getString("status"));
        Page.Results request = page.call("BackgroundAudio", "requestNotificationPermission", "{}");
        assertEquals(1004, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        // The request's result is read only after the answer for request code 1004 has been given.
        page.answerPermissions(1004, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("denied", request.next().getString("status"));
        assertEquals("must-use-settings",
                page.call("BackgroundAudio", "checkNotificationPermission", "{}").next().getString("status"));
        // Once the permission is granted, request reports granted without any further answer being
        // given.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted",
                page.call("BackgroundAudio", "requestNotificationPermission", "{}").next().getString("status"));
    }

    @Test
    public void micPermissionStatusFollowsTheAsk() throws Exception {
        assertEquals("can-request",
                page.call("BackgroundAudio", "checkMicPermission", "{}").next().getString("status"));
        // The mic request asks for RECORD_AUDIO under request code 1002.
        Page.Results request = page.call("BackgroundAudio", "requestMicPermission", "{}");
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        page.answerPermissions(1002, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", request.next().getString("status"));
        assertTrue(page.call("BackgroundAudio", "checkMicPermission", "{}").next().getBoolean("granted"));

        // Revoking the granted mic permission makes check report must-use-settings, not
        // can-request.
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("must-use-settings",
                page.call("BackgroundAudio", "checkMicPermission", "{}").next().getString("status"));
    }

    @Test
    public void settingsScreensAndBatteryExemption() throws Exception {
        page.call("BackgroundAudio", "openAppSettings", "{}").next();
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Both settings screens target this app through a package: URI carrying its package name.
        assertEquals("package:com.syraren.offline", settings.getDataString());
        page.call("BackgroundAudio", "requestBatteryOptimizationExempt", "{}").next();
        Intent battery = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.syraren.offline", battery.getDataString());

        // The shadow power manager reports no exemption until the test sets one for the package.
        assertFalse(page.call("BackgroundAudio", "isBatteryOptimizationExempt", "{}").next().getBoolean("exempt"));
        shadowOf(page.activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("com.syraren.offline", true);
        assertTrue(page.call("BackgroundAudio", "isBatteryOptimizationExempt", "{}").next().getBoolean("exempt"));
    }

    @Test
    public void isPackageInstalled() throws Exception {
        assertTrue(page.call("BackgroundAudio", "isPackageInstalled", "{\"packageName\":\"com.syraren.offline\"}")
                .next().getBoolean("installed"));
        assertFalse(page.call("BackgroundAudio", "isPackageInstalled", "{\"packageName\":\"org.example.none\"}")
                .next().getBoolean("installed"));
        Page.Results missing = page.call("BackgroundAudio", "isPackageInstalled", "{}");
        // A call without packageName is rejected with this message and resolves nothing.
        assertEquals("Missing packageName", missing.error());
        assertNull(missing.resolved.poll());
    }
}
