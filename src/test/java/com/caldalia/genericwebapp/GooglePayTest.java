/*
 * Exercises the stripe/ bridge commands, which report Google Pay readiness, open the payment sheet
 * and pass the outcome to the page. The tests decide what the payment services answer by setting
 * the static fields readyToPay, paymentDataJson and paymentMethodId of PaymentsClient and Stripe
 * by reflection. unpaid clears them after each test, because static state outlives the test
 * instance. takePayment sends IsAvailable with the publishable key and then TakePayment, and the
 * test delivers the sheet's result with receiveResult.
 */
package com.caldalia.genericwebapp;

import static com.caldalia.genericwebapp.Hosts.bridge;
import static com.caldalia.genericwebapp.Hosts.lastJs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.wallet.PaymentsClient;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google Pay with Stripe from the page; the user's and the payment services' answers are set here. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    /**
     * Payment data in the form the sheet returns. Its token is itself a JSON string, which is why
     * its quotes are escaped twice.
     */
    private static final String PAYMENT_DATA = "{\"apiVersion\": 2, \"email\": \"ann@example.org\", \"paymentMethodData\": "
            + "{\"type\": \"CARD\", \"info\": {\"billingAddress\": {\"name\": \"Ann\"}}, "
            + "\"tokenizationData\": {\"type\": \"PAYMENT_GATEWAY\", \"token\": \"{\\\"id\\\": \\\"tok_visa\\\"}\"}}}";

    private final WebHost host = Hosts.start();

    @After
    public void unpaid() {
        // The three fields go back to "not ready, no data, no method" so one test's answers cannot
        // leak into the next.
        setStaticField(PaymentsClient.class, "readyToPay", false);
        setStaticField(PaymentsClient.class, "paymentDataJson", null);
        setStaticField(Stripe.class, "paymentMethodId", null);
    }

    private Intent takePayment() {
        bridge(host, "stripe/IsAvailable/onAvailable/pk_test_42");
        // The path segments after TakePayment are the callback, a label, the merchant name, the
        // price, the country, the currency and the order id, matching the checks below.
        bridge(host, "stripe/TakePayment/onPaid/Two%20tickets/Cinema/12.50/gb/gbp/order-9");
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    @Test
    public void isAvailableAnswersGoogleOnlyWhenGooglePayIsReady() {
        bridge(host, "stripe/IsAvailable/onAvailable/pk_test_42");
        // When Google Pay is not ready, the callback receives an empty name.
        assertEquals("onAvailable('')", lastJs(host));
        setStaticField(PaymentsClient.class, "readyToPay", true);
        bridge(host, "stripe/IsAvailable/onAvailable/pk_test_42");
        assertEquals("onAvailable('Google')", lastJs(host));
    }

    @Test
    public void takePaymentShowsTheRequestAndAnswersTheOrderAndPaymentMethod() throws Exception {
        setStaticField(PaymentsClient.class, "paymentDataJson", PAYMENT_DATA);
        setStaticField(Stripe.class, "paymentMethodId", "pm_777");
        Intent sheet = takePayment();
        // The request JSON travels as a string extra on the activity started for the sheet.
        JSONObject request = new JSONObject(sheet.getStringExtra(PaymentsClient.EXTRA_REQUEST));
        JSONObject transaction = request.getJSONObject("transactionInfo");
        assertEquals("12.50", transaction.getString("totalPrice"));
        // The lower-case "gb" and "gbp" from the path come out upper-cased.
        assertEquals("GB", transaction.getString("countryCode"));
        assertEquals("GBP", transaction.getString("currencyCode"));
        assertEquals("Cinema", request.getJSONObject("merchantInfo").getString("merchantName"));
        // This is the same key that IsAvailable received.
        assertEquals("pk_test_42", request.getJSONArray("allowedPaymentMethods").getJSONObject(0)
                .getJSONObject("tokenizationSpecification").getJSONObject("parameters").getString("stripe:publishableKey"));

        // The started intent is handed back as its own result data. What counts as payment data is
        // the JSON set in paymentDataJson.
        shadowOf(host).receiveResult(sheet, Activity.RESULT_OK, sheet);
        // The page receives the order id and then Stripe's payment method id, both quoted.
        assertEquals("onPaid('order-9','pm_777')", lastJs(host));
    }

    @Test
    public void cancelledOrUnpaidPaymentCallsNothing() {
        setStaticField(Stripe.class, "paymentMethodId", "pm_777");
        Intent sheet = takePayment();
        // With RESULT_OK but no payment data set, no callback runs, so the last script is still
        // the IsAvailable answer.
        shadowOf(host).receiveResult(sheet, Activity.RESULT_OK, sheet);
        assertEquals("onAvailable('')", lastJs(host));
        setStaticField(PaymentsClient.class, "paymentDataJson", PAYMENT_DATA);
        // With payment data set but a cancelled result and null data, nothing is called either.
        shadowOf(host).receiveResult(takePayment(), Activity.RESULT_CANCELED, null);
        assertEquals("onAvailable('')", lastJs(host));
    }

    @Test
    public void cancelPaymentAnswersTrue() {
        bridge(host, "stripe/CancelPayment/onCancelled");
        // CancelPayment answers true to the named callback.
        assertEquals("onCancelled(true)", lastJs(host));
    }
}
