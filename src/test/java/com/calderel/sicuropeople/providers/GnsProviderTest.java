/*
 * Checks GnsProvider under Robolectric, with location permissions granted before each provider is
 * built and the main looper run so it can report CONNECTED. Fixes go in through Host, and results
 * are read back through getBestLocation(). One test checks that a fix is taken in ACTIVE mode but
 * not in WAIT. The other reads the satellite count the provider writes into the best location's
 * extras, to check how many satellite listeners a restart and an unregister leave.
 */
package com.calderel.sicuropeople.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;

import com.calderel.sicuropeople.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GnsProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Feeds a fix at the given latitude, with longitude 9.19 and accuracy 5, then idles the host
     * for 2000 so the provider has handled it before the caller asserts.
     */
    private void feed(double lat) {
        Host.feedFix(lat, 9.19, 5);
        Host.idle(2000);
    }

    @Test
    public void takesFixesInActiveModeButNotInWait() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GnsProvider provider = new GnsProvider(app);
        // Runs the work posted to the main looper, which the CONNECTED check below expects to be
        // done.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GnsProvider.ConnectionState.CONNECTED, provider.getConnectionState());
        provider.setMode(GnsProvider.Mode.WAIT);
        feed(45.46);
        // In WAIT mode the fed fix must leave no best location at all, so the result is null
        // rather than a stale fix.
        assertNull(provider.getBestLocation());
        provider.setMode(GnsProvider.Mode.ACTIVE);
        feed(45.47);
        // Only the 45.47 fix was fed in ACTIVE mode, so the best location must carry exactly that
        // latitude, within 1e-9.
        assertEquals(45.47, provider.getBestLocation().getLatitude(), 1e-9);
    }

    /**
     * Reports count GPS satellites with ids 1 to count, all with the same signal and position
     * values, through the shadow LocationManager. It then runs the looper and returns the count
     * the provider stored under the SATELLITES extra of its best location.
     */
    private static int satellites(GnsProvider provider, int count) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 1; i <= count; i++) status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();
        return provider.getBestLocation().getExtras().getInt("com.sicuro.tracker.extra.SATELLITES");
    }

    @Test
    public void aRestartKeepsOneSatelliteListenerWhichStopsWithTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GnsProvider provider = new GnsProvider(app);
        shadowOf(Looper.getMainLooper()).idle();
        provider.setMode(GnsProvider.Mode.ACTIVE);
        feed(45.46);
        // A restart must leave exactly one satellite listener, so a status of 3 satellites must
        // read back as 3.
        provider.restart();
        assertEquals(3, satellites(provider, 3));
        // Once unregistered, the status of 5 satellites must not reach the provider, so the extras
        // still hold the earlier 3.
        provider.unregisterSatelliteListener();
        assertEquals(3, satellites(provider, 5));
    }
}
