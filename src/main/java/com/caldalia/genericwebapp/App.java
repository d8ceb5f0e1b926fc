/*
 * Stores the application context in a static field at startup and sets the logger tag from the
 * appcode string resource.
 */
package com.caldalia.genericwebapp;

import android.app.Application;
import android.content.Context;

import com.caldalia.genericwebapp.util.Logger;

public class App extends Application {

    private static Context mContext;

    public void onCreate() {
        super.onCreate();

        Logger.setTAG(getString(R.string.appcode));

        mContext = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext(){
        return mContext;
    }
}
