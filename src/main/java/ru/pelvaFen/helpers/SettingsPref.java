/*
 * Reads and writes the app's user settings and counters, with each getter and setter pair sharing
 * one string key in the "main" PrefHelper store and a fresh PrefHelper built on every call.
 * Getters supply the default used until a value is saved, such as 0 for counts and screen sizes.
 * Some getters depend on the platform: from Android 10 on, add-to-gallery always reads false and
 * the custom folder path reads null, whatever was stored. The class also measures the display and
 * navigation bar, and tracks version changes and device ROM flags across launches.
 */
package ru.pelvaFen.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.activeandroid.Cache;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.util.RomUtil;

public class SettingsPref {

    public static int getRateApp(Context context){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getInt("rate_app", 0);
    }

    public static void setRateApp(Context context, int count){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveInt("rate_app", count);
    }

    // Set type wall
    public static int getSetWallType(Context context){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getInt("set_wall_type", 0);
    }

    /**
     * Stores a bare integer whose meaning this class does not check; unsaved reads give 0.
     */
    public static void setSetWallType(Context context, int type){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveInt("set_wall_type", type);
    }

    // Set format preview type
    public static int getSetFormatPreviewType(Context context){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getInt("set_format_preview_type", 0);
    }

    public static void setSetFormatPreviewType(Context context, int type){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveInt("set_format_preview_type", type);
    }

    /**
     * The stored flag is true when the splash screen is disabled, and it reads false until set.
     */
    public static void disabledSplashScreen(Context context, boolean disable){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveBoolean("splash_screen", disable);
    }

    public static boolean isDisabledSplashScreen(Context context){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getBoolean("splash_screen", false);
    }

    public static boolean isViewGallery(Context context){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getBoolean("ViewGallery", true);
    }

    public static void setViewGallery(Context context, boolean v){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveBoolean("ViewGallery", v);
    }

    public static boolean isTrackLog(Context context){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        // No default is passed here, so the result for an unsaved key is whatever PrefHelper's
        // one-argument getBoolean returns.
        return prefHelper.getBoolean("is_track_log");
    }

    public static void setTrackLog(Context context, boolean b){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveBoolean("is_track_log", b);
    }

    public static boolean isAddToGallery(Context c){
        // This check runs before storage is read, so setAddToGallery still saves a value that is
        // ignored on Android 10 and later. GalleryScan.checkStatusNoMedia acts on this result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return false;

        PrefHelper prefHelper = new PrefHelper(c, "main");
        return prefHelper.getBoolean("add_to_gallery", true);
    }

    public static void setAddToGallery(Context c, boolean b){
        PrefHelper prefHelper = new PrefHelper(c, "main");
        prefHelper.saveBoolean("add_to_gallery", b);
    }

    public static boolean isShowedSuggestion(Context context){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getBoolean("is_showed_suggestions_sdcard", false);
    }

    public static void setShowedSuggestion(Context context, boolean b){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveBoolean("is_showed_suggestions_sdcard", b);
    }

    public static boolean isFirstStart(Context context){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        // Reads true until setFirstStart(false) is saved.
        return prefHelper.getBoolean("first_start_app", true);
    }

    public static void setFirstStart(Context context, boolean b){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveBoolean("first_start_app", b);
    }

    /**
     * Returns an empty string, not null, when no link was saved.
     */
    public static String developerLink(Context context){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getString("developer_link", "");
    }

    public static void saveDeveloperLink(Context context, String val){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveString("developer_link", val);
    }

