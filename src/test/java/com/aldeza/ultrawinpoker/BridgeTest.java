/*
 * Tests of the general bridge messages: logging, version and device info, the app signature hash,
 * opening the store or a browser, crash reports and bad input. Each test sets what the device
 * reports through Robolectric's package manager and settings, then sends one script key. It checks
 * the reply under its native_ key, the intent started, or the log. The crash test points the app
 * at a local report server through a system property and clears the property afterwards.
 */
package com.aldeza.ultrawinpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import crashreport.CrashReportServer;

import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class BridgeTest extends AppTestBase {
    /**
     * Consumes the returned intent, so each call sees the next started activity or null.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Registers a handler activity in packageName for the intent, so package-manager queries for
     * it find one. Without this call nothing resolves.
     */
    private static void canOpen(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addResolveInfoForIntent(intent, info);
    }

    @Test
    public void nativeLogLogsTheString() {
        start();
        send("native_log", "{\"log_str\":\"dealt hand 42\"}");
        assertTrue(logged("dealt hand 42"));
    }

    @Test
    public void appVersionWithoutResVersionKeepsTheOldOneAndSendsNothing() throws Exception {
        start();
        send("get_appversion_info", "{\"res_version\":\"2.3.1\"}");
        // A call without res_version sends no reply and leaves the stored version at 2.3.1, so
        // only one reply is counted.
        send("get_appversion_info", "{}");
        assertEquals(1, replies("native_appversion_info").size());
        assertEquals("2.3.1", AndroidBridge.RES_VERSION);
    }

    @Test
    public void deviceIdIsTheAndroidId() throws Exception {
        // Robolectric's settings store returns this value as the device's Android ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        start();
        send("get_device_id", "{}");
        assertEquals("a1b2c3d4e5f60718", lastReply("native_device_id").getString("device_id"));
    }

    @Test
    public void fbAppSignIsThePaddedBase64Sha1OfTheCertificate() throws Exception {
        // Arbitrary bytes used as a certificate. The expected sign is computed here with the JDK's
        // SHA-1 and standard Base64 encoder, which pads its output.
        byte[] cert = {0x30, 0x0a, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.aldeza.ultrawinpoker");
        info.signatures = new Signature[]{new Signature(cert)};
        start();
        send("get_fb_app_sign", "{}");
        String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert));
        assertEquals(expected, lastReply("native_fb_app_sign").getString("sign"));
    }

    @Test
    public void fbAppSignWithoutCertificateIsEmpty() throws Exception {
        start();
        send("get_fb_app_sign", "{}");
        // With no signature set on the package, the app answers an empty sign.
        assertEquals("", lastReply("native_fb_app_sign").getString("sign"));
    }

    @Test
    public void jumpToStoreOpensThePlayStoreApp() {
        // Registered with the store app's package set, so the app's store intent must carry that
        // package to match it.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.aldeza.ultrawinpoker"));
        market.setPackage("com.android.vending");
        canOpen(market, "com.android.vending");
        start();
        send("jump_to_store", "{}");
        Intent started = nextStarted();
        assertEquals("market://details?id=com.aldeza.ultrawinpoker", started.getDataString());
        assertEquals("com.android.vending", started.getPackage());
    }

    @Test
    public void jumpToStoreFallsBackToTheWebPageThenToNothing() {
        start();
        send("jump_to_store", "{}");
        // With neither the store app nor any handler for the web page registered, nothing is
        // started.
        assertNull(nextStarted());

        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=com.aldeza.ultrawinpoker");
        canOpen(new Intent(Intent.ACTION_VIEW, page), "com.example.browser");
        send("jump_to_store", "{}");
        Intent started = nextStarted();
        assertEquals(page, started.getData());
        // The fallback intent has no package, so any app that handles the page may open it.
        assertNull(started.getPackage());
    }

    @Test
    public void jumpToBrowserOpensTheUrlOnlyWhenSomethingCan() {
        start();
        // The key is spelled broswer, as the app reads it. With no handler registered for the URL,
        // nothing is started.
        send("jump_to_broswer", "{\"url\":\"https://example.com/news\"}");
        assertNull(nextStarted());

        canOpen(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news")), "com.example.browser");
        send("jump_to_broswer", "{\"url\":\"https://example.com/news\"}");
        assertEquals("https://example.com/news", nextStarted().getDataString());
    }

    @Test
    public void crashReportReachesTheServerWithTheLastResVersion() throws Exception {
        CrashReportServer server = new CrashReportServer();
        // The app reads the report address from this system property. It is cleared in finally so
        // later tests do not post to a stopped server.
        System.setProperty("crash_report_url", server.getUrl());
        try {
            start();
            send("get_appversion_info", "{\"res_version\":\"2.3.1\"}");
            // The report without trackback is not sent, so the server receives only the second
            // one. A further take within 500 ms finds nothing.
            send("crash_report", "{\"msg\":\"no trackback\"}");
            send("crash_report", "{\"msg\":\"TypeError\",\"trackback\":\"at game.js:10\"}");

            JSONObject report = server.takeReport(5000);
            assertEquals("ultrawin_poker", report.getString("game"));
            assertEquals("google", report.getString("channelid"));
            assertEquals("1.1.05", report.getString("apkversion"));
            // resversion comes from the earlier get_appversion_info, not from the crash_report
            // message.
            assertEquals("2.3.1", report.getString("resversion"));
            assertEquals("TypeError", report.getString("msg"));
            assertEquals("at game.js:10", report.getString("trackback"));
            assertNull(server.takeReport(500));
        } finally {
            server.stop();
            System.clearProperty("crash_report_url");
        }
    }

    @Test
    public void valueThatIsNotJsonOrAnUnknownKeyOnlyLogs() {
        start();
        // The invalid JSON is logged as a JSON exception before any handler runs, so the version
        // handler's log line never appears. The unknown key is logged by name, and neither message
        // sends anything.
        send("get_appversion_info", "not json");
        send("no_such_key", "{}");
        assertTrue(toScript.isEmpty());
        assertTrue(logged("onScript Json Exception"));
        assertTrue(logged("unknown script key: no_such_key"));
        assertFalse(logged("getAppVersionInfoAsync"));
    }
}
