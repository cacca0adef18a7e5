/*
 * Helpers the Robolectric tests share to set up the app's surroundings. They install packages with
 * a chosen activity category, store checked packages in the NeverSleepDB table the app reads,
 * write default shared preferences, record usage stats and read the service's notification. Each
 * works through the Robolectric application and its shadows.
 */
package com.cyvinor.neversleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Installs apps and records their use through Robolectric's shadows. */
final class TestApps {
    /**
     * Reader is the app stored as checked in most tests, while APP_B, Maps, is mostly left
     * unchecked.
     */
    static final String APP_A = "com.example.reader";
    static final String APP_B = "com.example.maps";

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static void installReaderAndMaps() {
        install(APP_A, "Reader", Intent.CATEGORY_LAUNCHER);
        install(APP_B, "Maps", Intent.CATEGORY_LAUNCHER);
    }

    /**
     * commit() writes synchronously, so the value is in place before the next activity or service
     * reads it.
     */
    static void putPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(key, value).commit();
    }

    /** Stores the package in neverSleepPkgList as the checklist does. */
    static void storeChecked(String packageName) {
        // The same database name that isChecked reads back, so rows stored here show up in the
        // app's checklist.
        NeverSleepSQLHelper dbHelper = new NeverSleepSQLHelper(context(), "NeverSleepDB");
        dbHelper.updatePackage(packageName, true);
        dbHelper.close();
    }

    /** Installs a package whose activity has the given category (launcher, home) or none. */
    static void install(String packageName, String label, String category) {
        // nonLocalizedLabel supplies the label that the sort and the row text use, for example
        // Maps or Reader.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.applicationInfo = app;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        shadowOf(context().getPackageManager()).installPackage(info);
        shadowOf(context().getPackageManager()).addOrUpdateActivity(activity);
        // With no category, the activity is installed but matches no launcher or home query, as
        // with Widget.
        if (category != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            shadowOf(context().getPackageManager())
                    .addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
        }
    }

    /** Records a use of the package at lastTimeUsed, in buckets of the given interval. */
    static void use(int interval, String packageName, long lastTimeUsed) {
        // First and last timestamps of 0 and Long.MAX_VALUE put the record inside any query
        // window, so only lastTimeUsed sets records apart.
        shadowOf(usageStatsManager()).addUsageStats(interval,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(lastTimeUsed).build());
    }

    static void use(String packageName, long lastTimeUsed) {
        // Records into the INTERVAL_BEST bucket; unlike grantPermissions' daily record, these do
        // not appear in the adapter's daily query, as the single Reader row in the recent-apps
        // test shows.
        use(UsageStatsManager.INTERVAL_BEST, packageName, lastTimeUsed);
    }

    /** The notification the service posts, under its one id 0. */
    static Notification notification() {
        // Returns null once that notification is cancelled, which the tests assert after a
        // release.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    static UsageStatsManager usageStatsManager() {
        return (UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE);
    }
}
