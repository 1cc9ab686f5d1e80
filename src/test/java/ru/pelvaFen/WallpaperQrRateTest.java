/*
 * Exercises three preview actions against the sample server. Setting the wallpaper is captured by
 * a shadow on WallpaperManager that keeps the bitmap passed to setBitmap. The shown QR code is
 * decoded with ZXing back into the image link, and two votes are cast to see the shown rating
 * update. Native graphics mode gives real bitmap pixels, which the wallpaper and QR checks read.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelvaFen.ui.activities.PreviewImageActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperQrRateTest.RecordedWallpaper.class)
public class WallpaperQrRateTest extends AppTest {

    // Robolectric 4.18.1's own wallpaper shadow needs a class that SDK 35 lacks: this one keeps
    // the bitmap that is set.
    @Implements(WallpaperManager.class)
    public static class RecordedWallpaper {
        /**
         * Static so the test can read it, since Robolectric creates the shadow instance, not the
         * test.
         */
        static Bitmap wallpaper;

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            wallpaper = bitmap;
        }
    }

    @Test
    public void theWallpaperIsTheImageCutAroundItsCrop() {
        PreviewImageActivity preview = start();
        waitFor(() -> text(preview, R.id.info_author).equals("anna"));
        preview.findViewById(R.id.ic_set_wallpaper).performClick();
        // Cleared after the click, so only a bitmap set by this click ends the wait; this relies
        // on the wallpaper being set after performClick returns.
        RecordedWallpaper.wallpaper = null;
        waitFor(() -> RecordedWallpaper.wallpaper != null);

        // 1001: 1280x720, green left half, blue right half; crop 20 keeps the cut in the green.
        Bitmap wallpaper = RecordedWallpaper.wallpaper;
        assertEquals(720, wallpaper.getHeight());
        // Worked width: the height stays 720 and the width is 720 × 320 / 470 ≈ 490.2, rounded to
        // 490.
        assertEquals(Math.round(720f * 320 / 470), wallpaper.getWidth());
        assertEquals("The wallpaper is set", ShadowToast.getTextOfLatestToast());
        // Both edge columns at mid-height must read green, so the whole cut lies in the green
        // half.
        for (int x : new int[]{0, wallpaper.getWidth() - 1}) {
            int pixel = wallpaper.getPixel(x, 360);
            assertTrue(Color.green(pixel) > 100 && Color.blue(pixel) < 80);
        }
    }

    @Test
    public void theQrCodeHoldsTheImagesLink() throws Exception {
        PreviewImageActivity preview = start();
        waitFor(() -> text(preview, R.id.info_author).equals("anna"));
        preview.findViewById(R.id.qrcod).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Bitmap code = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.qr_code))
                .getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource reads.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The link is the server's original-size image URL for sid 1001.
        assertEquals(sample.getUrl() + "/image?sid=1001&size=original", link);
    }

    @Test
    public void twoVotesChangeTheShownRating() {
        PreviewImageActivity preview = start();
        ((ViewPager) preview.findViewById(R.id.pager)).setCurrentItem(3);
        waitFor(() -> text(preview, R.id.info_author).equals("dmitri"));
        for (int vote : new int[]{4, 5}) {
            preview.findViewById(R.id.ic_rating).performClick();
            // Waits until the latest dialog is an AlertDialog, taken as the rating dialog.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((RatingBar) dialog.findViewById(R.id.rating_stars)).setRating(vote);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Votes 4 then 5 average 4 / 1 = 4.0, then (4 + 5) / 2 = 4.5. This expects the fourth
            // image to start with no votes.
            String expected = vote == 4 ? "4.0" : "4.5";
            waitFor(() -> text(preview, R.id.info_rating).equals(expected));
        }
    }
}
