// Stand-in for Realm for running under Robolectric, written from the project's callers.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.List;

/**
 * One opened realm file. Every instance on the same file shares one RealmStore, so objects
 * committed through one instance are seen by the others' next queries.
 */
public class Realm implements Closeable {
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    /**
     * Realm files go to the context's files directory; the default file is "default.realm".
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        filesDir = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File filesDir() {
        if (filesDir == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return filesDir;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /**
     * Each call here builds a new instance on the shared store and never checks threads; real
     * Realm returns a reference-counted instance cached per thread and throws
     * IllegalStateException when it is used from another thread.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        RealmStore store = RealmStore.forFile(configuration.getFile());
        store.open(configuration.deleteIfMigrationNeeded());
        return new Realm(configuration, store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<E>(this, clazz);
    }

    /**
     * Creates an object with the given value in its @PrimaryKey field. A value already used by
     * another object of the class is refused.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        return store.create(clazz, primaryKeyValue);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        // Nothing here waits, so two instances on one file can both be in a transaction at once;
        // real Realm blocks beginTransaction until any other write transaction on the file has
        // ended.
        store.beginWrite(configuration.deleteIfMigrationNeeded());
        inTransaction = true;
    }

    /**
     * Ends the transaction and writes the realm file.
     */
    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.endWrite(true);
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /**
     * Ends the transaction without writing: the store goes back to the file's content.
     */
    public void cancelTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.endWrite(false);
    }

    /**
     * Closing inside a transaction cancels it: the store goes back to the file's content.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
    }

    public String getPath() {
        return configuration.getPath();
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Writes the committed content to a file that must not exist yet.
     */
    public void writeCopyTo(File destination) {
        if (destination == null) {
            throw new IllegalArgumentException("The destination argument cannot be null");
        }
        checkOpen();
        store.copyTo(destination.getAbsoluteFile(), configuration.deleteIfMigrationNeeded());
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> snapshot(Class<E> clazz) {
        checkOpen();
        return (List<E>) store.snapshot(clazz, configuration.deleteIfMigrationNeeded());
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
