package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Pay's client (a billing service, not served here). By default this phone has
 * no Google Pay: isReadyToPay answers false, and the Google Pay sheet answers with no payment data.
 */
public class PaymentsClient {
    /** Action of the intent that shows the Google Pay sheet. */
    public static final String ACTION_PAYMENT_SHEET = "com.google.android.gms.wallet.PAYMENT_SHEET";
    /** Extra of the sheet's intent: the PaymentDataRequest's JSON that the sheet shows. */
    public static final String EXTRA_REQUEST = "com.google.android.gms.wallet.EXTRA_REQUEST";
    /** Extra of the sheet's intent and answer: the payment data's JSON, when the user chose one. */
    public static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.EXTRA_PAYMENT_DATA";

    private static boolean readyToPay = false;
    private static String paymentDataJson = null;

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(readyToPay);
    }

    /**
     * Payment data always needs the user: the task fails with the sheet to show, which
     * AutoResolveHelper.resolveTask starts for a result.
     */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        Intent sheet = new Intent(ACTION_PAYMENT_SHEET).putExtra(EXTRA_REQUEST, request.toJson());
        if (paymentDataJson != null) {
            sheet.putExtra(EXTRA_PAYMENT_DATA, paymentDataJson);
        }
        return Tasks.forException(new SheetRequiredException(sheet));
    }

    static final class SheetRequiredException extends Exception {
        final Intent sheet;

        SheetRequiredException(Intent sheet) {
            super("the Google Pay sheet must be shown");
            this.sheet = sheet;
        }
    }
}
