/*
 * Runs the background tracking service. It reads fixes from GnsProvider and turns them into
 * packets: plain, SOS, check-in, heartbeat, message or ping. It stores packets through
 * SessionStore, or sends pings over the ServerConnection, and keeps a foreground notification with
 * SOS and check-in buttons. Four static CountDownTimers drive the work: a startup retry, a
 * 15-minute heartbeat, a 30-second work-mode sender and a message poll, while AlarmManager also
 * wakes ClientService every 15 minutes. The "workMode", "background_mode_off" and "sosMode" flags
 * in SecurePreferences switch between standby and active behaviour, and lastLocation is the shared
 * reference for the distance, time and speed checks. onCreate must run first, since it opens Realm
 * and builds the session, loaders and, for a logged-in user, the provider.
 */
package com.calderel.sicuropeople.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import app.loader.ObservableLoader;
import app.loader.ResponseHandler;
import app.loader.ServerConnection;
import app.protocol.Packet;

import com.google.gson.Gson;
import com.calderel.sicuropeople.MainActivity;
import com.calderel.sicuropeople.MyCustomApplication;
import com.calderel.sicuropeople.R;
import com.calderel.sicuropeople.SplashActivity;
import com.calderel.sicuropeople.auth.AuthPrefs;
import com.calderel.sicuropeople.db.LogDatabase;
import com.calderel.sicuropeople.session.SessionRecord;
import com.calderel.sicuropeople.providers.GnsProvider;
import com.calderel.sicuropeople.util.DebugLog;
import com.calderel.sicuropeople.util.EmergencyPhoneStore;
import com.calderel.sicuropeople.util.SecurePreferences;
import com.calderel.sicuropeople.util.SessionStore;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

@SuppressLint("Registered")
public class BaseClientService extends Service implements ServerConnection.MessageListener {

    /**
     * Server connection built in onCreate. Its lastPingTime drives the message poll, and
     * releaseWakeLock disconnects it.
     */
    ServerConnection session;
    ObservableLoader packetQueue;
    /**
     * Loader that carries the ping packets from sendMessages. Its response handler removes itself
     * as an observer after each reply.
     */
    ObservableLoader messageSender;
    NotificationManager notificationManager;
    /**
     * Default Realm, opened in onCreate and closed in onDestroy. It is used to count and trim
     * stored SessionRecord rows.
     */
    Realm realm;
    /**
     * Null until onCreate runs for a logged-in user or initLocationProvider runs, so most uses
     * check it first.
     */
    private GnsProvider locationProvider;
    /**
     * Texts of messages that arrived while the app was in the background. It is a Vector, so each
     * add is synchronized.
     */
    public Vector<String> pendingTexts;
    /**
     * At most one partial wake lock. Non-null means it is held, and it is set back to null on
     * release.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Keeps only one ping outstanding in sendMessages. The response and timeout handlers clear it.
     */
    boolean sendingInProgress = false;
    /**
     * Main-thread handler created at the end of onCreate. It runs the delayed sends and refreshes
     * and is cleared in onDestroy.
     */
    Handler handler;
    /**
     * The timers are static, so every instance of the class shares them. onDestroy cancels each
     * one and sets it to null.
     */
    private static CountDownTimer heartbeatTimer;
    private static CountDownTimer workModeTimer;
    private static CountDownTimer startupTimer;
    private static CountDownTimer messagesTimer;
    private final IBinder binder = new LocalBinder();
    /**
     * Fixed id for message notifications, so a new message takes the place of the previous one in
     * the shade.
     */
    int notificationId = 255;
    /**
     * Reference fix for the distance, time-gap and speed checks. It is restored from preferences
     * in onCreate and updated whenever a fix with non-zero coordinates is stored.
     */
    private Location lastLocation;
    /**
     * PendingIntent that starts ClientService from AlarmManager. It is created in onCreate and is
     * null before that.
     */
    private PendingIntent alarmIntent = null;


