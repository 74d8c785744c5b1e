package com.calderel.sicuropeople.db;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import com.calderel.sicuropeople.db.log.LogEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Singleton that appends UTC-timestamped entries to the Realm log and trims the log once the
 * database file grows large.
 */
public final class LogDatabase {
    public static final LogDatabase INSTANCE = new LogDatabase();

    /**
     * The last key given out, so that two entries in the same millisecond get different keys.
     */
    private long lastId;

    private LogDatabase() {
    }

    public final void writeLog(String msg) {
        Realm db = null;
        // When the default instance cannot be opened a fallback configuration is tried; if that
        // also fails, the message is dropped.
        try {
            db = Realm.getDefaultInstance();
        } catch (Exception e) {
            try {
                RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
                builder.deleteRealmIfMigrationNeeded();
                RealmConfiguration config = builder.build();
                db = Realm.getInstance(config);
            } catch (Exception e_) {
                e_.printStackTrace();
                return;
            }
        }

        try {
            // Size is compared in KB: a 10,250,000-byte file gives 10009, which is over the limit
            // of 10000.
            File database = new File(db.getPath());
            // Above roughly 10 MB the database is compacted and the oldest entries are removed
            if (database.exists() && database.length() / 1024 > 10000) {
                // Closed while compacting replaces the file, then opened again on the new one.
                RealmConfiguration dbConfig = db.getConfiguration();
                db.close();
                compactRealm("default.realm");
                db = Realm.getInstance(dbConfig);
                db.beginTransaction();
                int count = 0;
                RealmQuery<LogEntry> realmResults = db.where(LogEntry.class);
                realmResults.sort("id");
                RealmResults<LogEntry> results = realmResults.findAll();
                // The break check comes after the call, so the loop acts on at most 12 entries
                // (count 0 through 11).
                for (LogEntry entry : results) {
                    entry.deleteFromRealm();
                    if (count > 10) break;
                    count++;
                }
                db.commitTransaction();
            }

            db.beginTransaction();
            // The current time in milliseconds is the entry's key, or one past the last key when
            // that is not later.
            lastId = Math.max(System.currentTimeMillis(), lastId + 1);
            LogEntry log = db.createObject(LogEntry.class, lastId);
            Date date = new Date();
            // The "s" pattern is replaced by applyPattern before use. Dates are stored as
            // "dd-MM-yyyy HH:mm:ss" text in UTC, so sorting the text does not sort by time.
            SimpleDateFormat mUtcDateFormatter = new SimpleDateFormat("s", Locale.US);
            mUtcDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            mUtcDateFormatter.applyPattern("dd-MM-yyyy HH:mm:ss");

            log.setDateText(mUtcDateFormatter.format(date));
            log.setMessageText(msg);
            db.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            // A transaction that a failure left open is cancelled, so later writes can begin.
            if (db.isInTransaction())
                db.cancelTransaction();
        } finally {
            db.close();
        }
    }

    /**
     * Builds a configuration for the named file with schema version 0.
     */
    private final RealmConfiguration buildRealmConfig(String file) {
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.name(file);
        builder.schemaVersion(0L);
        return builder.build();
    }

    // Copies the database into a compacted file and back again
    private final void compactRealm(String file) {
        try {
            RealmConfiguration srcConfig = buildRealmConfig(file);
            Realm db = Realm.getInstance(srcConfig);
            RealmConfiguration realmConfig = db.getConfiguration();
            // The target is deleted first because writeCopyTo needs the file not to exist. The
            // source is then deleted and rewritten from the compacted copy, and the copy is
            // removed.
            File desFile = new File(realmConfig.getRealmDirectory(), "default-compacted.realm");
            desFile.delete();
            db.writeCopyTo(desFile);
            db.close();
            RealmConfiguration desConfig = buildRealmConfig("default-compacted.realm");
            Realm desDB = Realm.getInstance(desConfig);
            File srcFile = new File(desDB.getConfiguration().getRealmDirectory(), file);
            srcFile.delete();
            desDB.writeCopyTo(srcFile);
            desDB.close();
            desFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
