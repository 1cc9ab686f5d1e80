/*
 * Thin wrapper over one private SharedPreferences file opened by name. Getters return the given
 * default when the key is missing. Each save commits with apply, so a read right after sees the
 * new value, though the disk write may finish later.
 */
package ru.pelvaFen.helpers.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one named SharedPreferences file.
 */
public class PrefHelper {

    private final SharedPreferences mPreferences;

    public PrefHelper(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int def) {
        return mPreferences.getInt(key, def);
    }

    public void saveInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return mPreferences.getBoolean(key, def);
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public void saveBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String def) {
        return mPreferences.getString(key, def);
    }

    public void saveString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
