/*
 * Sets up Firebase Crashlytics, Analytics and Messaging when Google Play services are available,
 * and links them to the Cocos script layer through a shared instance. Init must run first; it sets
 * mGooglePlayServiceAvailable, and the token and event methods return early while that flag is
 * false. The push token is cached in mNewToken and sent to script only after onScriptInitialized.
 * If a token arrives earlier it is kept, and the next getNotificationTokenAsync call delivers it
 * from the cache.
 */
package com.aldeza.ultrawinpoker;

import android.os.Bundle;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridge;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseCtrl 
{
    public static FirebaseCtrl instance;
    FirebaseCrashlytics mFirebaseCrashlytics;
    FirebaseAnalytics mFirebaseAnalytics;
    FirebaseMessaging mFirebaseMessaging;

    boolean mGooglePlayServiceAvailable = false;
    boolean mScriptInitialized = false;
    /**
     * The last push token seen. While it is non-empty, getNotificationTokenAsync returns it
     * without asking Firebase again.
     */
    String mNewToken = "";

    boolean mIsGetGoogleAdidFinish = false;
    boolean mLuaGetGoogleAdid = false;
    String mGoogldAdid = "";

    AppActivity mActivity = null;

    public static synchronized FirebaseCtrl ins() 
    {
        try 
        {
            if (instance == null) 
            {
                instance = new FirebaseCtrl();
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return instance;
    }

    public void Init(AppActivity act)
    {
        mActivity = act;
        // The availability check and the Firebase instances use the context of AppActivity.ins(),
        // not the act argument.
        var resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppActivity.ins().getBaseContext());
        if (resultCode != ConnectionResult.SUCCESS)
        {
            // The status is checked again right after the request to make services available. If
            // it is still not SUCCESS, the Firebase fields stay null for this run.
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(AppActivity.ins());
            resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppActivity.ins().getBaseContext());
        }

        if (resultCode == ConnectionResult.SUCCESS)
        {
            mGooglePlayServiceAvailable = true;

            mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppActivity.ins().getBaseContext());
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseMessaging = FirebaseMessaging.getInstance();
            mFirebaseMessaging.setAutoInitEnabled(true);
        }
        else 
        {
            Log.e("mio_uwpoker", "google play service not available");
        }
    }
    

    public void getNotificationTokenAsync()
    {
        if (!mGooglePlayServiceAvailable)
        {
            Log.e("mio_uwpoker", "getNotificationTokenAsync service is not available");
            return;
        }

        Log.i("mio_uwpoker","getNotificationTokenAsync");

        if (mNewToken != null && !mNewToken.equals(""))
        {
            jsbToScriptNotificationToken(mNewToken);
        }
        else 
        {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() 
                    {
                        @Override
                        public void onComplete(Task<String> task) 
                        {
                            // A failed token request is only logged, and the script receives no
                            // message.
                            if (!task.isSuccessful()) 
                            {
                                Log.e("mio_uwpoker", "requestNotificationToken failed", task.getException());
                                return;
                            }
    
                            jsbToScriptNotificationToken(task.getResult());
                        }
                    });
        }
    }



    public void jsbToScriptNotificationToken(final String token)
    {
        Log.i("mio_uwpoker","jsbToScriptNotificationToken");
        // The token is stored before the readiness check, so it is kept even when the script
        // cannot receive it yet.
        mNewToken = token;

        if (!mScriptInitialized)
        {
            return;
        }

        CocosHelper.runOnGameThreadAtForeground(new Runnable() 
        {
            @Override
            public void run() 
            {
                try 
                {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("token", token);
                    JsbBridge.sendToScript("native_notification_token", jsonObj.toString());
                } 
                catch (JSONException e) 
                {
                    Log.e("mio_uwpoker", "jsbToScriptNotificationToken Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Expects an object such as {"event_name":"level_up","params":{"level":"3"}}, which logs
     * level_up with the bundle entry level="3". A missing key throws JSONException, which is
     * logged, and no event is sent.
     */
    public void logEvent(JSONObject msg)
    {
        if (!mGooglePlayServiceAvailable)
        {
            Log.e("mio_uwpoker", "logEvent service is not available");
            return;
        }

        if (mFirebaseAnalytics == null)
        {
            Log.e("mio_uwpoker", "logEvent analytics is null");
            return;
        }

        try 
        {
            String eventName = msg.getString("event_name");
            JSONObject eventParams = msg.getJSONObject("params");

            Bundle eventBundle = new Bundle();

            Iterator<String> iter = eventParams.keys();
            while(iter.hasNext())
            {
                String key = iter.next();
                eventBundle.putString(key, eventParams.getString(key));
                break;//here only do 1 parameter
            }

            mFirebaseAnalytics.logEvent(eventName, eventBundle);
        } 
        catch (JSONException e) 
        {
            Log.e("mio_uwpoker", "logEvent Json Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Turns off analytics collection and messaging auto-init. Init turns both on again, so a later
     * Init brings them back.
     */
    public void onDestroy() 
    {
        if (mGooglePlayServiceAvailable)
        {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
            mFirebaseMessaging.setAutoInitEnabled(false);
        }
    }

    /**
     * Until this is called, tokens are cached but never sent, so the script should request the
     * token only after calling it.
     */
    public void onScriptInitialized()
    {
        mScriptInitialized = true;
    }
}
