/*
 * Turns each incoming Firebase push into an intent that opens NotificationActivity in a new task.
 * A data payload takes priority: its message text is used, and its feed, id and url values are
 * packed into a JSON string. Otherwise the notification body is used with an empty JSON object,
 * and a push with neither is dropped.
 */
package com.miravo.clip.library.service;

import android.content.Intent;

import com.miravo.clip.library.activity.NotificationActivity;
import com.miravo.library.LocalModel;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class FirebaseMessagingServiceImpl extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        JSONObject json_model = new JSONObject();
        String notification_message = null;

        if (remoteMessage.getData().size() > 0) {
            notification_message = (String) remoteMessage.getData().get("message");

            try {
                // JSONObject.put with a null value removes the key, so missing fields are simply
                // absent from the shared JSON.
                json_model.put("feed", remoteMessage.getData().get("feed"));
                json_model.put("id", remoteMessage.getData().get("id"));
                json_model.put("url", remoteMessage.getData().get("url"));
            } catch (Exception e) {}
        }
        else {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                notification_message = notification.getBody();
            }
            else {
                return;
            }
        }

        Intent message_intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service rather
        // than from an activity.
        message_intent.setClass(LocalModel.getContext(), NotificationActivity.class).
                setAction("com.miravo.receiver.GoogleCloudMessageReceiver.ACTION_GOOGLE_CLOUD_RECEIVE_MESSAGE").
                setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND));

        message_intent.putExtra("message", notification_message);
        message_intent.putExtra("share", json_model.toString());

        startActivity(message_intent);
    }
}
