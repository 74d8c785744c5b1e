/*
 * Exercises the jobs ClientService runs for a logged-in user: SOS from the widget and from the
 * button, the delayed check-in, messages pushed by the server, the work-mode timer and its wake
 * lock, and standby. Every test starts a TelematicsServer on port 20460 and stores credentials,
 * permissions and an emergency number. It then opens MainActivity through open(), which binds the
 * service once per test. Results are read from the server's received frames, the views,
 * SecurePreferences and the Realm SessionRecord table. Host.waitFor suits jobs driven by the
 * looper clock, while waitInRealTime is used where the service needs real time to pass.
 */
package com.calderel.sicuropeople;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calderel.sicuropeople.services.ClientService;
import com.calderel.sicuropeople.session.SessionRecord;
import com.calderel.sicuropeople.util.SecurePreferences;

import io.realm.Realm;
import telematics.TelematicsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TelematicsServer server;
    private ClientService service;

    @Before
    public void loggedIn() throws Exception {
        server = new TelematicsServer(20460, null, "demo:secret");
        server.start();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CALL_PHONE);
        SecurePreferences.writeString(app, "log_in", "demo");
        SecurePreferences.writeString(app, "pass_word", "secret");
        SecurePreferences.writeBoolean(app, "isLoggedIn", true);
        // The number is stored with its tel: scheme, and the call intent later carries it
        // unchanged as tel:112.
        SecurePreferences.writeString(app, "phone", "tel:112");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ActivityController<MainActivity> open(Intent intent) {
        // create runs before the service is registered; start, resume and visible run once it is.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).create();
        // The first call in a test binds the service, and later calls reuse it, so a second screen
        // talks to the same instance.
        if (service == null) service = Host.bindableService();
        return screen.start().resume().visible();
    }

    private void fix() throws InterruptedException {
        Host.feedFix(45.46, 9.19, 5);
        // Waits until the service itself holds the fed fix, not just until the location reached
        // the manager.
        assertTrue(Host.waitFor(() -> service.getCurrentLocation() != null));
    }

    // The service hangs up 1 s after a ping; a clock no faster than real time lets the message after it arrive.
    private static boolean waitInRealTime(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 600 rounds of a 100 ms sleep followed by 100 ms of looper time. At least 60 s
        // of real time pass before it gives up, and the looper clock never runs ahead of real
        // time.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            Host.idle(100);
        }
        // Checks once more, so the result reflects the state after the last round.
        return condition.getAsBoolean();
    }

    private boolean received(String tag, String message) {
        // Matches a frame by its type prefix and a substring; an empty message matches any frame
        // of that type.
        return server.frames().stream().anyMatch(f -> f.startsWith(tag) && f.contains(message));
    }

    @Test
    public void widgetSosAfterAFixIsSentActivatedAndCalls() throws Exception {
        ActivityController<MainActivity> first = open(new Intent(app, MainActivity.class));
        fix();
        // Pausing and stopping the first screen puts it in the background before the widget start
        // comes in.
        first.pause().stop();
        Intent widget = new Intent(app, SplashActivity.class).putExtra("com.calderel.sicuropeople.extra.SOS", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, widget).create().get();
        // The intent the splash would start is opened through open(), which reuses the service
        // bound for the first screen.
        MainActivity main = open(shadowOf(splash).getNextStartedActivity()).get();
        assertTrue(main.findViewById(R.id.red_btn).isActivated());
        // The widget SOS both activates the button and starts a call to the stored number.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());
        assertTrue(Host.waitFor(() -> received("#D#", "SOS:1:1")));
    }

    private static void longPress(View button) throws InterruptedException {
        // Both events are at (0, 0) with zero event times; the 1.3 s of real time between them is
        // the hold.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(1300);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void sosWithoutAPhoneAppSaysSoAndStaysOnOnlyOnceAnAlertWentOut() throws Exception {
        // A tablet: nothing answers the call.
        shadowOf(app).checkActivities(true);
        Intent widget = new Intent(app, MainActivity.class).putExtra("com.calderel.sicuropeople.extra.SOS", true);
        MainActivity main = open(widget).get();
        View sos = main.findViewById(R.id.red_btn);
        // No fix yet, so no alert went out either.
        assertEquals(app.getString(R.string.sos_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(sos.isActivated());
        assertFalse(SecurePreferences.readBoolean(app, "sosMode"));
        fix();
        // Clears the earlier toast, so the next assertion can only pass on a new one.
        ShadowToast.reset();
        // After the fix a long press still cannot place the call, but the alert goes out, so both
        // the button and the stored sosMode turn on.
        longPress(sos);
        assertEquals(app.getString(R.string.sos_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(sos.isActivated());
        assertTrue(SecurePreferences.readBoolean(app, "sosMode"));
        assertTrue(Host.waitFor(() -> received("#D#", "SOS:1:1")));
    }

    @Test
    public void checkInDisablesTheButtonThenSendsAfterSixSeconds() throws Exception {
        MainActivity main = open(new Intent(app, MainActivity.class)).get();
        fix();
        View button = main.findViewById(R.id.buttonChekIn);
        long start = System.nanoTime();
        button.performClick();
        assertFalse(button.isEnabled());
        assertTrue(Host.waitFor(button::isEnabled));
        // Measured with System.nanoTime, so this checks real time, not the looper clock. 5.9 s
        // leaves 100 ms of slack under six seconds.
        assertTrue(System.nanoTime() - start > 5_900_000_000L);
        assertTrue(Host.waitFor(() -> received("#D#", "CHECK_IN:1:1")));
    }

    @Test
    public void serverMessagesShowAsADialogAndSos0EndsTheSos() throws Exception {
        // Both modes are stored before the screen opens, so the SOS button starts activated
        // without a press.
        SecurePreferences.writeBoolean(app, "sosMode", true);
        SecurePreferences.writeBoolean(app, "workMode", true);
        // Queued before the service's first ping; each ping carries one.
        server.send("hello");
        server.send("sos:0");
        MainActivity main = open(new Intent(app, MainActivity.class)).get();
        View sos = main.findViewById(R.id.red_btn);
        assertTrue(sos.isActivated());
        fix();
        assertTrue(waitInRealTime(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("hello", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The sos:0 message makes the service report SOS:1:0. It also clears both the button's
        // activated state and the stored flag.
        assertTrue(waitInRealTime(() -> received("#D#", "SOS:1:0")));
        assertFalse(sos.isActivated());
        assertFalse(SecurePreferences.readBoolean(app, "sosMode"));
    }

    @Test
    public void aMessageInTheBackgroundIsNotifiedThenShownOnReturn() throws Exception {
        ActivityController<MainActivity> screen = open(new Intent(app, MainActivity.class));
        // The screen is paused before the message is queued, so the message arrives while no
        // screen is in front.
        screen.pause();
        server.send("hello");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While paused, the message shows as notification 255 and no dialog appears.
        assertTrue(waitInRealTime(() -> shadowOf(notifications).getNotification(255) != null));
        assertNull(ShadowDialog.getLatestDialog());
        // Resuming shows the queued message as a dialog and removes the notification.
        screen.resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("hello", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(notifications).getNotification(255));
    }

    @Test
    public void workModeSendsAFixThirtySecondsAfterTheTimerStarts() throws Exception {
        SecurePreferences.writeBoolean(app, "workMode", true);
        SecurePreferences.writeBoolean(app, "firststart", true);
        // The start time is read from the looper's uptime clock before the screen opens, so the 30
        // s is counted from here.
        long start = SystemClock.uptimeMillis();
        open(new Intent(app, MainActivity.class));
        fix();
        // Idles until 29.5 s after start, whatever time open and fix used. For example, if they
        // took 2,000 ms this idles 27,500 ms. At that point nothing is stored or sent yet.
        Host.idle(29_500 - (SystemClock.uptimeMillis() - start));
        assertEquals(0, Realm.getDefaultInstance().where(SessionRecord.class).count());
        assertFalse(received("#SD#", ""));
        assertTrue(Host.waitFor(() -> received("#SD#", "")));
    }

    @Test
    public void workModeKeepsTheCpuAwakeThroughTheHeartbeatTicks() throws Exception {
        SecurePreferences.writeBoolean(app, "workMode", true);
        // Offline, so no ping ends and releases it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(new Intent(app, MainActivity.class));
        fix();
        // The startup timer stores the first fix after 5 s.
        Host.idle(5_500);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Host.idle(30_000);
        // Thirty more seconds take the clock through the heartbeat ticks. The same lock object is
        // still the latest and still held, so no tick replaced or released it.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertTrue(lock.isHeld());
    }

    @Test
    public void inStandbyTheThirtySecondTimerSendsNothing() throws Exception {
        // workMode is not set, so the service stays in standby. firststart is set as in the
        // work-mode test, so only the mode differs.
        SecurePreferences.writeBoolean(app, "firststart", true);
        open(new Intent(app, MainActivity.class));
        fix();
        // 31 s covers the 30 s timer with a second to spare.
        Host.idle(31_000);
        assertEquals(0, Realm.getDefaultInstance().where(SessionRecord.class).count());
        assertFalse(received("#SD#", "") || received("#D#", ""));
    }
}
