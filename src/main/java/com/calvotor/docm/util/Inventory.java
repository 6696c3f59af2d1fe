/*
 * Filled on IabHelper's query thread and then handed to the UI thread. Both maps are keyed by SKU,
 * so a later entry for the same SKU replaces the first. Purchases keep the order they were added
 * in; details do not.
 */
package com.calvotor.docm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned items and the product details, each by SKU.
 */
public class Inventory {
    private Map<String,SkuDetails> skuMap_ = new HashMap<String,SkuDetails>();
    private Map<String,Purchase> purchaseMap_ = new LinkedHashMap<String,Purchase>();

    public int getNumPurchases(){
        return purchaseMap_.size();
    }

    public List<Purchase> getAllPurchases(){
        // Returns a copy, so erasing purchases while looping over the list does not disturb the
        // loop.
        return new ArrayList<Purchase>(purchaseMap_.values());
    }

    public Purchase getPurchase(String sku){
        return purchaseMap_.get(sku);
    }

    public void addPurchase(Purchase purchase){
        purchaseMap_.put(purchase.getSku(), purchase);
    }

    public void erasePurchase(String sku){
        purchaseMap_.remove(sku);
    }

    /**
     * Package-private: only the query code in this package adds details.
     */
    void addSkuDetails(SkuDetails details){
        skuMap_.put(details.getSku(), details);
    }

    // Hands the SKU map to the caller and keeps the caller's map in exchange.
    public Map<String,SkuDetails> swapSkuMap(Map<String,SkuDetails> skuMap){
        // No copy is made. The caller takes ownership of the old map, and this inventory keeps the
        // map it was given.
        Map<String,SkuDetails> result = skuMap_;
        skuMap_ = skuMap;
        return result;
    }
}
