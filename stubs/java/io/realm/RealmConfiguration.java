// Stand-in for Realm for running under Robolectric, written from the project's callers.
package io.realm;

import java.io.File;

/**
 * Names a realm file: the directory given to Realm.init (the app's files directory) and a file
 * name, "default.realm" unless set.
 */
public class RealmConfiguration {
    private final File directory;
    private final String name;
    private final boolean deleteIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        directory = builder.directory;
        name = builder.name;
        deleteIfMigrationNeeded = builder.deleteIfMigrationNeeded;
    }

    public File getRealmDirectory() {
        return directory;
    }

    File getFile() {
        return new File(directory, name).getAbsoluteFile();
    }

    String getPath() {
        return getFile().getPath();
    }

    // An unreadable file is dropped and started empty instead of refusing to open.
    boolean deleteIfMigrationNeeded() {
        return deleteIfMigrationNeeded;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";
        private boolean deleteIfMigrationNeeded;

        public Builder() {
            directory = Realm.filesDir();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            name = filename;
            return this;
        }

        // The stand-in keeps no schema, so the version is only checked.
        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher.");
            }
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            deleteIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
