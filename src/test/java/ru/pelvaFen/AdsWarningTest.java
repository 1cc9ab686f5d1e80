/*
 * Robolectric tests of what the preview screen shows around server warnings and ads, run against
 * the catalogue test server that AppTest points the app at. One test appends a warning row to a
 * copy of the sample catalogue and expects its text in the error box. Another expects, under
 * default config, a banner view added yet its area left gone with no ad. The last pauses a second
 * preview after the first finished and then expects the static banner timer to still take a task.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimerTask;

import catalogue.CatalogueServer;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.utils.DimensHelper;

public class AdsWarningTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aCataloguesWarningShowsInTheBoxAndNoneWithout() throws Exception {
        // Baseline: the unmodified sample carries no warning, so the box starts gone.
        assertEquals(View.GONE, start().findViewById(R.id.box_error).getVisibility());

        File catalogue = folder.newFile("warned.tsv");
        List<String> lines = Files.readAllLines(new File("stubs/catalogue/sample.tsv").toPath());
        // Appends a tab-separated warning row to the sample's lines; the file is written before a
        // server is started on it.
        lines.add("warning\tMaintenance tonight");
        Files.write(catalogue.toPath(), lines);
        CatalogueServer warned = CatalogueServer.start(0, catalogue);
        try {
            // Only the server_url preference changes, and the shared sample server keeps running
            // for the other tests.
            useServer(warned);
            ViewGroup box = start().findViewById(R.id.box_error);
            assertEquals(View.VISIBLE, box.getVisibility());
            // The warning text is expected in the box's first child.
            assertEquals("Maintenance tonight", ((TextView) box.getChildAt(0)).getText().toString());
        } finally {
            // Stopped in finally, so a failed assertion does not leave this extra server running.
            warned.stop();
        }
    }

    @Test
    public void providerZeroAsksForABannerAndKeepsItsAreaHiddenWithoutAnAd() {
        PreviewImageActivity preview = start();
        ViewGroup.MarginLayoutParams actions = (ViewGroup.MarginLayoutParams)
                preview.findViewById(R.id.btn_actions).getLayoutParams();
        // The bottom margin expected on the actions row: 50 dp in pixels at the test display's
        // density.
        int padding = DimensHelper.dpToPx(preview, 50);
        waitFor(() -> actions.bottomMargin == padding);

        ViewGroup banner = preview.findViewById(R.id.admob_banner);
        // The last child must be the banner view, and exactly two children are expected in all.
        assertTrue(banner.getChildAt(banner.getChildCount() - 1) instanceof BannerAdView);
        assertEquals(2, banner.getChildCount());
        // Polled through the looper because the ad request finishes later; with no ad served, the
        // area must end up gone.
        waitFor(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void theBannerTimerOutlivesAPauseAfterAnEarlierPreviewFinished() throws Exception {
        // Sets ads to 1 in the config preferences before either preview starts.
        new PrefHelper(app, "config").saveInt("ads", 1);
        PreviewImageActivity first = start();
        first.finish();
        ActivityController<PreviewImageActivity> second =
                Robolectric.buildActivity(PreviewImageActivity.class, first.getIntent()).setup();
        try {
            second.pause();
            // The timer's first tick, 500 ms on, falls in the pause.
            Thread.sleep(1500);
            // Timer.schedule throws IllegalStateException on a cancelled timer, so finishing this
            // call without an exception is the test's check.
            FonApplication.timerPreviewYandexBanner.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
        } finally {
            // Cancels the static timer so that it does not keep running into later tests.
            FonApplication.timerPreviewYandexBanner.cancel();
        }
    }
}
