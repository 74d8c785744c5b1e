package com.calderel.sicuropeople.util;

import android.app.Activity;
import android.location.Address;

import services.play.base.api.common.ServicesAvailability;

public class AddressUtils {

    /**
     * Joins the address lines with ",", then adds the admin area and the country with ", " when
     * they are non-empty and not already in the text. Example: "1 Main St", "Springfield" and area
     * "IL" give "1 Main St,Springfield, IL". With no lines the result starts with ", ".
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

        ServicesAvailability googleAPI = ServicesAvailability.getInstance();

        int result = googleAPI.checkAvailability(activity);

        // 0 means the services are available
        if (result != 0) {
            // Shows the library's error dialog for the returned code and reports the services as
            // unavailable.
            googleAPI.getErrorDialog(activity, result, 10).show();

            return false;
        }

        return true;
    }

}
