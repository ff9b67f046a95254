// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which cannot be had here.
// A load always fills, on the main looper. A show plays on the main looper: shown, reward
// earned, dismissed. The user's part: userClosesNextAdEarly makes the next ad close before the
// reward. An ad shows once, and not after it has expired (an hour after its load).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static final long EXPIRY_MILLIS = 60 * 60 * 1000;
    private static boolean sUserClosesNextAdEarly = false;

    private final long mLoadedAt = SystemClock.elapsedRealtime();
    private boolean mShown = false;
    private FullScreenContentCallback mCallback;

    public static void userClosesNextAdEarly() {
        sUserClosesNextAdEarly = true;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mShown || SystemClock.elapsedRealtime() - mLoadedAt > EXPIRY_MILLIS) {
                mCallback.onAdFailedToShowFullScreenContent(new AdError(mShown ? "ad already shown" : "ad expired"));
                return;
            }
            mShown = true;
            boolean closesEarly = sUserClosesNextAdEarly;
            sUserClosesNextAdEarly = false;
            mCallback.onAdShowedFullScreenContent();
            if (!closesEarly) {
                listener.onUserEarnedReward(new RewardItem());
            }
            mCallback.onAdDismissedFullScreenContent();
        });
    }
}
