/*
 * Stores one bike's name, email, PIN and firmware version in a private preferences file, as four
 * keys of the form MAC + "." + field, so that many bikes share one file. Saving and deleting
 * commit synchronously, and retrieving fills this object's fields in place.
 */
package it.zalvanex.bikeplus.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A bike known to the app. Each bike is kept in SharedPreferences under keys prefixed by its MAC.
 */
public class Bikes {
    /**
     * Name of the preference file that all bikes share.
     */
    private static final String BIKES_SHARED_PREFERENCES = "it.zalvanex.bikeplus.bikes";

    /**
     * Prefix of every key. It must be set before calling save, isAlreadySaveIntoSharedPreferences
     * or delete. With the default empty value the keys become ".PIN" and so on.
     */
    public String MAC = "";
    public String BikeName = "";
    public String Email = "";
    public String PIN = "";
    public String FWVersion = "";

    public String getFWVersion() {
        return FWVersion;
    }

    public void setFWVersion(String fWVersion) {
        FWVersion = fWVersion;
    }

    public void saveIntoSharedPreferences(Context context) {
        context.getSharedPreferences(BIKES_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(MAC + ".BikeName", BikeName)
                .putString(MAC + ".Email", Email)
                .putString(MAC + ".PIN", PIN)
                .putString(MAC + ".FWVersion", getFWVersion())
                .commit();
    }

    /**
     * Missing keys read as "", so an unknown mac gives a bike with only its MAC set.
     */
    public void retrieveFromSharedPreferences(Context context, String mac) {
        SharedPreferences prefs = context.getSharedPreferences(BIKES_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        MAC = mac;
        BikeName = prefs.getString(mac + ".BikeName", "");
        Email = prefs.getString(mac + ".Email", "");
        PIN = prefs.getString(mac + ".PIN", "");
        setFWVersion(prefs.getString(mac + ".FWVersion", ""));
    }

    public boolean isAlreadySaveIntoSharedPreferences(Context context) {
        // Only the PIN key is checked, so a bike counts as saved whenever that key exists.
        return context.getSharedPreferences(BIKES_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(MAC + ".PIN");
    }

    public void deleteFromSharedPreferences(Context context) {
        // Removes exactly the four keys that saveIntoSharedPreferences writes.
        context.getSharedPreferences(BIKES_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .remove(MAC + ".BikeName")
                .remove(MAC + ".Email")
                .remove(MAC + ".PIN")
                .remove(MAC + ".FWVersion")
                .commit();
    }
}
