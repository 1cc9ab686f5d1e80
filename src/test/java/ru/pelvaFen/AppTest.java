package ru.pelvaFen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import catalogue.CatalogueServer;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.ui.fragments.PreviewImageFragment;

/**
 * Starts the catalogue stand-in over the sample once and points the app's server setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static CatalogueServer sample;
    protected FonApplication app;
    protected ActivityController<MainActivity> launcher;

    @Before
    public void pointAtSample() throws IOException {
        if (sample == null) {
            sample = CatalogueServer.start(0, new File(System.getProperty("catalogue", "stubs/catalogue/sample.tsv")));
        }
        app = (FonApplication) RuntimeEnvironment.getApplication();
        useServer(sample);
    }

    protected void useServer(CatalogueServer server) {
        new PrefHelper(app, "main").saveString("server_url", server.getUrl());
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the current page shows its image. */
    protected static void waitForImage(PreviewImageActivity preview) {
        waitFor(() -> {
            PreviewImageFragment page = preview.getCurrentFragment();
            return page != null && page.getView() != null && ((ImageView) page.getView()).getDrawable() != null;
        });
    }

    /** The app's start: the launcher, then the preview that it opens once its first section came. */
    protected PreviewImageActivity start() {
        launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return nextPreview();
    }

    /** The preview that the launcher opens next. */
    protected PreviewImageActivity nextPreview() {
        Intent[] preview = new Intent[1];
        waitFor(() -> (preview[0] = shadowOf(launcher.get()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(PreviewImageActivity.class, preview[0]).setup().get();
    }

    /** Hands the finished preview's result to the launcher and returns the preview that it opens. */
    protected PreviewImageActivity returnToLauncher(PreviewImageActivity preview) {
        shadowOf(launcher.get()).receiveResult(preview.getIntent(),
                shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        return nextPreview();
    }
}
