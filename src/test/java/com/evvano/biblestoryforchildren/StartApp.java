/*
 * Boots the app through its real launcher intent, answers the first activity's permission request
 * as the system would, follows on to the activity it starts next, and prints that activity's title
 * and the story titles on its shelf. The server from AppTestSupport.startServer is stopped in the
 * finally block, so it stops even when a step throws.
 */
package com.evvano.biblestoryforchildren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.TextView;

import com.evvano.biblestoryforchildren.model.IconSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StoryServer;

/**
 * Starts the app the way Android would, against the stand-in server, and prints what the home
 * screen shows. Not part of the test run: mvn test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StoryServer server = AppTestSupport.startServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The launcher activity is read from the package manager and loaded reflectively, so
            // whichever activity the manifest names is the one built.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("Launching " + launch.getComponent().getClassName() + " against " + server.url());
            Activity splash = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

            // The system's part: grant what the splash asks for and hand back the result.
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            // A null request means the first activity asked for no permissions, so no result is
            // delivered.
            if (request != null) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // One PERMISSION_GRANTED per requested permission, in the same order, is handed to
                // onRequestPermissionsResult the way the system reports a grant.
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }

            // The intent the first activity started decides which activity is built next.
            Intent next = AppTestSupport.nextStarted(splash);
            Activity home = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            GridView shelf = home.findViewById(R.id.categoryContainer);
            // The shelf fills asynchronously, so printing waits until its adapter holds at least
            // one item.
            AppTestSupport.waitFor("the shelf", () -> shelf.getAdapter() != null && shelf.getAdapter().getCount() > 0);

            System.out.println(home.getTitle() + " shows " + shelf.getAdapter().getCount() + " stories:");
            for (int i = 0; i < shelf.getAdapter().getCount(); i++) {
                // Shelf items are IconSection objects, and their title field is printed.
                System.out.println("  " + ((IconSection) shelf.getAdapter().getItem(i)).title);
            }
        } finally {
            server.stop();
        }
    }
}
