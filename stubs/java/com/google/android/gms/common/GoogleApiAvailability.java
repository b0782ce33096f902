/*
 * Stand-in for Google Play services' availability check (play-services-base), which needs the
 * Play services app: it answers SUCCESS when the package com.google.android.gms is installed on
 * the device, else SERVICE_MISSING.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException missing) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
