/*
 * Manages rewarded video ads for a Cocos game: it gathers user consent through the User Messaging
 * Platform, starts the Mobile Ads SDK, preloads one rewarded ad, shows it on request and reports
 * load and play outcomes to script through JsbBridge. Init starts the consent update, and each
 * consent callback path ends in initSDK, which runs its body once. The first preload waits until
 * both SDK initialization has finished and the script has reported ready, and is skipped while the
 * activity is paused. playAd uses mAdType as a busy marker and keeps adKey so the full-screen
 * callbacks can echo it back, and after each dismissal or show failure the ad is dropped and a new
 * one is loaded.
 */
package com.aldeza.ultrawinpoker;

import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridge;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class AdmobCtrl {

    // 单例
    public static AdmobCtrl instance = null;
    /**
     * Lazily creates the shared controller on the first call; synchronized so concurrent first
     * calls cannot create two instances.
     */
    public static synchronized AdmobCtrl ins() {
        try {
            if (instance == null) {
                instance = new AdmobCtrl();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return instance;
    }

    /**
     * The only ad type loadAd and playAd act on; 0 is kept free because mAdType uses it to mean no
     * ad is playing.
     */
    public final static int ADTYPE_ADMOB_VIDEO = 1;


    // 全局变量
    public AppActivity mActivity = null;
    /**
     * Type and caller key of the ad being shown; both are 0 when idle, and a nonzero type makes
     * playAd reject overlapping requests.
     */
    int mAdType = 0;
    int mAdKey = 0;
    /**
     * Set before MobileAds.initialize is called, so the several consent callbacks that call
     * initSDK start the SDK only once.
     */
    boolean _mIsInitSDK = false;
    boolean mIsInBackground = false;
    /**
     * Readiness flags: whichever of the SDK init callback or onScriptInitialized runs second
     * triggers the first preload.
     */
    boolean mIsAdsInitialized = false;
    boolean mIsScriptInit = false;
    /**
     * Keeps overlapping load requests from starting; cleared in both load callbacks.
     */
    boolean mIsLoadingVideo = false;
    /**
     * Set by the reward listener and read on dismissal to choose between a success and a skipped
     * result.
     */
    boolean mIsRewardedVideoFinish = false;

    /**
     * The preloaded ad; null when none is ready, after a show failure and after each dismissal.
     */
    private RewardedAd mRewardedVideo = null;

    private static final String REWARDED_VDIEO_ID = "YOUR_REWARDED_AD_UNIT_ID";

    /**
     * Must run before the other methods, since every SDK call here uses mActivity.
     */
    public void Init(AppActivity activity){

        mActivity = activity;


        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // 更新同意信息状态
        ConsentInformation consentInfo = UserMessagingPlatform.getConsentInformation(mActivity);
        consentInfo.requestConsentInfoUpdate(
                mActivity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // 调用该部分意味着需要弹窗
                        if (consentInfo.isConsentFormAvailable()) {
                            loadForm();
                        }
                        else {
                            initSDK();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        initSDK();
                    }
                });
    }


    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(
                mActivity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        final ConsentInformation consentInfo =
                                UserMessagingPlatform.getConsentInformation(mActivity);
                        // Statuses other than REQUIRED skip the form and go straight to SDK
                        // initialization.
                        if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    mActivity,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            // Handle dismissal by reloading form.
                                            // 设置媒体中介的同意弹窗
                                            if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                                initMediationGDPR();
                                            }
                                            // 初始化
                                            initSDK();
                                            loadForm();
                                        }
                                    }
                            );

                        }
                        else{
                            initSDK();
                        }

                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError loadError) {
                        initSDK();
                    }
                }
        );
    }

    public void initMediationGDPR(){

    }

    public void initSDK(){
        if (_mIsInitSDK) {
            return;
        }
        _mIsInitSDK = true;

        MobileAds.initialize(mActivity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                mIsAdsInitialized = true;
                Log.i("hgkscmj",  "AdmobCtrl initialized, mIsInBackground = " + mIsInBackground + ",mIsScriptInit = " + mIsScriptInit);
                // If the app is paused at this moment no preload starts here; a later
                // onScriptInitialized, loadAd or finished ad can start one.
                if (!mIsInBackground && mIsScriptInit) {
                    loadRewardedAd();
                }
            }
        });

    }


    public void onResume(){
        mIsInBackground = false;
    }

    public void onPause(){
        mIsInBackground = true;
    }

    public void onScriptInitialized() {
        mIsScriptInit = true;
        if (!mIsInBackground && mIsAdsInitialized) {
            loadRewardedAd();
        }
    }


    public void loadAd(int adType) {
        // Requests before initialization or while paused are dropped silently, and unknown types
        // are only logged.
        if (!mIsAdsInitialized) {
            return;
        }
        if (mIsInBackground) {
            return;
        }
        switch (adType) {
            case ADTYPE_ADMOB_VIDEO:
                loadRewardedAd();
                break;
            default:
                Log.e("mio_uwpoker", "AdmobCtrl loadAd unknown adType " + adType);
                break;
        }
    }


    /**
     * Example: playAd(1, 7) stores type 1 and key 7 and shows the ad; on dismissal after a reward
     * the script gets ret_id 0 "succ" with ad_type 1 and ad_key 7. A call arriving meanwhile gets
     * -999 with its own type and key, and the current state stays as it is.
     */
    public void playAd(int adType, int adKey) {
        if (!mIsAdsInitialized) {
            return;
        }
        if (mIsInBackground) {
            return;
        }
        if (mAdType != 0) {
            jsbToScriptAdPlayResult(-999, "ads is playing", adType, adKey);
            return;
        }
        mAdType = adType;
        mAdKey = adKey;

        switch (adType) {
        case ADTYPE_ADMOB_VIDEO:
            if (mRewardedVideo != null) {
                // The callbacks are attached to the ad object delivered by the latest load, just
                // before it is shown.
                mRewardedVideo.setFullScreenContentCallback(new FullScreenCallback());
                mRewardedVideo.show(mActivity, new RewardListener());
            } else {
                // 没有可播放的广告，释放播放状态
                mAdType = 0;
                mAdKey = 0;
            }
            break;
        default:
            Log.e("mio_uwpoker", "AdmobCtrl playAd unknown adType " + adType);
            mAdType = 0;
            mAdKey = 0;
        }
    }


    void closeAd(int adType) {

    }


    public void loadRewardedAd() {
        Log.i("mio_uwpoker",  "AdmobCtrl load rewareded video ad");
        if (mIsLoadingVideo) {
            return;
        }
        mIsLoadingVideo = true;

        AdRequest adRequest = new AdRequest.Builder().build();
        // The application context is used for loading, while showing uses the activity.
        RewardedAd.load(mActivity.getApplicationContext(), REWARDED_VDIEO_ID, adRequest, new AdLoadCallback());
    }

    private class AdLoadCallback extends RewardedAdLoadCallback {
        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            Log.i("mio_uwpoker", "video onAdLoaded");
            // Clearing the flag lets later loads run; the script is told of a load only on
            // success, with ret_id 0.
            mIsLoadingVideo = false;
            mRewardedVideo = rewardedAd;
            jsbToScriptAdLoadResult(0, "", ADTYPE_ADMOB_VIDEO);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            Log.i("mio_uwpoker", "video onAdLoadFailed, " + adError.getMessage());
            // A failed load is not reported to script, and no retry starts until something calls
            // loadRewardedAd again.
            mIsLoadingVideo = false;
            mRewardedVideo = null;
        }
    }

    private class RewardListener implements  OnUserEarnedRewardListener {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            Log.d("mio_uwpoker", "video The user earned the reward.");
            // 标记广告播放完毕，在广告关闭事件中发送消息
            mIsRewardedVideoFinish = true;
        }
    }

    private class FullScreenCallback  extends FullScreenContentCallback {
        @Override
        public void onAdShowedFullScreenContent() {
            Log.d("mio_uwpoker", "video Ad was shown.");
            // Reset when the ad appears, so a reward flag left from an earlier ad cannot count for
            // this one.
            mIsRewardedVideoFinish = false;
        }
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when ad fails to show.
            Log.d("mio_uwpoker", "video Ad failed to show.");
            mRewardedVideo = null;
            mIsRewardedVideoFinish = false;
            // The result is sent before mAdType and mAdKey are cleared because their current
            // values are passed in; a new ad is then requested.
            jsbToScriptAdPlayResult(-1, "play failed", mAdType, mAdKey);
            mAdType = 0;
            mAdKey = 0;
            loadRewardedAd();
        }
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when ad is dismissed.
            Log.d("mio_uwpoker", "video Ad was dismissed.");
            if (mIsRewardedVideoFinish) {
                jsbToScriptAdPlayResult(0, "succ", mAdType, mAdKey);
            }
            else {
                jsbToScriptAdPlayResult(-2, "skiped", mAdType, mAdKey);
            }
            mIsRewardedVideoFinish = false;
            // The type and key were already passed as arguments and captured by the queued
            // Runnable, so clearing them here does not change the message sent.
            mAdType = 0;
            mAdKey = 0;
            mRewardedVideo = null;
            loadRewardedAd();
        }
    }

    public void jsbToScriptAdLoadResult(final int retId, final String retStr, final int adType) {
        // run on the Cocos thread.
        CocosHelper.runOnGameThreadAtForeground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject argJson = new JSONObject();
                    argJson.put("ret_id", retId);
                    argJson.put("ret_str", retStr);
                    argJson.put("ad_type", adType);
                    JsbBridge.sendToScript("native_ad_load_result", argJson.toString());
                } catch (JSONException ex) {
                    Log.e("mio_uwpoker", "jsbToScriptAdLoadResult Json Exception: " + ex.getLocalizedMessage());
                }
            }
        });
    }


    /**
     * Sends native_ad_play_result with ad_key added; ret_id is 0 for success, -1 for a show
     * failure, -2 for dismissal without a reward and -999 when an ad is already playing.
     */
    public void jsbToScriptAdPlayResult(final int retId, final String retStr, final int adType, final int adKey) {
        // Run on the Cocos thread.
        CocosHelper.runOnGameThreadAtForeground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject argJson = new JSONObject();
                    argJson.put("ret_id", retId);
                    argJson.put("ret_str", retStr);
                    argJson.put("ad_type", adType);
                    argJson.put("ad_key", adKey);
                    JsbBridge.sendToScript("native_ad_play_result", argJson.toString());
                } catch (JSONException ex) {
                    Log.e("mio_uwpoker", "jsbToScriptAdPlayResult Json Exception: " + ex.getLocalizedMessage());
                }
            }
        });
    }
}
