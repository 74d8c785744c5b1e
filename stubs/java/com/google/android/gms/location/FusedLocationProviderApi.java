// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * "Fused" updates handed on to LocationManager's GPS provider: each listener gets an Android
 * listener (a Forwarder) registered with minTime = the request's interval and minDistance = its
 * smallest displacement, on the main looper; each fix it receives goes to the listener unchanged.
 * Priority and fastest interval are not used. The client must be connected, as on a phone.
 * Under Robolectric, feed fixes with shadowOf(locationManager).simulateLocation(gpsFix) and idle
 * the main looper; the shadow drops a fix whose getElapsedRealtimeNanos() is less than the
 * interval after the last one delivered to this registration.
 */
public class FusedLocationProviderApi {
    /** Status code for a request LocationManager refused (no permission, no GPS provider). */
    private static final int ERROR = 13;

    private final Map<LocationListener, Forwarder> forwarders = new IdentityHashMap<>();

    /** A new request for a listener replaces its earlier one. */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        checkConnected(client);
        if (request == null || listener == null) {
            throw new NullPointerException("request and listener must not be null");
        }
        stop(listener);
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return new PendingResult<>(new Status(ERROR));
        }
        Forwarder forwarder = new Forwarder(listener, manager);
        try {
            // Fixes always arrive on the main looper here, whichever thread asked for them; Play
            // services calls the listener on the calling thread's looper, which must already be
            // prepared.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                    request.getSmallestDisplacement(), forwarder, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // A missing location permission comes back here as a failed status with the ERROR
            // code; Play services throws SecurityException instead.
            return new PendingResult<>(new Status(ERROR));
        }
        synchronized (forwarders) {
            forwarders.put(listener, forwarder);
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    /** Stops the listener's updates; succeeds also when it had none. */
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        stop(listener);
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    private void stop(LocationListener listener) {
        Forwarder forwarder;
        synchronized (forwarders) {
            forwarder = forwarders.remove(listener);
        }
        if (forwarder != null) {
            forwarder.active = false;
            forwarder.manager.removeUpdates(forwarder);
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /**
     * Passes fixes from LocationManager to one listener. A fix already queued on the main looper
     * when updates are removed is dropped (active is false by then).
     */
    private static final class Forwarder implements android.location.LocationListener {
        final LocationListener listener;
        final LocationManager manager;
        volatile boolean active = true;

        Forwarder(LocationListener listener, LocationManager manager) {
            this.listener = listener;
            this.manager = manager;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (active) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
