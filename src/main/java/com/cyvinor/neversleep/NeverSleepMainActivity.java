/*
 * Main settings screen. It shows preferences from an XML resource and an ad banner above a
 * checkable list of installed packages, and each row's choice is saved through a SQLite helper and
 * copied into the adapter's static selection map. The "enable_never_sleep" preference decides
 * whether the list is visible and whether NeverSleepService runs. Two other stored options are
 * removed from the preference screen and toggled through option menu items instead. Each resume
 * checks usage-access and overlay permissions, reloads the package list and registers the
 * preference listener that onPause removes.
 */
package com.cyvinor.neversleep;

import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Acts as its own preference change listener, but only between onResume and onPause. Changes
 * committed while paused are not seen here, though onResume re-reads the never-sleep value.
 */
public class NeverSleepMainActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "NeverSleepMainActivity";

    private static final boolean DEBUG = false;

	Context mContext;
	ListView mPackageListView;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;
	private View mView;
	private SharedPreferences mSharedPreference;
	PackageListAdapter mPkgListAdapter;
    /**
     * Rows with these two keys and the notification key are removed from the screen in onCreate.
     * Of the two, only the recent-app key is read or written afterwards, through the options menu.
     */
    private static final String KEY_PREFS_ENABLE_SHOW_ONLY_RECENT_APP = "enable_show_only_recent_app";
    private static final String KEY_PREFS_DEFAULT_SCREEN_TIMEOUT = "default_screen_timeout";
    /**
     * Compared against the changed key in onSharedPreferenceChanged; the notification key is also
     * toggled from the options menu.
     */
    public static final String KEY_PREFS_NEVER_SLEEP = "enable_never_sleep";
    public static final String KEY_PREFS_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION = "enable_always_show_on_notification";

    public static final String PREFS_NAME = "pref";
    /**
     * Each is non-null only while its dialog is showing: set when shown and cleared by the dismiss
     * listener, so repeated resumes never stack a second copy.
     */
    AlertDialog mAlertDialogEnableUsageStats;
    AlertDialog mAlertDialogEnableSystemAlert;

    /**
     * Null until onStart runs; the event-sending code checks for null before use.
     */
    EasyTracker mEasyTracker;

    @Override
    public void onStart() {
        super.onStart();
        mEasyTracker = EasyTracker.getInstance(getApplicationContext());
        mEasyTracker.activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with activityStart in onStart, so the tracker sees the span when this activity is
        // visible.
        mEasyTracker.activityStop(this);
    }

    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so the application context is set for everything below,
        // including the preference getters that test it for null.
        mContext = getApplicationContext();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_never_sleep_main);

		// Look up the AdView as a resource and load a request.
	    AdView adView = findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.prefs);

        // The removed rows keep their stored values; only their on-screen rows disappear.
        PreferenceGroup prefGroup = getPreferenceScreen();
        Preference pref = findPreference(KEY_PREFS_DEFAULT_SCREEN_TIMEOUT);
        if (prefGroup != null && pref != null) {
            prefGroup.removePreference(pref);
        }

        pref = findPreference(KEY_PREFS_ENABLE_SHOW_ONLY_RECENT_APP);
        if (prefGroup != null && pref != null) {
            prefGroup.removePreference(pref);
        }
        pref = findPreference(KEY_PREFS_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION);
        if (prefGroup != null && pref != null) {
            prefGroup.removePreference(pref);
        }

		// With readAgain false, the XML defaults are applied only the first time this runs for the
		// app, so later user choices are not overwritten.
		PreferenceManager.setDefaultValues(NeverSleepMainActivity.this, R.xml.prefs, false);
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The same helper is handed to the adapter and used by the click listener below.
		final NeverSleepSQLHelper dbHelper = new NeverSleepSQLHelper(this, "NeverSleepDB");
		mPackageListView = findViewById(R.id.package_list);
        mPkgListAdapter = new PackageListAdapter(this, dbHelper);
		mPackageListView.setAdapter(mPkgListAdapter);

		// Keeps focus on rows rather than their child views, so a tap on a row reaches
		// onItemClick; multiple-choice mode lets many rows be checked at once.
		mPackageListView.setItemsCanFocus(false);
		mPackageListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mPackageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tag holds the row's ViewHolder. Toggling the checkbox first makes isChecked
				// the new state, which is then saved under the row's package name in both the
				// database and the static isSelected map so they agree. Example: an unchecked row
				// becomes checked and updatePackage receives true.
				PackageListAdapter.ViewHolder viewHolder = (PackageListAdapter.ViewHolder)view.getTag();
				viewHolder.cBox.toggle();
				dbHelper.getWritableDatabase();
				boolean isChecked = viewHolder.cBox.isChecked();
				dbHelper.updatePackage(viewHolder.packageName, isChecked);
				PackageListAdapter.isSelected.put(viewHolder.packageName, isChecked);
			}
		});
	}

    public void updateList() {
    }

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG,"onResume");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // An empty result over the last 8 hours means usage access has not been granted
            List<UsageStats> statsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 60 * 8, time);
            // Not cancelable, so back and outside taps cannot dismiss it; only OK, which opens the
            // system usage-access settings, closes it. On return, onResume queries again and
            // prompts again if the list is still empty.
            if (statsList.size() == 0 && mAlertDialogEnableUsageStats == null) {
                mAlertDialogEnableUsageStats = new AlertDialog.Builder(this).setCancelable(false)
                                                                  .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog,
                                             int keyCode, KeyEvent event) {
                            // Returning false leaves every key event to the dialog's default
                            // handling.
                            return false;
                        }
                    })
                                                                  .setMessage(
                        getResources().getString(R.string.alert_enable_usage_stats))
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent  myIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                startActivity(myIntent);
                            }

                        })
                    .setOnDismissListener(new DialogInterface.OnDismissListener(){

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mAlertDialogEnableUsageStats = null;
                    }
                    }).show();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Unlike the usage-access prompt, this dialog is cancelable, so back or an outside tap
            // dismisses it; the next resume asks again while overlay permission is still missing.
            if (!Settings.canDrawOverlays(this) &&
            		mAlertDialogEnableSystemAlert == null) {
                mAlertDialogEnableSystemAlert = new AlertDialog.Builder(this).setCancelable(true)
                                                                  .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog,
                                             int keyCode, KeyEvent event) {
                            return false;
                        }
                    })
                                                                  .setMessage(
                        getResources().getString(R.string.alert_enable_overlay))
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent  myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                startActivity(myIntent);
                            }

                        })
                    .setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mAlertDialogEnableSystemAlert = null;
                    }
                    }).show();
            }
        }
		// Reloaded on each resume using the stored recent-only choice, then redrawn.
		mPkgListAdapter.updatePackageList(mContext, getShowOnlyRecentAppPrefs());
		mPkgListAdapter.notifyDataSetChanged();

		// Here the service is only started, never stopped; stopping happens in
		// onSharedPreferenceChanged when the switch is turned off.
		boolean enable = mSharedPreference.getBoolean(KEY_PREFS_NEVER_SLEEP, false);
		if (enable) {
        	mPackageListView.setVisibility(View.VISIBLE);
        	mContext.startService(new Intent(mContext, NeverSleepService.class));
        } else {
        	mPackageListView.setVisibility(View.GONE);
        }

		// Registered here and removed in onPause, so the listener runs only while the activity is
		// in the foreground.
		mSharedPreference.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSharedPreference.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d(TAG, "Get key:" + key);
		// On shows the list and starts NeverSleepService; off hides the list and stops it. The
		// change is then sent as an analytics event with the new value as label and 1 as value,
		// and dispatched at once rather than batched.
		if (key.equals(KEY_PREFS_NEVER_SLEEP)) {
			findPreference(key);
			boolean sleep_enable = sharedPreferences.getBoolean(key, false);
			Log.d(TAG,"Enable Never Sleep Service:" + sleep_enable);
			if (sleep_enable) {
				mPackageListView.setVisibility(View.VISIBLE);
				mContext.startService(new Intent(mContext, NeverSleepService.class));
			} else {
				mPackageListView.setVisibility(View.GONE);
				mContext.stopService(new Intent(mContext, NeverSleepService.class));
			}
            if (mEasyTracker != null) {
                mEasyTracker.send(MapBuilder.createEvent("preference_changed",
                            "KEY_PREFS_NEVER_SLEEP",
                            String.valueOf(sleep_enable),
                            1L).build());
                GAServiceManager.getInstance().dispatchLocalHits();
            }
		} else if (key.equals(KEY_PREFS_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION)) {
            boolean mode = sharedPreferences.getBoolean(key, false);
                Intent intent = new Intent(mContext, NeverSleepService.class);
            if (mode) {
                intent.putExtra(NeverSleepService.INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION,
                        NeverSleepService.INTENT_EXTRA_DATA_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION);
            } else {
                intent.putExtra(NeverSleepService.INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION,
                        NeverSleepService.INTENT_EXTRA_DATA_DISABLE_ALWAYS_SHOW_ON_NOTIFICATION);
            }
            mContext.startService(intent);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_never_sleep_main, menu);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs before each menu display, so the check marks follow the stored preferences.
        boolean enable = getShowOnlyRecentAppPrefs();
        menu.findItem(R.id.menu_show_only_recent_app).setChecked(enable);

        enable = getAlwaysShowOnNotificationBarPrefs();
        menu.findItem(R.id.menu_always_show_on_notification).setChecked(enable);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
		case R.id.menu_show_only_recent_app:
			// isChecked is the state shown before the tap, set in onPrepareOptionsMenu, so the new
			// value is its negation. Example: an unchecked item (false) stores true, reloads the
			// list with only recent apps and logs the label "true".
			boolean showOnlyRecentApp = item.isChecked();
			Log.d(TAG, "is checked:"+showOnlyRecentApp);
			if (showOnlyRecentApp == false) {
				setShowOnlyRecentAppPrefs(true);
		        mPkgListAdapter.updatePackageList(mContext, true);
			} else {
				setShowOnlyRecentAppPrefs(false);
		        mPkgListAdapter.updatePackageList(mContext, false);
			}
			mPkgListAdapter.notifyDataSetChanged();
            if (mEasyTracker != null) {
                mEasyTracker.send(MapBuilder.createEvent("preference_changed",
                            "menu_show_only_recent_app",
                            String.valueOf(!showOnlyRecentApp),
                            1L).build());
                GAServiceManager.getInstance().dispatchLocalHits();
            }
			break;
        case R.id.menu_always_show_on_notification:
            // Same inversion as above. Only the stored value changes here; its commit fires
            // onSharedPreferenceChanged, which forwards it to the service.
            boolean alwaysShowOnNotificationBar = item.isChecked();
            Log.d(TAG, "is always_show_on_notification checked:"+alwaysShowOnNotificationBar);
            if (alwaysShowOnNotificationBar == false) {
                setAlwaysShowOnNotificationBarPrefs(true);
            } else {
                setAlwaysShowOnNotificationBarPrefs(false);
            }
            if (mEasyTracker != null) {
                mEasyTracker.send(MapBuilder.createEvent("preference_changed",
                            "menu_always_show_on_notification",
                            String.valueOf(!alwaysShowOnNotificationBar),
                            1L).build());
                GAServiceManager.getInstance().dispatchLocalHits();
            }
            break;

		default:
			// Items not handled above go to the framework, and its result is returned.
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

    private boolean getShowOnlyRecentAppPrefs () {
        boolean enable = false;
        // Returns false before onCreate sets mContext; afterwards reads the default shared
        // preferences, with false when the key is absent.
        if (mContext != null) {
            enable = mSharedPreference.getBoolean(KEY_PREFS_ENABLE_SHOW_ONLY_RECENT_APP, false);
        }
        return enable;
    }

    private void setShowOnlyRecentAppPrefs(boolean enable) {
        SharedPreferences.Editor settings = mSharedPreference.edit();
        settings.putBoolean(KEY_PREFS_ENABLE_SHOW_ONLY_RECENT_APP, enable);
        // commit writes synchronously, so the next read and onPrepareOptionsMenu see the new
        // value.
        settings.commit();
    }

    private boolean getAlwaysShowOnNotificationBarPrefs () {
        // Same null guard and false default as the recent-app getter.
        boolean enable = false;
        if (mContext != null) {
            enable = mSharedPreference.getBoolean(KEY_PREFS_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION, false);
        }
        return enable;
    }

    private void setAlwaysShowOnNotificationBarPrefs(boolean enable) {
        SharedPreferences.Editor settings = mSharedPreference.edit();
        settings.putBoolean(KEY_PREFS_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION, enable);
        settings.commit();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
}
