package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.cocos.lib.JsbBridge;

import crashreport.CrashReportServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches AppActivity under Robolectric on a device with Google Play services, then
 * plays the game script's part. Each "key json" line of the file named by -Dscript is sent to the
 * bridge; every message that reaches the script and every activity the app starts is printed.
 * Crash reports go to the crash-report stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRunner {
    @Test
    public void run() throws Exception {
        CrashReportServer crashServer = new CrashReportServer();
        System.setProperty("crash_report_url", crashServer.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60");
        JsbBridge.setScriptListener((key, value) -> System.out.println("script <- " + key + " " + value));

        Robolectric.buildActivity(AppActivity.class).setup();
        report(app);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            String value = space < 0 ? "{}" : line.substring(space + 1).trim();
            System.out.println("script -> " + key + " " + value);
            JsbBridge.callByScript(key, value);
            shadowOf(Looper.getMainLooper()).idle();
            if (key.equals("crash_report")) {
                System.out.println("crash report server got: " + crashServer.takeReport(5000));
            }
            report(app);
        }
        crashServer.stop();
    }

    private static void report(Application app) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mio_uwpoker")) {
            System.out.println("log: " + item.msg);
        }
        ShadowLog.clear();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + started + " " + started.getExtras());
        }
    }
}
