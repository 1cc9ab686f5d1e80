package ru.pelvaFen.utils;

import android.os.Environment;

import java.io.File;

import ru.pelvaFen.FonApplication;

public class ExternalStorage {

    /**
     * The shared ("internal SD card") storage is mounted.
     */
    public static boolean isAvailableInternalSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalSDCard() {
        return getExternalSDCard() != null;
    }

    /**
     * The root of a removable card, taken from the app's files folder on it
     * ("<card>/Android/data/..."), or null when there is none.
     */
    public static File getExternalSDCard() {
        for (File dir : FonApplication.getInstance().getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                String path = dir.getAbsolutePath();
                int end = path.indexOf("/Android/data");
                return new File(end > 0 ? path.substring(0, end) : path);
            }
        }
        return null;
    }
}
