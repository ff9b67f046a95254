// Stand-in for the Facebook SDK (com.facebook), which cannot be had here.
// Login starts Facebook's login activity (ACTION_LOGIN) for result. That activity, the other
// app's part, answers RESULT_OK with the extras EXTRA_USER_ID and EXTRA_ACCESS_TOKEN on success,
// RESULT_OK with EXTRA_ERROR (or without a token) on error, and RESULT_CANCELED on cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
                return;
            }
            String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
            if (resultCode != Activity.RESULT_OK || token == null || data.hasExtra(EXTRA_ERROR)) {
                callback.onError(new FacebookException(data == null ? "no login result" : data.getStringExtra(EXTRA_ERROR)));
                return;
            }
            AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
