/*
 * Tracks the device position through the fused location client of Google Play services and relays
 * each accepted fix as a local broadcast together with the current GSM cell identity. Callers pick
 * a Mode, and setMode rewrites the single shared LocationRequest and restarts updates. setLocked
 * temporarily forces ACTIVE and remembers the requested mode so that unlocking restores it. Fixes
 * arrive in onLocationChanged, become bestLocation in chooseBestLocation and go out through
 * broadcastLocation. A platform satellite listener, chosen by API level, keeps satelliteCount
 * current so getBestLocation can attach it, and restart re-requests updates and re-registers that
 * listener.
 */
package com.calderel.sicuropeople.providers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.calderel.sicuropeople.db.LogDatabase;
import com.calderel.sicuropeople.util.DebugLog;

import java.lang.ref.WeakReference;

/**
 * The fused and platform LocationListener interfaces both declare onLocationChanged(Location), so
 * the one method below serves both, though only the fused client is given this object as a
 * listener here.
 */
public class GnsProvider implements com.google.android.gms.location.LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ResultCallback<LocationSettingsResult> {

    /**
     * Each value maps to a request profile in setMode: PASSIVE polls every 5 min at balanced
     * power, ACTIVE every 1 s at high accuracy, and WAIT every 30 min at no power, whose fixes
     * onLocationChanged drops.
     */
    public enum Mode {
        PASSIVE,
        ACTIVE,
        WAIT
    }

    /**
     * Written by startLocationUpdates and onConnected; PERMISSION_DENY means neither fine nor
     * coarse location was granted at the last start attempt.
     */
    public enum ConnectionState {
        PERMISSION_DENY,
        CONNECTED,
        NOT_CONNECTED
    }

    private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
    private Location bestLocation;
    /**
     * mode is null until the constructor's setMode(WAIT); previous_mode holds the mode to restore
     * on unlock and also absorbs setMode calls made while locked.
     */
    private Mode mode, previous_mode;
    private LocationSettingsRequest locationSettingsRequest;
    private boolean locked = false;
    private WeakReference<Activity> activityRef;
    final private Context context;
    /**
     * Every field is -1 until a GSM cell is read; one shared instance is mutated in place, so
     * callers holding it see later updates.
     */
    public class CellInfo{
        public CellInfo(){
            mnc=-1; mcc=-1;
            cid=-1; lac=-1;
        }
        public int mnc, mcc, cid, lac;
        /**
         * Receivers of the "LBS" broadcast extra depend on this order: mnc, mcc, cid, lac.
         */
        int[] toArray(){
            return new int[]{ mnc, mcc, cid, lac };
        }
    }
    final private CellInfo cellInfo = new CellInfo();

    final private LocationRequest locationRequest;
    final private GoogleApiClient apiClient;
    private Location lastLocation;
    private LocationManager locationManager;
    private GpsStatus gpsStatus;
    private GpsStatus.Listener gpsStatusListener;
    
    private GnssStatus gnssStatus;
    private GnssStatus.Callback gnssCallback;
    
    /**
     * On API 24 and later this is every satellite reported by GnssStatus; on older releases it
     * counts only satellites used in the fix; it stays 0 until the first status callback.
     */
    private int satelliteCount=0;
    /**
     * True only after requestLocationUpdates was issued on a connected client, letting setMode
     * retry a start that failed before connection.
     */
    private boolean requesting = false;

    /**
     * locationRequest must be assigned before setMode and buildLocationSettingsRequest, since both
     * read it.
     */
    public GnsProvider(Context context) {
        this.context = context;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context.getApplicationContext());
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
        // created but never registered with the TelephonyManager
        final PhoneStateListener phoneStateListener = new PhoneStateListener() {
            public void onCellLocationChanged(CellLocation location) {
                if(location!=null && location instanceof GsmCellLocation) {
                    String networkOperator = ((TelephonyManager) GnsProvider.this.context.getSystemService( Context.TELEPHONY_SERVICE )).getNetworkOperator();
                    // The operator string is the MCC's three digits followed by the MNC, e.g.
                    // "12345" gives mcc 123 and mnc 45; a leading zero is lost, so "12301" gives
                    // mnc 1, and a non-numeric string makes parseInt throw.
                    if (networkOperator != null && networkOperator.length() > 3) {
                        final GsmCellLocation gsmCellLocation = ((GsmCellLocation) location);
                        int cid = gsmCellLocation.getCid();
                        // Keeps the low 16 bits, so the platform's unknown value -1 becomes 65535.
                        cid = cid & 0xffff;
                        cellInfo.lac = (gsmCellLocation.getLac()) & 0xffff;
                        cellInfo.cid = cid;
                        cellInfo.mcc = Integer.parseInt(networkOperator.substring(0, 3));
                        cellInfo.mnc = Integer.parseInt(networkOperator.substring(3));
                        DebugLog.log(String.format("Cell location changed mnc=%d, mcc=%d, cid=%d, lac=%d",
                                cellInfo.mnc, cellInfo.mcc, cellInfo.cid, cellInfo.lac));
                    }
                }
            }
        };

