package com.google.android.gms.wallet;

import android.content.Intent;

/** Stand-in for Google Pay's payment data: the JSON that the Google Pay sheet answers with. */
public final class PaymentData {
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    /** The payment data in a result intent of the Google Pay sheet, or null when it has none. */
    public static PaymentData getFromIntent(Intent intent) {
        String json = intent.getStringExtra(PaymentsClient.EXTRA_PAYMENT_DATA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
