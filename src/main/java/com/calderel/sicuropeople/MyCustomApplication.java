/*
 * Initialises Realm once per process and starts ClientService as a foreground service from Android
 * O on, or as a plain service before it. It also holds a process-wide foreground flag that
 * activities set through markForeground and markBackground and the service reads through
 * isForeground.
 */
package com.calderel.sicuropeople;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.calderel.sicuropeople.services.ClientService;

import io.realm.Realm;

public class MyCustomApplication extends Application {

    /**
     * Set by MainActivity's onResume and onPause; the service reads it to choose between a dialog
     * and a notification for a server message.
     */
    private static boolean foreground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Realm must be initialised here, before any activity or the service opens a Realm
        // instance.
        Realm.init(this);
    }

    /**
     * From Android O on a service started from the background must be a foreground service.
     */
    public void startClientService() {
        Intent intent = new Intent(this, ClientService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public static void markForeground() {
        foreground = true;
    }

    public static void markBackground() {
        foreground = false;
    }

    /**
     * The flag is a plain static field, so it only holds for this process and resets to false when
     * the process restarts.
     */
    public static boolean isForeground() {
        return foreground;
    }
}
