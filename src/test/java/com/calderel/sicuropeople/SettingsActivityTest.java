/*
 * Checks how SettingsActivity shows the stored emergency number and the app version, and tests its
 * log export. The export packs LogDatabase's lines into an encrypted zip and offers it to a mail
 * app. A ClientService binder is registered before every test, so any bind the activity makes
 * reaches it.
 */
package com.calderel.sicuropeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import com.calderel.sicuropeople.db.LogDatabase;
import com.calderel.sicuropeople.util.SecurePreferences;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void bindService() {
        Host.bindableService();
    }

    @Test
    public void showsTheNumberWithoutItsSchemeAndTheVersion() {
        SecurePreferences.writeString(RuntimeEnvironment.getApplication(), "phone", "tel:112");
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The tel: scheme is dropped for display, so "tel:112" shows as "112".
        assertEquals("112", ((TextView) activity.findViewById(R.id.phoneText)).getText().toString());
        assertEquals("Version 1.3.5", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void saysWhenNoNumberIsStored() {
        // Nothing is written under "phone" here, so the screen shows the no-number text.
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(activity.getString(R.string.settings_no_emergency_number),
                ((TextView) activity.findViewById(R.id.phoneText)).getText().toString());
    }

    @Test
    public void sendLogsOffersAPasswordZipOfTheLogInOrder() throws Exception {
        // Logged one straight after another, some within one millisecond.
        for (String line : new String[]{"first", "second", "third"}) {
            // The export must keep this write order, even where timestamps tie.
            LogDatabase.INSTANCE.writeLog(line);
        }
        // A mail app, as a phone would have.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // A mail activity that accepts ACTION_SEND of application/zip in the default category, so
        // the share intent resolves.
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/zip");
        packageManager.addIntentFilterForActivity(mail, filter);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        activity.findViewById(R.id.buttonSendLogs).performClick();

        // The export writes its zip under templog in the app's private files directory.
        File zip = new File(activity.getFilesDir(), "templog/logs.zip");
        ZipFile zipFile = new ZipFile(zip);
        // The archive must be encrypted. log.txt is then extracted with the export's password into
        // a fresh temp directory.
        assertTrue(zipFile.isEncrypted());
        zipFile.setPassword("<zip-password>");
        File out = Files.createTempDirectory("logs").toFile();
        zipFile.extractFile("log.txt", out.getPath());
        String text = new String(Files.readAllBytes(new File(out, "log.txt").toPath()));
        // The whole log is the assertion message, so a failure prints it. The three lines must
        // appear in the order they were written.
        assertTrue(text, text.indexOf("first") < text.indexOf("second") && text.indexOf("second") < text.indexOf("third"));
        // The file must begin with " 0 ; ", the prefix of its first log line.
        assertTrue(text.startsWith(" 0 ; "));

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is shared as a content URI rather than a file path, so the mail app reads it
        // through a content provider.
        assertEquals("content", uri.getScheme());
    }
}