    public static int placeDownload(Context context) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        // The key is spelled with a double d. It must stay exactly as written, or earlier saved
        // choices read back as the default 0.
        return prefHelper.getInt("place_downloadd", 0);
    }

    public static void savePlaceDownload(Context context, int val){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveInt("place_downloadd", val);
    }

    public static boolean isBtnDownloadingPosition(Context context){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getBoolean("btn_downloading_position", false);
    }

    public static void setBtnDownloadingPosition(Context context, boolean val){
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveBoolean("btn_downloading_position", val);
    }

    /**
     * The width and height pairs below keep separate keys for the plain, real and search sizes.
     * Each reads 0 until saved, and getPercentNavigationBar treats a real height of 0 as unknown.
     */
    public static int getScreenWidth(final Context context) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getInt("new_screen_width", 0);
    }

    public static void setScreenWidth(final Context context, int width) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveInt("new_screen_width", width);
    }

    public static int getScreenHeight(final Context context) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getInt("new_screen_height", 0);
    }

    public static void setScreenHeight(final Context context, int height) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveInt("new_screen_height", height);
    }

    public static int getRealScreenWidth(final Context context) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getInt("real_screen_width", 0);
    }

    public static void setRealScreenWidth(final Context context, int width) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveInt("real_screen_width", width);
    }

    public static int getRealScreenHeight(final Context context) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getInt("real_screen_height", 0);
    }

    public static void setRealScreenHeight(final Context context, int height) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveInt("real_screen_height", height);
    }

    public static int getScreenWidthForSearch(final Context context) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getInt("new_screen_width_for_search", 0);
    }

    public static void setScreenWidthForSearch(final Context context, int width) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveInt("new_screen_width_for_search", width);
    }

    public static int getScreenHeightForSearch(final Context context) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        return prefHelper.getInt("new_screen_height_for_search", 0);
    }

    public static void setScreenHeightForSearch(final Context context, int height) {
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveInt("new_screen_height_for_search", height);
    }

    public static String getCustomPathFolder(Context c) {
        // Returns null from Android 10 on, the same value as when no path was saved, so callers
        // cannot tell the two cases apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return null;

        PrefHelper prefHelper = new PrefHelper(c, "main");
        return prefHelper.getString("custom_path_folder", null);
    }

    public static void setCustomPathFolder(Context c, String path) {
        PrefHelper prefHelper = new PrefHelper(c, "main");
        prefHelper.saveString("custom_path_folder", path);
    }

    // Начальный установленный язык для поиска картинок
    public static void setDefSearchLang(final Context context, final String lang) {
        // Stores a position, not the code. Changing these numbers changes what previously saved
        // values point to. Unlisted codes map to 0, and a null lang throws.
        int pos;
        // Matching ignores case, so "RU" and "ru" both store 1, while a region form such as
        // "pt-BR" matches nothing and stores 0.
        if (lang.equalsIgnoreCase("ru")) {
            pos = 1;
        } else if (lang.equalsIgnoreCase("uk")) {
            pos = 2;
        } else if (lang.equalsIgnoreCase("pt")) {
            pos = 3;
        } else if (lang.equalsIgnoreCase("de")) {
            pos = 4;
        } else if (lang.equalsIgnoreCase("es")) {
            pos = 5;
        } else if (lang.equalsIgnoreCase("fr")) {
            pos = 6;
        } else if (lang.equalsIgnoreCase("it")) {
            pos = 7;
        } else if (lang.equalsIgnoreCase("ja")) {
            pos = 8;
        } else if (lang.equalsIgnoreCase("ko")) {
            pos = 9;
        } else {
            pos = 0;
        }
        PrefHelper prefHelper = new PrefHelper(context, "main");
        prefHelper.saveInt("search_lang_spinner_pos", pos);
    }

    public static int getHeightNavigationBar(Context context){
        int height = 0;
        final Resources resources = context.getResources();
        // Looks up the framework dimension by name; getIdentifier returns 0 when it is absent,
        // which leaves the height at 0. This is the configured bar size, not a check of whether a
        // bar is shown.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            height = resources.getDimensionPixelSize(id);
        }
        return height;
    }

    /**
     * Navigation bar height as a percent of real screen height: 100 / (screenHeight /
     * navigationBarHeight). For example, 2340 and 126 give about 5.38. It returns 0 while either
     * value is 0, which also avoids dividing by zero.
     */
    public static float getPercentNavigationBar(Context context){
        float percent = 0;
        float navigationBarHeight = getHeightNavigationBar(context);
        float screenHeight = getRealScreenHeight(context);

        if (navigationBarHeight > 0 && screenHeight > 0){
            // Both operands are floats, so there is no integer truncation; the expression equals
            // navigationBarHeight * 100 / screenHeight.
            percent = 100 / (screenHeight / navigationBarHeight);
        }
        return percent;
    }

    /**
     * Measures the default display through the ActiveAndroid cache context rather than a passed-in
     * one, so that context must already be set up. h_or_w picks the longer side with "h" or the
     * shorter side with "w"; any other string returns 0.
     */
    public static int getRealSizeDisplay(String h_or_w, int saveDisplaySize){
        int w = 0, h = 0;
        int size = 0;
        Context context = Cache.getContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point point = new Point();
        // getRealSize reports the full physical size including system bars, while older devices
        // only offer getSize, which can leave out system decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }

        // Normalizes for orientation: a landscape reading of 2340 by 1080 still gives w 1080 and h
        // 2340.
        if (point.y > point.x){
            w = point.x;
            h = point.y;
        } else {
            w = point.y;
            h = point.x;
        }

        if (h_or_w.equals("h")) size = h;
        else if (h_or_w.equals("w")) size = w;

        // With saveDisplaySize 1, the raw point is stored in the current orientation, not in the
        // normalized order.
        if (saveDisplaySize == 1) FonApplication.getInstance().setDisplaySize(point);
        return size;
    }

    /**
     * These setters only overwrite the stored count, so callers must read, change and save it
     * themselves.
     */
    public static void setCountStart(Context context, int val){
        PrefHelper helper = new PrefHelper(context, "main");
        helper.saveInt("count_start_app", val);
    }

    public static int getCountStart(Context context){
        PrefHelper helper = new PrefHelper(context, "main");
        return helper.getInt("count_start_app", 0);
    }

    public static void setCountDown(Context context, int val){
        PrefHelper helper = new PrefHelper(context, "main");
        helper.saveInt("count_down", val);
    }

    public static int getCountDown(Context context){
        PrefHelper helper = new PrefHelper(context, "main");
        return helper.getInt("count_down", 0);
    }

    public static void setOldVersion(Context context, int val){
        PrefHelper helper = new PrefHelper(context, "main");
        helper.saveInt("OldVersion", val);
    }

    public static int getOldVersion(Context context){
        PrefHelper helper = new PrefHelper(context, "main");
        return helper.getInt("OldVersion", 0);
    }

    /**
     * Consumes the change: the first call after the stored code differs saves the new code and
     * returns true, and later calls return false. On a fresh install the stored 0 differs from any
     * nonzero versionCode, so it also returns true there. A missing package is logged and gives
     * false.
     */
    public static boolean isFirstStartAfterUpdate(Context context){
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = pinfo.versionCode;

            if (versionCode != getOldVersion(context)){
                setOldVersion(context, versionCode);
                return true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    // Запоминаем что телефон китайский
    public static void setXiaomi(Context context){
        PrefHelper helper = new PrefHelper(context, "main");
        // The "MIUI" key is true on Huawei as well as MIUI ROMs, while "isMIUI" covers MIUI alone;
        // both read false until this runs.
        helper.saveBoolean("MIUI", RomUtil.isHuaweiRom() || RomUtil.isMiuiRom());
        helper.saveBoolean("isMIUI", RomUtil.isMiuiRom());
    }

    /**
     * Reads the broader Huawei-or-MIUI flag, not the MIUI-only one.
     */
    public static boolean isXiaomi(Context context){
        PrefHelper helper = new PrefHelper(context, "main");
        return helper.getBoolean("MIUI", false);
    }

    public static boolean isMIUI(Context context){
        PrefHelper helper = new PrefHelper(context, "main");
        return helper.getBoolean("isMIUI", false);
    }
}
