// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;

/**
 * Says whether the stand-in's location service can work on this device: it needs a
 * LocationManager with a GPS provider (enabled or not).
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** ConnectionResult.SUCCESS (0), or ConnectionResult.SERVICE_MISSING (1). */
    public int isGooglePlayServicesAvailable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only a GPS location provider is checked here, unlike Play services, which checks that
        // the Google Play services app is installed, enabled and recent enough.
        if (manager == null || !manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return ConnectionResult.SERVICE_MISSING;
        }
        return ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog saying location services are missing, for any error code; null for SUCCESS.
     * The request code is not used (there is nothing to install). The caller shows the dialog.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Location services missing")
                .setMessage("This device has no location service, so the app cannot find its position"
                        + " (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
