// Stand-in for Google's User Messaging Platform (com.google.android.ump), which cannot be had here.
// Consent is required until the form has been shown once; the answer is kept in the app's
// preferences, as the SDK keeps it on the device.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences mPrefs;

    ConsentInformation(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        successListener.onConsentInfoUpdateSuccess();
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public int getConsentStatus() {
        return mPrefs.getBoolean("obtained", false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    void setObtained() {
        mPrefs.edit().putBoolean("obtained", true).apply();
    }
}
