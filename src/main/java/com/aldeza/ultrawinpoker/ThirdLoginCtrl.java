/*
 * Runs Facebook and Google sign-in for the Cocos script layer and reports each outcome as a
 * native_login_result JSON message. Init creates the Facebook callback manager and a Google client
 * that requests an ID token, a server auth code and email. thirdLogin starts the chosen provider.
 * Google answers through onActivityResult with code 10001, and every other request code goes to
 * the Facebook CallbackManager, which calls FacebookLoginCallback. Both paths end in
 * jsbToScriptLoginResult with ret_id 0 on success, -1 on failure and -2 on a Facebook cancel.
 */
package com.aldeza.ultrawinpoker;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridge;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginCtrl {
    public AppActivity mActivity = null;
    public GoogleSignInClient mGoogleSignInClient = null;
    /**
     * Null until Init runs; onActivityResult dereferences it for every code other than 10001.
     */
    public CallbackManager mCallbackManager = null;

    public static ThirdLoginCtrl instance;

    public static final int USER_TYPE_ALL = -1;

    public static final int USER_TYPE_FACEBOOK = 101;
    public static final int USER_TYPE_GOOGLE = 102;

    public FacebookLoginCallback mMyFacebookLoginCallback = new FacebookLoginCallback();

    /**
     * 获取ThirdLoginCtrl单例对象
     * @return ThirdLoginCtrl对象
     */
    public static synchronized ThirdLoginCtrl ins() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        try {
            if (instance == null) {
                instance = new ThirdLoginCtrl();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Each call creates a new callback manager and registers it with LoginManager again.
     */
    public void Init(AppActivity act) {
        mActivity = act;

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, mMyFacebookLoginCallback);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(AppActivity.ins().getString(R.string.server_client_id), true)
                .requestIdToken(AppActivity.ins().getString(R.string.server_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(AppActivity.ins(), gso);
    }

    /**
     * Returns -1 for an unknown type without contacting any provider; 0 only means a flow was
     * started, and the result reaches script later.
     */
    public int thirdLogin(int loginType) {
        if (loginType == USER_TYPE_FACEBOOK) {
            thirdFacebookLogin();
        } else if (loginType == USER_TYPE_GOOGLE) {
            thirdGoogleLogin();
        } else {
            return -1;
        }

        return 0;
    }

    /**
     * When Init has not created the Google client, its sign-out is skipped and 0 is still
     * returned.
     */
    public int thirdLogout(int loginType) {
        // USER_TYPE_ALL signs out of both providers.
        if (loginType == USER_TYPE_ALL) {
            LoginManager.getInstance().logOut();
            if (mGoogleSignInClient != null) {
                mGoogleSignInClient.signOut();
            }
        } else if (loginType == USER_TYPE_FACEBOOK) {
            LoginManager.getInstance().logOut();
        } else if (loginType == USER_TYPE_GOOGLE) {
            if (mGoogleSignInClient != null) {
                mGoogleSignInClient.signOut();
            }
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * Posts to the game thread and sends the outcome as JSON; a JSONException is only logged, so
     * script then receives nothing.
     */
    public void jsbToScriptLoginResult(final int retId, final String retStr, final int loginType, final String thirdUserId, final String thirdToken) {
        CocosHelper.runOnGameThreadAtForeground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject rstObj = new JSONObject();
                    rstObj.put("ret_id", retId);
                    rstObj.put("ret_str", retStr);
                    rstObj.put("login_type", loginType);
                    rstObj.put("third_userid", thirdUserId);
                    rstObj.put("third_token", thirdToken);
                    JsbBridge.sendToScript("native_login_result", rstObj.toString());
                } catch (JSONException e) {
                    Log.e("mio_uwpoker", "jsbToScriptLoginResult Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 10001 is the code that thirdGoogleLogin launches with.
            case 10001:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The Task returned from this call is always completed, no need to attach
                    // a listener.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleGoogleSignInResult(task);
                }else{
                    Log.i("mio_uwpoker", "onActivityResult google login result code=" + resultCode);
                    jsbToScriptLoginResult(-1, "googleLogin " + "resultCode " + resultCode, USER_TYPE_GOOGLE, "", "");
                }
                break;
            default:
                Log.i("mio_uwpoker", "facebook ReqCode " + requestCode);
                // Every other code, whatever its source, is handed to the Facebook manager.
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException on failure; on success the server auth code, not the
            // ID token, is sent as third_token.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.i("mio_uwpoker", "handleGoogleSignInResult succ");
            jsbToScriptLoginResult(0, "googleLogin succ", USER_TYPE_GOOGLE, account.getId(), account.getServerAuthCode());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.i("mio_uwpoker", "handleGoogleSignInResult failed code=" + e.getStatusCode() + " " + e.getLocalizedMessage());
            jsbToScriptLoginResult(-1, "googleLogin failed", USER_TYPE_GOOGLE, "", "");
        }
    }

    public int thirdFacebookLogin() {
        // The outcome arrives later through mCallbackManager; this always returns 0.
        LoginManager.getInstance().logInWithReadPermissions(AppActivity.ins(), Arrays.asList("public_profile", "email"));
        return 0;
    }

    public int thirdGoogleLogin() {
        // Without Init nothing is launched, 0 is still returned, and script receives no result.
        if (mGoogleSignInClient != null) {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            if (signInIntent == null)
            {
                Log.e("mio_uwpoker", "google sign in intant is null");
                return -1;
            }
            AppActivity.ins().startActivityForResult(signInIntent, 10001);
        }
        return 0;
    }

    private class FacebookLoginCallback implements FacebookCallback<LoginResult> {
        void handleLoginResult(final LoginResult loginResult) {
            Log.i("mio_uwpoker", "facebook login succ");
            jsbToScriptLoginResult(0, "facebookLogin succ", USER_TYPE_FACEBOOK, loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());
        }

        public void onSuccess(final LoginResult loginResult) {
            handleLoginResult(loginResult);
        }

        public void onCancel() {
            Log.i("mio_uwpoker", "cocos2d-x facebook login cancel");
            // -2 lets script tell a cancel apart from the -1 error below.
            jsbToScriptLoginResult(-2, "facebookLogin cancel", USER_TYPE_FACEBOOK, "", "");
        }

        public void onError(FacebookException exception) {
            Log.i("mio_uwpoker", "cocos2d-x facebook login error");
            jsbToScriptLoginResult(-1, "facebookLogin failed", USER_TYPE_FACEBOOK, "", "");
        }
    }

}
