/*
 * Keeps the screen on while the foreground app is one stored in a local SQLite table, as a started
 * service that nothing binds to. The first onStartCommand posts doPeriodicTask on a Handler, and
 * it reruns every 5 seconds. Each run finds the foreground launcher app with findTopApp and looks
 * it up with queryAppfromDB. On a match it holds a full wake lock, attaches a 1x1 keep-screen-on
 * overlay and posts a notification; otherwise it releases both. An optional persistent
 * notification sends the add action back to this service, which records the current foreground
 * app. Alarms restart the service after its task is removed and if it dies.
 */
package com.cyvinor.neversleep;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class NeverSleepService extends Service {
    private static final String TAG = "NeverSleepService";
    private static final boolean DEBUG = false;
    /**
     * Created in onCreate as a non-reference-counted FULL_WAKE_LOCK, so a single release drops it
     * however many times acquireWakeLock has acquired it.
     */
    private PowerManager.WakeLock mWakeLock;
    private NeverSleepSQLHelper mDBHelper;

    /**
     * Each acquire times out after 30 s, so if the periodic loop stops renewing it the lock lapses
     * on its own.
     */
    private final long WAKE_LOCK_TIMEOUT = 30000;
    /**
     * Delay in milliseconds between runs of doPeriodicTask.
     */
    private final int PERIODIC_EVENT_TIMEOUT = 5000;

    /**
     * Extra key read in onStartCommand: the value "enable" turns the persistent notification on,
     * and any other non-null value turns it off and removes it.
     */
    public static String INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION = "set_always_show_on_notification";
    public static String INTENT_EXTRA_DATA_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION = "enable";
    public static String INTENT_EXTRA_DATA_DISABLE_ALWAYS_SHOW_ON_NOTIFICATION = "disable";

    /**
     * Set as both an extra and the action of the persistent notification's intent, but
     * onStartCommand checks only the action.
     */
    public static String INTENT_EXTRA_DATA_ADD_APP_TO_NEVERSLEEP = "add_app_to_neversleep";

    public static final String PKG_NAME_GOOGLE_MAP = "com.google.android.apps.maps";


    /**
     * Set only after a keep-awake (non-persistent) notification is posted. It makes
     * createNotification a no-op until cancelNotification clears it, so the 5-second loop does not
     * re-post the notification.
     */
    private boolean mIsNotified = false;
    private Context mContext = null;
    private WindowManager.LayoutParams mWindowParams;
    private View mView;
    private WindowManager mWindowManager;
    /**
     * True while mView is attached to the window manager; pairs each addView in acquireWakeLock
     * with one removeView in releaseWakeLock.
     */
    private boolean mWakeWindow = false;

    BroadcastReceiver mActionReceiver = null;
    private Handler mPeriodicEventHandler;

    /**
     * Set on the first onStartCommand so that only one doPeriodicTask chain and one restart-alarm
     * handler run per service instance.
     */
    private boolean mIsServiceAlreadyRunning = false;

    boolean mIsAlwaysShowOnNotification = false;

    boolean mIsNeverSleepEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mDBHelper = new NeverSleepSQLHelper(this,"NeverSleepDB");

        Log.d(TAG, "onCreate");

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
        mWakeLock.setReferenceCounted(false);
        // Only initial values; acquireWakeLock builds fresh params, possibly with a different
        // window type, before every addView.
        mWindowParams = new WindowManager.LayoutParams(1,1, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT);


        // A transparent view whose window carries FLAG_KEEP_SCREEN_ON, so the display stays on for
        // as long as the view is attached.
        mView = new View(this);
        mView.setBackgroundColor(Color.TRANSPARENT);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Both preferences are read once per service instance; later always-show changes arrive
        // through the intent extra in onStartCommand.
        mIsAlwaysShowOnNotification = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(NeverSleepMainActivity.KEY_PREFS_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION, false);

        mIsNeverSleepEnabled = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(NeverSleepMainActivity.KEY_PREFS_NEVER_SLEEP, false);
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // A doPeriodicTask still queued on the handler will now take its disabled branch, which
        // releases everything and does not reschedule.
        mIsNeverSleepEnabled = false;
        releaseWakeLock();
        // Forced, so notification id 0 is removed even when always-show is on.
        cancelNotification(true);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved:" + rootIntent);

        // Schedules a one-shot restart of this service 1 second after the user removes the app's
        // task.
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // Request code 1 keeps this PendingIntent distinct from the request-code-0 one used by
        // ensureServiceStaysRunning, so neither alarm replaces the other.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(
                getApplicationContext(), 1, restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.onTaskRemoved(rootIntent);
        }
    }

    /** Periodically reschedules an alarm that restarts this service. */
    private void ensureServiceStaysRunning() {
        // From KitKat on, the handler runs at once and then every 2 minutes, each time pushing the
        // restart alarm 20 minutes ahead. While the process lives the alarm never fires. If the
        // process dies, the last alarm restarts the service within 20 minutes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Intent restartIntent = new Intent(this, NeverSleepService.class);
            restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
            final AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    // The same intent, request code and flags yield the same PendingIntent each
                    // time, so set replaces the pending alarm instead of adding one.
                    PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, restartIntent ,0);
                    // Twenty minutes hence, restart the service
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000 * 60 * 20, pintent);
                    this.sendEmptyMessageDelayed(0, 1000 * 60 * 2); // every two minute
                }
            }.sendEmptyMessageDelayed(0, 0);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Returns the foreground package only if it is a home app or has a launch intent that passes
     * the category check below; otherwise it returns null.
     */
    public String findTopApp() {
        String topApp = null;

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Before Lollipop, getRecentTasks(1, ...) yields at most one task, so the loop runs at
        // most once with i == 0. It resolves the task's base intent, or its original activity, to
        // a package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // TODO: need to check perfomance when app list is long
            List<ActivityManager.RecentTaskInfo> recentTasks =
                    am.getRecentTasks(1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);


            int i = 0;
            for (Iterator<ActivityManager.RecentTaskInfo> iterator = recentTasks.iterator();
                 iterator.hasNext(); i++) {
                ActivityManager.RecentTaskInfo recentInfo = recentTasks.get(i);

                Intent intent = new Intent(recentInfo.baseIntent);
                if (recentInfo.origActivity != null) {
                    intent.setComponent(recentInfo.origActivity);
                }

                PackageManager pm = getPackageManager();
                final ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                if (null == resolveInfo) {
                    // may uninstalled
                    Log.w(TAG, "resolveInfo is null, maybe it is uninstalled.");
                    break;
                }

                final ActivityInfo info = resolveInfo.activityInfo;
                if (i == 0)
                    topApp = info.packageName;
                iterator.next();
            }
        }
        else {
            // From Lollipop on, the app is taken from usage stats, which needs the usage-access
            // setting granted.
            UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);

            long time = System.currentTimeMillis();

            // 1000 * 10 * 60 = 600000 ms, the last 10 minutes. If that window is empty, the query
            // is retried over the last 24 hours with daily buckets; a null result is not retried.
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 10 * 60, time);

            if (stats != null && stats.isEmpty()) {
                stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 60 * 60 * 1000 * 24, time);
            }

            if (stats != null) {

                // Keyed by last-used time, so lastKey is the most recently used package. Entries
                // with equal timestamps overwrite each other, and the later one in the list wins.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }

                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    topApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    // com.android.systemui is skipped once, falling back to the next most recent
                    // entry, or null if none is left.
                    if ("com.android.systemui".equals(topApp)) {
                        mySortedMap.remove(mySortedMap.lastKey());
                        if (!mySortedMap.isEmpty())
                            topApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                        else
                            topApp = null;
                    }

                    // From Marshmallow on, events from the same 10-minute window are scanned. The
                    // list keeps the packages of USER_INTERACTION events that come after the last
                    // event of any other type, which clears it. For example, events A
                    // MOVE_TO_FOREGROUND, B USER_INTERACTION, C USER_INTERACTION leave [B, C].
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        UsageEvents uevents = usageStatsManager.queryEvents(time - 1000 * 10 * 60, time);
                        // packages with only trailing user-interaction events are skipped
                        ArrayList<String> ignoredEventList = new ArrayList<String>();
                        while (uevents.hasNextEvent()) {
                            UsageEvents.Event lastEvent = new UsageEvents.Event();
                            uevents.getNextEvent(lastEvent);
                            if (lastEvent.getEventType() != UsageEvents.Event.USER_INTERACTION) {
                                ignoredEventList.clear();
                                continue;
                            }
                            ignoredEventList.add(lastEvent.getPackageName());
                        }
                        // While the candidate is in that list, one occurrence is removed and the
                        // next most recent entry is taken, again skipping systemui once. The loop
                        // stops on null, on a package not in the list, or on an empty map.
                        while (topApp != null && ignoredEventList.contains(topApp) && !mySortedMap.isEmpty()) {
                            ignoredEventList.remove(topApp);
                            mySortedMap.remove(mySortedMap.lastKey());
                            if (!mySortedMap.isEmpty()) {
                                topApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                                if ("com.android.systemui".equals(topApp)) {
                                    mySortedMap.remove(mySortedMap.lastKey());
                                    if (!mySortedMap.isEmpty())
                                        topApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                                    else
                                        topApp = null;
                                }
                            } else
                                topApp = null;
                        }
                    }
                }
            }
        }

        if (topApp == null)
            return null;

        // only care about launcher!
        PackageManager pm = mContext.getPackageManager();
        // Packages with no launch intent pass only if they answer a MAIN/HOME query, that is, if
        // they are a home app.
        Intent intent = pm.getLaunchIntentForPackage(topApp);
        if (intent == null) {
            // some apk don't have launcher category, check if it is homelauncher
            Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> homeApps = pm.queryIntentActivities(homeIntent, 0);
            boolean isHomeLauncher = false;
            for (Iterator<ResolveInfo> iterator = homeApps.iterator(); iterator.hasNext(); ) {
                ResolveInfo resolveInfo = iterator.next();
                if (topApp.equals(resolveInfo.activityInfo.packageName)) {
                    isHomeLauncher = true;
                    break;
                }
            }
            if (isHomeLauncher == false)
                topApp = null;

        } else {
            // A launch intent passes if it has the LAUNCHER or HOME category. Below Jelly Bean,
            // any launch intent passes.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) ||
                intent.hasCategory(Intent.CATEGORY_HOME) ||
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {

            } else {
                topApp = null;
            }
        }
        return topApp;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);

        // START_STICKY restarts deliver a null intent, so both intent checks are skipped and only
        // the notification and loop steps run.
        if (intent != null) {
            String enableAlwaysShow = intent.getStringExtra(INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION);
            if (enableAlwaysShow != null) {
                if (enableAlwaysShow.equals(INTENT_EXTRA_DATA_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION))
                    mIsAlwaysShowOnNotification = true;
                else  {
                    mIsAlwaysShowOnNotification = false;
                    cancelNotification(true);
                }
            }

            String addApp = intent.getAction();
            // Records the current foreground app with updatePackage; queryAppfromDB later finds it
            // by its package_name column.
            if (addApp!=null && addApp.equals(INTENT_EXTRA_DATA_ADD_APP_TO_NEVERSLEEP)) {
                String topApp = findTopApp();
                Log.d(TAG,"topApp:" + topApp);
                if (topApp != null) {
                    mDBHelper.updatePackage(topApp, true);

                    String myPkgName = getApplicationContext().getPackageName();
                    // If the foreground app is this app itself, the main activity is brought to
                    // the front; SINGLE_TOP reuses a top instance instead of stacking another.
                    if (topApp.equals(myPkgName)) {
                        Intent activityIntent = new Intent(mContext, NeverSleepMainActivity.class);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                 |Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(activityIntent);
                    }

                    // Makes the new entry take effect at once instead of within 5 s. The callback
                    // is removed first so the chain does not run twice. This early return skips
                    // the persistent-notification step below.
                    if (mIsServiceAlreadyRunning) {
                        mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
                        mPeriodicEventHandler.post(doPeriodicTask);
                        return START_STICKY;
                    }
                }
            }
        }

        // Re-posted on every start while enabled, but createNotification returns early while a
        // keep-awake notification is showing.
        if (mIsAlwaysShowOnNotification) {
            Log.e(TAG, "create persistent notification!!!");
            createNotification(mContext,true);
        }

        if (!mIsServiceAlreadyRunning) {
            mIsServiceAlreadyRunning = true;
            mPeriodicEventHandler = new Handler();
            mPeriodicEventHandler.post(doPeriodicTask);
            ensureServiceStaysRunning();
        }

        return START_STICKY;
    }

    /**
     * True when at least one row matches the package name exactly, bound through the ?
     * placeholder. The database is opened and closed on each call, which happens every 5 s while
     * the loop runs.
     */
    private boolean queryAppfromDB(String appName) {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        boolean ret = false;

        String sql = "select package_name from neverSleepPkgList WHERE package_name = ?";

        Cursor cursor = db.rawQuery(sql, new String[] { appName });

        if(cursor.getCount()>0)
            ret = true;
        else
            ret = false;

        cursor.close();
        db.close();
        return ret;
    }

    private Runnable doPeriodicTask = new Runnable() {
        @Override
        public void run() {
            // mIsNeverSleepEnabled is read from preferences only in onCreate. onDestroy clears it.
            if (mIsNeverSleepEnabled) {
                String topApp = null;
                // Short-circuits: while the keyguard is locked, findTopApp is not called and the
                // unlisted branch runs.
                if (!isKeyguardEnabled() && (topApp = findTopApp())!=null && queryAppfromDB(topApp)) {
                    acquireWakeLock();
                    // After the first run this call returns at once, because mIsNotified stays
                    // true until a cancel.
                    createNotification(mContext, false, topApp);
                }
                else {
                    // Non-forced, so with always-show on the keep-awake notification is swapped
                    // for the persistent one instead of removed.
                    cancelNotification(false);
                    releaseWakeLock();
                }
                // Only the enabled branch reschedules.
                mPeriodicEventHandler.postDelayed(doPeriodicTask, PERIODIC_EVENT_TIMEOUT);
            }
            else {
                // Ends the chain. mIsServiceAlreadyRunning stays true, so onStartCommand re-posts
                // the task only through the add-app path.
                releaseWakeLock();
                cancelNotification(true);
            }
        }
    };

    private boolean isKeyguardEnabled() {
        boolean isKeyguardEnabled = false;
        // isKeyguardLocked needs Jelly Bean; below it the keyguard always counts as unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            if (km.isKeyguardLocked())
                isKeyguardEnabled = true;
        }
        return isKeyguardEnabled;
    }

    /**
     * Passes no app name, so a non-persistent call would format the summary with a null label; the
     * error log flags that case.
     */
    private void createNotification(Context context, boolean isPersistent) {
        if (!isPersistent) {
            Log.e(TAG, "no topAPP name but want to show keep awake notification?");
        }
        createNotification(context, isPersistent, null);
    }

    private void createNotification(Context context, boolean isPersistent, String topApp) {
        // Nothing is posted while a keep-awake notification is showing, even a persistent request.
        if (mIsNotified)
            return;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        Intent notifyIntent = null;
        PendingIntent appIntent = null;

        // Tapping the persistent notification sends the add action to this service; tapping the
        // keep-awake one opens the main activity.
        if (isPersistent) {
            notifyIntent = new Intent(context, NeverSleepService.class);
            notifyIntent.putExtra(INTENT_EXTRA_DATA_ADD_APP_TO_NEVERSLEEP, "true");
            notifyIntent.setAction(INTENT_EXTRA_DATA_ADD_APP_TO_NEVERSLEEP);
            appIntent = PendingIntent.getService(context, 0, notifyIntent, 0);
        } else {
            notifyIntent =
                    new Intent(context, NeverSleepMainActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
        }

        Resources res = getResources();
        String topAppName = null;
        if (topApp != null) {
            // If the package is not found, topAppName stays null and the formatted summary shows
            // the text "null".
            try {
                topAppName =
                        getPackageManager().getApplicationLabel(
                                getPackageManager().getApplicationInfo(topApp, 0)).toString();
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setContentIntent(appIntent)
                .setDefaults(0)
                .setColor(Color.BLACK);

        if (isPersistent) {

            notificationBuilder.setSmallIcon(R.drawable.the_moon)
                    .setContentTitle(res.getString(R.string.notification_sleep_always_showing_title))
                    .setContentText(res.getString(R.string.notification_sleep_always_showing_summary))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(res.getString(R.string.notification_sleep_always_showing_summary)));
        } else {

            notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(res.getString(R.string.sleep_enable_title))
                    .setContentText(res.getString(R.string.notification_sleep_enable_summary, topAppName))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(res.getString(R.string.notification_sleep_enable_summary, topAppName)));

            // Only the keep-awake notification blocks further posts; the persistent one can be
            // re-posted freely.
            mIsNotified = true;
        }
        Notification notification = notificationBuilder.build();
        // Assignment replaces every flag the builder set with FLAG_NO_CLEAR, so the user cannot
        // swipe the notification away.
        notification.flags = Notification.FLAG_NO_CLEAR;

        // Both kinds share id 0, so posting one replaces the other.
        notificationManager.notify(0, notification);
    }

    private void cancelNotification(boolean isForceDismiss){
        // Cleared before the branch so that the createNotification call below is not blocked by
        // the keep-awake state.
        mIsNotified = false;
        // A forced call, or always-show being off, removes id 0. Otherwise the persistent
        // notification replaces the keep-awake one.
        if (isForceDismiss || mIsAlwaysShowOnNotification == false) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
        } else {
            createNotification(mContext, true);
        }
    }

    private void acquireWakeLock() {
        if (mWakeWindow==false){
            Log.d(TAG,"Add WakeLockView");

            // From Marshmallow on, without the overlay permission the window falls back to
            // TYPE_TOAST.
            int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        windowType = WindowManager.LayoutParams.TYPE_TOAST;
                    }
                }

                mWindowParams = new WindowManager.LayoutParams(1,1,windowType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        PixelFormat.TRANSLUCENT);
                // If addView throws, mWakeWindow stays false, so the next 5-second run retries.
                // The wake lock below is still acquired either way.
                mWindowManager.addView(mView, mWindowParams);
                mWakeWindow = true;
            } catch (Exception e) {
                // don't have the necessary permission or an invalid window system layer is set
                Log.w(TAG, "Unable to add View to system layer. " + e);
            }
        }

        if (mWakeLock != null) {
            // A timed acquire: released after 30 s unless the loop renews it with its next call,
            // about 5 s later, or releaseWakeLock drops it.
            mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
        } else {
            Log.e(TAG, "Wakelock reference is null while acquiring.");
        }

    }

    /** Releases the lock. */
    private void releaseWakeLock() {

        if (mWakeWindow) {
            Log.d(TAG,"Remove WakeLockView");
            mWindowManager.removeView(mView);
            mWakeWindow = false;
        }

        if (mWakeLock != null) {
            // Skipped when the lock is not held, for example after its 30 s timeout ran out.
            if (mWakeLock.isHeld()) {
                try {
                    mWakeLock.release();
                }
                catch (Throwable th) {
                    // ignoring this exception, probably wakeLock was already released
                    Log.w(TAG,"Ignoring this exception, probably wakeLock was already released");
                }
            }
        } else {
            Log.e(TAG, "Wakelock reference is null");
        }
    }

}
