/*
 * Drives SplashActivity's login form against a local TelematicsServer and checks what lands in
 * SecurePreferences and which screen follows. Each test gets its own server on port 20460, started
 * before the test and stopped after it, so the port is free for the next test. The form is filled
 * and clicked through the real views. Login answers arrive from background work, so the tests wait
 * with Host.waitFor.
 */
package com.calderel.sicuropeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.calderel.sicuropeople.util.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import telematics.TelematicsServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TelematicsServer server;

    @Before
    public void startServer() throws Exception {
        // The credential string matches the demo/secret pair the passing tests log in with.
        server = new TelematicsServer(20460, null, "demo:secret");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SplashActivity launch(Intent intent) {
        // The launcher action and category make the start look like one from the home screen.
        // setClass points the intent at SplashActivity whatever the caller built. setup() then
        // runs create, start and resume.
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private void submit(SplashActivity splash, String login, String password) {
        ((EditText) splash.findViewById(R.id.login)).setText(login);
        ((EditText) splash.findViewById(R.id.password)).setText(password);
        splash.findViewById(R.id.buttonLogin).performClick();
    }

    @Test
    public void rightPasswordStoresTheLoginAndOpensTheMainScreen() throws Exception {
        SplashActivity splash = launch(new Intent());
        // The login is trimmed before it is stored, so " demo " is saved as "demo". The password
        // is stored unchanged.
        submit(splash, " demo ", "secret");
        assertTrue(Host.waitFor(splash::isFinishing));
        assertEquals("demo", SecurePreferences.readString(app, "log_in"));
        assertEquals("secret", SecurePreferences.readString(app, "pass_word"));
        assertTrue(SecurePreferences.readBoolean(app, "isLoggedIn"));
        // Success both finishes the splash and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordSaysSoStoresNothingAndAllowsAnotherTry() throws Exception {
        SplashActivity splash = launch(new Intent());
        submit(splash, "demo", "wrong");
        // The button is already disabled straight after the click, while the login is still
        // running in the background.
        assertFalse(splash.findViewById(R.id.buttonLogin).isEnabled());
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(splash.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(SecurePreferences.readBoolean(app, "isLoggedIn"));
        assertNull(SecurePreferences.readString(app, "log_in"));
        assertNull(SecurePreferences.readString(app, "pass_word"));
        // After the failure all three controls are enabled again and the activity stays open. The
        // second submit on the same screen can then succeed.
        for (int id : new int[]{R.id.login, R.id.password, R.id.buttonLogin})
            assertTrue(splash.findViewById(id).isEnabled());
        assertFalse(splash.isFinishing());
        submit(splash, "demo", "secret");
        assertTrue(Host.waitFor(splash::isFinishing));
    }

    @Test
    public void anEmptyFieldIsRefusedWithoutConnecting() throws Exception {
        SplashActivity splash = launch(new Intent());
        // A login of only spaces is treated as empty, just like a truly empty password. Both are
        // refused on the spot, so the toast is checked without waiting.
        for (String[] form : new String[][]{{"  ", "secret"}, {"demo", ""}}) {
            submit(splash, form[0], form[1]);
            assertEquals(splash.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
            assertTrue(splash.findViewById(R.id.buttonLogin).isEnabled());
        }
        // One second of looper time gives any stray connection a chance to reach the server before
        // the frame list is checked.
        Host.idle(1000);
        assertTrue(server.frames().isEmpty());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void aLoggedInLaunchGoesStraightOnWithTheWidgetExtra() {
        // With the flag already stored, setup() goes straight on to MainActivity without a login
        // round trip. It carries over the SOS extra from the launching intent.
        SecurePreferences.writeBoolean(app, "isLoggedIn", true);
        SplashActivity splash = launch(new Intent().putExtra("com.calderel.sicuropeople.extra.SOS", true));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("com.calderel.sicuropeople.extra.SOS", false));
        assertTrue(splash.isFinishing());
    }
}
