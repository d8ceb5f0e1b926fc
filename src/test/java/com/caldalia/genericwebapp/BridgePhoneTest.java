/*
 * Sends bridge commands that reach device services (notifications, speech, vibration, outside
 * activities and the calendar) plus a badge count that is only logged. Each effect is checked
 * through Robolectric's shadows of those services. The speech and bridgeCallback tests call the
 * WebViewClient directly, because Hosts.bridge only builds __sampleapp__ URLs through
 * shouldOverrideUrlLoading. Bad or missing arguments are detected by a log line at error level
 * containing BridgeError.
 */
package com.caldalia.genericwebapp;

import static com.caldalia.genericwebapp.Hosts.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Bridge commands that make the phone do something. */
@RunWith(RobolectricTestRunner.class)
public class BridgePhoneTest {
    private final WebHost host = Hosts.start();

    @Test
    public void notificationCreateShowsAndClearRemovesAll() {
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // The url argument decodes to /orders, and the title becomes the notification's content
        // title.
        bridge(host, "notification/create?title=Order&message=Shipped&url=%2Forders");
        assertEquals("Order", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
        bridge(host, "notification/clear");
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void speakSpeaksThePhraseAndPagesGetTheSpeechShim() {
        // When a page finishes loading, a script is injected that sends each utterance's text to
        // the __genericwebapp__/speak path, URL-encoded.
        Hosts.web(host).getWebViewClient().onPageFinished(Hosts.webView(host), Hosts.ROOT);
        assertTrue(Hosts.lastJs(host).contains("'/__genericwebapp__/speak?phrase=' + encodeURIComponent(utterance.text)"));
        // This is the URL the injected script would load for the utterance "Good morning".
        Hosts.web(host).getWebViewClient().shouldOverrideUrlLoading(Hosts.webView(host), Hosts.ROOT + "__genericwebapp__/speak?phrase=Good%20morning");
        // The speak work is posted to the main looper, so it runs only once the looper is idled.
        Hosts.idle();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine's start-up is reported as SUCCESS by hand, and the spoken text is checked
        // only after that.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Good morning", engine.getLastSpokenText());
    }

    @Test
    public void vibrateForTheGivenTimeAndNotWithoutOne() {
        ShadowVibrator vibrator = shadowOf((Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE));
        // A missing duration logs a bridge error and leaves the vibrator untouched at 0 ms.
        bridge(host, "vibrate/");
        assertTrue(Hosts.bridgeErrorLogged());
        assertEquals(0, vibrator.getMilliseconds());
        bridge(host, "vibrate/250");
        assertEquals(250, vibrator.getMilliseconds());
    }

    @Test
    public void externalUrlOpensOutsideTheApp() {
        // The scheme picks the action: https gives VIEW with the same URL, tel: gives DIAL and
        // mailto: gives SENDTO.
        bridge(host, "externalurl?url=https%3A%2F%2Fmaps.example.org%2Fshop");
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example.org/shop", view.getDataString());
        bridge(host, "externalurl?url=tel%3A0123");
        assertEquals(Intent.ACTION_DIAL, shadowOf(host).getNextStartedActivity().getAction());
        bridge(host, "externalurl?url=mailto%3Ashop%40example.org");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(host).getNextStartedActivity().getAction());
    }

    @Test
    public void calendarCreateOpensTheInsertScreen() {
        // The times are ISO 8601 with an offset, and their colons and plus sign are encoded as %3A
        // and %2B, since a raw + in a query would decode as a space.
        bridge(host, "calendar/create?title=Tasting&start=2027-01-05T18%3A00%3A00%2B01%3A00"
                + "&end=2027-01-05T20%3A30%3A00%2B01%3A00&description=Wines&location=Shop");
        Intent insert = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        // The end extra minus the begin extra is 9,000,000 ms, the two and a half hours from 18:00
        // to 20:30, so both are read with the same +01:00 offset.
        assertEquals(1799168400000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1799177400000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Tasting", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Wines", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Shop", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void badgeCountIsLoggedAndNeedsACount() {
        // The count is not applied; it is only written to the log at debug level.
        bridge(host, "badgecount/3");
        assertTrue(Hosts.logged(Log.DEBUG, "Would be setting badge count to 3"));
        // Without a count segment the command is a bridge error.
        bridge(host, "badgecount");
        assertTrue(Hosts.bridgeErrorLogged());
    }

    @Test
    public void bridgeCallbackFollowsAnyCommandAndUnknownCommandsAreLogged() throws Exception {
        // The request-interception path is used here, with an unknown command and a bridgeCallback
        // parameter.
        WebResourceResponse response = Hosts.web(host).getWebViewClient()
                .shouldInterceptRequest(Hosts.webView(host), Hosts.ROOT + "__sampleapp__/nosuch?bridgeCallback=done");
        try (InputStream body = response.getData()) {
            // The intercepted request is answered at once with this fixed JSON body.
            assertEquals("{\"success\": true}", new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        // No script has run yet; the callback is posted to the main looper and runs only when it
        // idles.
        assertNull(Hosts.lastJs(host));
        Hosts.idle();
        assertEquals("done()", Hosts.lastJs(host));
        // An unknown command is logged at debug level, yet it still gets the success reply and its
        // callback.
        assertTrue(Hosts.logged(Log.DEBUG, "Unknown Bridge Call"));
    }
}
