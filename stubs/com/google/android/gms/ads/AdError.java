// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which cannot be had here.
package com.google.android.gms.ads;

public class AdError {
    private final String mMessage;

    public AdError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