        // connect() returns before the connection completes, so the startLocationUpdates run by
        // setMode just below may find the client unconnected and leave requesting false.
        apiClient.connect();
        locationRequest = new LocationRequest();
        DebugLog.log("setMode");
        setMode(Mode.WAIT);
        buildLocationSettingsRequest();
        bestLocation=null;
        // Satellite status needs fine location; without it locationManager stays null until
        // restart finds the permission granted.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            registerSatelliteListener();
        }
        DebugLog.log("GnsProvider created");
    }

    private void registerGnssCallback(){
        gnssCallback = new GnssStatus.Callback() {
            @Override
            public void onFirstFix(int ttffMillis) {
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                gnssStatus =status;
                satelliteCount=gnssStatus.getSatelliteCount();
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onStopped() {
            }
        };
        // registerGnssStatusCallback needs fine location, so registration is skipped while the
        // permission is missing.
        if( ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
            return;
        locationManager.registerGnssStatusCallback(gnssCallback);
    }

    private void registerGpsListener(){
        gpsStatusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
                    return;
                // Passing the previous status lets the platform refill that object rather than
                // allocate a new one on each event.
                gpsStatus = locationManager.getGpsStatus(gpsStatus);
                switch (event) {
                    // Only satellite-status events change the count; start, stop and first-fix
                    // events fall through unchanged.
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                        if (satellites == null)
                            return;
                        int usedInFixCount = 0;
                        for (GpsSatellite sat : satellites)
                            if (sat.usedInFix())
                                usedInFixCount++;
                        DebugLog.log("SAT COUNT " + String.valueOf(usedInFixCount));
                        satelliteCount = usedInFixCount;
                        break;
                }
            }
        };
        locationManager.addGpsStatusListener(gpsStatusListener);
    }
    
    /**
     * GnssStatus callbacks exist from API 24 (N); older releases only offer the GpsStatus
     * listener.
     */
    private void registerSatelliteListener(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            registerGnssCallback();
        else
            registerGpsListener();
    }
    
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    private void unregisterGnssCallback() {
        if(locationManager!=null)
            locationManager.unregisterGnssStatusCallback(gnssCallback);
    }
    
    private void unregisterGpsListener(){
        if(locationManager!=null && gpsStatusListener!=null)
            locationManager.removeGpsStatusListener(gpsStatusListener);
    }

    /**
     * Uses the same API-level split as registerSatelliteListener so the listener actually
     * registered is the one removed.
     */
    public void unregisterSatelliteListener(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            unregisterGnssCallback();
        else
            unregisterGpsListener();
    }
    /**
     * Sent only inside the app; "Location" is null until the first accepted fix, and "LBS" is a
     * snapshot of cellInfo at send time.
     */
    public void broadcastLocation(){
        DebugLog.log("Broadcasting message");
        Intent intent = new Intent("gns_broadcast");
        intent.putExtra("Location", bestLocation);
        intent.putExtra( "LBS", cellInfo.toArray() );
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Example: in PASSIVE, setLocked(true) saves PASSIVE and applies ACTIVE; setMode(WAIT) while
     * locked only replaces the saved mode; setLocked(false) then applies WAIT.
     */
    public void setLocked(boolean locking) {
        if (locked == locking) return;
        if (locking) {
            previous_mode = mode;
            // Called before locked is set, otherwise setMode would only store ACTIVE as the saved
            // mode instead of applying it.
            setMode(Mode.ACTIVE);
        }
        locked = locking;
        // locked is cleared first so this setMode call is applied rather than stored.
        if (!locking && previous_mode != mode) setMode(previous_mode);
        DebugLog.log("Lock" + String.valueOf(locking) + " last_mode " + previous_mode.toString() + " mCurrentMode " + mode.toString());
    }

    public void setMode(Mode m) {
        DebugLog.log("--------------------" + m.toString());
        if (locked) {
            previous_mode = m;
            DebugLog.log(m.toString());
            return;
        }
        if(locationRequest==null)
            return;
        // Re-applies an unchanged mode when the last start did not reach requestLocationUpdates,
        // e.g. because the client was still connecting.
        if(mode != m || !requesting ) {
            stopLocationUpdates();
            if (m == Mode.PASSIVE) {
                locationRequest.setInterval(5 * 60 * 1000); //5 min
                locationRequest.setFastestInterval( 60 * 1000); //1 min
                locationRequest.setPriority(locationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationRequest.setSmallestDisplacement(0);
            } else if (m == Mode.ACTIVE) {
                locationRequest.setInterval(1000); //1 s
                locationRequest.setFastestInterval( 1000); //1 s
                locationRequest.setPriority(locationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setSmallestDisplacement(0);
            } else if (m == Mode.WAIT) {
                locationRequest.setInterval(30 * 60 * 1000); //30 min
                locationRequest.setFastestInterval( 30 * 60 * 1000); //30 min
                locationRequest.setPriority(locationRequest.PRIORITY_NO_POWER);
                locationRequest.setSmallestDisplacement(0);
            }
            // Assigned before startLocationUpdates so onLocationChanged's WAIT filter sees the new
            // mode for the first delivered fix.
            mode = m;
            DebugLog.log("------mCurrentMode-----" + mode.toString());
            startLocationUpdates();
        }
    }

    public void startLocationUpdates() {
        // Cleared first so every early return leaves requesting false.
        requesting=false;
        DebugLog.log("startLocationUpdates");
        // Either fine or coarse permission is enough for fused updates.
        if ( ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            connectionState = ConnectionState.PERMISSION_DENY;
            return;
        }
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status s) {

                }
            });
            requesting=true;
            connectionState = ConnectionState.CONNECTED;
        }else
            connectionState = ConnectionState.NOT_CONNECTED;
    }

    public void stopLocationUpdates() {
        DebugLog.log("stopLocationUpdates");
        // Nothing is registered on a disconnected client, so there is nothing to remove.
        if (!apiClient.isConnected())
            return;
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status s) {

            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        LogDatabase.INSTANCE.writeLog("GoogleServices disconnected");
        DebugLog.log("GoogleServices disconnected");
    }

    @Override
    public void onConnected(Bundle info) {
        connectionState = ConnectionState.CONNECTED;
        DebugLog.log("GoogleServices connected");
        LogDatabase.INSTANCE.writeLog("GoogleServices connected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogDatabase.INSTANCE.writeLog("GoogleServices connection failed");
        DebugLog.log("GoogleServices connection failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Under PRIORITY_NO_POWER the fused client may still pass on fixes obtained for other
        // apps; WAIT ignores them.
        if(this.mode==Mode.WAIT) return;
        this.lastLocation = location;
        DebugLog.log(location.toString());
        chooseBestLocation();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public void checkLocationSettings(Activity activity) {
        // A weak reference keeps this provider from holding the activity alive while the settings
        // check runs; the outcome arrives in onResult.
        activityRef = new WeakReference<>(activity);
        LocationServices.SettingsApi.checkLocationSettings(apiClient, locationSettingsRequest).setResultCallback(this);
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        String statusMessage="";
        switch (status.getStatusCode()) {
            case  LocationSettingsStatusCodes.SUCCESS:
                statusMessage= "All location settings are satisfied.";
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                DebugLog.log("Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");
                try {
                    Activity activity = activityRef.get();
                    if (( activity != null ) && !activity.isFinishing()) {
                        // Shows the system dialog for enabling location; the answer returns to the
                        // activity's onActivityResult with this request code.
                        status.startResolutionForResult( activity, 1337 );
                    }
                    // Returns without logging whether or not the dialog could be shown.
                    return;
                } catch (IntentSender.SendIntentException e) {
                    statusMessage = "PendingIntent unable to execute request.";
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                statusMessage = "Location settings are inadequate, and cannot be " +
                        "fixed here. Dialog not created.";
                break;
            default:
                // Any other status code ends silently.
                return;
        }
        DebugLog.log(statusMessage);
    }

    /**
     * Always replaces bestLocation with the newest fix and broadcasts it; the time and accuracy
     * differences are logged only, not used to choose.
     */
    void chooseBestLocation() {
        if (bestLocation == null)
            DebugLog.log("choseBestLocation mBestLocation==null");
        else {
            // lastLocation is non-null here because this runs right after onLocationChanged stores
            // the delivered fix.
            DebugLog.log("timeDelta" + String.valueOf(lastLocation.getTime() - bestLocation.getTime()));
            DebugLog.log("accuracyDelta" + String.valueOf((int) (lastLocation.getAccuracy() - bestLocation.getAccuracy())));
        }
        bestLocation = lastLocation;
        broadcastLocation();
    }

    public Location getBestLocation() {
        if(bestLocation!=null) {
            Bundle b = new Bundle();
            // setExtras replaces any extras the fix carried, so only the satellite count remains.
            b.putInt("com.sicuro.tracker.extra.SATELLITES",satelliteCount);
            bestLocation.setExtras(b);
        }
        return bestLocation;
    }

    /**
     * Reads the serving cell on demand into the shared cellInfo; without location permission, or
     * on a non-GSM cell, or with a short operator string, it returns the previous values (-1 if
     * never read).
     */
    public CellInfo getCellInfo(){
        final TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
            return cellInfo;
        android.telephony.CellLocation c= telephonyManager.getCellLocation();
        if(c!=null && c instanceof GsmCellLocation) {
            final String networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            if (networkOperator != null && networkOperator.length() > 3) {
                cellInfo.lac = (((GsmCellLocation) c).getLac()) & 0xffff;
                cellInfo.cid = (((GsmCellLocation) c).getCid()) & 0xffff;
                cellInfo.mcc = Integer.parseInt(networkOperator.substring(0, 3));
                cellInfo.mnc = Integer.parseInt(networkOperator.substring(3));
            }
        }
        return cellInfo;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Re-requests updates with the current LocationRequest, then re-attaches the satellite
     * listener with a fresh LocationManager, which also covers fine permission granted after
     * construction.
     */
    public void restart(){
        stopLocationUpdates();
        startLocationUpdates();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A listener registered before is removed first, so only one stays registered.
            unregisterSatelliteListener();
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            registerSatelliteListener();
        }
    }
}
