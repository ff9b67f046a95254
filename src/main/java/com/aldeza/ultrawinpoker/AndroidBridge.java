/*
 * Routes named messages from the Cocos script layer to Android code and sends some results back to
 * the script. Init installs one JsbBridge callback that parses each message's value as a JSON
 * object and dispatches on its key. Most handlers move to the UI thread with runOnUiThread before
 * calling a controller singleton. The device id and Facebook signature replies go back through
 * CocosHelper.runOnGameThreadAtForeground and then JsbBridge.sendToScript. RES_VERSION is state
 * shared between handlers: getAppVersionInfoAsync writes it and the crash report thread reads it.
 */
package com.aldeza.ultrawinpoker;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridge;
import com.facebook.FacebookSdk;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every handler and the version fields are global to the process.
 */
public class AndroidBridge {
    /**
     * Sent to the script as channel_id in the app version reply, while CHANNEL_NAME is the
     * channelid field of crash reports.
     */
    public static final int CHANNEL_ID = 1;
    public static final String CHANNEL_NAME = "google";
    /**
     * Sent both in the app version reply and in each crash report as apkversion.
     */
    public static final String APP_VERSION = "1.1.05";
    /**
     * Stays at its initial value until the script sends get_appversion_info, so any crash report
     * posted before that carries this initial resversion.
     */
    public static String RES_VERSION = "";

