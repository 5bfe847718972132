package solvovia.Blar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity {
    /**
     * Cached from the first context passed to getPrefs and reused for every later call.
     */
    static SharedPreferences prefs;
 
    @Override 
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is chosen before super.onCreate so the preference screen is built with it.
        if (darkMode(getApplicationContext())) {
            setTheme(R.style.Theme_HoloEverywhereDark_Sherlock);
        } else {
            setTheme(R.style.Theme_HoloEverywhereLight_Sherlock);
        }
        super.onCreate(savedInstanceState);        
        addPreferencesFromResource(R.xml.prefs);
    }
    
    /**
     * Every caller reads the application's default preferences, not the "BlarPrefs" file used for
     * credentials.
     */
    public static SharedPreferences getPrefs(Context u) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(u);
        }
        return prefs;
    }
    
    public static boolean darkMode(Context u) {
        SharedPreferences sPrefs = getPrefs(u);
        return sPrefs.getBoolean("darkThemeEnabled", false);
    }
    
    public static boolean fullscreen(Context u) {
        SharedPreferences sPrefs = getPrefs(u);
        return sPrefs.getBoolean("fullscreen", false);
    }
    
}
