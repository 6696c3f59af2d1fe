/*
 * Wraps one response code. isFailure is true for every code except RESULT_OK, so a user's
 * cancellation also counts as a failure.
 */
package com.calvotor.docm.util;

import com.android.vending.billing.IInAppBillingService;

/**
 * The result of an in-app billing operation: the response code of the billing service (0 is OK,
 * 1 is cancelled by the user) or the code IabHelper gives its own failures.
 */
public class IabResult {
    private int response_;

    public IabResult(int response){
        response_ = response;
    }

    public int getResponse(){
        return response_;
    }

    public boolean isFailure(){
        return response_ != IInAppBillingService.RESULT_OK;
    }
}
