/*
 * Drives the preview's info panel against the server in sample and checks what it shows. The tests
 * cover the fields filled from an info answer, the panel staying disabled offline or when the
 * server cannot be reached, a late answer for a page no longer shown leaving the shown info alone,
 * and a tapped tag opening a new preview on matching images. Each test gets the preview from
 * start(), switches pages through the ViewPager and waits on a shown text before asserting,
 * because the info reaches the views asynchronously.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.PreviewImageActivity;

public class InfoPanelTest extends AppTest {

    @Test
    public void panelShowsTheServersInfo() {
        PreviewImageActivity preview = start();
        ((ViewPager) preview.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 is the second image. Its author text appearing marks that its info answer has
        // been applied, so the asserts below run on filled fields.
        waitFor(() -> text(preview, R.id.info_author).equals("boris"));

        assertTrue(preview.findViewById(R.id.info_panel).isEnabled());
        ViewGroup tags = preview.findViewById(R.id.ll_info_tags);
        // Two tag views are expected, each holding its tag in a tag_text child; the first reads
        // night.
        assertEquals(2, tags.getChildCount());
        assertEquals("night", ((TextView) tags.getChildAt(0).findViewById(R.id.tag_text)).getText().toString());
        // The name box is expected to be GONE for this image, unlike the section, licence and
        // count fields asserted after it.
        assertEquals(View.GONE, preview.findViewById(R.id.box_info_name).getVisibility());
        assertEquals("Cities", text(preview, R.id.info_razdel));
        assertEquals("CC BY 4.0", text(preview, R.id.info_licence));
        assertEquals("23", text(preview, R.id.info_likes));
        assertEquals("149", text(preview, R.id.info_down));
        // One child view per colour of the entry is expected, three here.
        assertEquals(3, ((ViewGroup) preview.findViewById(R.id.box_colors)).getChildCount());
        // The rating reads 0 while no vote has been given for the image.
        assertEquals("0", text(preview, R.id.info_rating));
    }

    @Test
    public void panelStaysDisabledOfflineAndItsSpinnerHidesOnAServerError() {
        PreviewImageActivity preview = start();
        waitFor(() -> text(preview, R.id.info_author).equals("anna"));
        ViewPager pager = preview.findViewById(R.id.pager);

        // Keeps the current network info so the connection can be restored for the second half of
        // the test.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how the ConnectivityManager shadow models being offline.
        // Switching to page 1 then must leave the panel disabled and the data box invisible.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pager.setCurrentItem(1);
        // Runs the main looper two seconds ahead so work posted by the page change has run before
        // checking.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(preview.findViewById(R.id.info_panel).isEnabled());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.data_info).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Points the app at a local port expected to refuse connections, so page 2's info request
        // fails. The spinner turning INVISIBLE shows the error path hid it, and the panel stays
        // disabled.
        new PrefHelper(app, "main").saveString("server_url", "http://localhost:1");
        pager.setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> preview.findViewById(R.id.progress_info).getVisibility() == View.INVISIBLE);
        assertFalse(preview.findViewById(R.id.info_panel).isEnabled());
    }

    @Test
    public void anEarlierPagesLateInfoLeavesTheShownPagesInfo() throws Exception {
        PreviewImageActivity preview = start();
        waitFor(() -> text(preview, R.id.info_author).equals("anna"));
        ViewPager pager = preview.findViewById(R.id.pager);

        // Relays to the sample, holding info answers until released.
        CountDownLatch asked = new CountDownLatch(1);
        // asked signals that the app has made its info request, release frees the held reply, and
        // answered signals that the held reply was sent.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        // Port 0 lets the OS choose a free port, which is read back through getAddress() when the
        // URL is saved.
        HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets the /info handler block on release while other requests, such as
        // image loads, are still served.
        relay.setExecutor(Executors.newCachedThreadPool());
        relay.createContext("/", exchange -> {
            boolean info = exchange.getRequestURI().getPath().equals("/info");
            // The upstream request is opened before blocking, and only the reply to the app is
            // held.
            try (InputStream in = new URL(sample.getUrl() + exchange.getRequestURI()).openStream()) {
                if (info) {
                    asked.countDown();
                    release.await();
                }
                byte[] body = in.readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.close();
            // answered is counted down only after close, so the app has the whole body when the
            // test resumes.
            if (info) answered.countDown();
        });
        relay.start();
        try {
            new PrefHelper(app, "main").saveString("server_url", "http://localhost:" + relay.getAddress().getPort());
            pager.setCurrentItem(1);
            // Page 1's info request is now parked in the relay. The app is then pointed back at
            // the sample, and page 2 is shown, whose info arrives directly.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            useServer(sample);
            pager.setCurrentItem(2);
            waitFor(() -> text(preview, R.id.info_author).equals("clara"));

            // Frees page 1's answer only after page 2's info is shown, so it arrives late for a
            // page that is no longer current.
            release.countDown();
            waitFor(() -> answered.getCount() == 0);
            // Deadline one second after the answer went out; waitFor serves as a plain delay here,
            // giving a late update time to overwrite the author.
            long settled = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > settled);
            assertEquals("clara", text(preview, R.id.info_author));
        } finally {
            relay.stop(0);
        }
    }

    @Test
    public void aTappedTagOpensThePreviewOnItsImages() {
        PreviewImageActivity preview = start();
        ((ViewPager) preview.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> text(preview, R.id.info_author).equals("boris"));
        ViewGroup tags = preview.findViewById(R.id.ll_info_tags);
        // Tapping the first tag, night, is expected to finish this preview and open a new one on
        // the search results.
        tags.getChildAt(0).findViewById(R.id.tag_text).performClick();

        assertTrue(preview.isFinishing());
        PreviewImageActivity results = returnToLauncher(preview);

        // mItems.get(0) holds the first section of results keyed by position. Its size equals
        // mMax, so every result fits in that section.
        HashMap<Integer, ImgObj> found = PreviewImageActivity.mItems.get(0);
        assertEquals(found.size(), results.mMax);
        assertTrue(found.size() > 1);
        for (ImgObj item : found.values()) {
            // Every result's sid starting with 2 is what the test takes as matching the tapped
            // tag.
            assertTrue(item.getSid().startsWith("2"));
        }
        // The tag search is expected to leave no section title set.
        assertEquals(null, MainActivity.mTitleSection);
    }
}
