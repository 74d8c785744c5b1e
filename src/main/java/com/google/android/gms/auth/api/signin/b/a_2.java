package com.google.android.gms.auth.api.signin.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.y;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class a_2 {
    private static a_2 d;
    private static final Lock c = new ReentrantLock();
    private final Lock a = new ReentrantLock();

    private final SharedPreferences b;

    private a_2(Context context) {
        this.b = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * One shared instance, created under the static lock. The application context is kept so no
     * Activity is held.
     */
    public static a_2 b(Context context) {
        y.h(context);
        c.lock();
        try {
            if (d == null) {
                d = new a_2(context.getApplicationContext());
            }
            return d;
        } finally {
            c.unlock();
        }
    }

    // Builds a preference key of the form "prefix:suffix"
    private static String d(String str, String str2) {
        String valueOf = String.valueOf(str);
        String valueOf2 = String.valueOf(str2);
        // String.valueOf turns a null part into "null". Example: ("googleSignInAccount", "42")
        // gives "googleSignInAccount:42".
        return new StringBuilder(valueOf.length() + 1 + valueOf2.length()).append(valueOf).append(":").append(valueOf2).toString();
    }

    private final GoogleSignInAccount e(String str) {
        String string;
        // Returns null on an empty id, a missing entry or unparsable JSON.
        if (TextUtils.isEmpty(str) || (string = a(d("googleSignInAccount", str))) == null) {
            return null;
        }
        try {
            return GoogleSignInAccount.c(string);
        } catch (JSONException e) {
            return null;
        }
    }

    protected String a(String str) {
        this.a.lock();
        try {
            return this.b.getString(str, null);
        } finally {
            this.a.unlock();
        }
    }

    public GoogleSignInAccount c() {
        // The default entry holds an id, which is then used to look up the stored account JSON.
        return e(a("defaultGoogleSignInAccount"));
    }
}
