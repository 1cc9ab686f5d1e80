/*
 * Builds the folder paths that the app stores wallpapers and previews in. getAppFolder resolves a
 * base under the app's external files directory, and the best, bestweek, bestmonth and preview
 * getters append fixed subfolders to it. getFolderDownload turns a storage choice into a concrete
 * path, picking between the app's private files directory, a folder in the public Pictures
 * directory and a matching folder on a removable card. getFavoriteFolder and getDownloadedFolder
 * both wrap FonApplication.sPathFolder.
 */
package ru.pelvaFen.helpers;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.sd.FHelper;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.utils.ExternalStorage;

public class PathHelper {

    public static final String APP_NAME = "fon";
    public static final String DEF_PATH = "/storage/emulated/0/Android/data/ru.pelvaFen/files/fon";
    /**
     * Set as a side effect each time getInternalSDCardPath runs, and null until then.
     */
    public static String FOLDER_NAME_GALLERY = null;

    public static void createNoMedia(String path) {
        try {
            File f = new File(path, ".nomedia");
            // mkdirs returns true only when it creates the folder, so the marker is written only
            // into a newly made directory; a folder that already exists gets none.
            if (f.getParentFile().mkdirs()) {
                f.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the application context first, then the given context, then
     * FonApplication.sPathFolder. A null from getExternalFilesDir raises inside the try and is
     * caught. The finally block then returns DEF_PATH whenever no path was found, so past the
     * first line the result is never null or empty.
     */
    public static String getAppFolder(Context context) {
        Context c = FonApplication.getInstance().getApplicationContext();
        String path = null;
        try {
            if (c != null) {
                path = c.getExternalFilesDir(APP_NAME).getAbsolutePath();

            } else if (context != null) {
                path = context.getExternalFilesDir(APP_NAME).getAbsolutePath();

            } else if (!TextUtils.isEmpty(FonApplication.sPathFolder)){
                path = FonApplication.sPathFolder;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!TextUtils.isEmpty(path)) return path;
            else if (TextUtils.isEmpty(path)) return DEF_PATH;
        }
        return null;
    }

    public static String getBestImageDir(Context context) {
        // The result ends with a separator, for example "<appFolder>/best/", so callers can append
        // a file name directly; the preview getters below end without one.
        return getAppFolder(context) + File.separator + "best" + File.separator;
    }

    public static String getBestWeekImageDir(Context context) {
        return getAppFolder(context) + File.separator + "bestweek" + File.separator;
    }

    public static String getBestMonthImageDir(Context context) {
        return getAppFolder(context) + File.separator + "bestmonth" + File.separator;
    }

    public static IFile getFavoriteFolder() {
        // Favorites and downloads resolve to the same folder.
        return getDownloadedFolder();
    }

    public static IFile getDownloadedFolder() {
        return FHelper.parse(FonApplication.sPathFolder);
    }

    // placeSave: 1 - phone memory, 0 - internal SD card, 2 - external SD card
    public static String getFolderDownload(final Context context, int placeSave){
        // Any unknown placeSave falls back to the app's private files dir. Modes 0 and 2 fall
        // back to phone memory when no SD card is available. The "internal SD card" path is the
        // public Pictures folder.
        String folderDownload = "";
        if (placeSave == 1){
            folderDownload = getInternalPath(context);

        } else if (placeSave == 0){
            if (!ExternalStorage.isAvailableInternalSDCard()) folderDownload = getInternalPath(context);
            else folderDownload = getInternalSDCardPath(context);

        } else if (placeSave == 2){
            if (!ExternalStorage.isExternalSDCard()){
                if (!ExternalStorage.isAvailableInternalSDCard()) folderDownload = getInternalPath(context);
                else folderDownload = getInternalSDCardPath(context);

            } else {
                // With placeSave 2, if a removable card is detected but no card directory is
                // returned, the result is the private files directory, not the Pictures folder.
                File extSdCard = ExternalStorage.getExternalSDCard();
                if (extSdCard != null){
                    // Mirrors the app-specific layout on the removable card, for example
                    // "<card>/Android/data/ru.pelvaFen/files/fon".
                    File file = new File(extSdCard + "/Android/data/ru.pelvaFen/files/fon/");
                    folderDownload = file.getAbsolutePath();

                } else {
                    folderDownload = getInternalStorage(context);
                }
            }

        } else {
            folderDownload = getInternalStorage(context);
        }
        return folderDownload;
    }

    public static String getImagePreviewBigFavoriteDir(final Context context) {
        return getAppFolder(context) + File.separator
                + "preview" + File.separator
                + "big" + File.separator
                + "favorite";
    }

    public static String getImagePreviewSmallFavoriteDir(final Context context) {
        return getAppFolder(context) + File.separator
                + "preview" + File.separator
                + "small" + File.separator
                + "favorite";
    }

    public static String getImagePreviewBigDownloadedDir(final Context context) {
        return getAppFolder(context) + File.separator
                + "preview" + File.separator
                + "big" + File.separator
                + "downloaded";
    }

    public static String getImagePreviewSmallDownloadedDir(final Context context) {
        return getAppFolder(context) + File.separator
                + "preview" + File.separator
                + "small" + File.separator
                + "downloaded";
    }

    // Сохраняем в память телефона
    private static String getInternalPath(Context context){
        return getInternalStorage(context);
    }

    private static String getInternalSDCardPath(Context context){
        if (context != null) {
            // Falls back to a fixed folder name when there is no context, giving for example
            // "<Pictures>/7Fon".
            FOLDER_NAME_GALLERY = context.getString(R.string.app_folder_name);
        } else FOLDER_NAME_GALLERY = "7Fon";

        // Путь к каталожке в галереи
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PICTURES), FOLDER_NAME_GALLERY);

        return file.getAbsolutePath();
    }

    private static String getInternalStorage(Context context){
        // The context must be non-null here; every branch of getFolderDownload that lands in phone
        // memory ends in this method.
        File file = context.getFilesDir();
        return file.getAbsolutePath();
    }

}
