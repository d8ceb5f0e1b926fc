/*
 * Starts the app from the package's launch intent and follows SplashActivity into WebHost. It
 * checks the first load, the user agent suffix, the environment label, the JavaScript interface,
 * the production topic and the WebView debugging switch. A second test checks which runtime
 * permission WebHost asks for when the location rationale flag is set.
 */
package com.caldalia.genericwebapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Records what WebHost asks of remote debugging, which Robolectric's WebView ignores. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * This stays null until WebHost calls the setter, so a missing call fails the check for
         * FALSE. It is static because the method it records is static.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void launcherOpensWebHostOnTheRootUrl() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The splash screen finishes itself and starts WebHost; that started intent is reused
        // below.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebHost.class.getName(), next.getComponent().getClassName());

        WebHost host = Robolectric.buildActivity(WebHost.class, next).setup().get();
        WebView webView = host.findViewById(R.id.vWebView);
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://www.example.com/", web.getLastLoadedUrl());
        // WebHost appends this suffix to the WebView's default user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(
                " genericwebapp/1.5.40 (genericwebapp-android ANDROID_GWA_APP_1.5.1) sampleapp/1.5.40"));
        // In production the environment label stays empty.
        assertEquals("", ((TextView) host.findViewById(R.id.tEnvironment)).getText().toString());
        assertTrue(web.getJavascriptInterface("Android") instanceof WebAppInterface);
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("sampleapp-production"));
        // WebHost switches WebView debugging off explicitly.
        assertEquals(Boolean.FALSE, DebuggingShadow.debugging);
    }

    @Test
    public void storageIsAskedForEvenWhenLocationWasDeclined() {
        Context context = RuntimeEnvironment.getApplication();
        // Setting the rationale flag for fine location marks it as declined before; the host still
        // asks for storage, and that is its last request.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        WebHost host = Hosts.start();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(host).getLastRequestedPermission().requestedPermissions);
    }
}
