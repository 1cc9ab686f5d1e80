/*
 * Tests liking and unliking the first sample image through the preview's buttons. Each click swaps
 * which button is visible and moves the shown like count by one from 25. Reloading LikeHelper must
 * then see the stored state.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.ui.activities.PreviewImageActivity;

public class FavouritesTest extends AppTest {

    @Test
    public void likeAndUnlikeFromTheButtonsTheLikeKeptAcrossLoads() {
        PreviewImageActivity preview = start();
        waitFor(() -> text(preview, R.id.info_likes).equals("25"));

        preview.findViewById(R.id.add_favorite).performClick();
        assertEquals(View.GONE, preview.findViewById(R.id.add_favorite).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.delete_favorite).getVisibility());
        assertEquals("26", text(preview, R.id.info_likes));
        // Reloading from storage checks that the like was persisted, not only held in memory.
        LikeHelper.load(app);
        assertTrue(LikeHelper.isLiked("1001"));

        preview.findViewById(R.id.delete_favorite).performClick();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.add_favorite).getVisibility());
        // Unliking restores the original count of 25.
        assertEquals("25", text(preview, R.id.info_likes));
        LikeHelper.load(app);
        assertFalse(LikeHelper.isLiked("1001"));
    }
}
