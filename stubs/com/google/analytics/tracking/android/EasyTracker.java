// Stand-in for Google Analytics v3's EasyTracker, which no registry here serves: it records the
// screen between activityStart and activityStop and queues each hit sent for GAServiceManager.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker {
    private static EasyTracker sInstance;
    private String mScreenName;

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        mScreenName = activity.getClass().getName();
    }

    public void activityStop(Activity activity) {
        mScreenName = null;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        GAServiceManager.getInstance().queueHit(hit);
    }
}
