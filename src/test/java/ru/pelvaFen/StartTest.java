/*
 * Checks what the launcher opens: the preview on the first of the sample's 32 images. It also
 * checks, against catalogue servers built from generated files, that paging to position 100 shows
 * an entry from the second 100-item section, including after a tag search. serve() writes the
 * file, starts a server on a free port and points the app at it, and each test stops that server
 * in a finally block.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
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

        // The launcher's preview reports the sample catalogue's 32 images as its maximum.
        assertEquals(32, preview.mMax);
        waitForImage(preview);
        waitFor(() -> shownName(preview).equals("Mountains 1"));
        assertEquals("Wallpapers", ((TextView) preview.findViewById(R.id.action_bar_title)).getText().toString());
    }

    /** Serves a catalogue of entries 5000, 5001, ... with the given names or tags, by "user" + index. */
    private CatalogueServer serve(String... names) throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // Each line fills all twelve tab-separated fields the catalogue reads. After the id
            // and name come lang 1, section Nature, section number 1, the user, licence CC0, likes
            // 1, downloads 2, one colour, crop 50 and 1280x720.
            lines.add((5000 + i) + "\t" + names[i] + "\t1\tNature\t1\tuser" + i + "\tCC0\t1\t2\t10,20,30\t50\t1280x720");
        }
        // TemporaryFolder deletes the file after the test.
        File catalogue = folder.newFile();
        Files.write(catalogue.toPath(), lines);
        CatalogueServer server = CatalogueServer.start(0, catalogue);
        useServer(server);
        return server;
    }

    @Test
    public void pagingIntoTheSecondSectionShowsItsOwnImage() throws Exception {
        String[] names = new String[150];
        for (int i = 0; i < names.length; i++) names[i] = "Picture " + i;
        CatalogueServer big = serve(names);
        try {
            PreviewImageActivity preview = start();
            assertEquals(150, preview.mMax);

            ((ViewPager) preview.findViewById(R.id.pager)).setCurrentItem(100, false);
            waitForImage(preview);
            waitFor(() -> shownName(preview).equals("Picture 100"));
        } finally {
            big.stop();
        }
    }

    @Test
    public void aTagSearchPagedPastItsFirstSectionKeepsItsText() throws Exception {
        String[] names = new String[330];
        // Every third entry (0, 3, ..., 327) is tagged sky, and 330 / 3 gives 110 matches.
        for (int i = 0; i < names.length; i++) names[i] = i % 3 == 0 ? "sky,cloud" : "sea,boat";
        CatalogueServer server = serve(names);
        try {
            PreviewImageActivity preview = start();
            waitFor(() -> text(preview, R.id.info_author).equals("user0"));
            ((ViewGroup) preview.findViewById(R.id.ll_info_tags)).getChildAt(0).findViewById(R.id.tag_text).performClick();
            PreviewImageActivity results = returnToLauncher(preview);
            assertEquals(110, results.mMax);

            ((ViewPager) results.findViewById(R.id.pager)).setCurrentItem(100, false);
            waitForImage(results);
            // Result 100 is the 101st match, which is index 300 in the file, so its author is
            // user300 and its sid 5300.
            waitFor(() -> text(results, R.id.info_author).equals("user300"));
            // mItems.get(1) is the second section of results, and 100 is the position within them.
            assertEquals("5300", PreviewImageActivity.mItems.get(1).get(100).getSid());
        } finally {
            server.stop();
        }
    }
}
