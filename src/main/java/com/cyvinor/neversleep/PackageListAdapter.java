/*
 * Builds checklist rows from a package-manager query for launcher activities, sorted by display
 * name. When asked, it narrows them to packages with usage stats from the last 24 hours.
 * updatePackageList fills both mApps and the static isSelected map from one read of the
 * neverSleepPkgList table, and getView expects every listed package to have an isSelected entry.
 * Positions in mApps are what getItem, getItemId and getView index by, and the shared map is
 * cleared on each rebuild, so its contents follow the latest list.
 */
package com.cyvinor.neversleep;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of the installed apps that have a launcher activity, each checked when its package is in
 * the neverSleepPkgList table.
 */
public class PackageListAdapter extends BaseAdapter {
    /** Package name to checked state, shared with the activity's item click handler. */
    public static HashMap<String, Boolean> isSelected = new HashMap<String, Boolean>();

    private final LayoutInflater mInflater;
    private final NeverSleepSQLHelper mDBHelper;
    /**
     * Rows in display-name order, one per package, replaced wholesale by updatePackageList.
     */
    private final List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
    private final PackageManager mPackageManager;

    /**
     * Cached child views of one inflated row, stored as the row's tag so a recycled row skips
     * findViewById; packageName is rewritten on every bind.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView label;
        public CheckBox cBox;
        public String packageName;
    }

    public PackageListAdapter(Context context, NeverSleepSQLHelper dbHelper) {
        mInflater = LayoutInflater.from(context);
        mDBHelper = dbHelper;
        mPackageManager = context.getPackageManager();
    }

    /** Rebuilds the rows; with showOnlyRecentApp only apps used in the last day are kept. */
    public void updatePackageList(Context context, boolean showOnlyRecentApp) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = mPackageManager.queryIntentActivities(launcherIntent, 0);
        // DisplayNameComparator orders by loaded label, so for example Maps comes before Never
        // Sleep, which comes before Reader.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(mPackageManager));

        Set<String> recentApps = null;
        // On SDKs below Lollipop, or with the filter off, recentApps stays null and the check
        // below lets every package through.
        if (showOnlyRecentApp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            recentApps = new HashSet<String>();
            // The window runs from 86,400,000 ms (1000*60*60*24, which still fits in an int)
            // before now up to now, and every package with a daily bucket returned for it counts
            // as recent.
            for (UsageStats stats : usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 60 * 24, time)) {
                recentApps.add(stats.getPackageName());
            }
        }

        // Reading every stored name into a set once keeps the per-row check below a hash lookup
        // instead of one query per app.
        Set<String> checkedApps = new HashSet<String>();
        Cursor cursor = mDBHelper.getReadableDatabase().query(NeverSleepSQLHelper.TABLE_PKG_LIST,
                new String[] { NeverSleepSQLHelper.COLUMN_PACKAGE_NAME }, null, null, null, null, null);
        while (cursor.moveToNext()) {
            checkedApps.add(cursor.getString(0));
        }
        cursor.close();

        mApps.clear();
        // isSelected is static and shared, so clearing it here drops the states of packages that
        // no longer appear.
        isSelected.clear();
        for (ResolveInfo app : apps) {
            String packageName = app.activityInfo.packageName;
            // A package with several launcher activities is listed once, at its first activity in
            // sort order; with the recent filter on, packages without recent use are skipped.
            if (isSelected.containsKey(packageName) || (recentApps != null && !recentApps.contains(packageName))) {
                continue;
            }
            mApps.add(app);
            // The initial check state comes from the table, so a row starts checked exactly when
            // its package is stored.
            isSelected.put(packageName, checkedApps.contains(packageName));
        }
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when a rebuild adds or drops apps.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a ViewHolder tag; otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.package_list_item, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.package_icon);
            holder.label = convertView.findViewById(R.id.package_label);
            holder.cBox = convertView.findViewById(R.id.package_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ResolveInfo app = mApps.get(position);
        holder.packageName = app.activityInfo.packageName;
        holder.icon.setImageDrawable(app.loadIcon(mPackageManager));
        holder.label.setText(app.loadLabel(mPackageManager));
        // The check state is read from isSelected, not the database, so it shows whatever the
        // shared map holds for this package at bind time.
        holder.cBox.setChecked(isSelected.get(holder.packageName));
        return convertView;
    }
}
