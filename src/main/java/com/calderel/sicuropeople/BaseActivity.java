/*
 * Activity base that checks and requests the app's runtime permissions as one set. hasPermissions
 * answers false as soon as any permission is missing, and requestAppPermissions asks for all three
 * at once, leaving the answer to the subclass's onRequestPermissionsResult.
 */
package com.calderel.sicuropeople;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class BaseActivity extends AppCompatActivity {

    /**
     * The runtime permissions the app uses: location for the fixes, CALL_PHONE for the SOS call.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE
    };

    void setupActionBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    boolean hasPermissions(Context context) {
        // Stops at the first permission not granted, so a single denial makes the whole answer
        // false.
        for (String permission : PERMISSIONS)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /**
     * The answer comes back in onRequestPermissionsResult with request code 17.
     */
    void requestAppPermissions() {
        ActivityCompat.requestPermissions(this, PERMISSIONS, 17);
    }
}
