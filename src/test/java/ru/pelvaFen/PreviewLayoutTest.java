/*
 * Opens the preview in favourites mode on two items, once for each download-button position
 * setting. Each run checks the title, that the three action buttons are shown, and that the
 * actions button is aligned to the chosen side of its parent.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.ui.activities.PreviewImageActivity;

public class PreviewLayoutTest extends AppTest {

    @Test
    public void favouritesOpenInBothLayouts() {
        // false gives the right-side layout and true the left-side one. The setting is saved
        // before each activity is built so it is in place at creation.
        for (boolean left : new boolean[]{false, true}) {
            SettingsPref.setBtnDownloadingPosition(app, left);
            ImgObj first = new ImgObj();
            first.setSid("1001");
            ImgObj second = new ImgObj();
            second.setSid("2002");
            // In favourites mode the items come from the static mItemsArray rather than a server,
            // and EXTRA_MAX gives their count, 2.
            PreviewImageActivity.mItemsArray = new ArrayList<>(Arrays.asList(first, second));
            Intent intent = new Intent(app, PreviewImageActivity.class)
                    .putExtra(PreviewImageActivity.EXTRA_TYPE, PreviewImageActivity.TYPE_FAVORITE)
                    .putExtra(PreviewImageActivity.EXTRA_MAX, 2);
            PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().get();

            TextView title = preview.findViewById(R.id.action_bar_title);
            assertEquals("Wallpapers", title.getText().toString());
            assertTrue(title.isShown());
            for (int id : new int[]{R.id.btn_actions, R.id.btn_info, R.id.btn_similar}) {
                assertTrue(preview.findViewById(id).isShown());
            }
            RelativeLayout.LayoutParams actions = (RelativeLayout.LayoutParams)
                    preview.findViewById(R.id.btn_actions).getLayoutParams();
            // getRule returns 0 for a rule that is not set, so a non-zero value shows the
            // alignment was applied.
            assertNotEquals(0, actions.getRule(left ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT));
            // Ends this activity before the other layout is tried.
            preview.finish();
        }
    }
}
