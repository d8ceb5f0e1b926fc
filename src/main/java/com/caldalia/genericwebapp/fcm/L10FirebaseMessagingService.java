/*
 * Turns each incoming push message into a local BROADCAST_HAVE_FCM_NOTIFICATION broadcast for
 * receivers inside the app. The broadcast carries the notification's title and body, plus the url
 * entry from the message's data payload when there is one.
 */
package com.caldalia.genericwebapp.fcm;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.caldalia.genericwebapp.Intent.FCMId;
import com.caldalia.genericwebapp.util.Logger;

public class L10FirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Forwards the notification's title, body and optional url as a local broadcast.
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();

        Logger.d("Sending notification broadcast for " + title + ": " + body);
        Logger.d("... Data: " + remoteMessage.getData().toString());

        // url stays null when the data has no url key, and the url extra is then put as null.
        String url = null;
        if (remoteMessage.getData().containsKey("url")){
            url = remoteMessage.getData().get("url");
        }

        Intent intent = new Intent(FCMId.BROADCAST_HAVE_FCM_NOTIFICATION)
            .putExtra(FCMId.EXTENDED_DATA_TITLE, title)
            .putExtra(FCMId.EXTENDED_DATA_MESSAGE, body)
            .putExtra(FCMId.EXTENDED_DATA_URL, url);
        // Sent in-process, so only receivers registered with LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
