/*
 * Parses the product JSON once and keeps only productId and price. A missing field becomes an
 * empty string, and text that is not JSON throws JSONException.
 */
package com.calvotor.docm.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one product, read from the JSON the billing service gives for it.
 */
public class SkuDetails {
    private String sku_;
    private String price_;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku_ = o.optString("productId");
        price_ = o.optString("price");
    }

    public String getSku(){
        return sku_;
    }

    public String getPrice(){
        return price_;
    }
}
