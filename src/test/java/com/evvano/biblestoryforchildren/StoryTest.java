/*
 * Tests downloading and reading stories. A tap on the shelf opens the download screen, which
 * fetches the detail and the files and then opens the reader, and the reader plays pages with
 * sound in its three modes. tapStory and downloadAndOpen are static so other tests, such as the
 * autoplay test in SettingsTest, can reuse them. StoryDownloaderConn is also driven directly,
 * against a socket that stops mid-body and against files already present, to check cancelling and
 * the progress bar. setUp fixes every sound at 300 ms so tests can advance the main looper by
 * known amounts.
 */
package com.evvano.biblestoryforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evvano.biblestoryforchildren.conn.StoryDownloaderConn;
import com.evvano.biblestoryforchildren.dao.StoryContentDAO;
import com.evvano.biblestoryforchildren.dao.StoryDAO;
import com.evvano.biblestoryforchildren.model.StoryModel;
import com.evvano.biblestoryforchildren.ui.DownloadActivity;
import com.evvano.biblestoryforchildren.ui.HomeActivity;
import com.evvano.biblestoryforchildren.ui.StoryActivity;
import com.evvano.biblestoryforchildren.utils.Music;
import com.evvano.biblestoryforchildren.utils.StoryFileLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class StoryTest extends AppTestSupport {

    @Before
    public void setUp() {
        // Robolectric's MediaPlayer plays the device's part: every sound lasts 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Taps the story at this place on a freshly started home shelf and opens the download screen. */
    static ActivityController<DownloadActivity> tapStory(int position) {
        HomeActivity home = HomeTest.startHome();
        GridView shelf = home.findViewById(R.id.categoryContainer);
        // The position is passed as both position and id.
        shelf.performItemClick(shelf.getChildAt(position), position, position);
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadActivity.class, download).setup();
    }

    /** Downloads the story at this place and opens it in the reader. */
    static StoryActivity downloadAndOpen(int position) {
        DownloadActivity download = tapStory(position).get();
        Button button = download.findViewById(R.id.buttonCancel);
        // The cancel button's text changes to "Open Story" once the download finishes. Clicking it
        // must then finish the download screen and start the reader.
        AppTestSupport.waitFor("the download", () -> button.getText().toString().equals("Open Story"));
        button.performClick();
        assertTrue(download.isFinishing());
        Intent story = shadowOf(download).getNextStartedActivity();
        StoryActivity reader = Robolectric.buildActivity(StoryActivity.class, story).setup().get();
        ViewPager pager = reader.findViewById(R.id.pager);
        // Pages are laid out after setup, so the test waits for the first child.
        AppTestSupport.waitFor("the pages", () -> pager.getAdapter() != null && pager.getChildCount() > 0);
        return reader;
    }

    static Music music(StoryActivity reader, String field) {
        // Reads a private Music field by name through reflection. If the field is renamed, this
        // throws instead of returning.
        return ReflectionHelpers.getField(reader, field);
    }

    @Test
    public void aStoryWithoutPagesIsFetchedDownloadedAndOpensInTheReader() {
        StoryActivity reader = downloadAndOpen(1);

        // The story at index 1 has no pages until the detail request fills them in.
        assertTrue(server.requests.contains("GET /api/detail"));
        // Index 1 of the stories under language code "2" is the one tapped, and after the detail
        // fetch it must have three content rows.
        StoryModel david = StoryDAO.findAllByLanguageCode("2").get(1);
        assertEquals(3, StoryContentDAO.findAllByStoryId(david.getIdLocal()).size());
        // The file folder is the decimal hashCode of the story's base URL, the same key the
        // download uses.
        StoryFileLoader files = new StoryFileLoader(reader, "2", String.valueOf(david.getBaseUrl().hashCode()));
        // Each story file is expected: three slides, three sounds and one background track.
        for (String name : new String[]{"slide_1.png", "slide_2.png", "slide_3.png", "sound_1.wav", "sound_2.wav", "sound_3.wav", "music.wav"}) {
            assertNotNull(name, files.getFile(david.getBaseUrl() + "/" + name));
        }

        ViewPager pager = reader.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        ImageView slide = pager.getChildAt(0).findViewById(R.id.imageSlide);
        assertTrue(slide.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) slide.getDrawable()).getBitmap().getWidth() > 0);
        assertTrue("background music", music(reader, "backgroundMusic").isPlaying());

        // Opening it again goes straight to the reader.
        Intent again = new Intent(reader, DownloadActivity.class).putExtras(reader.getIntent());
        // Reuses the reader's extras and adds the server id. Because every file is now present,
        // the download screen finishes at once and goes straight to the reader.
        again.putExtra("story_server_id", david.getId());
        Activity download = Robolectric.buildActivity(DownloadActivity.class, again).setup().get();
        assertTrue(download.isFinishing());
        assertEquals(StoryActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readerModesPlayTurnAndStopTheSounds() {
        StoryActivity reader = downloadAndOpen(1);
        ViewPager pager = reader.findViewById(R.id.pager);
        View panel = reader.findViewById(R.id.container);
        View info = reader.findViewById(R.id.imgInfoButton);

        // Autoplay hides the mode panel, shows the info button and moves to page 1 while the track
        // plays.
        reader.findViewById(R.id.btnAutoPlay).performClick();
        AppTestSupport.waitFor("page 1", () -> pager.getCurrentItem() == 1);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(music(reader, "track").isPlaying());
        // The sound completes and autoplay turns the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppTestSupport.waitFor("page 2", () -> pager.getCurrentItem() == 2);

        // Read-myself stops the track; read-for-me plays it again but leaves the page where it is.
        reader.findViewById(R.id.btnReadMyself).performClick();
        assertFalse(music(reader, "track").isPlaying());

        reader.findViewById(R.id.btnReadForMe).performClick();
        assertTrue(music(reader, "track").isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("read for me does not turn pages", 2, pager.getCurrentItem());

        // The info button brings the panel back and hides itself.
        info.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, info.getVisibility());

        reader.findViewById(R.id.btnHome).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void cancelFinishesTheDownloadScreenAndStopsTheDownload() {
        ActivityController<DownloadActivity> controller = tapStory(1);
        DownloadActivity download = controller.get();
        // Waits until the private downloader field is set, so the cancel hits a download that is
        // running.
        AppTestSupport.waitFor("the download", () -> ReflectionHelpers.getField(download, "downloader") != null);
        download.findViewById(R.id.buttonCancel).performClick();
        assertTrue(download.isFinishing());

        // The cancel toast appears only after the screen is destroyed, and it is polled for
        // because the download thread reports it.
        controller.pause().stop().destroy();
        AppTestSupport.waitFor("the cancel", () -> "Cancelled by user.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCancelDuringADroppedDownloadTellsTheScreenAndLeavesNoFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch drop = new CountDownLatch(1);
        // Sends the first part of a chunked body, then drops the connection when told to.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket listening = socket; Socket connection = listening.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Reads request header lines until the blank line that ends them.
                while (!request.readLine().isEmpty()) {
                }
                // The chunk header announces a chunk longer than the ten characters that follow,
                // so the client stays blocked reading the body.
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n0123456789".getBytes());
                connection.getOutputStream().flush();
                // sending lets the test cancel only once body bytes are in flight; drop holds the
                // connection open until then, and try-with-resources closes it afterwards.
                sending.countDown();
                drop.await();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/slide_1.png";
        // A one-element array lets the anonymous listener record the callback.
        final boolean[] cancelled = new boolean[1];
        StoryDownloaderConn downloader = new StoryDownloaderConn(activity, "2", "folder", new String[]{url}, new StoryDownloaderConn.StoryFileDownloaderListener() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onCancelled() {
                cancelled[0] = true;
            }
        }, new ProgressBar(activity), activity.getCacheDir());
        // The order matters: start, wait for partial bytes, cancel with interruption, then drop
        // the connection so the blocked read ends.
        downloader.execute();
        sending.await();
        downloader.cancel(true);
        drop.countDown();

        AppTestSupport.waitFor("the listener told of the cancel", () -> cancelled[0]);
        // The partial file, named by the URL's hashCode in the cache directory, must be gone.
        assertFalse(new File(activity.getCacheDir(), String.valueOf(url.hashCode())).exists());
    }

    @Test
    public void aLargeSlideIsDecodedAtAQuarter() throws Exception {
        StoryActivity first = downloadAndOpen(1);
        StoryModel david = StoryDAO.findAllByLanguageCode("2").get(1);
        // Overwrites the downloaded slide_3 with a 2000 by 2000 PNG.
        File slide = new StoryFileLoader(first, "2", String.valueOf(david.getBaseUrl().hashCode())).getFile(david.getBaseUrl() + "/slide_3.png");
        ImageIO.write(new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_RGB), "png", slide);

        // A new reader with the same intent decodes the replaced file.
        StoryActivity reader = Robolectric.buildActivity(StoryActivity.class, first.getIntent()).setup().get();
        ViewPager pager = reader.findViewById(R.id.pager);
        AppTestSupport.waitFor("the pages", () -> pager.getChildCount() > 0);
        ImageView view = pager.getChildAt(0).findViewById(R.id.imageSlide);
        // The shadow gives the bitmap this one was created from, that is, the decoded size before
        // any later scaling. 2000 / 4 = 500.
        Bitmap decoded = shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromBitmap();
        // Both sides halve twice before a half would fall below the 470 px screen side.
        assertEquals(500, decoded.getWidth());
    }

    @Test
    public void aReaderWithoutPagesShowsItIsCorruptAndItsModeButtonsDoNothing() {
        // Story id 42 has no stored pages, so the reader reports the story as corrupt.
        Intent intent = new Intent().putExtra("story_id", 42).putExtra("title", "Lost");
        StoryActivity reader = Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
        HomeTest.waitForDialog("This story is corrupt. Please reload the stories.");

        // Autoplay has no pages to play and leaves the reader open, while home still finishes it.
        reader.findViewById(R.id.btnAutoPlay).performClick();
        assertFalse(reader.isFinishing());
        reader.findViewById(R.id.btnHome).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void aStoryWithoutARowIsCorrupt() {
        Intent intent = new Intent().putExtra("story_id", 42).putExtra("title", "Lost");
        // The same unknown id makes the download screen report the story as corrupt.
        Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        HomeTest.waitForDialog("This story is corrupt. Please reload the stories.");
    }

    @Test
    public void aDetailWithoutPagesShowsThereAreNoData() {
        // The story at position 2 has a detail with no pages, which the download screen reports.
        tapStory(2);
        HomeTest.waitForDialog("There are no data.");
    }

    @Test
    public void theBarShowsTheExactFractionOfFilesDone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = activity.getCacheDir();
        String[] urls = new String[60];
        // Sixty files are created in the cache directory, each named by its URL's hashCode.
        for (int i = 0; i < urls.length; i++) {
            urls[i] = "http://127.0.0.1:1/file" + i;
            // Present already, so each counts as downloaded at once.
            assertTrue(new File(dir, String.valueOf(urls[i].hashCode())).createNewFile());
        }
        final List<Integer> shown = new ArrayList<>();
        // The subclass records every value passed to setProgress, in order.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal) {
            @Override
            public synchronized void setProgress(int progress) {
                shown.add(progress);
                super.setProgress(progress);
            }
        };
        final boolean[] done = new boolean[1];
        StoryDownloaderConn downloader = new StoryDownloaderConn(activity, "2", "folder", urls, new StoryDownloaderConn.StoryFileDownloaderListener() {
            @Override
            public void onComplete() {
                done[0] = true;
            }

            @Override
            public void onCancelled() {
            }
        }, bar, dir);
        // Discards anything recorded before execute, so index 0 is the first value set by the run.
        shown.clear();
        downloader.execute();
        AppTestSupport.waitFor("the downloader", () -> done[0]);

        // Published steps, then the final fill by onPostExecute.
        assertEquals(Integer.valueOf(0), shown.get(0));
        assertEquals(Integer.valueOf(1), shown.get(1));
        assertEquals(Integer.valueOf(50), shown.get(30));
        assertEquals(Integer.valueOf(100), shown.get(60));
    }
}
