/*
 * Checks what WebHost's WebViewClient, WebChromeClient and DownloadListener do. This covers
 * routing links by scheme and host, the store review prompt after a payment success page,
 * downloads, the file chooser with its camera choice, geolocation, console logging, progress,
 * keeping the page across recreation, and a start URL given as an extra. The clients are read once
 * from the shadow WebView of a host started for each test, and each test calls their callbacks
 * directly, as the WebView would. The review prompt keeps its next-ask time under key "0" in the
 * activity's preferences, or "-1" once the user has agreed.
 */
package com.caldalia.genericwebapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What WebHost's WebView clients do for the page and the user. */
@RunWith(RobolectricTestRunner.class)
public class WebViewClientsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so tests can recreate the activity or start another one.
     */
    private final ActivityController<WebHost> controller = Hosts.start(null);
    private final WebHost host = controller.get();
    private final WebView webView = Hosts.webView(host);
    private final ShadowWebView web = Hosts.web(host);
    /**
     * These clients are read once from the first host; rotatingKeepsThePage looks up the new
     * WebView from the controller.
     */
    private final WebViewClient client = web.getWebViewClient();
    private final WebChromeClient chrome = web.getWebChromeClient();

    @Test
    public void navigationDialsMailsLaunchesExternalUrlsAndLoadsTheRest() {
        // A tel: link is handled in the app, so the method returns true, and DIAL is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123456"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(host).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:shop@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(host).getNextStartedActivity().getAction());
        assertEquals(2, web.getReloadInvocations());

        // A host other than the root's opens outside the app through VIEW.
        client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=x");
        Intent external = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=x", external.getDataString());

        // A link on the root's host is loaded in the WebView.
        client.shouldOverrideUrlLoading(webView, "https://www.example.com/shop");
        assertEquals("https://www.example.com/shop", web.getLastLoadedUrl());
    }

    /**
     * Loading the payment-success page schedules the review dialog. Advancing the looper 4 s lets
     * that delayed post run, and the latest dialog is returned.
     */
    private AlertDialog paymentSucceeds() {
        client.shouldOverrideUrlLoading(webView, "https://www.example.com/checkout/payment-success");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void reviewOkOpensTheStoreAndNeverAsksAgain() {
        AlertDialog review = paymentSucceeds();
        assertTrue(review.isShowing());
        // Agreeing opens the store page for the app's id and stores "-1" as its next-ask time.
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.idle();
        assertEquals("market://details?id=com.example.sampleapp", shadowOf(host).getNextStartedActivity().getDataString());
        assertEquals("-1", host.getPreferences(Context.MODE_PRIVATE).getString("0", "0"));
        // The second success returns the very same dialog, so no new one was built.
        assertSame(review, paymentSucceeds());
    }

    @Test
    public void reviewCancelAsksAgainAfterThirtyDays() {
        AlertDialog review = paymentSucceeds();
        long before = System.currentTimeMillis();
        review.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Hosts.idle();
        // Cancelling stores the current time plus 30 days, 2,592,000,000 ms, as a string. The
        // check brackets it between the time before the click and the time after it.
        long askAgain = Long.parseLong(host.getPreferences(Context.MODE_PRIVATE).getString("0", "0"));
        long thirtyDays = Duration.ofDays(30).toMillis();
        assertTrue(askAgain >= before + thirtyDays && askAgain <= System.currentTimeMillis() + thirtyDays);
        // Within the 30 days, a further success does not build a new dialog.
        assertSame(review, paymentSucceeds());
    }

    @Test
    public void downloadIsQueuedUnderItsFileName() {
        // The Downloads directory must exist before the request's destination can be set in it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // The file name comes from the Content-Disposition header, invoice-42.pdf, not from the
        // URL's last segment "42".
        web.getDownloadListener().onDownloadStart("https://www.example.com/files/42", "agent",
                "attachment; filename=\"invoice-42.pdf\"", "application/pdf", 1000);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("https://www.example.com/files/42", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/invoice-42.pdf"));
        // With no Content-Disposition, the name is taken from the URL's last segment, menu.pdf.
        web.getDownloadListener().onDownloadStart("https://www.example.com/files/menu.pdf", "agent", null, "application/pdf", 9);
        assertTrue(shadowOf(shadowOf(manager).getRequest(1)).getDestination().toString().endsWith("/Download/menu.pdf"));
    }

    @Test
    public void fileChooserGivesThePickedFileOrTheCameraPhotoOrNothing() {
        // A camera activity that answers IMAGE_CAPTURE is registered, so the chooser can offer a
        // capture intent.
        ComponentName camera = new ComponentName("camera", "camera.Shoot");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Registering MediaScanner under the media store's authority makes calls to that authority
        // return its content URI.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        List<Uri[]> given = new ArrayList<>();

        // given::add serves as the page's ValueCallback, and returning true means the host took
        // the request.
        assertTrue(chrome.onShowFileChooser(webView, given::add, null));
        Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent shoot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // A picked file comes back to the page as a one-element array holding its URI.
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/7")}, given.get(0));

        chrome.onShowFileChooser(webView, given::add, null);
        chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        // RESULT_OK with no data means the camera photo is used: a file: URI in Pictures named
        // file_*.jpg.
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, null);
        String pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        assertTrue(given.get(1)[0].toString().matches("file:" + pictures + "/file_.*\\.jpg"));

        chrome.onShowFileChooser(webView, given::add, null);
        // On cancel the callback still receives null, so the page's chooser is answered each time.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, given.size());
        assertNull(given.get(2));
    }

    /** The phone's media store, which names the camera's photo file by a content URI before the camera opens. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Whatever method is called, this returns the same content URI under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return scanned;
        }

        /**
         * The other operations do nothing; only onCreate's true matters, since it lets the
         * provider start.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void geolocationIsAnsweredWithTheLocationPermission() {
        List<Boolean> allowed = new ArrayList<>();
        // Before the location permission is granted the origin is refused, and after the grant it
        // is allowed.
        chrome.onGeolocationPermissionsShowPrompt("https://www.example.com", (origin, allow, retain) -> allowed.add(allow));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://www.example.com", (origin, allow, retain) -> allowed.add(allow));
        assertEquals(List.of(false, true), allowed);
    }

    @Test
    public void consoleMessagesAreLoggedAtTheirLevel() {
        // The console levels map as ERROR to Log.ERROR, WARNING to WARN and LOG to INFO. Each
        // message is logged as "JS Console - @line: text".
        chrome.onConsoleMessage(new ConsoleMessage("broken", "app.js", 12, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("careful", "app.js", 13, ConsoleMessage.MessageLevel.WARNING));
        chrome.onConsoleMessage(new ConsoleMessage("hello", "app.js", 14, ConsoleMessage.MessageLevel.LOG));
        assertTrue(Hosts.logged(Log.ERROR, "JS Console - @12: broken"));
        assertTrue(Hosts.logged(Log.WARN, "JS Console - @13: careful"));
        assertTrue(Hosts.logged(Log.INFO, "JS Console - @14: hello"));
    }

    @Test
    public void rotatingKeepsThePage() {
        // A history entry is pushed, and then recreate builds a new activity and WebView. The
        // entry is found again in the new WebView's history.
        web.pushEntryToHistory("https://www.example.com/cart");
        controller.recreate();
        WebView rotated = Hosts.webView(controller.get());
        assertTrue(rotated != webView);
        assertEquals("https://www.example.com/cart", rotated.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void startWithAnUrlExtraLoadsIt() {
        // A url extra on the start intent is loaded instead of the root.
        Intent open = new Intent(context, WebHost.class).putExtra("url", "https://www.example.com/offers");
        assertEquals("https://www.example.com/offers", Hosts.web(Hosts.start(open).get()).getLastLoadedUrl());
    }

    @Test
    public void progressShowsOnTheBarWhichHidesAtTheEnd() {
        ProgressBar bar = host.findViewById(R.id.vProgressBar);
        // At 40 the bar is shown with progress 40; at 100 it is set to GONE.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(bar.isShown());
    }
}
