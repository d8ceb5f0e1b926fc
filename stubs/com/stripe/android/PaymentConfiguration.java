package com.stripe.android;

import android.content.Context;

/** Stand-in for Stripe's app-wide settings: the publishable key the app was set up with. */
public class PaymentConfiguration {
    private static String publishableKey;

    public static void init(Context context, String key) {
        publishableKey = key;
    }
}
