// Stand-in for Google Sign-In of Google Play services, which cannot be had here.
// The sign-in screen, the other app's part, answers with a result intent whose extras
// EXTRA_ACCOUNT_ID and EXTRA_SERVER_AUTH_CODE carry the account; without an account id the
// sign-in failed. The account signed in last is kept until signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";
    private static final int SIGN_IN_FAILED = 12500;

    private static GoogleSignInAccount sLastSignedInAccount = null;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null) {
            return new Task<>(null, new ApiException(SIGN_IN_FAILED, "no account in the sign-in result"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
        setLastSignedInAccount(account);
        return new Task<>(account, null);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastSignedInAccount;
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account) {
        sLastSignedInAccount = account;
    }
}
