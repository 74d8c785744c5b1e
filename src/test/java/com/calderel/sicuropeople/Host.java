/*
 * Does the host system's part for Robolectric tests. bindableService makes ClientService reachable
 * through bindService, and feedFix pushes a location through the shadow LocationManager. idle and
 * waitFor advance the paused main looper so posted tasks and timers run. Tests call
 * bindableService before starting any activity that binds to the service, and use feedFix only
 * once that service listens for locations.
 */
package com.calderel.sicuropeople;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calderel.sicuropeople.services.ClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a phone's system does: creates the manifest's service for a bind, and runs
 * the paused main looper (and with it SystemClock and the app's timers) while background work
 * finishes.
 */
public final class Host {

    private Host() { }

    public static ClientService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        // The service runs its create step before its binder is taken. The binder is registered
        // under ClientService's component name, so every bind to ClientService in the app gets
        // this same instance.
        ClientService service = Robolectric.buildService(ClientService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ClientService.class), service.onBind(null));
        return service;
    }

    /** A fix from the phone's GPS, as LocationManager hands it on. */
    public static void feedFix(double latitude, double longitude, float accuracy) {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // Both timestamps are read from the wall clock and the elapsed-realtime clock as they
        // stand at the call, so each fed fix is newer than the one before.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    public static void idle(long millis) {
        // Moves the looper's clock forward by millis and runs every task that falls due on the
        // way, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the looper in 250 ms steps, slowly enough for sockets and background threads, until the
     * condition holds or 60 s of real time pass.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 60 s of real time (60,000,000,000 ns) and does not depend on the looper
        // clock.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            // Each round moves the looper 250 ms but sleeps only 25 ms of real time, so other
            // threads get time to progress. Every round sleeps at least 25 ms, so the 60 s limit
            // allows at most about 2,400 rounds, or roughly ten minutes of looper time.
            idle(250);
            Thread.sleep(25);
        }
        // A timeout returns false instead of failing, so callers wrap the call in assertTrue.
        return true;
    }
}
