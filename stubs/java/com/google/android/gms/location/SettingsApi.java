// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Checks the device's location settings against LocationManager's GPS provider, at call time:
 * SUCCESS when it is enabled, RESOLUTION_REQUIRED when it is disabled, SETTINGS_CHANGE_UNAVAILABLE
 * when there is no LocationManager or no GPS provider. The client need not be connected.
 */
public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        if (request == null) {
            throw new NullPointerException("request");
        }
        // The request's location requests are never read: only the GPS provider decides the result
        // here, whereas Play services judges the settings that each request's priority needs.
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        int code;
        if (manager == null || !manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
        } else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            code = LocationSettingsStatusCodes.SUCCESS;
        } else {
            code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
