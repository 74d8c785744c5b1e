/*
 * A process-wide singleton that reads a saved GoogleSignInAccount from a private SharedPreferences
 * file. A static lock guards creation of the single instance, and an instance lock guards each
 * preference read. A lookup follows a chain: the default entry gives an id, the id gives a
 * "googleSignInAccount:id" key, and that key's JSON gives the account. Any missing or broken step
 * yields null.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class Storage {
    private static Storage sStorage;
    private static final Lock sLock = new ReentrantLock();
    /**
     * Serialises every read made through getFromStore on this instance.
     */
    private final Lock lock = new ReentrantLock();

    private final SharedPreferences preferences;

    private Storage(Context context) {
        // MODE_PRIVATE limits the preference file to this app's own user id.
        this.preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * One shared instance, created under the static lock. The application context is kept so no
     * Activity is held.
     */
    public static Storage getInstance(Context context) {
        Preconditions.checkNotNull(context);
        sLock.lock();
        try {
            if (sStorage == null) {
                // Holding the lock keeps two threads from both seeing null and creating two
                // instances.
                sStorage = new Storage(context.getApplicationContext());
            }
            return sStorage;
        } finally {
            sLock.unlock();
        }
    }

    // Builds a preference key of the form "prefix:suffix"
    private static String prefKey(String prefix, String suffix) {
        String valueOf = String.valueOf(prefix);
        String valueOf2 = String.valueOf(suffix);
        // String.valueOf turns a null part into "null". Example: ("googleSignInAccount", "42")
        // gives "googleSignInAccount:42".
        return new StringBuilder(valueOf.length() + 1 + valueOf2.length()).append(valueOf).append(":").append(valueOf2).toString();
    }

    private final GoogleSignInAccount getGoogleSignInAccount(String id) {
        String string;
        // Returns null on an empty id, a missing entry or unparsable JSON.
        if (TextUtils.isEmpty(id) || (string = getFromStore(prefKey("googleSignInAccount", id))) == null) {
            return null;
        }
        try {
            // Mapping a JSONException to null makes a corrupt entry read the same as an absent
            // one.
            return GoogleSignInAccount.fromJsonString(string);
        } catch (JSONException e) {
            return null;
        }
    }

    protected String getFromStore(String key) {
        this.lock.lock();
        try {
            // A missing key returns the default, null, which callers treat as no saved account.
            return this.preferences.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }

    public GoogleSignInAccount getSavedDefaultGoogleSignInAccount() {
        // The default entry holds an id, which is then used to look up the stored account JSON.
        return getGoogleSignInAccount(getFromStore("defaultGoogleSignInAccount"));
    }
}