    /**
     * Returned from onBind so that clients in the same process can call the service's public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public BaseClientService getService() {
            return BaseClientService.this;
        }
    }

    /**
     * Builds the ongoing notification and puts the service in the foreground under id 546. A later
     * call with a new msg reuses that id, so only the text changes.
     */
    private void startForegroundNotification(String msg) {
        Notification notifi;

        Intent launchIntent = new Intent(getApplicationContext(), SplashActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call updates the extras of the
        // same PendingIntent instead of creating a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NotificationCompat.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Creating a channel that already exists only updates its name, so repeating this
                // on every refresh leaves the channel as it is.
                notificationManager.createNotificationChannel(new NotificationChannel("SICURO_PEOPLE_SERVICE_ID", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new NotificationCompat.Builder(this, "SICURO_PEOPLE_SERVICE_ID");
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            builder.setContentTitle(getString(R.string.app_name));
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setContentText(msg);
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.logo_sicuro_2);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(false);
            builder.setContentIntent(contentIntent);


            // Custom view with two buttons. Each button opens SplashActivity with a boolean extra
            // that marks the requested action.
            RemoteViews notificationView = new RemoteViews(getPackageName(),
                    R.layout.notification_widget);

            Intent notificationIntentSOS = new Intent(Intent.ACTION_MAIN);
            notificationIntentSOS.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntentSOS.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            notificationIntentSOS.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntentSOS.setComponent(
                    new ComponentName(
                            getApplicationContext().getPackageName(), SplashActivity.class.getName()
                    )
            );
            notificationIntentSOS.putExtra("com.calderel.sicuropeople.extra.SOS", true);
            // Intents that differ only in extras count as equal. Request codes 3 and 4 keep the
            // SOS and check-in PendingIntents apart; with one shared code, FLAG_UPDATE_CURRENT
            // would give both buttons the same extra.
            PendingIntent sosIntent = PendingIntent.getActivity(getApplicationContext(), 3, notificationIntentSOS, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent notificationIntentCheckIn = new Intent(Intent.ACTION_MAIN);
            notificationIntentCheckIn.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntentCheckIn.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            notificationIntentCheckIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntentCheckIn.setComponent(
                    new ComponentName(
                            getApplicationContext().getPackageName(), SplashActivity.class.getName()
                    )
            );
            notificationIntentCheckIn.putExtra("com.calderel.sicuropeople.extra.CHECK_IN", true);
            PendingIntent checkinIntent = PendingIntent.getActivity(getApplicationContext(), 4, notificationIntentCheckIn, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationView.setOnClickPendingIntent(R.id.btn_sos, sosIntent);
            notificationView.setOnClickPendingIntent(R.id.btn_check_in, checkinIntent);
            notificationView.setTextViewText(R.id.txt, msg);
            builder.setCustomContentView(notificationView);
            notifi = builder.build();

        } else {

            // Before Lollipop only a plain notification is shown, without the SOS and check-in
            // buttons.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext()
            );
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(msg);
            builder.setSmallIcon(R.drawable.logo_sicuro_2);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(contentIntent);
            notifi = builder.build();

        }

        startForeground(546, notifi);
    }

    /**
     * Adds cell data to the packet, remembers the fix, trims the stored records and saves the
     * packet. It then broadcasts the fix on "service_bc" for the UI. sendLocation and
     * processLocation both call it.
     */
    private void addPacket(Location location, Packet packet) {
        DebugLog.log("Add packet " + location.toString() + " " + packet.getData());
        GnsProvider.CellInfo cellInfo = locationProvider.getCellInfo();
        // Cell fields are added only when all four values are known. A -1 in any of them skips the
        // whole group.
        if (cellInfo.cid != -1 && cellInfo.lac != -1 && cellInfo.mcc != -1 && cellInfo.mnc != -1) {
            Packet.PacketHelper.append(packet, "mcc:1:" + cellInfo.mcc);
            Packet.PacketHelper.append(packet, "mnc:1:" + cellInfo.mnc);
            Packet.PacketHelper.append(packet, "cell_id:1:" + cellInfo.cid);
            Packet.PacketHelper.append(packet, "lac:1:" + cellInfo.lac);
        }
        // A fix with exactly 0 latitude or 0 longitude is not remembered or persisted, so it never
        // becomes the reference for later checks.
        if (location.getLatitude() != 0 && location.getLongitude() != 0) {
            lastLocation = location;
            // Kept without its extras: Gson would follow the Bundle into its class loader.
            Location kept = new Location(location);
            kept.setExtras(null);
            SecurePreferences.writeString(getApplicationContext(), "location", new Gson().toJson(kept));
        }

        // Sorted ascending by timestamp, so first() is the oldest record.
        final RealmResults<SessionRecord> record = realm
                .where(SessionRecord.class)
                .findAll()
                .sort("timestamp");
        // Remove one stored packet once more than 1000 are kept.
        if (record.size() > 1000) {
            realm.beginTransaction();
            SessionRecord stored = record.first();
            if (stored != null)
                stored.deleteFromRealm();
            realm.commitTransaction();
        }
        SessionStore.saveSession(packet);
        onPacketsChanged();
        Intent intent = new Intent("service_bc");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Decides in standby whether a fix deserves a packet. Example: a fix 400 m from the reference
     * and 30 minutes later is only broadcast. One 1500 m away becomes a plain packet. One 400 m
     * away but 61 minutes later becomes a heartbeat packet. With no reference at all, the fix is
     * always stored.
     */
    private void processLocation(Location location) {
        DebugLog.log("calcDistanceAndTime");
        if (lastLocation != null) {
            if (lastLocation.distanceTo(location) > 1000)
                addPacket(location, Packet.PacketFactory.createSimplePacket(location));
            else if (location.getTime() - lastLocation.getTime() > 3600000) {
                addPacket(location, Packet.PacketFactory.createLocationPacket(location, "HEARTBEAT:1:1"));
                // A heartbeat just went out, so the 15-minute heartbeat countdown starts again
                // from full.
                restartHeartbeatTimer();
            } else {
                Intent intent = new Intent("service_bc");
                intent.putExtra("location", location);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        } else {
            // Set here as well as in addPacket, so a reference exists even when the first fix has
            // a zero coordinate.
            lastLocation = location;
            addPacket(location, Packet.PacketFactory.createSimplePacket(location));
        }
    }

    /**
     * Empty hook that addPacket, storePacket and addTextPacket call after each save. A subclass
     * can override it.
     */
    void onPacketsChanged() {
    }

    /**
     * Tells listeners on "MessageReciever" whether the message with this id was sent. An id of 0
     * is also flagged as offline.
     */
    void broadcastMessageStatus(long id, boolean isSent) {
        Intent intent = new Intent("MessageReciever");
        intent.putExtra("id", id);
        intent.putExtra("issent", isSent);
        if (id == 0)
            intent.putExtra("isoffline", true);
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
    }

    /**
     * Takes the best current fix, checks it, stamps it with the current time and builds a packet
     * chosen by SOSCode. Code 1 is SOS on, 2 is SOS off, 3 is check-in, and any other value gives
     * a plain location packet. Returns the packet, or null when there is no fix or the fix fails
     * the speed check.
     */
    public Packet sendLocation(int SOSCode) {
        acquireWakeLockIfNeeded();
        Location location = locationProvider.getBestLocation();
        // Standby means work mode is off. It decides which packets are stored here and whether the
        // alarm is rescheduled.
        boolean standby = !SecurePreferences.readBoolean(
                getApplicationContext(),
                "workMode"
        );
        DebugLog.log("Got message: " + location);
        if (location == null)
            return null;

        // Checked before the time is overwritten, so the speed test uses the provider's own fix
        // time.
        if (!isLocationPlausible(location)) {
            LogDatabase.INSTANCE.writeLog("Incorrect Location");
            return null;
        }

        // Epoch milliseconds do not depend on the time zone, so this is the current time. It
        // replaces the fix time for storage and for processLocation.
        location.setTime(Calendar.getInstance(TimeZone.getTimeZone(
                "UTC")).getTimeInMillis());



        Packet packet;
        switch (SOSCode) {
            case 1:
                packet = Packet.PacketFactory.createLocationPacket(location, "SOS:1:1");
                break;
            case 2:
                packet = Packet.PacketFactory.createLocationPacket(location, "SOS:1:0");
                break;
            case 3:
                packet = Packet.PacketFactory.createLocationPacket(location, "CHECK_IN:1:1");
                break;
            default:
                packet = Packet.PacketFactory.createSimplePacket(location);
                break;
        }
        // Example: SOSCode 0 in standby skips this and leaves the decision to processLocation.
        // SOSCode 2 in standby stores the packet here. If the fix has non-zero coordinates,
        // processLocation then sees it as lastLocation with zero distance and zero gap, so it only
        // broadcasts.
        if (SOSCode != 0 || !standby) {
            addPacket(location, packet);
        }


        if (standby) {

            processLocation(location);

            AlarmManager am = ((AlarmManager) getSystemService(ALARM_SERVICE));
            // alarmIntent is created in onCreate. Without it, the packet is returned and the alarm
            // is left unchanged.
            if (alarmIntent == null) return packet;
            // Cancelling and then setting moves the ClientService wake-up 900 s (15 minutes)
            // ahead, so each standby send restarts that wait.
            am.cancel(alarmIntent);
            // From M, setExactAndAllowWhileIdle can fire during Doze. From KitKat, setExact is
            // used because set may be batched there. Before KitKat, set is already exact.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900 * 1000, alarmIntent);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900 * 1000, alarmIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900 * 1000, alarmIntent);
            }

        }

        return packet;
    }


    /**
     * Switches the provider mode and refreshes the foreground notification text according to
     * "background_mode_off".
     */
    public void updateStatus(GnsProvider.Mode mode) {
        locationProvider.setMode(mode);
        if (SecurePreferences.readBoolean(getApplicationContext(), "background_mode_off")) {
            startForegroundNotification(getResources().getString(R.string.tracking_is_off));
        } else {
            startForegroundNotification(getResources().getString(R.string.service_active));
        }
    }

    public void setWaitStatus() {
        updateStatus(GnsProvider.Mode.WAIT);
    }

    /**
     * Outside work mode the provider goes to WAIT. In work mode, an active SOS is ended through
     * disableSos, which also clears work mode.
     */
    public void restoreWorkMode() {
        boolean workModeOn = SecurePreferences.readBoolean(getApplicationContext(), "workMode");
        if (!workModeOn) {
            updateStatus(GnsProvider.Mode.WAIT);
        } else {
            if (SecurePreferences.readBoolean(getApplicationContext(), "sosMode")) {
                disableSos();
            }
        }
    }


    /**
     * requestLocationUpdate posts this 7 s after locking the provider. It broadcasts the best fix
     * available then and unlocks the provider.
     */
    final Runnable locationRefreshRunnable = new Runnable() {
        public void run() {
            Intent intent = new Intent("service_bc");
            intent.putExtra("location", getCurrentLocation());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            locationProvider.setLocked(false);
        }
    };

    @Override
    public void onMessage(String message) {
    }


    /**
     * Same trimming and save as addPacket, but without cell data, no lastLocation update and no
     * broadcast. It serves packets that callers build themselves.
     */
    public void storePacket(Packet packet) {
        DebugLog.log("Add packet " + packet.getData());
        final RealmResults<SessionRecord> record = realm
                .where(SessionRecord.class)
                .findAll()
                .sort("timestamp");
        if (record.size() > 1000) {
            realm.beginTransaction();
            SessionRecord stored = record.first();
            if (stored != null)
                stored.deleteFromRealm();
            realm.commitTransaction();
        }

        SessionStore.saveSession(packet);
        onPacketsChanged();
    }

    /**
     * Stores a text as a messages packet. No trimming of stored records happens here.
     */
    void addTextPacket(String text) {
        DebugLog.log("Add packet " + text);
        SessionStore.saveSession(Packet.PacketFactory.createMessagesPacket(text));
        onPacketsChanged();
    }

    /**
     * Hands the activity to the provider's location-settings check. Does nothing before a provider
     * exists.
     */
    public void attachActivity(Activity activity) {
        if (locationProvider != null)
            locationProvider.checkLocationSettings(activity);
    }

    /**
     * Creates and acquires a lock only when none is held. Repeated calls don't stack acquisitions,
     * so one releaseWakeLock frees the CPU.
     */
    void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "SicuroPeople:MyLock");
            wakeLock.acquire();
        }
    }

