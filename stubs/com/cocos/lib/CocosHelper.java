// Stand-in for the Cocos engine's CocosHelper. The main looper plays the engine's game thread,
// and the writable path is the app's files folder.
package com.cocos.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CocosHelper {
    private static Activity sActivity;

    static void init(Activity activity) {
        sActivity = activity;
    }

    public static void runOnGameThreadAtForeground(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static String getWritablePath() {
        return sActivity.getFilesDir().getAbsolutePath();
    }
}
