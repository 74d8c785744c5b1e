// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/** The outcome of SettingsApi.checkLocationSettings. */
public final class LocationSettingsResult {
    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