    /**
     * Keeps the CPU awake while stored records exist or work mode is on. When both hold, the
     * second acquireWakeLock call does nothing.
     */
    void acquireWakeLockIfNeeded() {
        if (realm.where(SessionRecord.class).count() > 0) {
            acquireWakeLock();
        }
        if (SecurePreferences.readBoolean(getApplicationContext(), "workMode")) {
            acquireWakeLock();
        }
    }

    /**
     * Reacts to system connectivity changes. Going online pushes the current fix to the UI and
     * takes the wake lock if needed. Going offline releases the lock and schedules a disconnect.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (isOnline()) {
                    LogDatabase.INSTANCE.writeLog("Internet ON");
                    Intent broadcastIntent = new Intent("service_bc");
                    broadcastIntent.putExtra("location", getCurrentLocation());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    acquireWakeLockIfNeeded();
                } else {
                    LogDatabase.INSTANCE.writeLog("Internet OFF");
                    releaseWakeLock();
                }
            }
        }
    };

    /**
     * Handles local text/title broadcasts registered in onCreate. In the background the text is
     * queued in pendingTexts and shown as a notification that opens MainActivity. In the
     * foreground it is rebroadcast on "service_bc" for the visible screen.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getExtras().getString("text");
            String title = intent.getExtras().getString("title");
            if (!MyCustomApplication.isForeground()) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Intent notificationIntent = new Intent(BaseClientService.this, MainActivity.class);
                notificationIntent.putExtra("com.calderel.sicuropeople.extra.MESSAGE", message);
                notificationIntent.putExtra("title", title);
                pendingTexts.add(message);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(BaseClientService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(new NotificationChannel("SICURO_PEOPLE_SERVICE_MESSAGE", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                    builder = new NotificationCompat.Builder(BaseClientService.this, "SICURO_PEOPLE_SERVICE_MESSAGE");
                } else {
                    builder = new NotificationCompat.Builder(BaseClientService.this);
                }
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setContentTitle(title);
                builder.setContentText(message);
                builder.setContentIntent(contentIntent);
                Notification notification = builder.build();
                // Assigning flags replaces any flags the builder set, leaving only auto-cancel.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notificationManager.cancel(notificationId);
                notificationManager.notify(notificationId, notification);
            } else {
                Intent broadcastIntent = new Intent("service_bc");
                broadcastIntent.putExtra("com.calderel.sicuropeople.extra.MESSAGE", message);
                broadcastIntent.putExtra("title", title);
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(broadcastIntent);

                DebugLog.log("LocalBroadcastManager");
            }
        }
    };


    /**
     * Runs 12 s after a heartbeat check locks the provider. It sends a plain location and then
     * unlocks the provider.
     */
    Runnable sendPacketRunnable = new Runnable() {
        public void run() {
            sendLocation(0);
            locationProvider.setLocked(false);
            DebugLog.log("sendPacket");
        }
    };


