/*
 * Tests the push path: registering the device token with the test server when home first starts,
 * sending a refreshed token, and turning a data message into a notification whose tap opens home
 * with a dialog. notify() drives the messaging service directly and reads back the notification it
 * posts. The tests check the `server` inherited from AppTestSupport, using its request log and its
 * set of received tokens.
 */
package com.evvano.biblestoryforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvano.biblestoryforchildren.ui.HomeActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

    /**
     * Counts logged register POSTs. A count of one after a second home start shows the
     * registration is not repeated.
     */
    private long registrations() {
        return server.requests.stream().filter(r -> r.equals("POST /api/register")).count();
    }

    /** Hands a message to the push service and returns the intent of the notification it posts. */
    private static Intent notify(String title, String text) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("message_id", "7");
        data.put("title", title);
        data.put("message", text);
        // The data map carries the keys message_id, title and message, which the service turns
        // into a notification.
        service.onMessageReceived(new RemoteMessage(data));

        // The service must have released its wake lock by the time onMessageReceived returns; a
        // lock still held fails here.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is the notification just posted, since Robolectric resets the notification
        // manager between tests.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        // The intent saved inside the PendingIntent is what a tap on the notification would
        // launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void firstStartRegistersAndTheNextStartSendsNone() {
        HomeTest.startHome();
        // Registration runs off the main thread, so the test polls until the server holds exactly
        // one token.
        AppTestSupport.waitFor("the registration", () -> server.tokens.size() == 1);

        HomeTest.startHome();
        // The second start sends no further register request, and the token set stays at one.
        assertEquals(1, registrations());
        assertEquals(1, server.tokens.size());

        // A new token from the service is sent too.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fresh-token");
        // The upload is asynchronous too, so the test polls for the new token.
        AppTestSupport.waitFor("the new token", () -> server.tokens.contains("fresh-token"));
    }

    @Test
    public void aMessageIsNotifiedAndItsTapShowsItOnHome() {
        Intent tap = notify("A new story", "Jonah is on the shelf now.");
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());

        // Building home with the tap intent replays what a notification tap would do.
        Robolectric.buildActivity(HomeActivity.class, tap).setup();
        MaterialDialog dialog = HomeTest.waitForDialog("Jonah is on the shelf now.");
        assertEquals("A new story", dialog.getTitleView().getText().toString());
    }

    @Test
    public void aMessageWithoutTextShowsNoDialog() {
        Intent tap = notify("Silent", "");
        Robolectric.buildActivity(HomeActivity.class, tap).setup();
        // An empty text must produce no MaterialDialog titled "Silent"; other dialogs that home
        // shows are allowed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof MaterialDialog
                    && "Silent".equals(((MaterialDialog) dialog).getTitleView().getText().toString()));
        }
    }
}
