package com.calderel.sicuropeople;

/**
 * The registered main screen: MainActivity2 with the permission hook filled in.
 */
public class MainActivity extends MainActivity2 {

    /**
     * False when every permission is granted; otherwise asks for them and answers true.
     */
    @Override
    boolean hasPendingPermissions() {
        if (hasPermissions(this))
            return false;
        requestAppPermissions();
        return true;
    }
}
