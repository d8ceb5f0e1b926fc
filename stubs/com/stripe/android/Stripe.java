package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

import java.io.IOException;

/**
 * Stand-in for Stripe's client (a payment service that can't be reached from here). It makes no
 * payment method: createPaymentMethod answers with onError.
 */
public class Stripe {
    private static String paymentMethodId = null;

    public Stripe(Context context, String publishableKey) {
    }

    public void createPaymentMethod(PaymentMethodCreateParams params, ApiResultCallback<PaymentMethod> callback) {
        if (paymentMethodId == null) {
            callback.onError(new IOException("Stripe can't be reached"));
            return;
        }
        callback.onSuccess(new PaymentMethod(paymentMethodId, params.type, params.billingName, params.email));
    }
}
