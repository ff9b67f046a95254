// Stand-in for Google Sign-In of Google Play services, which cannot be had here.
// The sign-in intent opens Google's sign-in screen (ACTION_SIGN_IN), asking for the server
// client id that the options carry.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, mOptions.getServerClientId());
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
        return new Task<>(null, null);
    }
}
