/*
 * Robolectric tests of app start. The launcher intent opens SplashScreenActivity, which asks for
 * both storage permissions. When they are granted, HomeActivity opens after about three seconds,
 * and recreating the splash during that wait still opens home only once. When they are denied, a
 * toast is shown and the splash finishes. Before each test, AppTestSupport starts a fresh server
 * and clears the singletons.
 */
package com.evvano.biblestoryforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evvano.biblestoryforchildren.ui.HomeActivity;
import com.evvano.biblestoryforchildren.ui.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestSupport {

    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Checks that the launcher intent resolves to the splash, runs it through setup, and checks
     * that it asked for exactly the two storage permissions, in this order.
     */
    private SplashScreenActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(java.util.Arrays.asList(STORAGE), java.util.Arrays.asList(request.requestedPermissions));
        return splash;
    }

    @Test
    public void grantedPermissionsLeadToHomeAfterThreeSeconds() {
        SplashScreenActivity splash = launch();
        // The shadow application is granted the permissions as well, so a later permission check
        // agrees with the result delivered below.
        shadowOf(app).grantPermissions(STORAGE);
        long start = System.currentTimeMillis();
        // The result is delivered by hand. Timing starts here, so the check below measures only
        // the delay after the grant.
        splash.onRequestPermissionsResult(107, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent next = AppTestSupport.nextStarted(splash);
        long waited = System.currentTimeMillis() - start;
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The window of 2900 to 3900 ms allows for waitFor's 20 ms looper steps and sleeps on the
        // real clock.
        assertTrue("splash lasted " + waited + " ms", waited >= 2900 && waited < 3900);
        assertTrue(splash.isFinishing());
        assertTrue(BibleStoriesApp.isRunning);

        // Home keeps the app's locale, so its onStart does not restart it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals(new Locale("en", "US"), BibleStoriesApp.getInstance().getLocale());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void turningTheScreenDuringTheSplashOpensHomeOnce() throws InterruptedException {
        shadowOf(app).grantPermissions(STORAGE);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // recreate destroys and rebuilds the splash partway through its wait, so the test checks
        // that the two instances together start home only once.
        splash.recreate();

        assertEquals(HomeActivity.class.getName(), AppTestSupport.nextStarted(splash.get()).getComponent().getClassName());
        // The half-second wait gives a second delayed start time to arrive before the check that
        // none came.
        Thread.sleep(500);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void deniedPermissionsShowTheMessageAndFinish() {
        SplashScreenActivity splash = launch();
        shadowOf(app).denyPermissions(STORAGE);
        splash.onRequestPermissionsResult(107, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.You_must_accept_all_permissions_to_use_this_application),
                ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // Only the system's permission dialog was started, never home.
        assertNull(shadowOf(splash).getNextStartedActivity().getComponent());
        // The queue is then empty, so nothing else was started after the permission request.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
