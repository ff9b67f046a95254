/*
 * Common setup for the app's Robolectric tests. Before each test it resets each controller's
 * static instance field and FileProvider's static cache by reflection, so no state carries between
 * tests. It also routes every message the app sends to the script into toScript. Tests then call
 * start to create the activity, send to deliver a script message and drain the main looper, and
 * replies or lastReply to read the answers back by key.
 */
package com.aldeza.ultrawinpoker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.cocos.game.AppActivity;
import com.cocos.lib.JsbBridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as a fresh process would and plays the script's side through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Each entry is {key, json value} in send order, filled by the script listener installed in
     * freshProcess.
     */
    protected final List<String[]> toScript = new ArrayList<>();
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // Nulling the instance fields makes the next ins() call build a new controller, as in a
        // new process. Each listed class must declare a field named instance, or getDeclaredField
        // throws and every test fails.
        for (Class<?> ctrl : new Class<?>[]{AdmobCtrl.class, BillingCtrl.class, FirebaseCtrl.class,
                HeadIconCtrl.class, ShareCtrl.class, ThirdLoginCtrl.class}) {
            Field instance = ctrl.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // FileProvider keeps a static cache that would otherwise hold entries built for an earlier
        // test's application.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        JsbBridge.setScriptListener((key, value) -> toScript.add(new String[]{key, value}));
    }

    protected AppActivity start() {
        // setup drives the activity through create, start, resume and visible, so the controllers
        // are initialised and resumed before the test continues.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected void send(String key, String json) {
        // The app handles script messages on the main looper, so replies only appear in toScript
        // after idle drains it.
        JsbBridge.callByScript(key, json);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message sent to the script under this key, in order. */
    protected List<JSONObject> replies(String key) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String[] message : toScript) {
            if (message[0].equals(key)) {
                found.add(new JSONObject(message[1]));
            }
        }
        return found;
    }

    protected JSONObject lastReply(String key) throws JSONException {
        List<JSONObject> found = replies(key);
        // Returns null when nothing was sent under the key, so a caller that reads from it fails
        // with a NullPointerException rather than an assertion.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Whether the app logged a line containing text under its tag. */
    protected static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mio_uwpoker")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    protected Intent nextStartedForResult(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Takes the next queued start-for-result and consumes it. Returns null if none is queued
        // or if its request code differs, and a mismatch still drops that entry.
        return started != null && started.requestCode == requestCode ? started.intent : null;
    }
}
