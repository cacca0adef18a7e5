/*
 * Robolectric tests of the keep-awake service against Reader and Maps, with only Reader stored as
 * checked and the never-sleep switch on. Each test records app use through TestApps, starts the
 * service and idles the main looper. It then advances time in five-second passes and checks the
 * wake lock, the overlay window, the notification under id 0 and the scheduled alarms. findTopApp
 * is also called directly to pin down how the app on top is chosen from usage stats and usage
 * events.
 */
package com.cyvinor.neversleep;

import static com.cyvinor.neversleep.TestApps.APP_A;
import static com.cyvinor.neversleep.TestApps.APP_B;
import static com.cyvinor.neversleep.TestApps.context;
import static com.cyvinor.neversleep.TestApps.notification;
import static com.cyvinor.neversleep.TestApps.use;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NeverSleepServiceTest {
    private ServiceController<NeverSleepService> controller;

    /**
     * Reader is the only checked package, so it is the only app whose being on top should keep the
     * screen awake.
     */
    @Before
    public void checkOneOfTwoApps() {
        TestApps.installReaderAndMaps();
        TestApps.storeChecked(APP_A);
        TestApps.putPref(NeverSleepMainActivity.KEY_PREFS_NEVER_SLEEP, true);
    }

    private NeverSleepService start() {
        // create() followed by one start command with start id 1; idling then runs the work the
        // service posts on start.
        controller = Robolectric.buildService(NeverSleepService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void pass() {
        // Moves the main looper five seconds ahead, running any delayed work posted within it; the
        // tests use one call as one check by the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    }

    private static boolean wakeLockHeld() {
        // False both when no wake lock was ever created and when the latest one is released or has
        // timed out.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    private static List<android.view.View> overlayViews() {
        // Views the service has added to the window manager, which is empty once the overlay is
        // removed.
        WindowManager windowManager = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static void lockKeyguard(boolean locked) {
        shadowOf((KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reader, used at 2000 after Maps at 1000, starts on top, so the service holds the wake lock,
     * adds a one-pixel overlay with FLAG_KEEP_SCREEN_ON and posts a notification naming Reader
     * that opens the settings activity.
     */
    @Test
    public void keepsTheScreenAwakeOnlyWhileACheckedAppIsOnTopAndUnlocked() {
        use(APP_B, 1000);
        use(APP_A, 2000);
        start();
        assertTrue(wakeLockHeld());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayViews().get(0).getLayoutParams();
        assertEquals(1, params.width);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Notification notification = notification();
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(context().getString(R.string.sleep_enable_title), shadowOf(notification).getContentTitle());
        assertEquals(context().getString(R.string.notification_sleep_enable_summary, "Reader"),
                shadowOf(notification).getContentText());
        assertEquals(NeverSleepMainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The lock is timed: without a pass that renews it, it lapses after 30 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertFalse(wakeLockHeld());
        pass();
        assertTrue(wakeLockHeld());

        // Maps used at 3000 is now on top and unchecked, so the next pass drops the lock, the
        // overlay and the notification.
        use(APP_B, 3000);
        pass();
        assertFalse(wakeLockHeld());
        assertTrue(overlayViews().isEmpty());
        assertNull(notification());

        use(APP_A, 4000);
        pass();
        assertTrue(wakeLockHeld());
        // A locked keyguard releases the lock and overlay even with Reader on top; unlocking
        // brings the lock back on the next pass.
        lockKeyguard(true);
        pass();
        assertFalse(wakeLockHeld());
        assertTrue(overlayViews().isEmpty());

        lockKeyguard(false);
        pass();
        assertTrue(wakeLockHeld());
        // Destroying the service must release the lock and remove the overlay and the
        // notification.
        controller.destroy();
        assertFalse(wakeLockHeld());
        assertTrue(overlayViews().isEmpty());
        assertNull(notification());
    }

    @Test
    public void findTopAppPicksTheMostRecentLauncherOrHomeApp() {
        // A record in the daily bucket alone is enough for Reader to be found.
        use(UsageStatsManager.INTERVAL_DAILY, APP_A, 1000);
        NeverSleepService service = start();
        assertEquals(APP_A, service.findTopApp());

        use(APP_A, 1000);
        // With two records, the later lastTimeUsed wins: Maps at 2000 over Reader at 1000.
        use(APP_B, 2000);
        assertEquals(APP_B, service.findTopApp());

        // systemui has no installed launcher or home activity here, so its later use at 3000 does
        // not change the answer.
        use("com.android.systemui", 3000);
        assertEquals(APP_B, service.findTopApp());

        long now = System.currentTimeMillis();
        // Reader's ACTIVITY_RESUMED event makes it the answer, although Maps has a later
        // USER_INTERACTION event.
        shadowOf(TestApps.usageStatsManager()).addEvent(APP_A, now - 3000, UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(TestApps.usageStatsManager()).addEvent(APP_B, now - 2000, UsageEvents.Event.USER_INTERACTION);
        assertEquals(APP_A, service.findTopApp());

        // A package with a home-category activity counts as well, here used at 4000.
        TestApps.install("com.example.home", "Home", Intent.CATEGORY_HOME);
        use("com.example.home", 4000);
        assertEquals("com.example.home", service.findTopApp());

        // Widget's use at 5000, with neither category, makes the result null rather than falling
        // back to an earlier app.
        TestApps.install("com.example.widget", "Widget", null);
        use("com.example.widget", 5000);
        assertNull(service.findTopApp());
    }

    @Test
    public void persistentNotificationAddsTheAppOnTop() throws Exception {
        // With always-show on and unchecked Maps on top, no lock is held and the persistent moon
        // notification is posted.
        TestApps.putPref(NeverSleepMainActivity.KEY_PREFS_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION, true);
        use(APP_A, 1000);
        use(APP_B, 2000);
        start();
        assertFalse(wakeLockHeld());
        Notification notification = notification();
        assertEquals(R.drawable.the_moon, notification.getSmallIcon().getResId());

        // Tapping it sends a service intent carrying the add-app action; once that intent is
        // delivered, the top app keeps the screen awake and the launcher-icon notification takes
        // the place of the moon one.
        notification.contentIntent.send(0);
        Intent tap = shadowOf(context()).getNextStartedService();
        assertEquals(NeverSleepService.INTENT_EXTRA_DATA_ADD_APP_TO_NEVERSLEEP, tap.getAction());
        controller.withIntent(tap).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wakeLockHeld());
        assertEquals(R.drawable.ic_launcher, notification().getSmallIcon().getResId());

        // An unchecked app on top: the keep-awake notification gives way to the persistent one.
        use(context().getPackageName(), 3000);
        pass();
        assertFalse(wakeLockHeld());
        assertEquals(R.drawable.the_moon, notification().getSmallIcon().getResId());

        // With the app's own package on top, the same tap intent opens the settings activity
        // instead.
        controller.withIntent(tap).startCommand(0, 3);
        Intent settings = shadowOf(context()).getNextStartedActivity();
        assertEquals(NeverSleepMainActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void alarmsStartTheServiceAgain() throws Exception {
        start();
        ShadowAlarmManager.ScheduledAlarm watchdog = alarms().peekNextScheduledAlarm();
        // The first start schedules a watchdog alarm 20 minutes (1,200,000 ms) ahead; two minutes
        // later there is still exactly one, again 20 minutes from the new time, so it is replaced
        // rather than added.
        assertEquals(SystemClock.elapsedRealtime() + 20 * 60 * 1000, watchdog.triggerAtTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 20 * 60 * 1000, alarms().peekNextScheduledAlarm().triggerAtTime);

        // Removing the task schedules an ELAPSED_REALTIME alarm one second ahead whose
        // PendingIntent starts the service.
        controller.get().onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm restart = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, restart.type);
        assertEquals(SystemClock.elapsedRealtime() + 1000, restart.triggerAtTime);
        restart.operation.send();
        assertEquals(NeverSleepService.class.getName(),
                shadowOf(context()).getNextStartedService().getComponent().getClassName());
    }
}
