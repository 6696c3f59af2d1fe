/*
 * Reads the SKU, developer payload and purchase token from the JSON once, in the constructor.
 * Keeps the raw JSON and the signature exactly as given so callers can pass them on. Text that is
 * not JSON throws JSONException.
 */
package com.calvotor.docm.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item: the purchase JSON the billing service gives, with its signature as given.
 */
public class Purchase {
    private String sku_;
    private String developerPayload_;
    private String token_;
    private String originalJson_;
    private String signature_;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        // optString gives an empty string for a missing field, so only getSignature can return
        // null, and only when null was passed in.
        sku_ = o.optString("productId");
        developerPayload_ = o.optString("developerPayload");
        token_ = o.optString("purchaseToken");
        originalJson_ = json;
        signature_ = signature;
    }

    public String getSku(){
        return sku_;
    }

    public String getDeveloperPayload(){
        return developerPayload_;
    }

    // The token a consume passes to the billing service.
    public String getToken(){
        return token_;
    }

    public String getOriginalJson(){
        return originalJson_;
    }

    public String getSignature(){
        return signature_;
    }
}
