/*
 * Tests the preview's slideshow and shake-to-jump. A slideshow timer of 1 advances the pager, and
 * a tap on the page stops it. Accelerometer events move to a random page only when shake_mode is
 * on. Both settings are written to default shared preferences before start(), and time is driven
 * through the main looper.
 */
package ru.pelvaFen.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Random;

import ru.pelvaFen.AppTest;
import ru.pelvaFen.R;

public class SlideshowShakeTest extends AppTest {

    @Test
    public void aShowAdvancesAsTheNextImageLoadsAndStopsOnATap() {
        // A timer of 1 keeps the wait for two advances short.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("slide_show_timer", 1).apply();
        PreviewImageActivity preview = start();
        waitForImage(preview);
        ViewPager pager = preview.findViewById(R.id.pager);

        // Menu item 1 starts the slideshow, as isSlideShowRunning then shows.
        shadowOf(preview).clickMenuItem(1);
        assertTrue(PreviewImageActivity.isSlideShowRunning);
        // From page 0 the pager reaches page 2 after two advances.
        waitFor(() -> pager.getCurrentItem() == 2);

        View page = preview.getCurrentFragment().getView();
        // A down, then an up at the same point 50 ms later, makes a tap on the shown page.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(PreviewImageActivity.isSlideShowRunning);
        // Three seconds on the looper would let the slideshow advance again had it still been
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aShakeJumpsToARandomPageOnlyInShakeMode() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shadow SensorManager has no accelerometer until one is added, so the activity could
        // not register for it otherwise.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        for (boolean shakeMode : new boolean[]{false, true}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shake_mode", shakeMode).apply();
            PreviewImageActivity preview = start();
            // A seeded Random fixes the page a shake jumps to.
            preview.random = new Random(1);
            for (int i = 0; i < 8; i++) {
                // Eight readings alternate x between 0 and 10, a sharp change between each pair.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[]{i % 2 * 10, 0, 0}).build());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // new Random(1).nextInt(51) is 15.
            assertEquals(shakeMode ? 15 : 0, ((ViewPager) preview.findViewById(R.id.pager)).getCurrentItem());
        }
    }
}
