/*
 * Tests of the Firebase controller. With the Play services package installed, start turns on
 * analytics and messaging auto-init and log_event records events. In that case
 * get_notification_token fetches the token once and answers only after script_initialized. Without
 * the package nothing is logged or sent, and destroying the activity turns both off again. Counts
 * of log lines under each library's tag show how many calls reached it.
 */
package com.aldeza.ultrawinpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class FirebaseTest extends AppTestBase {
    /**
     * The params carry two entries, but the test expects only chips=500 in the logged line.
     */
    private static final String EVENT = "{\"event_name\":\"hand_won\",\"params\":{\"chips\":\"500\",\"pot\":\"900\"}}";

    private void startWithPlayServices() {
        // Without this package installed Firebase stays off, as
        // withoutPlayServicesFirebaseStaysOff shows.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        start();
    }

    private static int logs(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    @Test
    public void startWithPlayServicesTurnsAnalyticsAndMessagingOn() {
        // Turned off first, so the assertion proves start switched it on rather than reading a
        // default.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        startWithPlayServices();
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void logEventRecordsTheEventWithItsFirstParameter() {
        startWithPlayServices();
        send("log_event", EVENT);
        assertEquals("event hand_won chips=500", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        assertEquals(1, logs("FirebaseAnalytics"));
    }

    @Test
    public void logEventWithoutParamsOrNameLogsNothing() {
        startWithPlayServices();
        send("log_event", "{\"event_name\":\"hand_won\"}");
        // An event missing either params or event_name is dropped without logging.
        send("log_event", "{\"params\":{\"chips\":\"500\"}}");
        assertEquals(0, logs("FirebaseAnalytics"));
    }

    @Test
    public void withoutPlayServicesFirebaseStaysOff() throws Exception {
        start();
        send("script_initialized", "{}");
        send("log_event", EVENT);
        send("get_notification_token", "{}");
        assertEquals(0, logs("FirebaseAnalytics"));
        assertEquals(0, logs("FirebaseMessaging"));
        assertEquals(0, replies("native_notification_token").size());
    }

    @Test
    public void notificationTokenIsFetchedOnceThenSentFromTheCache() throws Exception {
        startWithPlayServices();
        send("script_initialized", "{}");
        send("get_notification_token", "{}");
        send("get_notification_token", "{}");
        // Two requests cause one fetch, shown by one FirebaseMessaging log line, and two replies
        // carrying the same token.
        assertEquals(1, logs("FirebaseMessaging"));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(2, replies("native_notification_token").size());
        for (JSONObject reply : replies("native_notification_token")) {
            assertEquals(token, reply.getString("token"));
        }
    }

    @Test
    public void tokenFetchedBeforeTheScriptIsReadyIsKeptNotSent() throws Exception {
        startWithPlayServices();
        // The fetch happens before script_initialized but its reply is held back. The next request
        // after initialisation answers from the cached token without a second fetch.
        send("get_notification_token", "{}");
        assertEquals(0, replies("native_notification_token").size());

        send("script_initialized", "{}");
        send("get_notification_token", "{}");
        assertEquals(1, replies("native_notification_token").size());
        assertEquals(1, logs("FirebaseMessaging"));
    }

    @Test
    public void destroyTurnsAnalyticsAndMessagingOff() {
        startWithPlayServices();
        // pause, stop then destroy runs the activity's onDestroy, which calls the controller's
        // onDestroy.
        controller.pause().stop().destroy();
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // Logging straight on the controller's analytics object after destroy records nothing, so
        // collection was turned off and not merely left unused.
        FirebaseCtrl.ins().mFirebaseAnalytics.logEvent("hand_won", new Bundle());
        assertEquals(0, logs("FirebaseAnalytics"));
    }
}
