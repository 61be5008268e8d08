package com.evvano.biblestoryforchildren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvano.biblestoryforchildren.cache.ImageCacheManager;
import com.evvano.biblestoryforchildren.dao.BibleStoriesDatabaseHelper;
import com.evvano.biblestoryforchildren.model.SettingData;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StoryServer;

/**
 * Shared steps of the tests: the stand-in server, started for each test of a subclass, a clean
 * app, and waiting on the main looper.
 */
public abstract class AppTestSupport {

    protected StoryServer server;

    @Before
    public void startStandInServer() throws Exception {
        server = startServer();
    }

    @After
    public void stopStandInServer() {
        server.stop();
    }

    /**
     * Starts the stand-in server on a free port and points the app's server setting at it. The
     * singletons that outlive Robolectric's per-test application are dropped first.
     */
    public static StoryServer startServer() throws Exception {
        ReflectionHelpers.setStaticField(BibleStoriesDatabaseHelper.class, "_instance", null);
        ReflectionHelpers.setStaticField(VolleySingleton.class, "instance", null);
        ReflectionHelpers.setStaticField(ImageCacheManager.class, "instance", null);
        BibleStoriesApp.isRunning = false;
        StoryServer server = new StoryServer(0, new File("stubs/server/data"));
        pointAt(server.url());
        return server;
    }

    public static void pointAt(String url) {
        SettingData settings = BibleStoriesApp.getSettings();
        settings.server_url = url;
        settings.save();
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 s; its clock moves on with
     * the real one, so delayed messages come in as they would on a device.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits for the activity to start one of the app's activities and returns its intent; the
     * system's permission dialog is passed over.
     */
    public static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor("an activity started by " + activity.getClass().getSimpleName(), () -> {
            next[0] = shadowOf(activity).getNextStartedActivity();
            while (next[0] != null && next[0].getComponent() == null) {
                next[0] = shadowOf(activity).getNextStartedActivity();
            }
            return next[0] != null;
        });
        return next[0];
    }
}
