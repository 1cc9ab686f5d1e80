package ru.pelvaFen;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import catalogue.CatalogueServer;
import ru.pelvaFen.ui.activities.PreviewImageActivity;

public class StartTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String shownName(PreviewImageActivity preview) {
        return ((TextView) preview.findViewById(R.id.info_name)).getText().toString();
    }

    @Test
    public void launcherOpensThePreviewOnTheFirstImage() {
        PreviewImageActivity preview = start();

        assertEquals(32, preview.mMax);
        waitForImage(preview);
        waitFor(() -> shownName(preview).equals("Mountains 1"));
        assertEquals("Wallpapers", ((TextView) preview.findViewById(R.id.action_bar_title)).getText().toString());
    }

    @Test
    public void pagingIntoTheSecondSectionShowsItsOwnImage() throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            lines.add((5000 + i) + "\tPicture " + i + "\t1\tNature\t1\tanna\tCC0\t1\t2\t10,20,30\t50\t1280x720");
        }
        File catalogue = folder.newFile("big.tsv");
        Files.write(catalogue.toPath(), lines);
        CatalogueServer big = CatalogueServer.start(0, catalogue);
        try {
            useServer(big);
            PreviewImageActivity preview = start();
            assertEquals(150, preview.mMax);

            ((ViewPager) preview.findViewById(R.id.pager)).setCurrentItem(100, false);
            waitForImage(preview);
            waitFor(() -> shownName(preview).equals("Picture 100"));
        } finally {
            big.stop();
        }
    }
}
