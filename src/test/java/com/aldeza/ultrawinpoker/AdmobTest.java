/*
 * Robolectric tests of the ad controller, driven through the script bridge. Starting the activity
 * gathers consent and initialises the ads SDK, script_initialized triggers the first
 * rewarded-video load, and play_ad answers on native_ad_play_result. The tests check that one load
 * or play runs at a time and that calls made before the SDK is up or while paused are dropped.
 * They also check which ret_id and ret_str each outcome produces.
 */
package com.aldeza.ultrawinpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.JsbBridge;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdmobTest extends AppTestBase {
    /**
     * Play request for ad type 1, the only type the controller loads. playResult checks that
     * ad_type and ad_key come back unchanged in the reply.
     */
    private static final String PLAY = "{\"ad_type\":1,\"ad_key\":7}";

    /**
     * Checks only the most recent play reply, so earlier replies in the same test do not affect
     * it.
     */
    private void playResult(int retId, String retStr) throws Exception {
        JSONObject result = lastReply("native_ad_play_result");
        assertEquals(retId, result.getInt("ret_id"));
        assertEquals(retStr, result.getString("ret_str"));
        assertEquals(1, result.getInt("ad_type"));
        assertEquals(7, result.getInt("ad_key"));
    }

    @Test
    public void startObtainsConsentThenInitialisesMobileAdsOnce() {
        start();
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
                UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
        assertEquals(1, ShadowLog.getLogsForTag("MobileAds").size());
        assertTrue(AdmobCtrl.ins().mIsAdsInitialized);

        // A second initSDK after start must not initialise again, so the MobileAds log count stays
        // at one.
        AdmobCtrl.ins().initSDK();
        idle();
        assertEquals(1, ShadowLog.getLogsForTag("MobileAds").size());
    }

    @Test
    public void scriptInitializedLoadsTheFirstAd() throws Exception {
        start();
        send("script_initialized", "{}");
        JSONObject result = lastReply("native_ad_load_result");
        assertEquals("{\"ret_id\":0,\"ret_str\":\"\",\"ad_type\":1}", result.toString());
    }

    @Test
    public void scriptReadyBeforeTheSdkLoadsOnceTheSdkIsUp() throws Exception {
        // Called before start, while the SDK is not up. The load is deferred rather than lost and
        // happens once start initialises the SDK.
        AdmobCtrl.ins().onScriptInitialized();
        assertEquals(0, replies("native_ad_load_result").size());
        start();
        assertEquals(1, replies("native_ad_load_result").size());
    }

    @Test
    public void loadAdRunsOneLoadAtATimeAndOnlyForVideo() throws Exception {
        start();
        // The two raw callByScript calls run without idling in between, so the second arrives
        // while the first load is pending and is dropped. Ad type 2 is rejected with a log line,
        // which leaves exactly one load reply.
        JsbBridge.callByScript("load_ad", "{\"ad_type\":1}");
        JsbBridge.callByScript("load_ad", "{\"ad_type\":1}");
        send("load_ad", "{\"ad_type\":2}");
        assertEquals(1, replies("native_ad_load_result").size());
        assertTrue(logged("unknown adType 2"));
    }

    @Test
    public void loadAdBeforeTheSdkIsUpDoesNothing() throws Exception {
        AdmobCtrl.ins().loadAd(AdmobCtrl.ADTYPE_ADMOB_VIDEO);
        idle();
        assertEquals(0, replies("native_ad_load_result").size());
    }

    @Test
    public void playAdRewardsThenLoadsTheNext() throws Exception {
        start();
        send("script_initialized", "{}");
        send("play_ad", PLAY);
        playResult(0, "succ");
        assertEquals(2, replies("native_ad_load_result").size());
    }

    @Test
    public void secondPlayWhileOneShowsIsRefused() throws Exception {
        start();
        send("script_initialized", "{}");
        // Both plays are queued before the looper runs. The first reply in order is therefore the
        // refusal of the second play (-999), and the last reply is the first play's success.
        JsbBridge.callByScript("play_ad", PLAY);
        JsbBridge.callByScript("play_ad", PLAY);
        idle();
        assertEquals(-999, replies("native_ad_play_result").get(0).getInt("ret_id"));
        assertEquals("ads is playing", replies("native_ad_play_result").get(0).getString("ret_str"));
        playResult(0, "succ");
    }

    @Test
    public void playWithoutALoadedAdSendsNothingAndFreesTheSlot() throws Exception {
        start();
        // With no ad loaded the play sends nothing. The next play after a load still succeeds,
        // which shows the failed attempt released the playing slot.
        send("play_ad", PLAY);
        assertEquals(0, replies("native_ad_play_result").size());
        send("load_ad", "{\"ad_type\":1}");
        send("play_ad", PLAY);
        playResult(0, "succ");
    }

    @Test
    public void failedShowAnswersMinusOneAndClosedEarlyAnswersSkipped() throws Exception {
        start();
        send("script_initialized", "{}");
        // Advancing the main looper's clock by 61 minutes makes the loaded ad fail when shown,
        // which answers -1. The next ad is then closed early and answers -2 with skiped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        send("play_ad", PLAY);
        playResult(-1, "play failed");

        RewardedAd.userClosesNextAdEarly();
        send("play_ad", PLAY);
        playResult(-2, "skiped");
    }

    @Test
    public void pauseRefusesLoadsAndPlaysUntilResume() throws Exception {
        start();
        // Each phase checks that a call made while paused produces no reply. The load made between
        // resume and pause is the ad the final play uses.
        controller.pause();
        send("load_ad", "{\"ad_type\":1}");
        assertEquals(0, replies("native_ad_load_result").size());

        controller.resume();
        send("load_ad", "{\"ad_type\":1}");
        controller.pause();
        send("play_ad", PLAY);
        assertEquals(0, replies("native_ad_play_result").size());

        controller.resume();
        send("play_ad", PLAY);
        playResult(0, "succ");
    }
}
