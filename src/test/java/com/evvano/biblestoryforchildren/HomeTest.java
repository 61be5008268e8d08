/*
 * Robolectric tests of the home screen against a local story server. A first start fetches the
 * story list once and stores it; a later start reads the database and the disk image cache without
 * making any request. The drawer items, error dialogs, rate prompt, back presses and a store
 * interrupted by leaving home are checked as well. startHome waits until every shelf cell shows
 * its cover bitmap, waitForDialog polls the shown dialogs for a text, and count tallies the
 * server's logged requests by prefix.
 */
package com.evvano.biblestoryforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evvano.biblestoryforchildren.dao.BibleStoriesDatabaseHelper;
import com.evvano.biblestoryforchildren.dao.StoryContentDAO;
import com.evvano.biblestoryforchildren.dao.StoryDAO;
import com.evvano.biblestoryforchildren.model.IconSection;
import com.evvano.biblestoryforchildren.model.SettingData;
import com.evvano.biblestoryforchildren.model.StoryModel;
import com.evvano.biblestoryforchildren.ui.AboutActivity;
import com.evvano.biblestoryforchildren.ui.HomeActivity;
import com.evvano.biblestoryforchildren.ui.HomeFragment;
import com.evvano.biblestoryforchildren.ui.SettingActivity;
import com.evvano.biblestoryforchildren.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    /**
     * The shelf order the tests expect for language code "2", the code whose stories are counted
     * in the database checks below.
     */
    static final List<String> ENGLISH_TITLES = Arrays.asList("Noah and the Ark", "David and Goliath", "Jonah and the Big Fish");

    /** Starts home and waits until its shelf shows stories and their covers. */
    static HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView shelf = home.findViewById(R.id.categoryContainer);
        AppTestSupport.waitFor("the covers on the shelf", () -> {
            // The shelf is not ready while its adapter is unset or empty, or while fewer cells are
            // laid out than the adapter has items.
            if (shelf.getAdapter() == null || shelf.getAdapter().getCount() == 0
                    || shelf.getChildCount() < shelf.getAdapter().getCount()) {
                return false;
            }
            for (int i = 0; i < shelf.getChildCount(); i++) {
                ImageView cover = shelf.getChildAt(i).findViewById(R.id.img);
                // A cell counts as done only when its progress bar is GONE and its cover holds a
                // bitmap. CustomNetworkImageView also hides the bar when a load fails, so only the
                // bitmap check proves the image arrived.
                if (shelf.getChildAt(i).findViewById(R.id.progressBar1).getVisibility() != View.GONE
                        || !(cover.getDrawable() instanceof BitmapDrawable)
                        || ((BitmapDrawable) cover.getDrawable()).getBitmap() == null) {
                    return false;
                }
            }
            return true;
        });
        return home;
    }

    static List<String> titles(HomeActivity home) {
        GridView shelf = home.findViewById(R.id.categoryContainer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < shelf.getAdapter().getCount(); i++) {
            // Titles are read from the adapter's IconSection items rather than from drawn cells,
            // so the order checked is the adapter's order.
            titles.add(((IconSection) shelf.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private long count(String request) {
        // Requests are matched by prefix, so "GET /api/book" also counts that path with a query
        // string or a longer path after it.
        return server.requests.stream().filter(r -> r.startsWith(request)).count();
    }

    /** Waits for a dialog with this text to be shown and returns it. */
    static MaterialDialog waitForDialog(String content) {
        final MaterialDialog[] found = new MaterialDialog[1];
        AppTestSupport.waitFor("a dialog saying " + content, () -> {
            // Every shown dialog is scanned. If more than one has the text, the last match wins;
            // waiting stops as soon as any match exists.
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof MaterialDialog
                        && ((MaterialDialog) dialog).getContentView().getText().toString().equals(content)) {
                    found[0] = (MaterialDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void firstStartFetchesStoresAndShowsTheStories() {
        HomeActivity home = startHome();

        assertEquals(ENGLISH_TITLES, titles(home));
        assertEquals(1, count("GET /api/book"));
        // The stored stories are read back by language code, in the same order as the shelf
        // titles.
        List<StoryModel> stored = StoryDAO.findAllByLanguageCode("2");
        assertEquals(3, stored.size());
        // Noah's pages came inline with the list; David's come only from the detail call.
        assertEquals(3, StoryContentDAO.findAllByStoryId(stored.get(0).getIdLocal()).size());
        assertEquals(0, StoryContentDAO.findAllByStoryId(stored.get(1).getIdLocal()).size());
    }

    @Test
    public void nextStartUsesTheDatabaseAndTheDiskCacheAndReloadFetchesAgain() {
        startHome();
        // The log is cleared before the second start, so the check below proves that no request at
        // all was made, including for covers, which must therefore come from the disk cache.
        server.requests.clear();

        HomeActivity home = startHome();
        assertEquals(ENGLISH_TITLES, titles(home));
        // Comparing as lists makes a failure print the requests that were made.
        assertEquals(new ArrayList<String>(), new ArrayList<>(server.requests));

        NavigationView drawer = home.findViewById(R.id.navigationView);
        // A reload from the drawer fetches the list again even though the database already holds
        // it.
        drawer.getMenu().performIdentifierAction(R.id.nav_reload, 0);
        AppTestSupport.waitFor("a reload", () -> count("GET /api/book") == 1);
    }

    @Test
    public void aLanguageWithoutStoriesShowsThereAreNoData() {
        SettingData settings = BibleStoriesApp.getSettings();
        // Language id 3 is saved before home starts. The test expects the "There are no data."
        // dialog and nothing stored under that code.
        settings.language_id = "3";
        settings.save();

        Robolectric.buildActivity(HomeActivity.class).setup();

        waitForDialog("There are no data.");
        assertTrue(StoryDAO.findAllByLanguageCode("3").isEmpty());
    }

    @Test
    public void aServerThatIsDownShowsTheError() {
        // Stopping the server first makes home's list request fail, which must bring up the
        // parse_error text.
        server.stop();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        waitForDialog(home.getString(R.string.parse_error));
    }

    @Test
    public void rateDialogShowsOnTheSeventhLocalLoadUntilNoThanks() {
        startHome();
        SettingData settings = BibleStoriesApp.getSettings();
        // Traced by the checks below: with the count at 5, the next local load raises it to 6
        // without a dialog, and the load after that shows the rate dialog and resets the count to
        // 0.
        settings.launch_count = 5;
        settings.save();

        // The loading dialog from the previous start. It must still be the latest dialog after the
        // next start, which shows that no rate dialog came up.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        startHome();
        assertEquals(6, settings.launch_count);
        assertSame(loading, ShadowDialog.getLatestDialog());

        HomeActivity home = startHome();
        MaterialDialog rate = waitForDialog(home.getString(R.string.rate_app_description));
        assertEquals("Rate this app", rate.getTitleView().getText().toString());
        assertEquals(0, settings.launch_count);
        // "No thanks" clears rate_show, so the start below shows no prompt even with the count set
        // back to 6.
        rate.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(BibleStoriesApp.getSettings().rate_show);

        settings.launch_count = 6;
        settings.save();
        startHome();
        assertSame(rate, ShadowDialog.getLatestDialog());

        // Rate now on a device without a store app leaves home running.
        settings.rate_show = true;
        settings.save();
        // With checkActivities on, starting an intent that no activity can handle throws, as on a
        // device without a store app. The test checks that home is still running afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        home = startHome();
        waitForDialog(home.getString(R.string.rate_app_description)).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(BibleStoriesApp.getSettings().rate_show);
        assertFalse(home.isFinishing());
    }

    @Test
    public void leavingHomeWhileTheStoriesAreStoredKeepsThem() throws Exception {
        // This is the helper's shared database, so this thread and the worker contend for the same
        // write lock.
        SQLiteDatabase db = BibleStoriesDatabaseHelper.getHelper().getWritableDatabase();
        // Holds the worker at its transaction until home is gone.
        db.beginTransaction();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        final Thread[] worker = new Thread[1];
        // The worker is the thread whose stack contains a frame from one of HomeFragment's inner
        // or anonymous classes.
        AppTestSupport.waitFor("the worker storing the stories", () -> {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith(HomeFragment.class.getName() + "$")) {
                        worker[0] = thread.getKey();
                    }
                }
            }
            return worker[0] != null;
        });

        // Home is torn down while the worker is blocked. Only then is the lock released and the
        // worker joined, so the store has to complete without the activity.
        home.pause().stop().destroy();
        db.endTransaction();
        worker[0].join();
        // Idling the main looper runs anything the worker posted back before the stored rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, StoryDAO.findAllByLanguageCode("2").size());
    }

    @Test
    public void drawerOpensSettingsHelpAndAboutAndExits() {
        HomeActivity home = startHome();
        NavigationView drawer = home.findViewById(R.id.navigationView);

        drawer.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is opened for a result with request code 55.
        assertEquals(55, settings.requestCode);

        drawer.getMenu().performIdentifierAction(R.id.nav_help, 0);
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        // The help address is built from the current server_url set by pointAt.
        assertEquals(server.url() + "/help/2", help.getStringExtra("url"));
        assertEquals("Help", help.getStringExtra("title"));

        drawer.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Exit from the drawer finishes home directly.
        drawer.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void twoBackPressesWithinFiveSecondsFinishHome() {
        HomeActivity home = startHome();

        home.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Six seconds on the looper clock puts the second press outside the five-second window, so
        // it acts as a new first press. The third press comes within the window and finishes home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        home.onBackPressed();
        assertFalse(home.isFinishing());

        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
