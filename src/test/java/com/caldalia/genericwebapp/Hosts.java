package com.caldalia.genericwebapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Starts WebHost as the launcher does and plays the page's part: bridge URLs and what it is sent. */
final class Hosts {
    static final String ROOT = "https://www.example.com/";

    static ActivityController<WebHost> start(Intent intent) {
        ActivityController<WebHost> controller = Robolectric.buildActivity(WebHost.class, intent).setup();
        idle();
        return controller;
    }

    static WebHost start() {
        return start(null).get();
    }

    static WebView webView(WebHost host) {
        return host.findViewById(R.id.vWebView);
    }

    static ShadowWebView web(WebHost host) {
        return shadowOf(webView(host));
    }

    /** The page loads a bridge URL: the WebViewClient catches it and WebHost runs it on the main thread. */
    static void bridge(WebHost host, String commandAndArgs) {
        web(host).getWebViewClient().shouldOverrideUrlLoading(webView(host), ROOT + "__sampleapp__/" + commandAndArgs);
        idle();
    }

    static String lastJs(WebHost host) {
        return web(host).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean logged(int level, String part) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.type == level && l.msg.contains(part));
    }

    static boolean bridgeErrorLogged() {
        return logged(Log.ERROR, "BridgeError");
    }
}
