// Stand-in for the Facebook SDK (com.facebook), which cannot be had here.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FacebookSdk {
    /** The URL-safe Base64 (no padding) SHA-1 of the app's signing certificate, or null without one. */
    public static String getApplicationSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            return Base64.encodeToString(sha1, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
