// Stand-in for Google Play services (com.google.android.gms), which cannot be had here.
// Play services are available when the device has the package com.google.android.gms.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** Nothing can be installed here: the request is only logged. */
    public void makeGooglePlayServicesAvailable(Activity activity) {
        Log.w("GoogleApiAvailability", "Google Play services can't be installed here");
    }
}
