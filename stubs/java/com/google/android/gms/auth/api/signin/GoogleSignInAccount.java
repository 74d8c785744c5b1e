// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

/** A stored sign-in account, read from its JSON. */
public class GoogleSignInAccount {
    private final JSONObject json;

    private GoogleSignInAccount(JSONObject json) {
        this.json = json;
    }

    /**
     * Reads an account from its stored JSON, e.g. {"id":"42","email":"a@b.c"}. Null or malformed
     * text gives JSONException.
     */
    public static GoogleSignInAccount fromJsonString(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("no account JSON");
        }
        return new GoogleSignInAccount(new JSONObject(json));
    }

    public String getId() {
        return json.optString("id", null);
    }
}
