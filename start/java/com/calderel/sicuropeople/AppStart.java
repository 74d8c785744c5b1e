/*
 * Runs the app end to end in one Robolectric test method that loops until a time limit. Every tick
 * it idles the host and sleeps briefly, then runs the following steps in order: host() opens any
 * activities or services the app asked for, allowPermissions() answers a pending permission
 * request, and show() prints the screen if it changed. Every 50th tick it feeds the next fix from
 * the file. State is shared between these steps: the current activity controller, the single
 * service instance, the last printed snapshot and the check-in flag. The shadow geocoder reads the
 * static address that feed() sets.
 */
package com.calderel.sicuropeople;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calderel.sicuropeople.services.ClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import telematics.TelematicsServer;

/**
 * Starts the app in its host, Robolectric, as a phone would, with the telematics stand-in running:
 * the launcher intent, the services the app starts or binds, "Allow" on each permission request,
 * the GPS fixes of start/fixes.txt (or -Dfixes=FILE), and the login with the README's account; the
 * person taps Check-in once a position shows. It prints what the screens show as it changes. Not a test: it asserts nothing, and the default test
 * run leaves it out (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Places.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity on screen; open() pauses and stops the previous one before replacing it.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Created at most once and reused for every later start command and bind.
     */
    private ClientService service;
    /**
     * The last printed snapshot; show() prints only when the new one differs from it.
     */
    private String shown = "";
    /**
     * Holds what performClick returned, which is true only when a click listener ran, so the
     * Check-in tap is retried on later ticks until one does.
     */
    private boolean checkedIn;

    /** The phone's geocoder: the address the fixes file gives for the last fix fed. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so feed() can set it and every Geocoder shadow reads it; null makes
         * getFromLocation return an empty list.
         */
        static String address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored: the answer is at most one address, the
            // one from the last fed fix.
            if (address == null) return Collections.emptyList();
            Address place = new Address(Locale.getDefault());
            place.setAddressLine(0, address);
            return Collections.singletonList(place);
        }
    }

    @Test
    public void start() throws Exception {
        // The server runs for the whole session and is stopped only after the loop ends.
        TelematicsServer server = new TelematicsServer(20460, null, "demo:demo");
        server.start();
        List<String> fixes = new ArrayList<>();
        // Comment lines starting with # and blank lines are skipped; every other line is one fix
        // in the format feed() parses.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes", "start/fixes.txt"))))
            if (!line.startsWith("#") && !line.trim().isEmpty()) fixes.add(line);

        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ((EditText) screen.get().findViewById(R.id.login)).setText("demo");
        ((EditText) screen.get().findViewById(R.id.password)).setText("demo");
        screen.get().findViewById(R.id.buttonLogin).performClick();

        // The -Dseconds property sets the run length, 90 by default. It is measured on
        // SystemClock.uptimeMillis, which is Robolectric's simulated clock rather than wall time.
        long end = SystemClock.uptimeMillis() + Long.getLong("seconds", 90) * 1000;
        for (int tick = 0; SystemClock.uptimeMillis() < end; tick++) {
            // Worked example: tick 49 feeds fixes[0] and tick 99 feeds fixes[1]. Each later fix
            // comes 50 ticks after the one before, and feeding stops once the list is used up.
            if (tick % 50 == 49 && tick / 50 < fixes.size()) feed(fixes.get(tick / 50));
            Host.idle(100);
            // The real sleep gives work outside the main looper wall time to make progress between
            // ticks.
            Thread.sleep(100);
            // host() runs first so that activities and services started during this tick exist
            // before permissions are answered and the screen is printed.
            host();
            allowPermissions();
            show();
            // The person taps Check-in once the position shows an address.
            View checkIn = screen.get().findViewById(R.id.buttonChekIn);
            // A fix line without an address leaves Places.address null. The text never equals
            // null, so Check-in waits for a fix that has an address.
            TextView position = screen.get().findViewById(R.id.positionText);
            if (!checkedIn && checkIn != null && checkIn.isEnabled() && position.getText().toString().equals(Places.address)) {
                System.out.println("tap: Check-in");
                checkedIn = checkIn.performClick();
            }
        }
        server.stop();
    }

    /** Starts the app's activities, and starts or binds its service, as Android would. */
    private void host() {
        // Drains the queue of started activities. The app's own components are opened, and
        // anything else, such as an intent with no component, is only printed.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (app.getPackageName().equals(intent.getComponent() == null ? null : intent.getComponent().getPackageName()))
                open(intent);
            else
                System.out.println("started: " + intent);
        }
        // Each started service intent goes to the single service instance, always with flags 0 and
        // start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + intent.getComponent().getShortClassName());
            startService().onStartCommand(intent, 0, 1);
        }
    }

    private void open(Intent intent) {
        // The previous activity is paused and stopped but never destroyed.
        if (screen != null) screen.pause().stop();
        try {
            // The intent is passed to the controller so the activity receives its extras; a class
            // that cannot be loaded ends the run.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Both screens bind the service in onStart.
        if (screen.get() instanceof MainActivity || screen.get() instanceof SettingsActivity) startService();
        screen.start().resume().visible();
    }

    /** A user tapping "Allow" on the permission dialog. */
    private void allowPermissions() {
        // Acts only while the last request still has a permission not yet granted, so a request
        // already answered is not answered again every tick.
        ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
        if (request == null || !Arrays.stream(request.requestedPermissions).anyMatch(p ->
                app.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)) return;
        System.out.println("permissions asked: " + String.join(", ", request.requestedPermissions) + ": allowed");
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every entry reports the
        // permission as granted.
        int[] granted = new int[request.requestedPermissions.length];
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Host.idle(100);
    }

    /** The manifest's service, created once, as BIND_AUTO_CREATE or startService would. */
    private ClientService startService() {
        if (service == null) service = Host.bindableService();
        return service;
    }

    /** A fix from the phone's GPS: "latitude,longitude,accuracy,address". */
    private void feed(String line) {
        // The split limit of 4 keeps commas inside the address. For example, "45.46,9.19,5,a, b"
        // gives the address "a, b".
        String[] fields = line.split(",", 4);
        // Set before the fix is fed, so any geocoding triggered by this fix answers with this
        // fix's address.
        Places.address = fields.length > 3 ? fields[3] : null;
        System.out.println("gps fix: " + line);
        Host.feedFix(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), Float.parseFloat(fields[2]));
    }

    /** Prints the screen's texts and buttons, the dialog, the toast and the notifications when they change. */
    private void show() {
        StringBuilder now = new StringBuilder("screen " + screen.get().getClass().getSimpleName() + ":");
        describe(screen.get().getWindow().getDecorView(), now);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has the standard message view is printed.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.message) != null)
            now.append("\n  dialog: ").append(((TextView) dialog.findViewById(android.R.id.message)).getText());
        // The latest toast stays the latest until another replaces it, so its text appears in
        // every snapshot after it.
        if (ShadowToast.getTextOfLatestToast() != null) now.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            now.append("\n  notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The snapshot is compared as a whole, so any change in a text, a dialog, a toast or a
        // notification reprints everything.
        if (!now.toString().equals(shown)) System.out.println(shown = now.toString());
    }

    private void describe(View view, StringBuilder out) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Every TextView subclass with text is printed, buttons included, marked when disabled or
        // activated.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("\n  ").append(((TextView) view).getText())
                    .append(view.isEnabled() ? "" : " (disabled)").append(view.isActivated() ? " (activated)" : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
    }
}
