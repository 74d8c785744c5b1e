// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

import com.google.android.gms.location.LocationSettingsStatusCodes;

/** A status code; codes are those of LocationSettingsStatusCodes (0 is success). */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Only RESOLUTION_REQUIRED can be resolved: by the user turning location on. */
    public boolean hasResolution() {
        return statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
    }

    /**
     * Opens the phone's location settings (Settings.ACTION_LOCATION_SOURCE_SETTINGS) for a result
     * with the given request code. Does nothing when the status has no resolution. A device with
     * no settings screen for it gives SendIntentException.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            return;
        }
        try {
            // This starts a plain settings activity, unlike Play services, whose Status launches
            // its resolution PendingIntent through startIntentSenderForResult.
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
