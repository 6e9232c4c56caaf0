/*
 * Saves and reads string values by key in one private SharedPreferences file, which both methods
 * open anew from the given Context on each call.
 */
package zalleria.inventariadofarmacias.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    static final String TAGPREFERENCES = "Zalleria_Inventariadofarmacias";

    public AppPreferences() {
        super();
    }

    public void set(Context applicationContext, String Key, String Value){
        SharedPreferences preferences = applicationContext.getSharedPreferences(TAGPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Key, Value);
        editor.apply();
    }

    public String get(Context applicationContext, String Key) {
        SharedPreferences preferences = applicationContext.getSharedPreferences(TAGPREFERENCES, Context.MODE_PRIVATE);
        // A key that was never set gives null.
        return preferences.getString(Key, null);
    }

}
