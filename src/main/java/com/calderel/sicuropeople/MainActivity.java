/*
 * Main screen that shows the latest location fix as an address with its accuracy and time, and
 * hosts the check-in and SOS buttons. onStart binds to ClientService when waitingForFix is set and
 * starts a 5-second CountDownTimer that calls updateLocationDisplay. onServiceConnected stores the
 * service, shows texts queued in it, loads its current fix and then runs any SOS or check-in that
 * the launching intent asked for. Later fixes and messages arrive through the local "service_bc"
 * broadcast, whose receiver is registered in onResume and removed in onPause. statusMessage is
 * shared by the display code, the geocoding results posted back to the UI thread and the
 * permission callback, and it decides what a tap on the position text does. Persistent flags such
 * as sosMode, workMode and background_mode_off live in SecurePreferences and are read again at
 * each decision.
 */
package com.calderel.sicuropeople;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calderel.sicuropeople.db.LogDatabase;
import com.calderel.sicuropeople.providers.GnsProvider;
import com.calderel.sicuropeople.services.BaseClientService;
import com.calderel.sicuropeople.services.ClientService;
import com.calderel.sicuropeople.util.AddressUtils;
import com.calderel.sicuropeople.util.DebugLog;
import com.calderel.sicuropeople.util.SecurePreferences;
import com.calderel.views.CustomFontButton;
import com.calderel.views.CustomFontText;

