/*
 * Turns push messages into notifications and reports new push tokens to the app's server.
 * onMessageReceived builds a PushDataResponseModel from the message's data map, holds a wake lock
 * and hands the model to sendNotification. sendNotification posts a notification on a single
 * channel, and tapping it opens HomeActivity with the model as the "push" extra. onNewToken calls
 * the static sendRegistrationToServer, which other callers can also use; it reads
 * BibleStoriesApp's settings, so the application's onCreate must already have run.
 */
package com.evvano.biblestoryforchildren;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evvano.biblestoryforchildren.model.PushDataResponseModel;
import com.evvano.biblestoryforchildren.push.WakeLocker;
import com.evvano.biblestoryforchildren.ui.HomeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives push messages and new tokens. A message becomes a notification whose tap opens
 * HomeActivity with the message as the "push" extra.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String CHANNEL_ID = "evvano_biblestory";

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A message_id that is missing or not numeric leaves the id at 0, since parseInt of null
        // throws as well. All such messages then share request code 0 and notification id 0, so
        // each one replaces the one before.
        int messageId = 0;
        try {
            messageId = Integer.parseInt(data.get("message_id"));
        } catch (Exception ignored) {
        }
        PushDataResponseModel push = new PushDataResponseModel(messageId, data.get("title"), data.get("image_url"),
                data.get("message"), data.get("content"), data.get("data"), data.get("username"));

        // The device is kept awake while the notification is posted.
        WakeLocker.acquire(getApplicationContext());
        sendNotification(push);
        WakeLocker.release();
    }

    private void sendNotification(PushDataResponseModel push) {
        Intent intent = new Intent(this, HomeActivity.class);
        // If HomeActivity is already in the task, the activities above it are cleared rather than
        // another home being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("push", push);
        // The message id is the request code, which keeps pending intents for different ids apart.
        // FLAG_UPDATE_CURRENT puts the newest "push" extra into an existing intent with the same
        // id, and one of the mutability flags is required when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, push.message_id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 on. Creating a channel that already exists under the
        // same id changes nothing, so it is done for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Auto-cancel removes the notification once it is tapped, and the pending intent above is
        // what the tap fires.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(push.title)
                .setContentText(push.message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Notifying with an id that is already shown replaces that notification instead of adding
        // a new one.
        manager.notify(push.message_id, builder.build());
    }

    /**
     * Sends the token, with the username_push setting, to the app's server.
     */
    public static void sendRegistrationToServer(Context context, final String token) {
        // The username is read once, when the request is built, not later when Volley asks for the
        // params.
        final String username = BibleStoriesApp.getSettings().username_push;
        StringRequest request = new StringRequest(Request.Method.POST,
                BibleStoriesApp.getSettings().server_url + "/api/register",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "Token registered");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "Token not registered: " + error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // A null username is sent as an empty string, because Volley URL-encodes every
                // param value and null cannot be encoded.
                params.put("username", username == null ? "" : username);
                return params;
            }
        };
        // The answer is only logged, either way; apart from Volley's own retry policy, nothing
        // resends the token.
        VolleySingleton.getInstance(context).getRequestQueue().add(request);
    }
}
