package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Stripe's payment method params: a card from the Stripe token in Google Pay's payment
 * data, with the billing name and email that Google Pay gave.
 */
public class PaymentMethodCreateParams {
    public final String type;
    public final String tokenId;
    public final String billingName;
    public final String email;

    private PaymentMethodCreateParams(String tokenId, String billingName, String email) {
        this.type = "card";
        this.tokenId = tokenId;
        this.billingName = billingName;
        this.email = email;
    }

    public static PaymentMethodCreateParams createFromGooglePay(JSONObject googlePayPaymentData) throws JSONException {
        JSONObject paymentMethodData = googlePayPaymentData.getJSONObject("paymentMethodData");
        String token = paymentMethodData.getJSONObject("tokenizationData").getString("token");
        JSONObject billingAddress = paymentMethodData.optJSONObject("info") == null ? null
                : paymentMethodData.getJSONObject("info").optJSONObject("billingAddress");
        return new PaymentMethodCreateParams(
                new JSONObject(token).getString("id"),
                billingAddress == null ? null : billingAddress.optString("name", null),
                googlePayPaymentData.optString("email", null));
    }
}
