/*
 * Receives new messaging tokens, reads the current instance token, and passes it to the app as a
 * BROADCAST_HAVE_FCM_ID local broadcast carrying EXTENDED_DATA_TOKEN.
 */
package com.caldalia.genericwebapp.fcm;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.caldalia.genericwebapp.Intent.FCMId;
import com.caldalia.genericwebapp.util.Logger;

public class L10FirebaseIDService extends FirebaseMessagingService {

    /**
     * The value broadcast comes from FirebaseInstanceId rather than from the token argument.
     */
    public void onNewToken(String token) {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.d("Refreshed token: " + refreshedToken);

        // Hand the token to the app through a local broadcast.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        Intent intent = new Intent(FCMId.BROADCAST_HAVE_FCM_ID)
                .putExtra(FCMId.EXTENDED_DATA_TOKEN, token);
        // The broadcast stays inside this app's process and reaches only receivers registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
