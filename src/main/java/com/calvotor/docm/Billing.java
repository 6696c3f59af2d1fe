/*
 * Connects in-app billing, through the IabHelper wrapper, to Unity. The activity creates it and
 * setup starts. A successful setup queries the inventory, and each asynchronous result is reported
 * with UnitySendMessage to the InAppBilling object. Setup, inventory queries and purchases share
 * the inProgress_ flag, so buy and queryInventory refuse to start while one is pending; consume
 * has its own asyncInProgress_ flag. The latest inventory serves lookups of purchases, JSON and
 * signatures, while prices come from a SKU map captured from the first inventory that arrives
 * while the map is empty. The hosting activity must forward onCreate, onDestroy and
 * onActivityResult.
 */
package com.calvotor.docm;

import android.app.Activity;
import android.content.Intent;

import com.calvotor.docm.util.IabHelper;
import com.calvotor.docm.util.IabResult;
import com.calvotor.docm.util.Inventory;
import com.calvotor.docm.util.Purchase;
import com.calvotor.docm.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Billing implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
    /**
     * Unity object that receives every callback message; the constants below are the method names
     * called on it.
     */
    private static final String CallbackName = "InAppBilling";
    static final String CallbackSetupFinished = "onSetupFinished";
    static final String CallbackInventoryFinished = "onQueryInventoryFinished";
    static final String CallbackPurchaseSuccess = "onPurchaseSucceeded";
    static final String CallbackPurchaseFail = "onPurchaseFailed";
    static final String CallbackConsumeSuccess = "onConsumeSucceeded";
    static final String CallbackConsumeFail = "onConsumeFailed";
    static final String MessagePurchaseFailed = "Fail";
    
    /**
     * Request code passed to the purchase flow; the activity forwards the matching result through
     * onActivityResult to handleActivityResult.
     */
    private static final int REQUEST_PURCHASEFLOW = 10001;

    private Activity activity_;
    private IabHelper iabHelper_;
    private Inventory inventory_;
    private Map<String,SkuDetails> skuMap_ = new HashMap<String,SkuDetails>();
    /**
     * Set while setup, an inventory query or a purchase is pending; buy and queryInventory return
     * false while it is set, and the matching listener clears it.
     */
    private boolean inProgress_ = false;
    /**
     * Guards consume only and is cleared in onConsumeFinished, so a consume can overlap a query or
     * a purchase.
     */
    private boolean asyncInProgress_ = false;

    // メインアクティビティのonCreateで呼ばれる
    public void onCreate(Activity activity){
        activity_ = activity;
        startSetup();
    }

    public void onDestroy(){
        // Releases the helper and resets the inventory, both flags and the activity; skuMap_, id_
        // and extraData_ are kept.
        if( iabHelper_ != null ){
            iabHelper_.dispose();
            iabHelper_ = null;
        }
        inventory_ = null;
        inProgress_ = false;
        asyncInProgress_ = false;
        activity_ = null;
    }

    //　メインアクティビティのonActivityResultから呼ばれる
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent){
        // Cleared before dispatch because a returning activity result ends the pending purchase;
        // if the helper throws, setup is restarted, which sets the flag again.
        inProgress_ = false;
        boolean result = false;
        if( iabHelper_ != null ){
            try{
                result = iabHelper_.handleActivityResult(requestCode, resultCode, intent);
            }catch( Exception e ){
                startSetup();
            }
        }
        return result;
    }

    private void createHelper(){
        // The helper is built once and reused, so a restart from onActivityResult keeps the same
        // instance.
        if( iabHelper_ == null ){
            iabHelper_ = new IabHelper(activity_, ExpansionDownloaderService.getPublicKeyStatic());
            iabHelper_.enableDebugLogging(false, "DOCM");
        }
    }

    public boolean isSetupDone(){
        boolean result = false;
        if( iabHelper_ != null ){
            result = iabHelper_.isSetupDone();
        }
        return result;
    }

    // 購入処理を開始する(セットアップ＆商品問い合わせ)
    public void startSetup(){
        createHelper();
        // Clearing the inventory makes hasInventory false until onQueryInventoryFinished, and
        // inProgress_ stays set until onIabSetupFinished.
        inventory_ = null;
        inProgress_ = true;
        try{
            iabHelper_.startSetup(this);
        }catch( Exception e ){}
    }

    // インベントリーを取得したか返す
    public boolean hasInventory(){
        return inventory_ != null;
    }

    // 取得した商品詳細の個数
    public int getNumSkuDetails(){
        return skuMap_.size();
    }

    // 指定したIDの商品の価格を文字列で返す
    public String getSkuPrice(String id){
        String price = null;
        if( id != null && skuMap_.containsKey(id) ){
            price = skuMap_.get(id).getPrice();
        }
        return price;
    }

    // 取得した商品購入情報の個数
    public int getNumPurchases(){
        return inventory_ == null ? 0 : inventory_.getNumPurchases();
    }

    // Unity側へコールバックし、すべての商品購入情報をやりとりする
    public void enumPurchases(String callback){
        // Each non-empty SKU goes to the named Unity method, then an empty string marks the end,
        // e.g. purchases A and B send "A", "B", "".
        if( callback != null && inventory_ != null ){
            List<Purchase> purchases = inventory_.getAllPurchases();
            if( purchases != null ){
                for( int i = 0; i < purchases.size(); ++i ){
                    String id = purchases.get(i).getSku();
                    if( id != null && !id.isEmpty() ){
                        UnityPlayer.UnitySendMessage(CallbackName, callback, id);
                    }
                }
                UnityPlayer.UnitySendMessage(CallbackName, callback, "");
            }
        }
    }

    // 指定したIDの商品購入情報のJSONを返す
    public String getJson(String id){
        String json = null;
        if( inventory_ != null ){
            Purchase p = inventory_.getPurchase(id);
            if( p != null ){
                json = p.getOriginalJson();
            }
        }
        return json;
    }

    // 指定したIDの商品購入情報の署名を返す
    public String getSignature(String id){
        String signature = null;
        if( inventory_ != null ){
            Purchase p = inventory_.getPurchase(id);
            if( p != null ){
                signature = p.getSignature();
            }
        }
        return signature;
    }

    // このアプリの購入情報を取得する
    public boolean queryInventory(){
        boolean result = false;
        // The current inventory is held in tmp and restored if the query cannot be started, so
        // lookups keep working; true only means the query was posted to the UI thread.
        if( !inProgress_ ){
            result = true;
            final Inventory tmp = inventory_;
            inventory_ = null;
            inProgress_ = true;
            // SKU details are requested only while none are held, e.g. 0 details gives
            // queryInventoryAsync(true, ...) and 5 gives false.
            final int numSkuDetails = getNumSkuDetails();
            try{
                // Captured at call time for the Runnable, which runs later on the UI thread.
                final IabHelper iabHelper = iabHelper_;
                final Billing billing = this;
                activity_.runOnUiThread(new Runnable(){
                    public void run(){
                        try{
                            iabHelper.queryInventoryAsync(numSkuDetails <= 0, billing);
                        }catch( Exception e ){
                            // The true already returned cannot change here, so a failure only
                            // restores the flag and the inventory.
                            inProgress_ = false;
                            inventory_ = tmp;
                        }
                    }
                });
            }catch( Exception e ){
                inProgress_ = false;
                inventory_ = tmp;
                result = false;
            }
        }
        return result;
    }

    // 指定したIDの商品を購入
    private String id_;
    private String extraData_;
    public boolean buy(String id, String extraData){
        boolean result = false;
        if( !inProgress_ ){
            result = true;
            // Kept so onIabPurchaseFinished can compare them with what the returned purchase
            // reports.
            id_ = id;
            extraData_ = extraData;
            inProgress_ = true;
            try{
                iabHelper_.launchPurchaseFlow(activity_, id, REQUEST_PURCHASEFLOW, this, extraData);
            }catch( Exception e ){
                id_ = null;
                extraData_ = null;
                inProgress_ = false;
                result = false;
            }
        }
        return result;
    }

    // 指定したIDの商品を消費
    public boolean consume(String id){
        boolean result = false;
        // Only a purchase present in the current inventory can be consumed; true means the request
        // was posted, and the outcome arrives in onConsumeFinished.
        if( inventory_ != null ){
            final Purchase purchase = inventory_.getPurchase(id);
            if( purchase != null && !asyncInProgress_ ){
                try{
                    asyncInProgress_ = true;
                    final Billing billing = this;
                    activity_.runOnUiThread(new Runnable(){
                        public void run(){
                            try{
                                iabHelper_.consumeAsync(purchase, billing);
                            }catch( IllegalStateException e ){}
                        }
                    });
                    result = true;
                }catch( Exception e ){
                    asyncInProgress_ = false;
                }
            }
        }
        return result;
    }

    // 指定したIDの商品をインベントリから削除
    public void erasePurchase(String id){
        if( inventory_ != null ){
            // Removes the purchase from the local inventory only, so getJson and getSignature stop
            // finding it.
            inventory_.erasePurchase(id);
        }
    }

    // リスナー系

    public void onIabSetupFinished(IabResult result){
        inProgress_ = false;
        // UnityActivityへセットアップ処理の完了ステータスを通知
        int status = result.getResponse();
        // The status code is sent whether or not setup failed; on success the inventory is queried
        // with SKU details, and inProgress_ stays set until onQueryInventoryFinished.
        UnityPlayer.UnitySendMessage(CallbackName, CallbackSetupFinished, Integer.toString(status));
        // セットアップ完了なら商品問い合わせ
        if( !result.isFailure() ){
            inProgress_ = true;
            try{
                iabHelper_.queryInventoryAsync(true, this);
            }catch( Exception e ){
                inProgress_ = false;
            }
        }
    }

    // 商品問い合わせの結果通知
    public void onQueryInventoryFinished(IabResult result, Inventory inv){
        inProgress_ = false;
        // The inventory is replaced even when inv is null, which makes hasInventory false; the SKU
        // map is taken only while empty, so later queries that skip details keep the first prices.
        inventory_ = inv;
        if( inventory_ != null && skuMap_.size() <= 0 ){
            skuMap_ = inventory_.swapSkuMap(skuMap_);
        }
        // UnityActivityへ商品問い合わせの完了ステータスを通知
        int status = result.getResponse();
        UnityPlayer.UnitySendMessage(CallbackName, CallbackInventoryFinished, Integer.toString(status));
        if( result.isFailure() ){
        }
    }

    public void onIabPurchaseFinished(IabResult result, Purchase purchase){
        inProgress_ = false;
        int status = result.getResponse();
        if( result.isFailure() ){
            // A status of 1 triggers a fresh inventory query before the failure is reported;
            // inProgress_ was cleared above, so that query is allowed.
            if( 1 == status ){
                queryInventory();
            }
            UnityPlayer.UnitySendMessage(CallbackName, CallbackPurchaseFail, Integer.toString(status));
        }else{
            // A successful result still counts as a failure unless both SKU and payload match
            // those stored by buy; a null extraData_ never matches, since equals(null) is false.
            if( !purchase.getSku().equals(id_) || !purchase.getDeveloperPayload().equals(extraData_) ){
                UnityPlayer.UnitySendMessage(CallbackName, CallbackPurchaseFail, Integer.toString(status));
            }else{
                if( inventory_ != null ){
                    // Added to the held inventory so getJson and consume can find it without
                    // another query.
                    inventory_.addPurchase(purchase);
                }
                UnityPlayer.UnitySendMessage(CallbackName, CallbackPurchaseSuccess, purchase.getSku());
            }
        }
    }

    public void onConsumeFinished(Purchase purchase, IabResult result){
        // Both outcomes report the SKU rather than the status code.
        asyncInProgress_ = false;
        if( result.isFailure() ){
            UnityPlayer.UnitySendMessage(CallbackName, CallbackConsumeFail, purchase.getSku());
        }else{
            UnityPlayer.UnitySendMessage(CallbackName, CallbackConsumeSuccess, purchase.getSku());
        }
    }
}
