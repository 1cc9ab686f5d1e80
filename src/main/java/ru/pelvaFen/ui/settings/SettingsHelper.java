/*
 * Reads two values from the app's default shared preferences. The slideshow interval falls back to
 * 5 when the key was never saved, and the shake mode flag falls back to false. Every call reads
 * the preferences again, so a changed setting shows on the next call.
 */
package ru.pelvaFen.ui.settings;

import android.content.Context;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class SettingsHelper {

    // Seconds between two images of a slideshow.
    public static int getSlideShowTimer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("slide_show_timer", 5);
    }

    public static boolean isShakeMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("shake_mode", false);
    }
}
