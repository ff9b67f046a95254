// Stand-in for Google's User Messaging Platform (com.google.android.ump), which cannot be had here.
// Showing the form stands for the user's answer: consent is obtained and the form dismissed.
package com.google.android.ump;

import android.app.Activity;
import android.util.Log;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        Log.i("UserMessagingPlatform", "consent form shown");
        UserMessagingPlatform.getConsentInformation(activity).setObtained();
        listener.onConsentFormDismissed(null);
    }
}
