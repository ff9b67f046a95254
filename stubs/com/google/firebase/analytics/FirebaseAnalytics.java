// Stand-in for Firebase Analytics (com.google.firebase.analytics), which cannot be had here.
// While collection is on, each logged event is recorded as a log line under the tag
// FirebaseAnalytics, which a run can read; while it is off, events are dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private boolean mCollectionEnabled = false;

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (!mCollectionEnabled) {
            return;
        }
        StringBuilder line = new StringBuilder("event ").append(name);
        for (String key : params.keySet()) {
            line.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", line.toString());
    }
}
