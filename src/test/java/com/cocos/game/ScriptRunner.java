package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.aldeza.ultrawinpoker.RealGetBitmap;
import com.android.billingclient.api.BillingClient;
import com.cocos.lib.JsbBridge;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import crashreport.CrashReportServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: launches AppActivity under Robolectric and plays the host's part. The device has
 * Google Play services, a browser and the Play Store, and the app carries a signing certificate;
 * the store's catalogue holds the example's products; the files under start/files/ stand in the
 * engine's writable path. Each "key json" line of the file named by -Dscript is sent to the
 * bridge; "answer {json}" plays the other app answering the oldest unanswered start for result,
 * and "wait <ms>" lets time pass. Every message that reaches the script, every activity the app
 * starts and the app's log lines are printed; share.jpg and playernewhead.bin end in target/start/.
 * Crash reports go to the crash-report stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealGetBitmap.class)
public class ScriptRunner {
    private static final List<String> TAGS = Arrays.asList("mio_uwpoker", "FirebaseAnalytics");

    private final List<ShadowActivity.IntentForResult> unanswered = new ArrayList<>();

    @Test
    public void run() throws Exception {
        CrashReportServer crashServer = new CrashReportServer();
        System.setProperty("crash_report_url", crashServer.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        packageManager.installPackage(gms);
        // Fixed bytes stand for the certificate that the build signs the app with.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100c3a5e1f07d2b")};
        viewer(packageManager, "com.android.vending", "market");
        viewer(packageManager, "com.example.browser", "http", "https");
        BillingClient.addProduct("chips_small", "Small chips", "10,000 chips", "$0.99", 990000);
        BillingClient.addProduct("chips_large", "Large chips", "150,000 chips", "$9.99", 9990000);
        // The engine's writable path is the app's files folder; the game's hot update leaves its files there.
        Path files = Paths.get("start/files");
        try (Stream<Path> found = Files.walk(files)) {
            for (Path source : (Iterable<Path>) found.filter(Files::isRegularFile)::iterator) {
                Path target = app.getFilesDir().toPath().resolve(files.relativize(source).toString());
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60");
        JsbBridge.setScriptListener((key, value) -> System.out.println("script <- " + key + " " + value));

        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        report(app, activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            String value = space < 0 ? "{}" : line.substring(space + 1).trim();
            if (key.equals("answer")) {
                answer(app, activity, new JSONObject(value));
            } else if (key.equals("wait")) {
                long millis = Long.parseLong(value);
                System.out.println("wait " + millis + " ms");
                Thread.sleep(millis);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            } else {
                System.out.println("script -> " + key + " " + value);
                JsbBridge.callByScript(key, value);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (key.equals("crash_report")) {
                System.out.println("crash report server got: " + crashServer.takeReport(5000));
            } else if (key.equals("third_logout")) {
                System.out.println("signed in: facebook " + (AccessToken.getCurrentAccessToken() != null)
                        + ", google " + (GoogleSignIn.getLastSignedInAccount(app) != null));
            }
            report(app, activity);
        }
        crashServer.stop();
        Path out = Files.createDirectories(Paths.get("target/start"));
        for (String name : new String[]{"share.jpg", "playernewhead.bin"}) {
            File made = new File(app.getExternalCacheDir(), name);
            if (made.exists()) {
                Path copy = Files.copy(made.toPath(), out.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("picture: " + copy.toAbsolutePath());
            }
        }
    }

    /** An installed app whose activity views the given schemes. */
    private static void viewer(ShadowPackageManager packageManager, String packageName, String... schemes) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".View");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /**
     * The other app answers the oldest unanswered start for result. Android's permission dialog
     * grants (-1) or denies (0) what it asks; any other app answers with result_code, an optional
     * data URI (a project-relative path becomes a file URI) and string extras, and a camera or crop
     * request first gets the data picture written to its output.
     */
    private void answer(Application app, Activity activity, JSONObject answer) throws Exception {
        ShadowActivity.IntentForResult request = unanswered.remove(0);
        int resultCode = answer.getInt("result_code");
        System.out.println("answer -> request " + request.requestCode + " " + answer);
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[asked.length];
            if (resultCode == Activity.RESULT_OK) {
                shadowOf(app).grantPermissions(asked);
            } else {
                shadowOf(app).denyPermissions(asked);
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            activity.onRequestPermissionsResult(request.requestCode, asked, results);
            return;
        }
        Intent data = null;
        if (answer.has("data")) {
            Uri uri = Uri.parse(answer.getString("data"));
            if (uri.getScheme() == null) {
                uri = Uri.fromFile(new File(answer.getString("data")).getAbsoluteFile());
            }
            Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null && !output.equals(uri)) {
                try (InputStream in = app.getContentResolver().openInputStream(uri);
                     OutputStream to = app.getContentResolver().openOutputStream(output)) {
                    in.transferTo(to);
                }
            }
            data = new Intent().setData(uri);
        }
        JSONObject extras = answer.optJSONObject("extras");
        if (extras != null) {
            data = data == null ? new Intent() : data;
            for (Iterator<String> names = extras.keys(); names.hasNext(); ) {
                String name = names.next();
                data.putExtra(name, extras.getString(name));
            }
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    private void report(Application app, Activity activity) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (TAGS.contains(item.tag)) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        ShadowLog.clear();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + started + " " + started.getExtras());
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // A plain startActivity shows here too, with request code -1: nothing waits for its answer.
            if (forResult.requestCode < 0) {
                continue;
            }
            System.out.println("waits for an answer: request " + forResult.requestCode + " " + forResult.intent);
            unanswered.add(forResult);
        }
    }
}
