/*
 * Runs MainActivity against a bound ClientService and checks what the position area shows in three
 * cases: a fix with its address, accuracy and time; refused permissions; and no location service.
 * A Geocoder shadow supplies a fixed address. The package manager gets a maps activity only where
 * a test needs the map intent to resolve. Permissions and login flags are set before the activity
 * is built, because the first steps of each test depend on them.
 */
package com.calderel.sicuropeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.widget.TextView;

import com.calderel.sicuropeople.services.ClientService;
import com.calderel.sicuropeople.util.SecurePreferences;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.OneAddressGeocoder.class)
public class MainScreenTest {

    /** The app makes a new Geocoder for each lookup, so the answer is set for every instance. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Static, so a test sets the answer before any lookup. It starts as an empty list, meaning
         * no address is found.
         */
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Ignores the coordinates and max and returns the same list for any position.
            return answer;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAFixWithItsAccuracyTimeAndAddressAndATapOpensAMap() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St");
        address.setAddressLine(1, "Springfield");
        address.setAdminArea("IL");
        OneAddressGeocoder.answer = Collections.singletonList(address);
        // All three permissions the screen asks for are granted up front, so it does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        SecurePreferences.writeBoolean(app, "isLoggedIn", true);
        SecurePreferences.writeString(app, "log_in", "demo");
        SecurePreferences.writeString(app, "pass_word", "secret");
        // Only create runs here. start, resume and visible come after bindableService has
        // registered the service, so any bind made from start onwards reaches that instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ClientService service = Host.bindableService();
        MainActivity activity = controller.start().resume().visible().get();
        // One second of looper time lets the service connection and other startup tasks run before
        // the fix is fed.
        Host.idle(1000);

        Host.feedFix(45.46, 9.19, 12.7f);
        // The address text joins the two address lines with a bare comma, then adds the admin area
        // after a comma and a space.
        assertTrue(Host.waitFor(() -> text(activity, R.id.positionText).equals("1 Main St,Springfield, IL")));
        // An accuracy of 12.7 shows as "12 m", so the fraction is dropped, not rounded.
        assertEquals("12 m", text(activity, R.id.accuracyText));
        // The time shown is the stored fix's own time. It is formatted in US English with the
        // month spelled out and a 12-hour clock.
        assertEquals(new SimpleDateFormat("MMMM d, yyyy 'at' h:mm:ss a", Locale.US).format(new Date(service.getCurrentLocation().getTime())),
                text(activity, R.id.genAtText));

        // No app handles geo links yet, so the tap only shows the install hint.
        activity.findViewById(R.id.positionText).performClick();
        assertEquals(activity.getString(R.string.install_map_app), ShadowToast.getTextOfLatestToast());

        // An activity that accepts ACTION_VIEW for the geo scheme in the default category. Once it
        // is registered, the same tap resolves.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        packageManager.addIntentFilterForActivity(maps, filter);
        activity.findViewById(R.id.positionText).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI carries the fed latitude and longitude, separated by a comma.
        assertEquals("geo:45.46,9.19", map.getDataString());
    }

    @Test
    public void refusedPermissionsAreAskedForAgainFromThePositionText() {
        // No permissions are granted in this test.
        Host.bindableService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 17 covers all three permissions in one request.
        assertEquals(17, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        assertFalse(activity.findViewById(R.id.red_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonChekIn).isEnabled());

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Calls the result callback directly with all three permissions denied, as the system
        // would after the user refuses.
        activity.onRequestPermissionsResult(17, request.requestedPermissions, denied);
        Host.idle(100);
        assertEquals(activity.getString(R.string.permission_deny), text(activity, R.id.positionText));
        assertFalse(activity.findViewById(R.id.red_btn).isEnabled());
        // In this state a tap on the position text starts a new permission request, so the latest
        // request is a different object.
        activity.findViewById(R.id.positionText).performClick();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withoutLocationServicesTheScreenStaysOpenDisabledBehindTheDialog() {
        // With the GPS provider removed there is no location service, even though every permission
        // is granted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        SecurePreferences.writeBoolean(app, "isLoggedIn", true);
        Host.bindableService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Six seconds of looper time pass before the checks, so delayed work posted at startup has
        // run.
        Host.idle(6000);

        assertEquals(activity.getString(R.string.error_gps_not_found), text(activity, R.id.positionText));
        assertFalse(activity.findViewById(R.id.red_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonChekIn).isEnabled());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("no location service"));
    }
}
