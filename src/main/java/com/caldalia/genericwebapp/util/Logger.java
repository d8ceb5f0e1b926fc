package com.caldalia.genericwebapp.util;

import android.util.Log;

/**
 * Static logging helper that writes all messages under a shared tag.
 */
public class Logger {

	/**
	 * Null until setTAG is called, so set it once at startup before any other logging.
	 */
	private static String tag;


    public static void v( final String msg ) {
        Log.v(tag,msg);
    }
    public static void d( final String msg ) {
        Log.d(tag,msg);
    }
    public static void i( final String msg ) {
        Log.i(tag,msg);
    }
    public static void w( final String msg ) {
        Log.w(tag,msg);
    }
    public static void e( final String msg ) {
        Log.e(tag,msg);
    }

    public static void v( final String msg, Throwable t ) {
        Log.v(tag,msg,t);
    }
    public static void d( final String msg, Throwable t ) {
        Log.d(tag,msg,t);
    }
    public static void i( final String msg, Throwable t ) {
        Log.i(tag,msg,t);
    }
    public static void w( final String msg, Throwable t ) {
        Log.w(tag,msg,t);
    }
    public static void e( final String msg, Throwable t ) {
        Log.e(tag,msg,t);
    }


    /**
     * Set the TAG for this class
     * @param tag the Tag to use
     */
	public static void setTAG( String tag ) {
		Logger.tag = tag;
        // Logged after the assignment so this message already carries the new tag; the slashes
        // make an empty or padded tag visible.
        i("Setting Tag to "+"/"+tag+"/");
	}
	
}
