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

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import catalogue.CatalogueServer;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.utils.DimensHelper;

public class AdsWarningTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aCataloguesWarningShowsInTheBoxAndNoneWithout() throws Exception {
        assertEquals(View.GONE, start().findViewById(R.id.box_error).getVisibility());

        File catalogue = folder.newFile("warned.tsv");
        List<String> lines = Files.readAllLines(new File("stubs/catalogue/sample.tsv").toPath());
        lines.add("warning\tMaintenance tonight");
        Files.write(catalogue.toPath(), lines);
        CatalogueServer warned = CatalogueServer.start(0, catalogue);
        try {
            useServer(warned);
            ViewGroup box = start().findViewById(R.id.box_error);
            assertEquals(View.VISIBLE, box.getVisibility());
            assertEquals("Maintenance tonight", ((TextView) box.getChildAt(0)).getText().toString());
        } finally {
            warned.stop();
        }
    }

    @Test
    public void providerZeroAsksForABannerAndKeepsItsAreaHiddenWithoutAnAd() {
        PreviewImageActivity preview = start();
        ViewGroup.MarginLayoutParams actions = (ViewGroup.MarginLayoutParams)
                preview.findViewById(R.id.btn_actions).getLayoutParams();
        int padding = DimensHelper.dpToPx(preview, 50);
        waitFor(() -> actions.bottomMargin == padding);

        ViewGroup banner = preview.findViewById(R.id.admob_banner);
        assertTrue(banner.getChildAt(banner.getChildCount() - 1) instanceof BannerAdView);
        assertEquals(2, banner.getChildCount());
        waitFor(() -> banner.getVisibility() == View.GONE);
    }
}
