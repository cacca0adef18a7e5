/*
 * Robolectric tests of the settings activity, each launching it through the package's launch
 * intent after TestApps installs Reader and Maps as launcher apps. The tests drive the activity
 * through its controller lifecycle, preference rows, checklist rows and options menu. They then
 * check shown dialogs, started and stopped services, logged analytics hits and rows in the
 * NeverSleepDB table. Tests that need no permission dialogs call grantPermissions before launch,
 * and tests that need the checklist set the never-sleep preference first, since the list stays
 * hidden while it is off.
 */
package com.cyvinor.neversleep;

import static com.cyvinor.neversleep.TestApps.APP_A;
import static com.cyvinor.neversleep.TestApps.APP_B;
import static com.cyvinor.neversleep.TestApps.context;
import static com.cyvinor.neversleep.TestApps.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NeverSleepMainActivityTest {
    private ActivityController<NeverSleepMainActivity> controller;

    /**
     * Runs before each test, so every launch sees Reader and Maps among the launcher apps
     * alongside the app itself.
     */
    @Before
    public void installApps() {
        TestApps.installReaderAndMaps();
    }

    /** Starts the launcher activity as the home screen would. */
    private NeverSleepMainActivity launch() {
        // Going through the manifest's launch intent checks that this activity is the package's
        // launcher entry, not merely that the class can start.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup() drives create, start and resume, so dialogs and the list exist on return;
        // controller is kept for later pause, resume and recreate calls.
        controller = Robolectric.buildActivity(NeverSleepMainActivity.class, launch).setup();
        return controller.get();
    }

    private void grantPermissions() {
        // A daily usage record for Reader plus the overlay flag is what the permission test grants
        // before its last resume, after which no new dialog appears; the recent-apps test also
        // relies on Reader being the one app with daily usage.
        TestApps.use(UsageStatsManager.INTERVAL_DAILY, APP_A, 1000);
        ShadowSettings.setCanDrawOverlays(true);
    }


    private static ListView packageList(NeverSleepMainActivity activity) {
        return activity.findViewById(R.id.package_list);
    }

    /**
     * Passing null as convertView inflates a new row on each call, so the returned view and its
     * ViewHolder tag reflect the adapter's current state.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> rowLabels(ListView list) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((TextView) row(list, i).findViewById(R.id.package_label)).getText().toString());
        }
        return labels;
    }

    /**
     * Returns the newest message logged under the GAServiceManager tag, or an empty string when
     * nothing was logged, so contains() assertions fail instead of throwing.
     */
    private static String lastAnalyticsHit() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GAServiceManager");
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    /**
     * Opens its own helper on the app's database name and queries the table directly, so it checks
     * what was stored rather than the adapter's in-memory isSelected map.
     */
    private static boolean isChecked(String packageName) {
        NeverSleepSQLHelper dbHelper = new NeverSleepSQLHelper(context(), "NeverSleepDB");
        Cursor cursor = dbHelper.getReadableDatabase()
                .rawQuery("select package_name from neverSleepPkgList where package_name = ?", new String[] { packageName });
        boolean found = cursor.getCount() > 0;
        cursor.close();
        dbHelper.close();
        return found;
    }

    /**
     * With no permissions granted, launch shows the never-sleep switch, leaves the always-show
     * option off the preference screen and opens the usage-access dialog first.
     */
    @Test
    public void launcherStartsTheSettingsScreen() {
        NeverSleepMainActivity activity = launch();

        assertEquals(context().getString(R.string.sleep_enable_title),
                activity.findPreference(NeverSleepMainActivity.KEY_PREFS_NEVER_SLEEP).getTitle());
        assertNull(activity.findPreference(NeverSleepMainActivity.KEY_PREFS_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION));
        assertNotNull(packageList(activity));
        AlertDialog usageDialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(context().getString(R.string.alert_enable_usage_stats), shadowOf(usageDialog).getMessage());
    }

    @Test
    public void permissionDialogsShowOnceAndLeadToTheirSettings() {
        NeverSleepMainActivity activity = launch();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Without permissions, exactly two dialogs appear, in order: usage access, then overlay;
        // only the overlay one is cancelable.
        assertEquals(2, dialogs.size());
        AlertDialog usageDialog = (AlertDialog) dialogs.get(0);
        AlertDialog overlayDialog = (AlertDialog) dialogs.get(1);
        assertEquals(context().getString(R.string.alert_enable_overlay), shadowOf(overlayDialog).getMessage());
        assertFalse(shadowOf(usageDialog).isCancelable());
        assertTrue(shadowOf(overlayDialog).isCancelable());

        // Back is ignored by the non-cancelable dialog, and the following pause and resume must
        // not stack another pair of dialogs.
        usageDialog.onBackPressed();
        assertTrue(usageDialog.isShowing());
        controller.pause().resume();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        usageDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted click handling before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        overlayDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        // After granting, one more resume still leaves the count at 2, so neither dialog is shown
        // again.
        grantPermissions();
        controller.pause().resume();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void neverSleepSwitchShowsTheListAndStartsTheService() {
        grantPermissions();
        NeverSleepMainActivity activity = launch();
        ListView prefs = activity.getListView();
        // The app checklist stays hidden while the never-sleep switch is off.
        assertEquals(View.GONE, packageList(activity).getVisibility());

        // The first preference row is the never-sleep switch; each click toggles it, starts or
        // stops the service and logs a hit naming the key and the new value.
        prefs.performItemClick(row(prefs, 0), 0, 0);
        assertEquals(View.VISIBLE, packageList(activity).getVisibility());
        assertEquals(NeverSleepService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(lastAnalyticsHit().contains("&ea=KEY_PREFS_NEVER_SLEEP"));
        assertTrue(lastAnalyticsHit().contains("&el=true"));

        prefs.performItemClick(row(prefs, 0), 0, 0);
        assertEquals(View.GONE, packageList(activity).getVisibility());
        assertEquals(NeverSleepService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(lastAnalyticsHit().contains("&el=false"));

        // Changing the preference while paused shows that the activity rereads it on resume: the
        // list reappears and the service is started again.
        controller.pause();
        TestApps.putPref(NeverSleepMainActivity.KEY_PREFS_NEVER_SLEEP, true);
        controller.resume();
        assertEquals(View.VISIBLE, packageList(activity).getVisibility());
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void tappingAnAppRowChecksItAndStoresIt() {
        // Reader is stored as checked; Widget has no launcher category, so only Maps, the app
        // itself and Reader are listed, sorted by label.
        TestApps.storeChecked(APP_A);
        TestApps.install("com.example.widget", "Widget", null);
        grantPermissions();
        TestApps.putPref(NeverSleepMainActivity.KEY_PREFS_NEVER_SLEEP, true);
        ListView list = packageList(launch());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(List.of("Maps", "Never Sleep", "Reader"), rowLabels(list));
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.package_icon)).getDrawable());
        // Position 2 is Reader, checked from the table; position 0 is Maps, unchecked.
        assertTrue(rowChecked(list, 2));
        assertFalse(rowChecked(list, 0));

        // Clicking Maps checks it and clicking Reader unchecks it, and both the table and the
        // shared isSelected map must follow.
        list.performItemClick(row(list, 0), 0, 0);
        list.performItemClick(row(list, 2), 2, 2);
        assertTrue(isChecked(APP_B));
        assertFalse(isChecked(APP_A));
        assertTrue(PackageListAdapter.isSelected.get(APP_B));
        assertFalse(PackageListAdapter.isSelected.get(APP_A));

        // Recreating the activity rebuilds the adapter from the table, so the flipped states
        // survive.
        list = packageList(controller.recreate().get());
        assertTrue(rowChecked(list, 0));
        assertFalse(rowChecked(list, 2));
    }

    /**
     * Reads the check state through the row's ViewHolder tag, which getView sets when it inflates
     * the row.
     */
    private static boolean rowChecked(ListView list, int position) {
        return ((PackageListAdapter.ViewHolder) row(list, position).getTag()).cBox.isChecked();
    }

    /** Opens the options menu as the window does and returns its item. */
    private static MenuItem menuItem(NeverSleepMainActivity activity, int id) {
        // Builds a fresh menu on each call, filled by onCreateOptionsMenu and then
        // onPrepareOptionsMenu, so the checked state is whatever the activity prepares at that
        // moment.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private static void choose(NeverSleepMainActivity activity, MenuItem item) {
        // Routes the selection through the options-panel feature id, the path the window takes for
        // an options menu item.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    @Test
    public void showOnlyRecentAppsMenuFiltersTheList() {
        grantPermissions();
        TestApps.putPref(NeverSleepMainActivity.KEY_PREFS_NEVER_SLEEP, true);
        NeverSleepMainActivity activity = launch();
        // With the filter off, all three launcher apps are listed.
        assertEquals(3, packageList(activity).getAdapter().getCount());

        MenuItem item = menuItem(activity, R.id.menu_show_only_recent_app);
        assertFalse(item.isChecked());
        // Turning the filter on keeps only Reader, the one package grantPermissions gave daily
        // usage; Maps and the app itself have none.
        choose(activity, item);
        assertEquals(List.of("Reader"), rowLabels(packageList(activity)));
        assertTrue(lastAnalyticsHit().contains("&ea=menu_show_only_recent_app"));

        item = menuItem(activity, R.id.menu_show_only_recent_app);
        assertTrue(item.isChecked());
        // Choosing the now-checked item turns the filter off again, restoring all three rows and
        // logging false.
        choose(activity, item);
        assertEquals(3, packageList(activity).getAdapter().getCount());
        assertTrue(lastAnalyticsHit().contains("&el=false"));
    }

    @Test
    public void alwaysShowMenuTogglesThePersistentNotification() {
        grantPermissions();
        TestApps.putPref(NeverSleepMainActivity.KEY_PREFS_NEVER_SLEEP, true);
        NeverSleepMainActivity activity = launch();
        // The service is built from the intent the activity started and given one start command.
        ServiceController<NeverSleepService> service = Robolectric.buildService(NeverSleepService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        MenuItem item = menuItem(activity, R.id.menu_always_show_on_notification);
        assertFalse(item.isChecked());
        // Choosing the item starts the service again; the test delivers that intent itself, after
        // which the persistent notification with the moon icon and its title is posted under id 0.
        choose(activity, item);
        assertTrue(lastAnalyticsHit().contains("&ea=menu_always_show_on_notification"));
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        Notification notification = notification();
        assertEquals(R.drawable.the_moon, notification.getSmallIcon().getResId());
        assertEquals(context().getString(R.string.notification_sleep_always_showing_title),
                shadowOf(notification).getContentTitle());

        item = menuItem(activity, R.id.menu_always_show_on_notification);
        assertTrue(item.isChecked());
        // Unchecking the item and delivering the next start intent removes the notification.
        choose(activity, item);
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 3);
        assertNull(notification());
    }
}
