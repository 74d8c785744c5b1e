/*
 * Static location helpers: one joins an Address into a single comma-separated line, and the other
 * checks that Google Play services are usable and shows a resolution dialog when they are not.
 */
package com.calderel.sicuropeople.util;

import android.app.Activity;
import android.location.Address;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class AddressUtils {

    /**
     * Lines are joined with ","; the admin area and country are added with ", " only when
     * non-empty and not already present. For example, lines "Via Roma 1" and "Milano" with area
     * "Lombardia" give "Via Roma 1,Milano, Lombardia"; an address with no lines starts from "".
     */
    public static String formatAddress(Address address) {
        String result = "";
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
            if (i == 0) {
                result = address.getAddressLine(i);
            } else {
                result = result + "," + address.getAddressLine(i);
            }

        if (address.getAdminArea() != null && !result.contains(address.getAdminArea()) && !address.getAdminArea().equals("")) {
            result += ", " + address.getAdminArea();
        }

        if (address.getCountryName() != null && !result.contains(address.getCountryName()) && !address.getCountryName().equals("")) {
            result += ", " + address.getCountryName();
        }
        return result;
    }

    public static boolean checkPlayServices(Activity activity) {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(activity);

        if (result != ConnectionResult.SUCCESS) {
            // The dialog reports back to the activity with request code 10.
            googleAPI.getErrorDialog(activity, result, 10).show();

            return false;
        }

        return true;
    }

}
