/*
 * Stand-in for the JPush Android client (cn.jpush.android.api), which no package registry serves
 * (the published JPush artifacts are the server-side REST client). It only gives this install's
 * registration id: made once at random and kept in the SharedPreferences file "jpush_standin".
 * Nothing registers with a push service.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public class JPushInterface {
    private static final String PREFS = "jpush_standin";
    private static final String KEY_REGISTRATION_ID = "registrationId";

    private JPushInterface() {
    }

    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.US);
            prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
        }
        return id;
    }
}
