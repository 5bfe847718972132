/*
 * Shows the settings screen from R.xml.prefs and offers static readers for the theme and
 * full-screen settings. All of them draw on one default SharedPreferences instance, cached in a
 * static field on first use.
 */
package solvovia.Blar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager.LayoutParams;

public class Preferences extends PreferenceActivity {
    /**
     * Filled lazily by getPrefs from the first context passed, then reused for every later call.
     */
    static SharedPreferences prefs;
 
    @Override 
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is chosen before super.onCreate so that it is in effect when the screen is
        // built.
        if (darkMode(getApplicationContext())) {
            setTheme(R.style.Theme_HoloEverywhereDark_Sherlock);
        } else {
            setTheme(R.style.Theme_HoloEverywhereLight_Sherlock);
        }
        super.onCreate(savedInstanceState);        
        addPreferencesFromResource(R.xml.prefs);
    }
    
    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }
    
    public static boolean darkMode(Context context) {
        return getPrefs(context).getBoolean("darkThemeEnabled", false);
    }
    
    /**
     * Applies the theme and the full-screen choice; call before super.onCreate.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(darkMode(activity.getApplicationContext()) ? R.style.Theme_HoloEverywhereDark_Sherlock : R.style.Theme_HoloEverywhereLight_Sherlock);
        if (fullscreen(activity.getApplicationContext())) {
            // Passing the flag as both value and mask only turns full screen on; nothing here
            // clears it when the setting is off.
            activity.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static boolean fullscreen(Context context) {
        return getPrefs(context).getBoolean("fullscreen", false);
    }
    
}
