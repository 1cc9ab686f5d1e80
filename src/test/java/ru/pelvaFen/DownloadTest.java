/*
 * Tests the preview's download button against the catalogue test server. The success test waits
 * for the first image's info, clicks download and compares the saved file byte for byte with the
 * server's preview image. It also checks the folder, the download count and a media-scan
 * broadcast. The failure test opens a favourites preview over one item whose id the server lacks
 * and expects an error toast and no file.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.ui.activities.PreviewImageActivity;

public class DownloadTest extends AppTest {

    @Test
    public void theDownloadButtonSavesTheServersImage() throws Exception {
        PreviewImageActivity preview = start();
        // Waiting for the author text ensures the info for image 1001 has arrived before the
        // click.
        waitFor(() -> text(preview, R.id.info_author).equals("anna"));

        preview.findViewById(R.id.download).performClick();
        // The test takes the button's hiding as the end of the download before checking the file.
        waitFor(() -> preview.findViewById(R.id.download).getVisibility() == View.GONE);
        File saved = new File(FonApplication.sPathFolder, "1001.jpg");

        // Fetches the same preview size from the server to get the expected bytes.
        try (InputStream server = new URL(sample.getUrl() + "/image?sid=1001&size=preview").openStream()) {
            assertArrayEquals(server.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
        assertEquals(PathHelper.getFolderDownload(app, SettingsPref.placeDownload(app)), saved.getParent());
        // Robolectric gives each test fresh preferences, so one download makes the count 1.
        assertEquals(1, SettingsPref.getCountDown(app));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndSaysSo() {
        ImgObj unknown = new ImgObj();
        unknown.setSid("9999");
        // Static list that the preview takes its items from, so it must be set before the activity
        // is built.
        PreviewImageActivity.mItemsArray = new ArrayList<>(Collections.singletonList(unknown));
        Intent intent = new Intent(app, PreviewImageActivity.class)
                .putExtra(PreviewImageActivity.EXTRA_TYPE, PreviewImageActivity.TYPE_FAVORITE)
                .putExtra(PreviewImageActivity.EXTRA_MAX, 1);
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().get();

        preview.findViewById(R.id.download).performClick();
        waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        // The failed download must not leave a partial file under the item's id.
        assertFalse(new File(FonApplication.sPathFolder, "9999.jpg").exists());
    }
}
