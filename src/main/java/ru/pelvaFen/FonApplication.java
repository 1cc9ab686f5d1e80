/*
 * Sets up process-wide state once at start-up and makes the Application reachable through the
 * static getInstance. sInstance is stored first, because ConfigHelper, HttpHelper and
 * LikeHelper.write get their Context from getInstance and work only after this. onCreate then
 * picks and creates the download folder, records the screen size and tablet flag, and loads the
 * stored likes and downloads into their static maps.
 */
package ru.pelvaFen;

import android.app.Application;
import android.graphics.Point;
import android.text.TextUtils;

import com.activeandroid.Cache;

import java.io.File;
import java.util.Timer;

import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.helpers.GalleryScan;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.SettingsPref;

public class FonApplication extends Application {

    public static final String BANNER_CODE_PREVIEW_ADS_ID = "preview-banner";
    // The download folder.
    public static String sPathFolder;
    public static boolean mIsTablet;
    public static Timer timerPreviewYandexBanner;

    private static FonApplication sInstance;
    private Point mDisplaySize;

    public static FonApplication getInstance() {
        return sInstance;
    }

    public void setDisplaySize(Point size) {
        mDisplaySize = size;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Cache.initialize(this);

        String custom = SettingsPref.getCustomPathFolder(this);
        // A non-empty custom path wins; otherwise PathHelper derives the folder from the chosen
        // download place.
        sPathFolder = !TextUtils.isEmpty(custom) ? custom
                : PathHelper.getFolderDownload(this, SettingsPref.placeDownload(this));
        new File(sPathFolder).mkdirs();
        GalleryScan.checkStatusNoMedia();

        SettingsPref.setRealScreenHeight(this, SettingsPref.getRealSizeDisplay("h", 1));
        SettingsPref.setRealScreenWidth(this, SettingsPref.getRealSizeDisplay("w", 0));
        SettingsPref.setXiaomi(this);
        mIsTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;

        LikeHelper.load(this);
        LoadedImgHelper.load(this);
    }
}
