/*
 * Checks third-party sign-in and sign-out as the script side drives them. A third_login message
 * with login_type 101 must start a for-result activity with LoginManager's request code, and type
 * 102 must start one with request code 10001. Each test first calls start(), then answers each
 * request as the provider would and reads the latest native_login_result reply, using login,
 * answer and assertResult in that order for every attempt. Logout is checked against the Facebook
 * access token and the last Google account that the SDKs hold.
 */
package com.aldeza.ultrawinpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends AppTestBase {
    /**
     * Provider answers for a successful sign-in; the ids and tokens in them must come back
     * unchanged as third_userid and third_token.
     */
    private final Intent facebookAccount = new Intent()
            .putExtra(LoginManager.EXTRA_USER_ID, "fb-1").putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token");
    private final Intent googleAccount = new Intent()
            .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "g-1").putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "auth-code");

    /**
     * Sends third_login with the given type and fails the test unless an activity was started for
     * result with exactly requestCode; it returns that request so answer can reply to it.
     */
    private Intent login(int loginType, int requestCode) {
        send("third_login", "{\"login_type\":" + loginType + "}");
        Intent started = nextStartedForResult(requestCode);
        assertNotNull(started);
        return started;
    }

    /**
     * Delivers the result to the activity as the reply to that request, and runs idle() before any
     * reply is read.
     */
    private void answer(Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
        idle();
    }

    /**
     * Every failure case expects empty strings rather than absent keys, because
     * JSONObject.getString throws on a missing key.
     */
    private void assertResult(int retId, String retStr, int loginType, String userId, String token) throws Exception {
        JSONObject reply = lastReply("native_login_result");
        assertEquals(retId, reply.getInt("ret_id"));
        assertEquals(retStr, reply.getString("ret_str"));
        assertEquals(loginType, reply.getInt("login_type"));
        assertEquals(userId, reply.getString("third_userid"));
        assertEquals(token, reply.getString("third_token"));
    }

    /**
     * Leaves both providers signed in, Facebook first, so that logout can then be checked one
     * provider at a time.
     */
    private void signInBoth() {
        answer(login(101, LoginManager.LOGIN_REQUEST_CODE), Activity.RESULT_OK, facebookAccount);
        answer(login(102, 10001), Activity.RESULT_OK, googleAccount);
    }

    @Test
    public void facebookLoginSucceedsWithTheUserAndToken() throws Exception {
        start();
        Intent request = login(101, LoginManager.LOGIN_REQUEST_CODE);
        assertEquals(LoginManager.ACTION_LOGIN, request.getAction());
        answer(request, Activity.RESULT_OK, facebookAccount);
        assertResult(0, "facebookLogin succ", 101, "fb-1", "fb-token");
    }

    @Test
    public void facebookLoginCancelAndError() throws Exception {
        start();
        // A cancel yields -2. An error extra yields -1 even with RESULT_OK, so the error outweighs
        // the result code.
        answer(login(101, LoginManager.LOGIN_REQUEST_CODE), Activity.RESULT_CANCELED, null);
        assertResult(-2, "facebookLogin cancel", 101, "", "");
        answer(login(101, LoginManager.LOGIN_REQUEST_CODE), Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ERROR, "network"));
        assertResult(-1, "facebookLogin failed", 101, "", "");
    }

    @Test
    public void googleLoginSucceedsWithTheAccountAndAuthCode() throws Exception {
        start();
        Intent request = login(102, 10001);
        // The Google request must carry the server client id from the app's resources.
        assertEquals(activity.getString(R.string.server_client_id), request.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));
        answer(request, Activity.RESULT_OK, googleAccount);
        assertResult(0, "googleLogin succ", 102, "g-1", "auth-code");
    }

    @Test
    public void googleLoginWithoutAnAccountOrCancelledFails() throws Exception {
        start();
        // RESULT_OK with no account extra is a failure. A cancel is also -1 here, unlike
        // Facebook's -2, and its text holds RESULT_CANCELED's value 0.
        answer(login(102, 10001), Activity.RESULT_OK, new Intent());
        assertResult(-1, "googleLogin failed", 102, "", "");
        answer(login(102, 10001), Activity.RESULT_CANCELED, null);
        assertResult(-1, "googleLogin resultCode 0", 102, "", "");
    }

    @Test
    public void logoutSignsOutOfTheProviderAsked() {
        start();
        signInBoth();
        // Type 7 matches neither provider, so both stay signed in; 101 and 102 each sign out only
        // their own provider, and -1 signs out of both.
        send("third_logout", "{\"login_type\":7}");
        assertNotNull(AccessToken.getCurrentAccessToken());
        assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));

        send("third_logout", "{\"login_type\":101}");
        assertNull(AccessToken.getCurrentAccessToken());
        assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));
        send("third_logout", "{\"login_type\":102}");
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));

        signInBoth();
        send("third_logout", "{\"login_type\":-1}");
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void missingLoginTypeOnlyLogs() {
        start();
        // With no login_type, nothing starts, nothing reaches the script, and a "Json Exception"
        // line is logged.
        send("third_login", "{}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(toScript.isEmpty());
        assertTrue(logged("Json Exception"));
    }
}
