package com.stripe.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Stripe's Google Pay settings: the tokenization specification that tells Google Pay
 * to make a Stripe token for the given publishable key.
 */
public class GooglePayConfig {
    static final String API_VERSION = "2020-03-02";

    private final String publishableKey;

    public GooglePayConfig(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public JSONObject getTokenizationSpecification() throws JSONException {
        return new JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", new JSONObject()
                        .put("gateway", "stripe")
                        .put("stripe:version", API_VERSION)
                        .put("stripe:publishableKey", publishableKey));
    }
}
