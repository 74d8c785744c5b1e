/*
 * Reads and writes string and boolean values in the private "UsersPrefs" preferences file, one
 * call at a time through static synchronized methods. Keys pass through guardValue on every
 * access; values pass through guardValue on write and releaseValue on read. Both return their
 * input, so keys and values are stored as given. Booleans are stored as the strings "true" or
 * "false", and writes use commit so the data is on disk before the method returns.
 */
package com.calderel.sicuropeople.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class SecurePreferences {

    public static synchronized boolean readBoolean(Context myContext, String keyMsg)
    {
        SharedPreferences settings = myContext.getSharedPreferences("UsersPrefs", Context.MODE_PRIVATE);
        // A missing key reads as the string "null", which lacks "true", so the result is false;
        // any stored text containing "true" reads as true.
        String value = settings.getString(guardValue(keyMsg, true), "null");
        if(!releaseValue(value, false).contains("true")){
            return false;
        }
        else
            return true;
    }

    public static synchronized String readString(Context myContext, String keyMsg)
    {
        DebugLog.log("getStringValue"+keyMsg);

        SharedPreferences settings = myContext.getSharedPreferences("UsersPrefs", Context.MODE_PRIVATE);
        // Returns null when the key was never written.
        String value = settings.getString(guardValue(keyMsg, true), null);
        return releaseValue(value, false);
    }

    @SuppressLint("ApplySharedPref")
    public static synchronized void writeBoolean(Context myContext, String keyMsg, Boolean value)
    {
        SharedPreferences settings = myContext.getSharedPreferences("UsersPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        keyMsg = guardValue(keyMsg, true);
        // value.toString() requires a non-null Boolean.
        String stringValue = guardValue(value.toString(), false);
        editor.putString(keyMsg, stringValue);
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    public static synchronized void writeString(Context myContext, String keyMsg, String value)
    {
        SharedPreferences settings = myContext.getSharedPreferences("UsersPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        keyMsg = guardValue(keyMsg, true);
        String stringValue = guardValue(value, false);
        editor.putString(keyMsg, stringValue);
        editor.commit();
    }

    // Applied to keys and values before storing; currently returns the value unchanged
    private static synchronized String guardValue(String value, boolean isKey) {
        if(isKey)
        {
            return value;
        }
        else
        {
            return value;
        }
    }

    // Applied to values after reading; currently returns the value unchanged
    private static synchronized String releaseValue(String value, boolean isKey) {
        if(isKey)
        {
            return value;
        }
        else
        {
            return value;
        }
    }
}
