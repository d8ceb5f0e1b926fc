/*
 * Drives WebHost through the bridge URLs a page would load, and checks what reaches the WebView,
 * the saved settings, the cookie store and the views. Each test sends commands with Hosts.bridge,
 * which hands the URL to the WebViewClient and then drains the main looper. It then reads the last
 * URL loaded or the last script evaluated from the shadow WebView. For commands that ask the page
 * first, the test answers through the ValueCallback of the evaluated script, playing the page's
 * reply.
 */
package com.caldalia.genericwebapp;

import static com.caldalia.genericwebapp.Hosts.bridge;
import static com.caldalia.genericwebapp.Hosts.lastJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Bridge commands that steer the page, the app's settings and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class BridgePageTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly started host.
     */
    private final WebHost host = Hosts.start();
    /**
     * The counts of loads, reloads and back navigations read through this shadow start from the
     * host's own start-up.
     */
    private final ShadowWebView web = Hosts.web(host);

    /**
     * Unwraps a call such as onConfig({...}) into its JSON argument. For the callback "onConfig"
     * it skips 8 + 1 = 9 characters and drops the final ")", and it fails first if the script is
     * not shaped that way.
     */
    private static JSONObject config(String js, String callback) throws Exception {
        assertTrue(js, js.startsWith(callback + "(") && js.endsWith(")"));
        return new JSONObject(js.substring(callback.length() + 1, js.length() - 1));
    }

    /**
     * Moves the main looper's clock on 500 ms so that delayed posts, such as the splash hiding,
     * run.
     */
    private void waitHalfASecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void homeLoadsTheRootAndReloadReloads() {
        // Another page is loaded first, so the later load of the root shows that home acted.
        Hosts.webView(host).loadUrl("https://www.example.com/cart");
        bridge(host, "home");
        assertEquals(Hosts.ROOT, web.getLastLoadedUrl());
        bridge(host, "reload");
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void getConfigAnswersTheSettings() throws Exception {
        bridge(host, "getconfig/onConfig");
        JSONObject config = config(lastJs(host), "onConfig");
        assertEquals(Hosts.ROOT, config.getString("root_url"));
        // A fresh install has no offline cache URL, and the registration id is whatever Firebase
        // reports as the token.
        assertEquals("", config.getString("offline_cache_url"));
        assertEquals("production", config.getString("environment"));
        assertEquals("1.5.40", config.getString("app_version"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), config.getString("fcm_registration_id"));
    }

    @Test
    public void changeRootSavesTheSettingsClearsCookiesAndLoadsTheNewRoot() {
        // The cookie is set first so the test can show that changeroot removes it.
        CookieManager.getInstance().setCookie(Hosts.ROOT, "session=1");
        bridge(host, "changeroot?root_url=https%3A%2F%2Fstaging.example.com%2F"
                + "&offline_cache_url=http%3A%2F%2F127.0.0.1%3A9%2Foffline&environment=staging");
        assertEquals("https://staging.example.com/", web.getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(Hosts.ROOT));

        // A second host started after the change still loads the staging root and labels the
        // environment, so the settings outlive the first host.
        WebHost restarted = Hosts.start();
        assertEquals("https://staging.example.com/", Hosts.web(restarted).getLastLoadedUrl());
        assertEquals("staging", ((TextView) restarted.findViewById(R.id.tEnvironment)).getText().toString());
        bridge(restarted, "getconfig/onConfig");
        // The JSON text writes each slash as \/, so the check matches that escaped form.
        assertTrue(lastJs(restarted).contains("\"offline_cache_url\":\"http:\\/\\/127.0.0.1:9\\/offline\""));
    }

    @Test
    public void changeRootWithCallbackAnswersTheConfigInsteadOfLoading() throws Exception {
        // When a callback name is given, changeroot answers the new config to the page instead of
        // loading the new root.
        bridge(host, "changeroot?root_url=https%3A%2F%2Fm.example.com%2F&callback=onChanged");
        assertEquals("https://m.example.com/", config(lastJs(host), "onChanged").getString("root_url"));
        // The WebView still shows the start-up root, because nothing was loaded.
        assertEquals(Hosts.ROOT, web.getLastLoadedUrl());
    }

    @Test
    public void backActionCallbackAsksThePageFirst() {
        // The splash is hidden and the 500 ms allowed to pass first; otherwise the back press
        // would only hide the splash, as the next test shows.
        bridge(host, "splash/off");
        waitHalfASecond();
        // With history present, a "no" from the page leads to a real goBack.
        web.setCanGoBack(true);
        bridge(host, "backaction/callback/onBack");
        host.onBackPressed();
        // The back press runs the registered callback with no arguments.
        assertEquals("onBack()", lastJs(host));
        // A "true" answer means the page dealt with back itself, so the WebView does not go back.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, web.getGoBackInvocations());
        // A "false" answer to the same callback lets the host go back once.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void normalBackHidesTheSplashThenGoesBackThenLeaves() {
        // The callback mode is set and then replaced by normal, so the presses below do not ask
        // the page.
        bridge(host, "backaction/callback/onBack");
        bridge(host, "backaction/normal");
        View splash = host.findViewById(R.id.vSplash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // While the splash shows, the first press only hides it, after the same 500 ms delay.
        host.onBackPressed();
        waitHalfASecond();
        assertEquals(View.GONE, splash.getVisibility());
        web.setCanGoBack(true);
        host.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        // With no history, the host finishes, and no script is evaluated on the way.
        host.onBackPressed();
        assertNull(lastJs(host));
        assertTrue(host.isFinishing());
    }

    @Test
    public void refreshActionCallbackAsksThePageAndSwipeToRefreshSwitches() {
        SwipeRefreshLayout layout = host.findViewById(R.id.vSwipeRefreshLayout);
        // The private listener is read by reflection so that a pull can be fired without touch
        // events.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(layout, "mListener");
        bridge(host, "refreshaction/callback/onRefresh");
        pull.onRefresh();
        assertEquals("onRefresh()", lastJs(host));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, web.getReloadInvocations());
        // "null", which is what a page function that returns nothing yields, also lets the reload
        // go ahead.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, web.getReloadInvocations());

        // In normal mode a pull reloads directly, which brings the count from 1 to 2.
        bridge(host, "refreshaction/normal");
        pull.onRefresh();
        assertEquals(2, web.getReloadInvocations());

        // The argument 0 turns pull-to-refresh off and 1 turns it back on.
        bridge(host, "swipetorefresh/0");
        assertFalse(layout.isEnabled());
        bridge(host, "swipetorefresh/1");
        assertTrue(layout.isEnabled());
    }

    @Test
    public void splashOnShowsAndOffHidesAfterHalfASecond() {
        View splash = host.findViewById(R.id.vSplash);
        // Turning the splash off does not hide it at once; it stays visible until 500 ms have
        // passed. Turning it on shows it immediately.
        bridge(host, "splash/off");
        assertEquals(View.VISIBLE, splash.getVisibility());
        waitHalfASecond();
        assertEquals(View.GONE, splash.getVisibility());
        bridge(host, "splash/on");
        assertEquals(View.VISIBLE, splash.getVisibility());
    }
}
