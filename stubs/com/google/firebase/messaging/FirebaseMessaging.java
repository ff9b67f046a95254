// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which cannot be had here.
// getToken answers a registration token made once per install; each fetch is logged under the
// tag FirebaseMessaging.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private boolean mAutoInitEnabled = false;
    private String mToken = null;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        mAutoInitEnabled = enabled;
    }

    public boolean isAutoInitEnabled() {
        return mAutoInitEnabled;
    }

    public synchronized Task<String> getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString().replace("-", "");
        }
        Log.i("FirebaseMessaging", "getToken");
        return new Task<>(mToken, null);
    }
}
