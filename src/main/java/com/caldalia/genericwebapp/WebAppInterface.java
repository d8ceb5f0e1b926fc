package com.caldalia.genericwebapp;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Class to allow use of Android interface in a javascript
 * setting.
 */
public class WebAppInterface {

    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
    }

    /**
     * Only annotated methods are visible to page scripts; this lets a page detect the app.
     */
    @JavascriptInterface
    public boolean isAndroidApp(){
        return true;
    }
}
