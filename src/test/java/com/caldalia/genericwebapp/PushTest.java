/*
 * Covers push messaging. A message delivered to the messaging service becomes a notification, and
 * tapping it brings WebHost to the message's url, or to the root when there is none. A token
 * change reported to the ID service reaches the page callback registered through
 * setpushtokencallback, but not a host instance that has since been recreated. The topic named
 * after the environment is checked to move when changeroot switches environment.
 */
package com.caldalia.genericwebapp;

import static com.caldalia.genericwebapp.Hosts.bridge;
import static com.caldalia.genericwebapp.Hosts.lastJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.caldalia.genericwebapp.fcm.L10FirebaseIDService;
import com.caldalia.genericwebapp.fcm.L10FirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotification;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Delivers a message with a title, body and data map, idles so the notification is posted, and
     * requires exactly one notification.
     */
    private Notification push(WebHost host, Map<String, String> data) {
        Robolectric.setupService(L10FirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("Sale", "Half price today", data));
        Hosts.idle();
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushMessageShowsNotificationThatOpensItsUrl() {
        ActivityController<WebHost> controller = Hosts.start(null);
        Notification notification = push(controller.get(), Collections.singletonMap("url", "/news"));
        ShadowNotification shown = shadowOf(notification);
        assertEquals("Sale", shown.getContentTitle().toString());
        assertEquals("Half price today", shown.getContentText().toString());

        // The tap intent is the one stored in the notification's PendingIntent, and it targets
        // WebHost.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebHost.class.getName(), tap.getComponent().getClassName());
        // The intent is delivered to the running activity, as a tap would be while the app is
        // open.
        controller.newIntent(tap);
        assertEquals("https://www.example.com/news", Hosts.web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void pushMessageWithoutUrlOpensTheRoot() {
        ActivityController<WebHost> controller = Hosts.start(null);
        Notification notification = push(controller.get(), Collections.emptyMap());
        // Another page is loaded first, so the root load after the tap is visible.
        Hosts.webView(controller.get()).loadUrl("https://www.example.com/elsewhere");
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(Hosts.ROOT, Hosts.web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void newTokenReachesThePagePushCallback() {
        WebHost host = Hosts.start();
        bridge(host, "setpushtokencallback/onToken");
        // Registering the callback answers the current token straight away.
        assertEquals("onToken('" + FirebaseInstanceId.getInstance().getToken() + "')", lastJs(host));

        // The instance ID is deleted before the token is read; the token read here is the one the
        // ID service then reports.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.setupService(L10FirebaseIDService.class).onNewToken(token);
        Hosts.idle();
        assertEquals("onToken('" + token + "')", lastJs(host));

        // getpushtoken answers once with the latest token.
        bridge(host, "getpushtoken/gotToken");
        assertEquals("gotToken('" + token + "')", lastJs(host));
    }

    @Test
    public void aRecreatedHostNoLongerHearsTheToken() {
        ActivityController<WebHost> controller = Hosts.start(null);
        WebHost old = controller.get();
        bridge(old, "setpushtokencallback/onToken");
        String before = lastJs(old);
        // After recreation the old instance must not be called again, so its last script stays the
        // registration answer.
        controller.recreate();
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.setupService(L10FirebaseIDService.class).onNewToken(FirebaseInstanceId.getInstance().getToken());
        Hosts.idle();
        assertEquals(before, lastJs(old));
    }

    @Test
    public void getPushTokenWithoutCallbackNameIsABridgeError() {
        WebHost host = Hosts.start();
        // An empty callback name is a bridge error, and no script is evaluated.
        bridge(host, "getpushtoken/");
        assertTrue(Hosts.bridgeErrorLogged());
        assertEquals(null, lastJs(host));
    }

    @Test
    public void changeRootMovesThePushSubscription() {
        WebHost host = Hosts.start();
        // The topic is "sampleapp-" followed by the environment. changeroot with
        // environment=staging subscribes to the new topic and drops the production one.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("sampleapp-production"));
        bridge(host, "changeroot?root_url=https%3A%2F%2Fstaging.example.com%2F&environment=staging");
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("sampleapp-staging"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("sampleapp-production"));
    }
}
