/*
 * Shows the settings screen with the stored emergency number, a version label, a close control and
 * a button that mails the app's log. onCreate opens the Realm instance that the log export reads,
 * and onDestroy closes it. Between onStart and onStop the activity binds to ClientService and
 * keeps the bound instance in clientService. Pressing the send button writes the LogEntry rows,
 * ordered by id, to a text file in the app's files directory. It then packs that file into a
 * password-protected zip and starts an ACTION_SEND activity with the zip attached through a
 * FileProvider URI.
 */
package com.calderel.sicuropeople;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.calderel.sicuropeople.db.log.LogEntry;
import com.calderel.sicuropeople.services.BaseClientService;
import com.calderel.sicuropeople.services.ClientService;
import com.calderel.sicuropeople.util.DebugLog;
import com.calderel.sicuropeople.util.SecurePreferences;
import com.calderel.views.CustomFontButton;
import com.calderel.views.CustomFontText;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class SettingsActivity extends BaseActivity {
    private Realm realm;
    private CustomFontButton sendLogsButton;

    /**
     * Set by the connection callbacks and cleared in onStop, so unbindService runs only while a
     * binding exists.
     */
    boolean isBound = false;
    ClientService clientService;
    /**
     * The binder is cast to BaseClientService.LocalBinder and its service to ClientService, so
     * binding works only with a service that returns that binder type.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BaseClientService.LocalBinder binder = (BaseClientService.LocalBinder) service;
            clientService = (ClientService) binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };

    /**
     * Returns getFilesDir()/templog whatever the external storage state, creating the directory
     * when it is absent; sendLogs writes log.txt and logs.zip there.
     */
    private File getTempLogDir() {
        boolean isExistExternalStorage = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        File mFile;
        if (isExistExternalStorage) {
            mFile = new File(getFilesDir() + "/templog");
        } else {
            mFile = new File(getFilesDir() + "/templog");
        }
        if (!mFile.exists())
            mFile.mkdirs();
        return mFile;
    }

    /**
     * The button is disabled before any work so a second tap cannot start another export; the
     * shown code never enables it again.
     */
    private void sendLogs() {
        sendLogsButton.setEnabled(false);
        File mFile = getTempLogDir();
        File tempDir = new File(mFile + "/");
        File logFile = new File(tempDir, "log.txt");
        DebugLog.log(logFile.getAbsolutePath());
        BufferedWriter mWriter;
        try {
            // Recreating the text file keeps lines from an earlier export out of this one.
            if (logFile.exists())
                logFile.delete();
            logFile.createNewFile();
            // count numbers the lines from 0 in id order, so the first entry is written as " 0 ;
            // date ; message " plus CRLF, followed by a platform newline.
            if (realm.where(LogEntry.class).count() > 0) {
                int count = 0;
                RealmResults<LogEntry> entries = realm.where(LogEntry.class).findAll().sort("id");
                for (LogEntry entry : entries) {
                    // A new appending writer is opened and closed for each entry, so every line is
                    // on disk before the next; an exception ends the loop and keeps the lines
                    // already written.
                    mWriter = new BufferedWriter(new FileWriter(logFile, true));
                    mWriter.append(String.format(" %d ; %s ; %s \r\n", count, entry.getDateText(), entry.getMessageText()));
                    mWriter.newLine();
                    mWriter.close();
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is the same directory as getTempLogDir. The FileProvider authority must cover this
        // path, or getUriForFile throws.
        File zipDir = new File(getFilesDir(), "templog/");
        File zipFile = new File(zipDir, "logs.zip");
        DebugLog.log(zipFile.getAbsolutePath());
        Uri uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authoriries), zipFile);
        ZipFile zipArchive = null;
        try {
            zipArchive = new ZipFile(zipFile);
        } catch (ZipException e) {
            e.printStackTrace();
        }
        // Deflate at normal level with standard zip encryption, so whoever receives the zip needs
        // the password to open log.txt.
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword("<zip-password>");
        try {
            zipArchive.addFile(logFile, parameters);
        } catch (ZipException e) {
            e.printStackTrace();
        }
        // The plain text copy is removed once it is in the archive, so only the encrypted zip
        // leaves the device.
        if (logFile.exists())
            logFile.delete();
        // Recipient and subject come from string resources, and the zip goes in EXTRA_STREAM with
        // read permission for the receiving activity.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.log_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.log_email_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please find attached");
        emailIntent.setType("application/zip");
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // On KitKat and below, the intent flag alone does not give the receiver read access to the
        // EXTRA_STREAM URI, so each package that can handle the intent is granted access
        // explicitly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo rInfo : resInfoList) {
                String packageName = rInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // The activity is started only when something can handle the send; otherwise the method
        // ends quietly and the button stays disabled.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here and closed in onDestroy; sendLogs queries this instance, so it can only run
        // between the two.
        realm = Realm.getDefaultInstance();
        setContentView(R.layout.activity_setting);

        setupToolbar();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(SettingsActivity.this, ClientService.class);
        serviceIntent.putExtra("CLASS_NAME", "SettingActivity");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * The close text inside the toolbar finishes the activity; the title is blanked before the
     * toolbar becomes the action bar.
     */
    void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_top_setting);
        toolbar.setTitle("");
        CustomFontText mCloseTopBar = toolbar.findViewById(R.id.toolbar_title_close);
        mCloseTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setupActionBar(toolbar);
    }

    void setupViews() {
        CustomFontText phone = findViewById(R.id.phoneText);
        // readString returns null for a key never written; an empty value after the prefix shows
        // the no-number message, while "tel:112" shows "112".
        String emergencyPhone = SecurePreferences.readString(getApplicationContext(), "phone");
        // The stored number carries a "tel:" prefix
        if (emergencyPhone == null || emergencyPhone.substring(4).isEmpty()) {
            phone.setText(R.string.settings_no_emergency_number);
        } else {
            phone.setText(emergencyPhone.substring(4));
        }

        CustomFontText version = findViewById(R.id.version);
        version.setText(getResources().getString(R.string.version) + " 1.3.5");

        sendLogsButton = findViewById(R.id.buttonSendLogs);
        sendLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendLogs();
            }
        });
    }
}
