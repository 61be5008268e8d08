/*
 * Drives the settings screen reached from home's drawer, and the screens around it: the preference
 * list, language and font-size changes that make home restart, the autoplay delay in the reader,
 * the about screen and the help web page. choose() walks a full lifecycle: change a list
 * preference, leave settings, then bring home back and return what home started. restartedHome()
 * checks that intent is a clear-top restart of home, then starts a fresh home to inspect.
 */
package com.evvano.biblestoryforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.evvano.biblestoryforchildren.ui.AboutActivity;
import com.evvano.biblestoryforchildren.ui.HomeActivity;
import com.evvano.biblestoryforchildren.ui.SettingActivity;
import com.evvano.biblestoryforchildren.ui.SettingsFragment;
import com.evvano.biblestoryforchildren.ui.StoryActivity;
import com.evvano.biblestoryforchildren.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    /** Opens settings from home's drawer. */
    private static ActivityController<SettingActivity> openSettings(HomeActivity home) {
        NavigationView drawer = home.findViewById(R.id.navigationView);
        // performIdentifierAction fires the drawer item's handler as a tap would, and the intent
        // it starts is then recorded on home's shadow.
        drawer.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup();
    }

    private static SettingsFragment fragment(SettingActivity settings) {
        // The fragment is found by its container id. The cast fails if another fragment occupies
        // mainFrameLayout.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout);
    }

    /**
     * Chooses a value of a list setting, leaves settings and comes back home; returns what home
     * then starts.
     */
    private static Intent choose(String key, String value) {
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        ActivityController<SettingActivity> settings = openSettings(home);
        ((ListPreference) fragment(settings.get()).findPreference(key)).setValue(value);

        // The order matters. Home is paused and stopped while settings is in front, settings is
        // destroyed, and only then is home restarted and resumed, which is when it reacts to the
        // changed value.
        homeController.pause().stop();
        settings.pause().stop().destroy();
        homeController.restart().resume();

        // This is null when home started nothing on resume, as the autoplay test expects.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Home restarts itself, and the new home shows its shelf. */
    private static HomeActivity restartedHome(Intent refresh) {
        assertEquals(HomeActivity.class.getName(), refresh.getComponent().getClassName());
        // The flag is tested as a bit of the flags mask, so other flags may be set alongside it.
        assertTrue((refresh.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Robolectric does not launch the recorded restart, so a new home is started by hand.
        return HomeTest.startHome();
    }

    @Test
    public void settingsShowTheirFourEntriesAndAboutOpensAboutActivity() {
        HomeActivity home = HomeTest.startHome();
        SettingActivity settings = openSettings(home).get();
        SettingsFragment fragment = fragment(settings);

        // The screen must hold exactly four preferences, and the RecyclerView lays out their rows
        // later, hence the wait below.
        assertEquals(4, fragment.getPreferenceScreen().getPreferenceCount());
        RecyclerView list = fragment.getListView();
        AppTestSupport.waitFor("the rows", () -> list.getChildCount() == 4);
        assertEquals("Version 1.0", fragment.findPreference("subs_screen_about").getSummary().toString());

        // Row index 3 is the fourth and last row, whose click must start AboutActivity.
        list.getChildAt(3).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageOneRestartsHomeWithItsStories() {
        // Language value "1" must switch the app locale to "id", and the new home must list these
        // two titles in this order.
        HomeActivity home = restartedHome(choose("language_id", "1"));

        assertEquals(Arrays.asList("Nuh dan Bahtera", "Daud dan Goliat"), HomeTest.titles(home));
        assertEquals("id", BibleStoriesApp.getInstance().getLocale().getLanguage());
    }

    @Test
    public void fontSizeRestartsHomeAndTheTitlesTakeIt() {
        HomeActivity home = restartedHome(choose("font_size", "18"));

        GridView shelf = home.findViewById(R.id.categoryContainer);
        TextView title = shelf.getChildAt(0).findViewById(R.id.title);
        // The expected size is 18 sp converted to pixels with the display metrics, compared within
        // 0.01 px.
        float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, home.getResources().getDisplayMetrics());
        assertEquals(expected, title.getTextSize(), 0.01f);
    }

    @Test
    public void autoplaySecondsSetTheReadersTimer() {
        // Every sound lasts 300 ms, so page turns driven by sounds happen at known times.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Changing the autoplay seconds does not restart home, so nothing is started on resume.
        assertNull(choose("auto_play_second", "5"));

        // Noah's second page has no sound, so autoplay turns it after the set seconds.
        StoryActivity reader = StoryTest.downloadAndOpen(0);
        ViewPager pager = reader.findViewById(R.id.pager);
        reader.findViewById(R.id.btnAutoPlay).performClick();
        AppTestSupport.waitFor("page 1", () -> pager.getCurrentItem() == 1);
        // Trace of the 5-second setting: after a further 4800 ms the page is still 1, and after
        // 300 ms more (5100 ms) it is 2, so the turn falls between 4.8 s and 5.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheWebsite() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // Shows the same version string as the settings summary checked above.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        about.findViewById(R.id.txtUrl).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The website address comes from a string resource and is sent as the data of an
        // ACTION_VIEW intent.
        assertEquals(about.getString(R.string.evvano_website), web.getDataString());
    }

    @Test
    public void helpLoadsTheServersPageFollowsLinksAndGoesBack() {
        HomeActivity home = HomeTest.startHome();
        NavigationView drawer = home.findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.nav_help, 0);
        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        WebView page = help.findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(page);
        // The help page address is the server's base URL plus /help/2 and must match exactly.
        String address = server.url() + "/help/2";
        assertEquals(address, shadow.getLastLoadedUrl());
        // The device's part: each page that loads enters the history.
        shadow.pushEntryToHistory(address);
        // Full progress signals that the load is complete, after which the activity's title must
        // read "Help".
        shadow.getWebChromeClient().onProgressChanged(page, 100);
        assertEquals("Help", help.getTitle().toString());

        // A tel: link is intercepted (true is returned) and turned into an ACTION_DIAL intent
        // carrying the same URI.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, "tel:+620000000"));
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+620000000", dial.getDataString());

        // A link on the same site loads inside the WebView itself. Its return value is not
        // checked, only the URL that was loaded.
        shadow.getWebViewClient().shouldOverrideUrlLoading(page, address + "/more");
        assertEquals(address + "/more", shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(address + "/more");

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries, back steps the WebView to the previous page and consumes the
        // key, so the activity stays open.
        assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(address, page.getUrl());
        assertFalse(help.isFinishing());
    }
}
