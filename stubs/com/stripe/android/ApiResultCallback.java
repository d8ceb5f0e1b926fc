package com.stripe.android;

/** Stand-in for Stripe's callback of an API call: a result or the error that stopped it. */
public interface ApiResultCallback<ResultType> {
    void onSuccess(ResultType result);

    void onError(Exception e);
}
