/*
 * Provides one shared instance that reads the login name and logged-in flag through
 * SecurePreferences and stores the time of the last token update. Each call uses the application
 * context and the "UsersPrefs" preferences file, so all three methods work on the same stored
 * data.
 */
package com.calderel.sicuropeople.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.calderel.sicuropeople.util.SecurePreferences;

public final class AuthPrefs {
    public static final AuthPrefs INSTANCE = new AuthPrefs();

    private AuthPrefs() {
    }

    public String getLogin(Context context) {
        return SecurePreferences.readString(context.getApplicationContext(), "log_in");
    }

    /**
     * False unless the stored value contains "true".
     */
    public boolean isLoggedIn(Context context) {
        return SecurePreferences.readBoolean(context.getApplicationContext(), "isLoggedIn");
    }

    /**
     * Writes straight to the same "UsersPrefs" file without SecurePreferences' key and value
     * handling. apply() saves asynchronously.
     */
    public void setLastTokenUpdate(Context context, long timestamp) {
        SharedPreferences pref = context.getSharedPreferences("UsersPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = pref.edit();
        mEditor.putLong("lastTokenUpdate", timestamp);
        mEditor.apply();
    }
}