    /**
     * Starts the startup, heartbeat and work-mode timers and the message poll. onCreate calls it
     * only once "all_permission" is set.
     */
    void startTimers() {
        // Fires after 5 s and restarts itself until a provider exists and has a fix. It then sends
        // one location if "firststart" is still unset and sets the flag, so later starts skip that
        // send.
        startupTimer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (locationProvider == null || locationProvider.getBestLocation() == null) {
                    if (locationProvider == null) initLocationProvider();
                    DebugLog.log("mGnsProvider==null");
                    startupTimer.start();

                } else {
                    if (!SecurePreferences.readBoolean(
                            getApplicationContext(),
                            "firststart")) {
                        sendLocation(0);
                        SecurePreferences.writeBoolean(getApplicationContext(), "firststart", true);
                    }
                }

            }
        }.start();

        // Runs 900000 ms (15 minutes) with a tick every 6 s. Example: 3600000 - 12000 is 3588000
        // ms, 59 min 48 s. With lastLocation 59 min 50 s old, a tick locks the provider and posts
        // a send 12 s later, close to one hour after the last fix.
        heartbeatTimer = new CountDownTimer(900000, 6000) {
            public void onFinish() {
                if (!SecurePreferences.readBoolean(
                        getApplicationContext(),
                        "background_mode_off")
                        && !SecurePreferences.readBoolean(
                        getApplicationContext(),
                        "workMode")
                        && locationProvider != null
                ) {

                    locationProvider.setLocked(true);
                    handler.postDelayed(sendPacketRunnable, 12000);
                }
                // Restarting here makes the heartbeat repeat every 15 minutes until onDestroy
                // cancels it.
                heartbeatTimer.start();
            }

            public void onTick(long millisUntilFinished) {
                if (SecurePreferences.readBoolean(
                        getApplicationContext(),
                        "background_mode_off")
                ) {
                    return;
                }
                if (lastLocation != null) {
                    if (System.currentTimeMillis() - lastLocation.getTime() > 3600000 - 12000) {
                        if (locationProvider != null) {
                            locationProvider.setLocked(true);
                            DebugLog.log("postDelayed");
                            handler.postDelayed(sendPacketRunnable, 12000);
                        }
                    } else {
                        // Work mode keeps the CPU awake and the session open.
                        if (!SecurePreferences.readBoolean(
                                getApplicationContext(),
                                "workMode")) {


                            DebugLog.log("GNS_PASSIVE_UPDATE tick disconnect");
                            releaseWakeLock();
                        }
                    }
                }
            }

        }.start();
        // Every 30 s, sends a location while work mode is on and tracking is not switched off,
        // then restarts itself.
        workModeTimer = new CountDownTimer(30000, 30000) {
            public void onFinish() {
                if (!SecurePreferences.readBoolean(
                        getApplicationContext(),
                        "background_mode_off")
                        && SecurePreferences.readBoolean(
                        getApplicationContext(),
                        "workMode")) {
                    sendLocation(0);
                }
                workModeTimer.start();
            }

            public void onTick(long millisUntilFinished) {
            }

        }.start();

        getMessages();

    }

    /**
     * Cancels any earlier poll so only one runs, then ticks every 5 s and restarts itself when it
     * finishes. Example with time 300000: a tick 290 s after the session's last ping does nothing,
     * while one at 301 s calls sendMessages.
     */
    public void startMessagesTimer(int time) {
        if (messagesTimer != null) messagesTimer.cancel();
        messagesTimer = new CountDownTimer(time, 5 * 1000) {
            public void onFinish() {
                messagesTimer.start();
            }

            public void onTick(long millisUntilFinished) {
                DebugLog.log("Messages tick");

                if (session != null && System.currentTimeMillis() - session.lastPingTime > time) {

                    sendMessages();
                    DebugLog.log("Messages  > timing");

                }
            }
        }.start();

    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Order matters. Realm and pendingTexts come first because the receivers and timers use them.
     * The session must exist before credentials are set. The provider and timers start only for a
     * logged-in user, and the timers only when "all_permission" is set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        realm = Realm.getDefaultInstance();
        pendingTexts = new Vector<String>();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("FirebaseMessages"));
        packetQueue = new ObservableLoader();
        messageSender = new ObservableLoader();
        session = new ServerConnection(this);
        session.setMessageListener(this);

        if (AuthPrefs.INSTANCE.isLoggedIn(this)) {
            String login = SecurePreferences.readString(getApplicationContext(), "log_in");
            String passwordHash = SecurePreferences.readString(getApplicationContext(), "pass_word");
            if (login != null && passwordHash != null)
                session.setCredentials(login, passwordHash);
            locationProvider = new GnsProvider(this);

            // Wait up to 50 ms for the provider to connect.
            Long connectDeadline = System.currentTimeMillis() + 50;
            // Spins on this thread until the provider reports CONNECTED or 50 ms pass, whichever
            // comes first.
            while (locationProvider.getConnectionState() != GnsProvider.ConnectionState.CONNECTED && connectDeadline >= System.currentTimeMillis()) {
            }


            if (SecurePreferences.readBoolean(
                    getApplicationContext(),
                    "all_permission"
            )) {
                startTimers();

                final String savedLocationJson = SecurePreferences.readString(getApplicationContext(), "location");
                if (savedLocationJson != null) {
                    // Restores the reference fix that addPacket saved, so the distance and
                    // heartbeat checks carry across a restart.
                    lastLocation = new Gson().fromJson(savedLocationJson, Location.class);
                    DebugLog.log("FROM JSON" + new Date(lastLocation.getTime()).toString());

                }
            }
        }
        // Cancelling here removes any ClientService alarm left from an earlier run. onStartCommand
        // sets a new one.
        alarmIntent = PendingIntent.getService(this, 0, new Intent(this, ClientService.class), 0);
        AlarmManager am = ((AlarmManager) getSystemService(ALARM_SERVICE));
        am.cancel(alarmIntent);

        String phone = SecurePreferences.readString(getApplicationContext(), "phone");
        // Only a value starting with "tel:" counts. Otherwise the emergency phone store is asked,
        // and its value is copied in when it is also a tel: URI.
        if (phone == null || !phone.startsWith("tel:")) {
            phone = EmergencyPhoneStore.loadEmergencyPhone(getApplicationContext());
            if (phone != null && phone.startsWith("tel:")) {
                SecurePreferences.writeString(getApplicationContext(), "phone", phone);
            }
        }

        LogDatabase.INSTANCE.writeLog("Service created");

        final boolean workModeOn = SecurePreferences.readBoolean(getApplicationContext(), "workMode");
        if (workModeOn)
            updateStatus(GnsProvider.Mode.ACTIVE);
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Releases the wake lock and schedules the disconnect before Realm closes. Unregistering
        // is wrapped because unregisterReceiver throws for a receiver that isn't registered. The
        // timers are set to null because, being static, they would otherwise outlive this
        // instance.
        releaseWakeLock();
        if (locationProvider != null) {
            locationProvider.stopLocationUpdates();
            locationProvider.unregisterSatelliteListener();
        }

        AlarmManager am = ((AlarmManager) getSystemService(ALARM_SERVICE));
        if (am != null) {
            if (alarmIntent != null) am.cancel(alarmIntent);
        }

        LogDatabase.INSTANCE.writeLog("Service destroy ");

        realm.close();
        DebugLog.log("onDestroy");
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        } catch (Exception ignored) {
        }
        if (workModeTimer != null) {
            workModeTimer.cancel();
            workModeTimer = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (startupTimer != null) {
            startupTimer.cancel();
            startupTimer = null;
        }
        if (messagesTimer != null) {
            messagesTimer.cancel();
            messagesTimer = null;
        }
        // Drops pending delayed sends and refreshes so that none of them run after Realm is
        // closed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }


    /**
     * Each start moves the ClientService alarm 15 minutes ahead, takes the wake lock and refreshes
     * the foreground notification. alarmIntent comes from onCreate, which the system runs before
     * the first onStartCommand. START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log(session.toString());
        final AlarmManager am = ((AlarmManager) getSystemService(ALARM_SERVICE));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900 * 1000, alarmIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900 * 1000, alarmIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900 * 1000, alarmIntent);
        }

        acquireWakeLock();
        if (SecurePreferences.readBoolean(getApplicationContext(), "background_mode_off")) {
            startForegroundNotification(getResources().getString(R.string.tracking_is_off));
        } else {
            startForegroundNotification(getResources().getString(R.string.service_active));
        }
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Schedules session.disconnect 1 s later on the calling thread's looper, then releases the
     * lock if one is held. The disconnect is scheduled even when no lock is held.
     */
    void releaseWakeLock() {
        if (session != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    session.disconnect();
                }
            }, 1000);

        }
        if (wakeLock != null) {
            wakeLock.release();
            DebugLog.log("CPU successfully unlocked and a wake lock is held - " + wakeLock.isHeld());
            wakeLock = null;
        }
    }

    /**
     * Work mode and SOS are cleared first, so the sendLocation(2) that follows runs in standby. It
     * stores the SOS-off packet and reschedules the 15-minute alarm.
     */
    public void disableSos() {
        LogDatabase.INSTANCE.writeLog("SOS Disabled");
        SecurePreferences.writeBoolean(getApplicationContext(), "workMode", false);
        SecurePreferences.writeBoolean(getApplicationContext(), "sosMode", false);
        updateStatus(GnsProvider.Mode.WAIT);
        sendLocation(2);
    }

    /**
     * Locks the provider for 7 s before the refresh broadcast. Does nothing before a provider
     * exists.
     */
    public void requestLocationUpdate() {
        if (locationProvider != null) {
            locationProvider.setLocked(true);
            handler.postDelayed(locationRefreshRunnable, 7000);
        }
    }

    public Location getCurrentLocation() {
        Location result = null;
        if (locationProvider != null) {
            result = locationProvider.getBestLocation();
        }
        return result;
    }

    /**
     * Restarts the message poll with a 300000 ms (5-minute) threshold. The ping timeout handler
     * also calls it to start polling afresh.
     */
    public void getMessages() {
        DebugLog.log("getMessages fun");
        startMessagesTimer(300000);
    }


    /**
     * The flag keeps two pings from overlapping, and the send is skipped while offline. The
     * wake lock is taken only for a ping that goes out; the handlers clear the flag and release it.
     */
    public void sendMessages() {
        if (sendingInProgress) return;
        if (!isOnline()) return;
        sendingInProgress = true;
        acquireWakeLock();
        final Packet packet = Packet.PacketFactory.createPingPacket();
        messageSender.load(session, packet, new ResponseHandler<ObservableLoader>() {
            @Override
            public void handleFailure(ObservableLoader data) {
                // Ends the ping as a response does, so the next one can go.
                handleResponse(data);
            }

            @Override
            public void handleResponse(ObservableLoader data) {
                sendingInProgress = false;
                releaseWakeLock();

                try {
                    DebugLog.log("getMessagesList onFailed");
                    messageSender.removeObserver(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Besides clearing the flag and the lock, a timeout restarts the poll through
            // getMessages.
            @Override
            public void handleTimeout(ObservableLoader data) {
                sendingInProgress = false;
                getMessages();
                releaseWakeLock();
                DebugLog.log("getMessagesList onSucceeded");

                try {
                    messageSender.removeObserver(this);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * From Q, the active network must report a Wi-Fi, cellular, Ethernet or Bluetooth transport.
     * Earlier versions rely on NetworkInfo.isConnected. Without an application context the result
     * is false.
     */
    public boolean isOnline() {
        Log.d("BaseClientService", "isOnline started");

        if (getApplicationContext() != null) {
            ConnectivityManager connectivityManager;
            connectivityManager = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) {
                    return false;
                } else {
                    Log.d("BaseClientService", "isOnline true");
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
                }
            } else {
                Log.d("BaseClientService", "isOnline else");
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        }
        Log.d("BaseClientService", "isOnline return false");
        return false;
    }


    /**
     * Creates the provider the first time. After that it restarts the existing provider instead of
     * replacing it.
     */
    public void initLocationProvider() {
        if (locationProvider == null) {
            locationProvider = new GnsProvider(this);
        } else {
            locationProvider.restart();
        }
    }

    /**
     * Cancelling and then starting resets the countdown to its full 30 s. Does nothing before
     * startTimers has run.
     */
    public void restartWorkModeTimer() {
        if (workModeTimer != null) {
            workModeTimer.cancel();
            workModeTimer.start();
        }
    }

    /**
     * Resets the heartbeat countdown, so the next onFinish is a full 15 minutes away.
     */
    public void restartHeartbeatTimer() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer.start();
        }
    }

    /**
     * Accepts any fix when there is no reference or when more than 3200 s have passed. Otherwise
     * it rejects implied speeds over 1000 km/h. Example: 5000 m in 10 s is 500 m/s, times 3.6
     * gives 1800 km/h, so it is rejected. 5000 m in 60 s gives 300 km/h, so it is accepted.
     */
    private boolean isLocationPlausible(Location location) {

        if (lastLocation == null)
            return true;


        // Integer seconds, so any gap under 1000 ms truncates to 0.
        long deltaDuration = (location.getTime() - lastLocation.getTime()) / 1000;

        if (deltaDuration > 3200)
            return true;

        // Speed in km/h since the last accepted location.
        float currSpeed = lastLocation.distanceTo(location) / deltaDuration * 3.6f;
        DebugLog.log(String.valueOf(currSpeed));
        return !(currSpeed > 1000);


    }


}
