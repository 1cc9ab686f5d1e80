/*
 * Robolectric tests of the path, gallery-scan and settings helpers. A shadow of the context
 * implementation, registered through this class's Config, lets a test add a removable card folder
 * to the external files folders. The tests cover the download folder for each place mode, the app
 * folder layout and .nomedia markers. They also cover scan broadcasts, gallery and custom-folder
 * settings, search-language positions, display measures, first-start detection and vendor flags.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.List;

import ru.pelvaFen.helpers.GalleryScan;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.prefs.PrefHelper;

@Config(shadows = HelpersTest.CardContext.class)
public class HelpersTest extends AppTest {

    // Robolectric gives one external files folder; this adds a removable card's, once a test sets it.
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class CardContext extends ShadowContextImpl {
        /**
         * Null means no card; the test that sets this static field clears it in finally so later
         * tests see none.
         */
        static File sCardFiles;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The phone's own folder stays first, and the card folder, when set, is appended after
            // it.
            File phone = getExternalFilesDir(type);
            return sCardFiles == null ? new File[]{phone} : new File[]{phone, sCardFiles};
        }
    }

    @Test
    public void downloadFolderForEachPlaceMode() {
        String phone = app.getFilesDir().getAbsolutePath();
        // Before shared storage is mounted, every mode, including 7, falls back to the app's
        // internal files folder.
        for (int mode : new int[]{0, 1, 2, 7}) {
            assertEquals(phone, PathHelper.getFolderDownload(app, mode));
        }
        // Once shared storage is mounted, modes 0 and 2 use a 7Fon folder under public Pictures,
        // while mode 1 stays internal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/7Fon";
        assertEquals(pictures, PathHelper.getFolderDownload(app, 0));
        assertEquals(pictures, PathHelper.getFolderDownload(app, 2));
        assertEquals(phone, PathHelper.getFolderDownload(app, 1));

        File card = ShadowEnvironment.addExternalDir("card");
        CardContext.sCardFiles = new File(card, "Android/data/ru.pelvaFen/files");
        // Marked removable because ExternalStorage treats only removable folders as a card.
        ShadowEnvironment.setExternalStorageRemovable(CardContext.sCardFiles, true);
        try {
            // With a card present, mode 2 moves to a fon folder inside the card's app files
            // folder.
            assertEquals(card + "/Android/data/ru.pelvaFen/files/fon", PathHelper.getFolderDownload(app, 2));
        } finally {
            CardContext.sCardFiles = null;
        }
    }

    @Test
    public void appFolderAndItsPaths() {
        // The local named app shadows the field, hence this.app.
        String app = this.app.getExternalFilesDir("fon").getAbsolutePath();
        // A null argument still yields the external fon folder.
        assertEquals(app, PathHelper.getAppFolder(null));
        assertEquals(app + "/best/", PathHelper.getBestImageDir(null));
        assertEquals(app + "/bestmonth/", PathHelper.getBestMonthImageDir(null));
        assertEquals(app + "/preview/small/downloaded", PathHelper.getImagePreviewSmallDownloadedDir(null));
        assertEquals(FonApplication.sPathFolder, PathHelper.getDownloadedFolder().getDocumentFile().getUri().getPath());
    }

    @Test
    public void noMediaMarkerOnlyInANewFolderAndAlwaysInTheDownloadFolderFromAndroid10On() throws Exception {
        // The download folder already has its marker without this test creating one.
        assertTrue(new File(FonApplication.sPathFolder, ".nomedia").exists());

        File folder = new File(app.getCacheDir(), "new");
        // A folder that does not exist yet is given the marker.
        PathHelper.createNoMedia(folder.getPath());
        assertTrue(new File(folder, ".nomedia").exists());
        File old = app.getCacheDir();
        PathHelper.createNoMedia(old.getPath());
        // An existing folder, here the cache dir, is left without one.
        assertFalse(new File(old, ".nomedia").exists());
    }

    @Test
    public void scanTheFileElseItsFolder() throws Exception {
        File folder = new File(FonApplication.sPathFolder);
        File saved = new File(folder, "saved.jpg");
        saved.createNewFile();
        GalleryScan.scan(DocumentFile.fromFile(saved));
        DocumentFile gone = DocumentFile.fromFile(folder).createFile("image/jpeg", "gone");
        // Deleting the file underneath leaves a DocumentFile whose file is gone.
        new File(gone.getUri().getPath()).delete();
        GalleryScan.scan(gone);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last two broadcasts, in order: the saved file, then the folder scanned in place of
        // the deleted file.
        assertEquals(Uri.fromFile(saved), sent.get(sent.size() - 2).getData());
        assertEquals(Uri.fromFile(folder), sent.get(sent.size() - 1).getData());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(folder.getAbsolutePath()));
    }

    @Test
    public void galleryAndCustomFolderAreOffFromAndroid10On() {
        SettingsPref.setAddToGallery(app, true);
        SettingsPref.setCustomPathFolder(app, "/sdcard/mine");
        // The values just set do not come back: the getters report gallery off and no custom
        // folder.
        assertFalse(SettingsPref.isAddToGallery(app));
        assertNull(SettingsPref.getCustomPathFolder(app));
    }

    @Test
    public void searchLanguagePositions() {
        // The array index is the expected spinner position; RU and Ko mix letter cases, and xx is
        // expected at 0.
        String[] languages = {"xx", "RU", "uk", "pt", "de", "es", "fr", "it", "ja", "Ko"};
        for (int position = 0; position < languages.length; position++) {
            SettingsPref.setDefSearchLang(app, languages[position]);
            assertEquals(position, new PrefHelper(app, "main").getInt("search_lang_spinner_pos", -1));
        }
    }

    @Test
    public void displayMeasures() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(800);
        display.setRealHeight(480);
        // Keys h and w with these second arguments give 800 and 480, and an unknown key gives 0.
        assertEquals(800, SettingsPref.getRealSizeDisplay("h", 1));
        assertEquals(480, SettingsPref.getRealSizeDisplay("w", 0));
        assertEquals(0, SettingsPref.getRealSizeDisplay("x", 0));

        SettingsPref.setRealScreenHeight(app, 0);
        // A stored real height of 0 gives 0 percent instead of a division by zero.
        assertEquals(0, SettingsPref.getPercentNavigationBar(app), 0);
        SettingsPref.setRealScreenHeight(app, 800);
        float bar = SettingsPref.getHeightNavigationBar(app);
        assertTrue(bar > 0);
        // Percent is the bar height times 100 over the real height: a 48 px bar on 800 gives 6.
        assertEquals(bar * 100 / 800, SettingsPref.getPercentNavigationBar(app), 0.001);
    }

    @Test
    public void firstStartAfterUpdateOncePerVersion() {
        // True on the first call, then false, until the stored old version is reset to 0.
        assertTrue(SettingsPref.isFirstStartAfterUpdate(app));
        assertFalse(SettingsPref.isFirstStartAfterUpdate(app));
        SettingsPref.setOldVersion(app, 0);
        assertTrue(SettingsPref.isFirstStartAfterUpdate(app));
    }

    @Test
    public void romFlags() {
        assertFalse(SettingsPref.isXiaomi(app));
        ShadowBuild.setManufacturer("HUAWEI");
        // Called again after each manufacturer change; with a Huawei maker it turns on the
        // isXiaomi flag but not MIUI.
        SettingsPref.setXiaomi(app);
        assertTrue(SettingsPref.isXiaomi(app));
        assertFalse(SettingsPref.isMIUI(app));

        ShadowBuild.setManufacturer("Xiaomi");
        // A set MIUI version-name property, the one RomUtil.isMiuiRom reads, turns isMIUI on.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        SettingsPref.setXiaomi(app);
        assertTrue(SettingsPref.isXiaomi(app));
        assertTrue(SettingsPref.isMIUI(app));
    }
}