import app.protocol.Packet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

    /**
     * Null until onServiceConnected, and onServiceDisconnected leaves it set. performCheckIn,
     * activateSos and deactivateSos use it without a null check, so they need a completed binding
     * first.
     */
    private ClientService clientService;
    /**
     * Both flags are read from the launching intent in onCreate and acted on once in
     * onServiceConnected, where clientService is available.
     */
    private boolean sosRequested = false;
    private boolean checkInRequested = false;
    /**
     * When false, onResume keeps the screen disabled and returns before registering the receiver;
     * onCreate sets it false when Play services or permissions are missing.
     */
    private boolean activityReady = true; //Permission checked and allowed
    /**
     * Decides whether onStop calls unbindService; it takes bindService's return value in onStart
     * and is cleared on disconnect or after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * True while the service is expected to supply fixes; markTrackingOff clears it when background
     * mode is off.
     */
    private boolean waitingForFix = true;
    /**
     * Holds the message extra of the latest intent or broadcast; the receiver resets it to empty
     * for each broadcast and again after showing the dialog.
     */
    private String pendingMessage;
    private DateFormat dateFormat;
    /**
     * The activity itself, set in onCreate; isOnline and the call-app lookup in activateSos go
     * through it.
     */
    private Context appContext;
    private CustomFontButton checkInButton;
    private CustomFontButton sosButton;
    private CustomFontText positionText;
    private CustomFontText accuracyText;
    private CustomFontText generatedText;
    /**
     * The fix on display, set from the service on binding or from a broadcast, and nulled when
     * tracking is shown as off.
     */
    private Location currentLocation;
    private Location lastGeocodedLocation;
    /**
     * Rebuilt in each onStart; onStop cancels it and sets it to null.
     */
    private CountDownTimer trackingTimer;
    /**
     * Built only on the full onCreate path; when it stays null, activityReady is false and
     * onResume returns before using it.
     */
    private IntentFilter serviceFilter;
    /**
     * Empty when the position text shows an address or the pending text; otherwise a marker string
     * checked by prefix.
     */
    private String statusMessage;

    private void finishCheckIn() {
        // The disabled button doubles as the in-progress marker. If it was re-enabled meanwhile,
        // the completion step is skipped.
        if (!checkInButton.isEnabled()) {
            String message = getResources().getString(R.string.check_in_sent);
            // The toast depends on the service being online, but the button is re-enabled and the
            // mode reset either way.
            if (clientService.isOnline())
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            setCheckInInProgress(false);
            // After a check-in the mode returns to ACTIVE in work mode, otherwise WAIT.
            if (SecurePreferences.readBoolean(getApplicationContext(), "workMode"))
                clientService.updateStatus(GnsProvider.Mode.ACTIVE);
            else
                clientService.updateStatus(GnsProvider.Mode.WAIT);
        }
    }

    /**
     * Each press schedules its own Timer, but the disabled button blocks further presses until
     * finishCheckIn re-enables it.
     */
    private void performCheckIn() {
        // If tracking was turned off, it is restarted first so the delayed send has a running
        // service.
        if (!waitingForFix)
            resumeTracking();
        // ACTIVE is set at once; finishCheckIn sets ACTIVE or WAIT again after the send, depending
        // on workMode.
        clientService.updateStatus(GnsProvider.Mode.ACTIVE);
        LogDatabase.INSTANCE.writeLog("User check-in");
        setCheckInInProgress(true);
        // After 6000 ms the location is sent with 3 and the check-in finished. TimerTask runs on
        // the Timer's own thread, so the work is posted to the UI thread that owns the button and
        // toast.
        Timer timer = new Timer();
        DebugLog.log("Timer");
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clientService.sendLocation(3);
                        finishCheckIn();
                    }
                });
            }

        }, 6000);
    }

    private void deactivateSos() {
        // Clears the highlight; the SOS shutdown itself is left to the service.
        sosButton.setActivated(false);
        clientService.disableSos();
    }

    private void disableLayout() {
        // Only direct children are disabled, so the check-in button is disabled separately.
        LinearLayout mainLayout = findViewById(R.id.activity_main);
        for (int i = 0; i < mainLayout.getChildCount(); i++)
            mainLayout.getChildAt(i).setEnabled(false);
        checkInButton.setEnabled(false);
    }

    /**
     * Finds the four views and wires the check-in click and the position-text tap; the SOS touch
     * listener is set in onCreate, and only once permissions pass.
     */
    private void bindViews() {
        checkInButton = findViewById(R.id.buttonChekIn);
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performCheckIn();
            }
        });

        sosButton = findViewById(R.id.red_btn);
        positionText = findViewById(R.id.positionText);
        accuracyText = findViewById(R.id.accuracyText);
        generatedText = findViewById(R.id.genAtText);

        positionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty status means the text shows a state marker rather than an address,
                // so a tap goes to the permission check instead of the map.
                if (!statusMessage.isEmpty()) {
                    // If every permission is granted this does nothing, so while "Tracking is OFF"
                    // or "No internet" is shown a tap has no effect.
                    hasPendingPermissions();
                } else if (currentLocation != null) {
                    // Builds "geo:lat,lng", e.g. "geo:45.5,9.2".
                    Uri gmmIntentUri = Uri.parse("geo:" + Double.toString(currentLocation.getLatitude()) + ","
                            + Double.toString(currentLocation.getLongitude()));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Pinning the package sends the intent to the Maps app only; resolveActivity
                    // below returns null when that app is absent.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    // The maps-pinned intent goes first. If it resolves but fails to start, an
                    // unpinned one is tried. If it does not resolve, only the toast is shown.
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        try {
                            startActivity(mapIntent);
                            return;
                        } catch (ActivityNotFoundException e) {
                            try {
                                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(unrestrictedIntent);
                                return;
                            } catch (ActivityNotFoundException innerEx) {
                            }
                        }
                    }
                    // Reached when the pinned intent does not resolve, or when both the pinned and
                    // the unpinned starts throw.
                    LogDatabase.INSTANCE.writeLog("Maps application not installed");
                    Toast.makeText(MainActivity.this, getResources().getText(R.string.install_map_app), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Answers whether the device has a usable active network; this is the activity's own check,
     * separate from the clientService.isOnline used in finishCheckIn.
     */
    private boolean isOnline() {
        Log.d("BaseMainService", "isOnline started");
        // Before onCreate sets appContext the answer is always false.
        if (appContext != null) {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From API 29 the capabilities of the active Network are checked; below it the older
            // NetworkInfo.isConnected is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network nw = cm.getActiveNetwork();
                if (nw == null) {
                    return false;
                }
                Log.d("BaseMainService", "isOnline true");
                NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                // Online only if the active network uses one of these four transports; any other
                // transport counts as offline.
                return actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
            } else {
                Log.d("BaseMainService", "isOnline else");
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return (activeNetwork != null && activeNetwork.isConnected());
            }
        } else {
            Log.d("BaseMainService", "isOnline false");
        }
        return false;
    }

    private void setCheckInInProgress(boolean inProgress) {
        // True disables the button and dims it to 0.8 alpha; false re-enables it at full opacity.
        checkInButton.setEnabled(!inProgress);
        checkInButton.setAlpha(inProgress ? 0.8f : 1.0f);
    }

    private void activateSos() {
        // If tracking was stopped, SOS first restarts the service and clears background_mode_off.
        if (!waitingForFix)
            resumeTracking();
        // SOS starts only when sosMode is false. The preferences are written before sending; if
        // the send or the call throws, the user is told, and without a packet SOS is left off.
        if (!SecurePreferences.readBoolean(getApplicationContext(), "sosMode")) {
            // Everything below runs only when SOS was off; with SOS already on, activateSos does
            // nothing beyond restarting tracking.
            Log.d("BaseMainActivity", "SOS Enabled");
            LogDatabase.INSTANCE.writeLog("SOS Enabled");
            sosButton.setActivated(true);
            // SOS also forces workMode to true and restarts the work-mode timer, so a later
            // finishCheckIn returns to ACTIVE instead of WAIT.
            clientService.updateStatus(GnsProvider.Mode.ACTIVE);
            clientService.restartWorkModeTimer();
            SecurePreferences.writeBoolean(this, "workMode", true);
            SecurePreferences.writeBoolean(this, "sosMode", true);
            Packet pkt = null;
            try {
                // The same send that performCheckIn makes with 3, here made with 1; the returned
                // Packet also feeds the offline hook.
                pkt = clientService.sendLocation(1);
                // Connectivity is checked after the packet is built so the offline hook receives
                // it.
                if (!isOnline()) {
                    LogDatabase.INSTANCE.writeLog("SOS Enabled, internet is off");
                    onSosOffline(pkt);
                }
                // Below API 23 permissions are granted at install, so the runtime check applies
                // only from 23.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                    // Without a stored phone number SOS still goes on; only the call is skipped.
                    String number = SecurePreferences.readString(getApplicationContext(), "phone");
                    if (number != null && !number.isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // The stored value is parsed as given, with no scheme added.
                        callIntent.setData(Uri.parse(number));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // MATCH_DEFAULT_ONLY keeps the activities that declare the default
                        // category, the ones an implicit startActivity could pick.
                        List<ResolveInfo> callApps = appContext.getPackageManager().queryIntentActivities(callIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        // Picks a package from the text of each ResolveInfo.toString(): the second
                        // space-separated token, up to the first slash. So "ResolveInfo{1a2b
                        // com.example.dialer/.CallActivity m=0x108000}" gives
                        // "com.example.dialer". Later matches overwrite earlier ones, so the last
                        // matching entry wins; with no match the system chooses.
                        for (int i = 0; i < callApps.size(); i++)
                            if (callApps.get(i).toString().toLowerCase().contains("com.android.phone"))
                                callIntent.setPackage("com.android.phone");
                            else if (callApps.get(i).toString().toLowerCase().contains("call"))
                                callIntent.setPackage(callApps.get(i).toString().split("[ ]")[1].split("[/]")[0]);

                        // The call starts after the SOS packet is built and the offline hook has
                        // run.
                        startActivity(callIntent);
                    }
                }
            } catch (Exception e) {
                // A failure in sending or calling is logged and shown. Without a packet no alert
                // went out, so SOS is left off and a new long press tries again.
                DebugLog.log(e.toString());
                Toast.makeText(this, R.string.sos_failed, Toast.LENGTH_LONG).show();
                if (pkt == null) {
                    SecurePreferences.writeBoolean(this, "sosMode", false);
                    sosButton.setActivated(false);
                }
            }

        }
    }

    private void resumeTracking() {
        // Setting waitingForFix makes the next onStart bind to the service again.
        waitingForFix = true;
        positionText.setText(R.string.main_position_pending);
        MyCustomApplication app = (MyCustomApplication) getApplication();
        // Clearing background_mode_off makes the next updateLocationDisplay leave the off text and
        // swap the "Tracking is OFF" marker for the pending text.
        app.startClientService();
        SecurePreferences.writeBoolean(getApplicationContext(), "background_mode_off", false);
    }

    private void markTrackingOff() {
        waitingForFix = false;
        // Cleared so the next fix is geocoded even if it is the same object.
        lastGeocodedLocation = null;
    }

    /**
     * Runs on each 5 s tick of trackingTimer, from onStart, and for each new fix from the service.
     * It shows the off state, refreshes time and accuracy, then either geocodes on a worker thread
     * or shows the no-internet text. Without a fix it asks the service for one.
     */
    private void updateLocationDisplay() {
        if (SecurePreferences.readBoolean(this.getApplicationContext(), "background_mode_off")) {
            positionText.setText(R.string.service_off);
            // These status strings are matched by contains/startsWith ("Tracking is OFF", "No
            // internet", "Permission"); keep the exact text when editing.
            statusMessage = "Tracking is OFF";
            currentLocation = null;
            return;
        }
        // A leftover off marker from an earlier tick is dropped once background mode is back on.
        if (statusMessage != null) {
            if (statusMessage.contains("Tracking is OFF")) {
                positionText.setText(R.string.main_position_pending);
                statusMessage = "";
            }
        }
        if (currentLocation != null) {
            Date generatedAt = new Date(currentLocation.getTime());
            // dateFormat is only created when onCreate passes the permission check. Without it the
            // display stops here, before any text is written.
            if (dateFormat == null)
                return;
            generatedText.setText(dateFormat.format(generatedAt));
            // Accuracy is truncated to whole meters: 12.7 shows as "12" plus the short meter
            // label.
            accuracyText.setText(String.format("%s%s", String.valueOf((int) currentLocation.getAccuracy()), getString(R.string.meter_short)));

            // Persisted so onCreate can show the last values before a new fix arrives.
            SecurePreferences.writeString(this.getApplicationContext(), "accuracy", accuracyText.getText().toString());
            SecurePreferences.writeString(this.getApplicationContext(), "generated", generatedText.getText().toString());

            // Example while online: the same fix object with an empty statusMessage skips the
            // lookup, the same fix after "No internet" retries it, and no fix is looked up while
            // "Permission Deny" is shown.
            if (isOnline()) {
                // Compared by reference. Geocode only when the fix object differs from the last
                // geocoded one or the previous attempt failed for lack of internet, and never
                // while a permission denial is shown.
                if ((currentLocation != lastGeocodedLocation || statusMessage.startsWith("No internet")) &&
                        !statusMessage.startsWith("Permission")) {
                    // getFromLocation blocks on I/O, so it runs off the UI thread; the result and
                    // failures are posted back. The thread keeps to this fix, even if a newer one
                    // arrives meanwhile.
                    final Location fix = currentLocation;
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Geocoder geocoder = new Geocoder(MainActivity.this);
                                final List<Address> addresses = geocoder.getFromLocation(
                                        fix.getLatitude(),
                                        fix.getLongitude(),
                                        1);
                                DebugLog.log(addresses.toString());
                                // An empty result leaves the text and lastGeocodedLocation
                                // unchanged, so the next tick tries again.
                                if (addresses.size() > 0) {
                                    final String addressString = AddressUtils.formatAddress(addresses.get(0));
                                    runOnUiThread((new Runnable() {
                                        public void run() {
                                            positionText.setText(addressString);
                                            lastGeocodedLocation = fix;
                                            // An empty marker lets a tap on the position text open
                                            // the map for the current fix.
                                            statusMessage = "";
                                        }
                                    }));
                                }
                            } catch (Exception e) {
                                // Any geocoder exception, not only a network one, shows the
                                // no-internet text, and that marker makes the next online tick try
                                // again.
                                e.printStackTrace();
                                runOnUiThread((new Runnable() {
                                    public void run() {
                                        positionText.setText(R.string.no_inet_connection);
                                        statusMessage = "No internet";
                                    }
                                }));

                            }
                        }
                    });
                    th.start();
                }
            } else {
                positionText.setText(R.string.no_inet_connection);
                statusMessage = "No internet";
            }
        } else {
            // No fix yet: the service is asked for one, unless binding has not finished.
            if (clientService != null)
                clientService.requestLocationUpdate();
        }
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    void onSosOffline(Packet pkt) {
    }

    /**
     * False when every permission is granted; otherwise asks for them and answers true.
     */
    boolean hasPendingPermissions() {
        if (hasPermissions(this))
            return false;
        requestAppPermissions();
        return true;
    }

    /**
     * On binding it stores the service and attaches this activity, drains the texts queued in the
     * service, shows the service's current fix, then runs the intent's SOS or check-in.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BaseClientService.LocalBinder binder = (BaseClientService.LocalBinder) service;
            clientService = (ClientService) binder.getService();
            serviceBound = true;
            final Location loc = clientService.getCurrentLocation();
            clientService.attachActivity(MainActivity.this);

            // Same queue handling as onResume, for texts that arrived before binding.
            if (clientService != null && clientService.pendingTexts != null) {
                int totalPendingTexts = clientService.pendingTexts.size();
                for (int i = 0; i < totalPendingTexts; i++) {
                    // Always reads and removes the head, with the count fixed before the loop, so
                    // texts show once each in queue order.
                    SpannableString link = new SpannableString(clientService.pendingTexts.get(0));
                    Linkify.addLinks(link, Linkify.ALL);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage(link);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    clientService.pendingTexts.remove(0);
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Cancels notification 255 once the queued texts are on screen, as onResume does.
                notificationManager.cancel(255);
            }

            // The bound service's last fix is shown at once; with none, the service is asked for
            // an update and the display waits for the next fix.
            if (loc != null) {
                currentLocation = loc;
                updateLocationDisplay();
            } else
                clientService.requestLocationUpdate();

            // SOS and check-in requested by the launching intent wait until here because both need
            // clientService.
            if (sosRequested) {
                activateSos();
                // Each flag is cleared after use, so a later rebind of the same instance does not
                // repeat the action.
                sosRequested = false;
            }
            if (checkInRequested) {
                checkInRequested = false;
                // When both were requested, the check-in runs after SOS, and each runs with the
                // service now set.
                performCheckIn();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; clientService keeps its last reference, and onStop then
            // skips unbindService.
            serviceBound = false;
        }
    };

    /**
     * Handles local "service_bc" broadcasts. A message extra either turns SOS off when it starts
     * with "sos:0" or becomes a dialog, and a location extra becomes the current fix and refreshes
     * the display.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only "service_bc" broadcasts are handled; other actions are ignored.
            if (intent.getAction() != null && intent.getAction().equals("service_bc")) {

                Bundle extras = intent.getExtras();
                // Reset for each broadcast so a message from an earlier one is never shown again.
                pendingMessage = "";
                Location loc = null;
                if (extras != null) {
                    // A missing message key gives an empty string, which skips the dialog branch.
                    pendingMessage = extras.getString("com.calderel.sicuropeople.extra.MESSAGE", "");
                    loc = (Location) extras.get("location");
                }
                if (!pendingMessage.isEmpty()) {
                    // "sos:0" ends the broadcast early, so a location sent with it is ignored.
                    if (pendingMessage.startsWith("sos:0")) {
                        // Only an active SOS is turned off, so a repeated "sos:0" does not call
                        // disableSos again.
                        if (SecurePreferences.readBoolean(getApplicationContext(), "sosMode"))
                            deactivateSos();
                        return;
                    } else {
                        String title = "";
                        if (extras != null) {
                            // "no_title" marks an absent title key; those messages go to
                            // showMessageDialog with an empty title.
                            title = extras.getString("title", "no_title");
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        // A titled message is built inline, with the same linkified body and OK
                        // button as showMessageDialog plus the title.
                        if (!title.equals("no_title")) {
                            final SpannableString dialogMessage = new SpannableString(pendingMessage);
                            Linkify.addLinks(dialogMessage, Linkify.ALL);
                            builder.setTitle(title);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.setMessage(dialogMessage);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            showMessageDialog(pendingMessage);
                        }
                        // Cleared after showing so the field never holds a message already on
                        // screen.
                        pendingMessage = "";
                    }

                }
                // A location sent alongside a normal message is still applied, after the dialog is
                // shown.
                if (loc != null) {
                    currentLocation = loc;
                    updateLocationDisplay();
                }
            }
        }
    };

    /**
     * Shows one message in an untitled dialog with an OK button that only dismisses it; every kind
     * of link Linkify finds becomes tappable.
     */
    void showMessageDialog(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        final SpannableString dialogMessage = new SpannableString(message);
        Linkify.addLinks(dialogMessage, Linkify.ALL);
        builder.setTitle("");
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setMessage(dialogMessage);
        AlertDialog dialog = builder.create();
        // The message view is looked up after show() so it exists; the movement method makes the
        // linkified text tappable.
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Clears the title, opens SettingsActivity from the settings icon and installs the toolbar as
     * the action bar.
     */
    void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_top);
        toolbar.setTitle("");
        toolbar.findViewById(R.id.toolbar_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingIntent = new Intent(MainActivity.this, SettingsActivity.class);
                LogDatabase.INSTANCE.writeLog("Call Setting activity");
                startActivity(settingIntent);
            }
        });
        setSupportActionBar(toolbar);
    }

    /**
     * Sets up the views, then either prepares the full screen and starts the service, or leaves
     * the screen disabled until permissions are granted and the result callback recreates the
     * activity.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before bindViews so the position-text listener never reads null.
        statusMessage = "";
        setContentView(R.layout.activity_main);
        appContext = this;
        bindViews();
        setupToolbar();

        // Without Play services the screen is disabled and marked not ready, and onCreate returns
        // before dateFormat and serviceFilter are set.
        if (!AddressUtils.checkPlayServices(this)) {
            positionText.setText(R.string.error_gps_not_found);
            statusMessage = "GpsNotFound";
            activityReady = false;
            disableLayout();
            return;
        }

        // Extras are read only on this full path; without Play services the intent's SOS and
        // check-in flags are never read.
        Bundle extras = getIntent().getExtras();
        pendingMessage = "";
        if (extras != null) {
            sosRequested = extras.getBoolean("com.calderel.sicuropeople.extra.SOS", false);
            checkInRequested = extras.getBoolean("com.calderel.sicuropeople.extra.CHECK_IN", false);
            pendingMessage = extras.getString("com.calderel.sicuropeople.extra.MESSAGE", "");
        }

        // hasPendingPermissions already raises the request when something is missing, so the else
        // branch runs with the system dialog on screen.
        if (!hasPendingPermissions()) {
            MyCustomApplication app = (MyCustomApplication) getApplication();
            app.startClientService();
            SecurePreferences.writeBoolean(getApplicationContext(), "all_permission", true);

            activityReady = true;
            // A skeleton, not a final pattern: is24HourFormat picks H or h, and
            // getBestDateTimePattern orders and punctuates it for the locale. Before API 18 a
            // MEDIUM date-time format is used instead.
            String localePattern = "MMMMdyyyy " + (android.text.format.DateFormat.is24HourFormat(MainActivity.this) ? "Hms" : "hms");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                localePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), localePattern);
                dateFormat = new SimpleDateFormat(localePattern, Locale.getDefault());
            } else
                dateFormat = java.text.DateFormat.getDateTimeInstance(
                        java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM, Locale.getDefault());

            // Restores the highlight from the stored flag; onStart does the same on every start.
            sosButton.setActivated(SecurePreferences.readBoolean(getApplicationContext(), "sosMode"));

            // One-element array so the anonymous listener can store the press time.
            final long[] time = {0};
            // fadeOut dims an active SOS button while it is held and fadeIn brightens an inactive
            // one; fill-after holds the end alpha until clearAnimation on release.
            final AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
            fadeIn.setDuration(1300);
            fadeIn.setFillAfter(true);
            final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.2f);
            fadeOut.setDuration(1300);
            fadeOut.setFillAfter(true);
            sosButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    // Read on each event, so the release acts on the flag as it stands at release,
                    // not at the press.
                    boolean sosEnabled = SecurePreferences.readBoolean(getApplicationContext(), "sosMode");
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        time[0] = System.currentTimeMillis();
                        // The press lights the button at once; the release decides whether it
                        // stays lit.
                        sosButton.setActivated(true);
                        sosButton.startAnimation(sosEnabled ? fadeOut : fadeIn);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        sosButton.clearAnimation();
                        if (!sosEnabled) {
                            // Example: down at 10000 ms and up at 11500 gives 1500, over 1200, so
                            // SOS starts; up at 10800 gives 800 and the highlight goes off.
                            long diff = System.currentTimeMillis() - time[0];
                            // Holding longer than 1200 ms toggles SOS; a shorter press restores
                            // the previous highlight. The fade runs 1300 ms between full and 0.2
                            // alpha.
                            if (diff > 1200) {
                                activateSos();
                            } else sosButton.setActivated(false);
                        } else {
                            long diff = System.currentTimeMillis() - time[0];
                            // Turning SOS off needs the same long hold; a short press on an active
                            // button keeps it lit.
                            if (diff > 1200) {
                                deactivateSos();
                            } else sosButton.setActivated(true);
                        }
                    }
                    // Returning false leaves the event unconsumed, so the button's default
                    // handling still runs.
                    return false;
                }
            });
            statusMessage = "";
            // Only the "service_bc" action passes, the same action the receiver checks again.
            serviceFilter = new IntentFilter("service_bc");

            accuracyText.setText(SecurePreferences.readString(getApplicationContext(), "accuracy"));
            generatedText.setText(SecurePreferences.readString(getApplicationContext(), "generated"));
            positionText.setText(R.string.main_position_pending);
            // When tracking was switched off, the off text replaces the pending text.
            if (SecurePreferences.readBoolean(getApplicationContext(), "background_mode_off"))
                positionText.setText(R.string.service_off);
        } else {
            activityReady = false;
            disableLayout();
            // Only the position text stays enabled, so a tap can raise the permission request
            // again.
            positionText.setEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the application that this screen left the foreground; onResume reverses it only on
        // its full path.
        MyCustomApplication.markBackground();
        // onResume can return before registering, so the receiver may not be registered here;
        // failures are only logged.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers requestAppPermissions, which uses code 17; other codes pass through the switch
     * untouched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 17:
                boolean allPermissionsGranted = true;
                // With an empty grantResults the loop does not run and the flag stays true.
                for (int res : grantResults)
                    if (res != PackageManager.PERMISSION_GRANTED)
                        allPermissionsGranted = false;

                if (allPermissionsGranted) {
                    // If the service has been bound, its location provider is set up now that
                    // access is granted.
                    if (clientService != null)
                        clientService.initLocationProvider();
                    statusMessage = "";
                    // Posted rather than called directly so recreate runs after this callback
                    // returns; the new instance goes through onCreate again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The new instance's onCreate now passes the permission check, starts
                            // the service and leaves the screen enabled.
                            recreate();
                        }
                    }, 5);
                } else {
                    // The denial marker blocks geocoding and sends position-text taps back to the
                    // permission request.
                    runOnUiThread((new Runnable() {
                        public void run() {
                            statusMessage = "Permission Deny";

                            LogDatabase.INSTANCE.writeLog("Permission Deny");
                            positionText.setText(R.string.permission_deny);
                        }
                    }));
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While permissions are pending the screen stays disabled with only the position text
        // tappable.
        if (!activityReady || hasPendingPermissions()) {
            // Also reached with activityReady false, where the || short-circuits and
            // hasPendingPermissions raises no request.
            disableLayout();
            positionText.setEnabled(true);
            return;
        }
        MyCustomApplication.markForeground();

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, serviceFilter);

        if (!hasPermissions(this))
            requestAppPermissions();

        // With background mode off, markTrackingOff clears waitingForFix, so onStart skips binding.
        if (!SecurePreferences.readBoolean(this.getApplicationContext(), "background_mode_off"))
            waitingForFix = true;
        else
            markTrackingOff();
        if (clientService != null && clientService.pendingTexts != null) {
            // Same drain as in onServiceConnected, for texts queued while the activity was away;
            // clientService is only set after an earlier binding.
            int totalPendingTexts = clientService.pendingTexts.size();
            for (int i = 0; i < totalPendingTexts; i++) {
                SpannableString link = new SpannableString(clientService.pendingTexts.get(0));
                Linkify.addLinks(link, Linkify.ALL);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setMessage(link);
                AlertDialog dialog = builder.create();
                dialog.show();
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                clientService.pendingTexts.remove(0);
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(255);
        }
    }

    /**
     * Refreshes the SOS highlight, binds to ClientService when a fix is expected, and starts the
     * periodic display refresh.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogDatabase.INSTANCE.writeLog("Main Activity Started");
        // Re-read on each start so the highlight follows sosMode even if it changed while the
        // activity was stopped.
        sosButton.setActivated(SecurePreferences.readBoolean(getApplicationContext(), "sosMode"));
        // The explicit intent targets ClientService, with CLASS_NAME set to this screen's name.
        Intent intent = new Intent(this, ClientService.class);
        intent.putExtra("CLASS_NAME", "MainActivity");
        if (waitingForFix) {
            // Bound from here on, even before onServiceConnected, so onStop releases it.
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // A one-shot 5000 ms countdown restarted from onFinish, giving a refresh every 5 s until
        // onStop cancels it.
        trackingTimer = new CountDownTimer(5000, 5000) {
            // Nothing happens per tick; all the work is in onFinish.
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The timer is restarted before the refresh, so the next run is scheduled 5 s from
                // this one.
                trackingTimer.start();//restart timer
                updateLocationDisplay();
            }
        };
        trackingTimer.start();
        // Runs once right away so the screen does not wait 5 s for its first refresh.
        updateLocationDisplay();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbind only when bound; unbindService throws IllegalArgumentException for a connection
        // that is not bound.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        // Cancelling stops the self-restart in onFinish; the next onStart builds a new timer.
        trackingTimer.cancel();
        trackingTimer = null;
    }
}
