// Stand-in for Google Analytics v3's GAServiceManager, which no registry here serves: it holds the
// queued hits and, on dispatch, hands each on to the log and empties the queue.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GAServiceManager {
    private static final String TAG = "GAServiceManager";
    private static final GAServiceManager sInstance = new GAServiceManager();
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    public static GAServiceManager getInstance() {
        return sInstance;
    }

    synchronized void queueHit(Map<String, String> hit) {
        mHits.add(hit);
    }

    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : mHits) {
            Log.i(TAG, "dispatch " + hit);
        }
        mHits.clear();
    }
}
