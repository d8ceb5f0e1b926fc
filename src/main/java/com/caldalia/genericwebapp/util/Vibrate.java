/*
 * Vibrates the device once for the given number of milliseconds, picking the call that suits the
 * running Android version.
 */
package com.caldalia.genericwebapp.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Vibrate {

    public static void vibrate( Context context, long milliseconds )
    {
        Vibrator v = (Vibrator) context.getSystemService( Context.VIBRATOR_SERVICE );
        if( v != null )
        {
            // From Android O the one-shot VibrationEffect at default amplitude replaces the older
            // duration-only call.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            {
                v.vibrate( VibrationEffect.createOneShot( milliseconds, VibrationEffect.DEFAULT_AMPLITUDE ) );
            }
            else
            //noinspection deprecation
            {
                v.vibrate( milliseconds );
            }
        }
    }
}