    /**
     * Must run before the script sends any message, because messages that reach JsbBridge before a
     * callback is set have no handler here. Each call replaces the callback.
     */
    public static void Init()
    {
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String scriptKey, String scriptValue) {
                try{
                    // The value is parsed before the switch, so every message must carry a JSON
                    // object, even keys whose handlers ignore it such as get_device_id. If parsing
                    // fails, the error is logged and nothing is dispatched.
                    JSONObject ret = new JSONObject(scriptValue);
                    // Each case passes the parsed object only to handlers that read fields from
                    // it. An unmatched key falls to default and is logged.
                    switch (scriptKey){
                        case "native_log":              nativeLog(ret);                     break;
                        case "script_initialized":      scriptInitialized();                break;
                        case "crash_report":            crashReport(ret);                   break;
                        case "get_appversion_info":     getAppVersionInfoAsync(ret);        break;
                        case "get_device_id":           getDeviceIdAsync();                 break;
                        case "get_fb_app_sign":         getFBAppSignAsync();                break;
                        case "jump_to_store":           jumpToStore();                      break;
                        case "jump_to_broswer":         jumpToBroswer(ret);                 break;
                        case "third_login":             thirdLogin(ret);                    break;
                        case "third_logout":            thirdLogout(ret);                   break;
                        case "get_product_info":        getProductInfo(ret);                break;
                        case "get_unfinished_purchase": getUnfinishedPurchase();            break;
                        case "pay_for_product":         payForProduct(ret);                 break;
                        case "finish_pay":              finishPay(ret);                     break;
                        case "share_native":            shareNative(ret);                   break;
                        case "load_ad":                 loadAd(ret);                        break;
                        case "play_ad":                 playAd(ret);                        break;
                        case "select_headicon_from_photo":  selectHeadIconFromPhoto();      break;
                        case "select_headicon_from_camera": selectHeadIconFromCamera();     break;
                        case "log_event":                   logEvent(ret);                  break;
                        case "get_notification_token":      getNotificationTokenAsync();    break;
                        default:
                            Log.e("mio_uwpoker", "unknown script key: " + scriptKey);
                            break;
                    }
                }catch (JSONException e){
                    Log.e("mio_uwpoker", "onScript Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Writes the script's log_str to the Android log at info level. A missing field is logged as
     * an error instead.
     */
    public static void nativeLog(JSONObject ret) {
        try {
            String log = ret.getString("log_str");
            Log.i("mio_uwpoker", log);
        }catch (JSONException e){
            Log.e("mio_uwpoker", "nativeLog Json Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Runs on the UI thread and notifies the ad controller first and the Firebase controller
     * second, in that order.
     */
    public static void scriptInitialized() {
        Log.i("mio_uwpoker", "scriptInitialized");
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdmobCtrl.ins().onScriptInitialized();
                FirebaseCtrl.ins().onScriptInitialized();
            }
        });
    }

    /**
     * Sends the crash on a new thread so that the network round trip never blocks the caller. Each
     * report starts its own thread.
     */
    public static void crashReport(JSONObject ret) {
        Thread crashReportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The body combines fixed build values, the current RES_VERSION, and msg and
                    // trackback from the script. If either script field is missing, the
                    // JSONException handler logs it and nothing is sent.
                    JSONObject postRetJson = new JSONObject();
                    postRetJson.put("game", "ultrawin_poker");
                    postRetJson.put("channelid", CHANNEL_NAME);
                    postRetJson.put("apkversion", APP_VERSION);
                    postRetJson.put("resversion", RES_VERSION);
                    postRetJson.put("msg", ret.getString("msg"));
                    postRetJson.put("trackback", ret.getString("trackback"));
                    String sendjsonstr = postRetJson.toString();

                    // The endpoint is taken from the crash_report_url system property when one is
                    // set. Otherwise the built-in default is used.
                    URL url = new URL(System.getProperty("crash_report_url", "https://crashreport.example"));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.addRequestProperty("Content-Type", "application/json");
                    // Enables the request body that the POST needs. The stream is written and
                    // closed before the response is read.
                    conn.setDoOutput(true);

                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(sendjsonstr.getBytes(StandardCharsets.UTF_8));
                    wr.flush();
                    wr.close();

                    // Sends the request and waits for the status. The response body is then read
                    // only for logging. For an HTTP error status, getInputStream throws, and the
                    // general catch logs the exception.
                    conn.getResponseCode();
                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                    }
                    rd.close();
                    Log.i("mio_uwpoker", "crashReport resp: " + response.toString());
                }
                catch (JSONException e){
                    Log.e("mio_uwpoker", "crashReport Json Exception: " + e.getLocalizedMessage());
                }
                catch (Exception e){
                    Log.e("mio_uwpoker", "crashReport Exception: " + e.getLocalizedMessage());
                }
                finally {
                    // Runs on success and on failure, so the connection is always released. The
                    // null check covers failures that happen before openConnection.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        crashReportThread.start();
    }

    /**
     * Stores res_version for later crash reports and replies synchronously on the calling thread
     * with the channel id and app version. If res_version is missing, no reply is sent and
     * RES_VERSION keeps its old value.
     */
    public static void getAppVersionInfoAsync(JSONObject ret) {
        try {
            RES_VERSION = ret.getString("res_version");

            JSONObject postRetJson = new JSONObject();
            postRetJson.put("channel_id", CHANNEL_ID);
            postRetJson.put("app_version", APP_VERSION);
            JsbBridge.sendToScript("native_appversion_info", postRetJson.toString());
        }
        catch (JSONException e){
            Log.e("mio_uwpoker", "getAppVersionInfoAsync Json Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the Android ID on the UI thread and then posts back to the game thread, because
     * sendToScript is called from there here. If the read throws SecurityException, the script
     * gets no native_device_id reply.
     */
    public static void getDeviceIdAsync() {
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String deviceId = Settings.Secure.getString(
                            AppActivity.ins().getBaseContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID
                    );

                    CocosHelper.runOnGameThreadAtForeground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject postRetJson = new JSONObject();
                                postRetJson.put("device_id", deviceId);
                                JsbBridge.sendToScript("native_device_id", postRetJson.toString());
                            }
                            catch (JSONException e){
                                Log.e("mio_uwpoker", "getDeviceIdAsync Json Exception: " + e.getLocalizedMessage());
                            }
                        }
                    });
                }
                catch (SecurityException e){
                    Log.e("mio_uwpoker", "getDeviceIdAsync SecurityException: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Gets the Facebook application signature on the UI thread, normalises it, and replies to the
     * script as native_fb_app_sign on the game thread.
     */
    public static void getFBAppSignAsync() {
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String fb_signature = FacebookSdk.getApplicationSignature(AppActivity.ins().getApplicationContext());
                // A null signature becomes empty so that the string calls below cannot throw. The
                // script then receives an empty sign.
                if(fb_signature==null){
                    fb_signature = "";
                }
                // Maps the URL-safe Base64 characters '-' and '_' to the standard alphabet's '+'
                // and '/'.
                fb_signature = fb_signature.trim().replaceAll("-","+").replaceAll("_","/");
                // Restores standard Base64 padding to a multiple of four characters. For example,
                // 26 characters gain "==" and 27 gain "=", so both become 28. Any other length is
                // left as it is.
                if(fb_signature.length()==26){
                    fb_signature += "==";
                }else if(fb_signature.length()==27){
                    fb_signature += "=";
                }
                Log.i("mio_uwpoker",  "FbSignature " + fb_signature);

                // Copied into a final local so that the game-thread runnable can capture it.
                final String signFinal = fb_signature;

                CocosHelper.runOnGameThreadAtForeground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject postRetJson = new JSONObject();
                            postRetJson.put("sign", signFinal);
                            JsbBridge.sendToScript("native_fb_app_sign", postRetJson.toString());
                        }
                        catch (JSONException e){
                            Log.e("mio_uwpoker", "getDeviceIdAsync Json Exception: " + e.getLocalizedMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens this app's store page. The Play Store app is tried first, and the web page in any
     * browser is the fallback.
     */
    public static void jumpToStore() {
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent;
                    String packageName = AppActivity.ins().getBaseContext().getPackageName();
                    // Without a package name there is no page to open, so the method returns
                    // silently.
                    if (TextUtils.isEmpty(packageName)) {
                        return;
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + packageName));
                        // Restricts the market URI to the Play Store package, so resolveActivity
                        // finds nothing when that app is absent and the web fallback is used.
                        intent.setPackage("com.android.vending");
                        // Needed because the activity is started from the base context rather than
                        // from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Checking resolveActivity first avoids ActivityNotFoundException when
                        // nothing can handle the intent.
                        if (intent.resolveActivity(AppActivity.ins().getBaseContext().getPackageManager()) != null) {
                            //跳转到App所在的应用市场
                            AppActivity.ins().getBaseContext().startActivity(intent);
                        } else {
                            //跳转到浏览器下载
                            intent = new Intent(Intent.ACTION_VIEW);
                            // The fallback intent has no package set, so any app that handles
                            // https links may open it.
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (intent.resolveActivity(AppActivity.ins().getBaseContext().getPackageManager()) != null) {
                                AppActivity.ins().getBaseContext().startActivity(intent);
                            }
                            else {
                                Log.e("mio_uwpoker", "no market no browser jump err");
                            }
                        }
                    }
                }
                catch (Exception e){
                    Log.e("mio_uwpoker", "jump to google play error");
                }
            }
        });
    }

    /**
     * Opens the script-supplied url in whatever app handles it. A missing url field is logged and
     * nothing opens.
     */
    public static void jumpToBroswer(JSONObject ret) {
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = ret.getString("url");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    if (intent.resolveActivity(AppActivity.ins().getBaseContext().getPackageManager()) != null) {
                        AppActivity.ins().getBaseContext().startActivity(intent);
                    }
                    else {
                        Log.e("mio_uwpoker", "no browser jump err");
                    }
                }
                catch (JSONException e){
                    Log.e("mio_uwpoker", "jumpToBroswer Json Exception: " + e.getLocalizedMessage());
                }
                catch (Exception e){
                    Log.e("mio_uwpoker", "jump to browser error");
                }
            }
        });
    }

    /**
     * Reads the integer login_type and passes it unchanged to ThirdLoginCtrl on the UI thread.
     */
    public static void thirdLogin(JSONObject ret) {
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int login_type = ret.getInt("login_type");
                    ThirdLoginCtrl.ins().thirdLogin(login_type);
                }
                catch (JSONException e){
                    Log.e("mio_uwpoker", "shareNative Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Mirrors thirdLogin, using the same login_type field for the logout call.
     */
    public static void thirdLogout(JSONObject ret) {
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int login_type = ret.getInt("login_type");
                    ThirdLoginCtrl.ins().thirdLogout(login_type);
                }
                catch (JSONException e){
                    Log.e("mio_uwpoker", "shareNative Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Copies the product_ids JSON array into a String array of the same length, in the same order,
     * before handing it to BillingCtrl. An empty array is passed on as an empty array.
     */
    public static void getProductInfo(JSONObject ret){
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray array = ret.getJSONArray("product_ids");
                    String[] products = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        products[i] = array.getString(i);
                    }
                    BillingCtrl.ins().getProductInfo(products);
                }
                catch (JSONException e){
                    Log.e("mio_uwpoker", "getProductInfo Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    public static void getUnfinishedPurchase(){
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingCtrl.ins().getUnfinishedPurchase();
            }
        });
    }

    /**
     * All three fields are read before the billing call, so if any one is missing the
     * JSONException path runs and no purchase starts.
     */
    public static void payForProduct(JSONObject ret){
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String product_id = ret.getString("product_id");
                    String server_orderuuid = ret.getString("server_order_id");
                    // required field, its value is not used
                    ret.getString("old_product_id");
                    BillingCtrl.ins().payForProduct(product_id, server_orderuuid);
                }
                catch (JSONException e){
                    Log.e("mio_uwpoker", "payForProduct Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * The purchase token arrives as the token field and is passed to BillingCtrl as the receipt.
     */
    public static void finishPay(JSONObject ret){
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String receipt = ret.getString("token");
                    BillingCtrl.ins().finishPay(receipt);
                }
                catch (JSONException e){
                    Log.e("mio_uwpoker", "finishPay Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Needs both share_key and json_data. json_data is passed on as a raw string without being
     * parsed here.
     */
    public static void shareNative(JSONObject ret){
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int share_key = ret.getInt("share_key");
                    String json_data = ret.getString("json_data");
                    ShareCtrl.ins().shareNative(share_key, json_data);
                }
                catch (JSONException e){
                    Log.e("mio_uwpoker", "shareNative Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Forwards the integer ad_type to AdmobCtrl on the UI thread.
     */
    public static void loadAd(JSONObject ret){
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int ad_type = ret.getInt("ad_type");
                    AdmobCtrl.ins().loadAd(ad_type);
                }
                catch (JSONException e){
                    Log.e("mio_uwpoker", "loadAd Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Both ad_type and ad_key must be integers that are present, or nothing is played.
     */
    public static void playAd(JSONObject ret){
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int ad_type = ret.getInt("ad_type");
                    int ad_key = ret.getInt("ad_key");
                    AdmobCtrl.ins().playAd(ad_type, ad_key);
                }
                catch (JSONException e){
                    Log.e("mio_uwpoker", "playAd Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    public static void selectHeadIconFromPhoto(){
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HeadIconCtrl.ins().selectHeadIconFromPhoto();
            }
        });
    }

    public static void selectHeadIconFromCamera(){
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HeadIconCtrl.ins().selectHeadIconFromCamera();
            }
        });
    }

    /**
     * Passes the whole parsed message object to FirebaseCtrl without reading any field here.
     */
    public static void logEvent(JSONObject ret){
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirebaseCtrl.ins().logEvent(ret);
            }
        });
    }

    /**
     * Only starts the request on the UI thread. The token goes back to the script from
     * FirebaseCtrl, not from here.
     */
    public static void getNotificationTokenAsync(){
        AppActivity.ins().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirebaseCtrl.ins().getNotificationTokenAsync();
            }
        });
    }

}
