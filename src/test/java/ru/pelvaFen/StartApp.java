package ru.pelvaFen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import ru.pelvaFen.ui.activities.PreviewImageActivity;

/**
 * The app's start (README): the launcher from the manifest opens the preview on the catalogue
 * stand-in; it prints what the screen shows and saves a screenshot to target/start.png. Not a test
 * of a plain run: its name keeps it out of one.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void startsTheApp() throws Exception {
        PreviewImageActivity preview = start();
        waitForImage(preview);
        int position = ((ViewPager) preview.findViewById(R.id.pager)).getCurrentItem();
        waitFor(() -> ((TextView) preview.findViewById(R.id.info_likes)).length() > 0);

        System.out.println("Server: " + sample.getUrl());
        System.out.println("Title: " + ((TextView) preview.findViewById(R.id.action_bar_title)).getText());
        System.out.println("Image " + (position + 1) + " of " + preview.mMax + ", id "
                + PreviewImageActivity.mItems.get(0).get(position).getSid() + ": shown");

        View screen = preview.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
