package com.stripe.android.model;

/** Stand-in for Stripe's payment method: what Stripe made from the create params. */
public class PaymentMethod {
    public final String id;
    public final String type;
    public final String billingName;
    public final String email;

    public PaymentMethod(String id, String type, String billingName, String email) {
        this.id = id;
        this.type = type;
        this.billingName = billingName;
        this.email = email;
    }
}
