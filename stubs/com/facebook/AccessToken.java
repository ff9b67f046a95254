// Stand-in for the Facebook SDK (com.facebook), which cannot be had here.
// The token of the signed-in user, kept until LoginManager.logOut.
package com.facebook;

public class AccessToken {
    private static AccessToken sCurrentAccessToken = null;

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }
}
