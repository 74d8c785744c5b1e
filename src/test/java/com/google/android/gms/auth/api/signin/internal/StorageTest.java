/*
 * Checks Storage.getSavedDefaultGoogleSignInAccount against the shared-preferences file it reads.
 * It must give null with no default id, and null when that id has no account entry. It must give
 * the account once the entry holds valid JSON, and null again when the JSON is malformed.
 */
package com.google.android.gms.auth.api.signin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void readsTheDefaultAccountOrNull() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("com.google.android.gms.signin", 0);
        Storage store = Storage.getInstance(app);
        assertNull(store.getSavedDefaultGoogleSignInAccount());
        // The default key holds only an account id; the account itself lives under
        // "googleSignInAccount:" followed by that id, so this alone still gives null.
        prefs.edit().putString("defaultGoogleSignInAccount", "42").commit();
        assertNull(store.getSavedDefaultGoogleSignInAccount());
        prefs.edit().putString("googleSignInAccount:42", "{\"id\":\"42\"}").commit();
        assertEquals("42", store.getSavedDefaultGoogleSignInAccount().getId());
        prefs.edit().putString("googleSignInAccount:42", "{bad").commit();
        assertNull(store.getSavedDefaultGoogleSignInAccount());
    }
}
