/*
 * Wraps one binding to the billing service and guards each call with setupDone_, which is true
 * only after the service connected and reported billing as supported. startSetup must finish
 * first; queryInventoryAsync, launchPurchaseFlow and consumeAsync otherwise throw
 * IllegalStateException. A purchase spans two calls: launchPurchaseFlow stores the listener and
 * request code, and the activity's onActivityResult must pass its result to handleActivityResult,
 * which clears them. The background threads copy service_ when they start and afterwards touch
 * only handler_, so a later dispose does not clear anything they use.
 */
package com.calvotor.docm.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.List;

/**
 * Talks to Google Play's in-app billing service: binds it, queries owned items and product
 * details, starts purchases and consumes. Failures come back as IabResult response codes.
 * Queries and consumes run on their own threads; listeners are called on the UI thread.
 * Purchase signatures are passed on as given and not checked here.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inv is null whenever result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * purchase is the same object that was passed to consumeAsync.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * queryIntentServices and bindService both use this action and package. A device with no
     * service for them gets BILLING_UNAVAILABLE.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BIND_PACKAGE = "com.android.vending";

    private Context context_;
    /**
     * Tied to the main looper, so listeners run on the UI thread whichever thread produced the
     * result.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    private boolean debug_ = false;
    private String debugTag_ = "IabHelper";
    private boolean setupDone_ = false;
    /**
     * The current connection. Callbacks compare themselves with it, so a connection replaced by a
     * later startSetup or dispose is ignored.
     */
    private ServiceConnection connection_;
    private IInAppBillingService service_;
    /**
     * These hold the request code and listener of the purchase under way. A non-null
     * purchaseListener_ marks a purchase as running.
     */
    private int requestCode_;
    private OnIabPurchaseFinishedListener purchaseListener_;

    // The key would check purchase signatures, which is not done here.
    public IabHelper(Context context, String base64PublicKey){
        context_ = context;
    }

    public void enableDebugLogging(boolean enable, String tag){
        debug_ = enable;
        debugTag_ = tag;
    }

    /**
     * Every response goes through here, so debug logging shows each operation's code, for example
     * "setup: 3".
     */
    private IabResult result(String what, int response){
        if( debug_ ){
            Log.d(debugTag_, what + ": " + response);
        }
        return new IabResult(response);
    }

    public boolean isSetupDone(){
        return setupDone_;
    }

    private void checkSetupDone(){
        if( !setupDone_ ){
            throw new IllegalStateException("IabHelper is not set up.");
        }
    }

    // Binds the billing service; a helper set up before binds it anew. Ends with
    // BILLING_UNAVAILABLE when no service answers the intent.
    public void startSetup(final OnIabSetupFinishedListener listener){
        // Unbinds any earlier connection first, so repeated setups never leave two bindings.
        dispose();
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(BIND_PACKAGE);
        // Checking for a resolver first lets setup fail at once. In that case the listener is
        // called before startSetup returns, instead of waiting for a connection that cannot come.
        List<ResolveInfo> services = context_.getPackageManager().queryIntentServices(intent, 0);
        if( services == null || services.isEmpty() ){
            listener.onIabSetupFinished(result("setup", IInAppBillingService.RESULT_BILLING_UNAVAILABLE));
            return;
        }
        final ServiceConnection connection = new ServiceConnection(){
            public void onServiceConnected(ComponentName name, IBinder binder){
                // A callback from an old connection must not overwrite the state of the current
                // one.
                if( connection_ != this ){
                    return;
                }
                service_ = IInAppBillingService.Stub.asInterface(binder);
                int response = IInAppBillingService.RESULT_BILLING_UNAVAILABLE;
                if( service_ != null ){
                    try{
                        response = service_.isBillingSupported();
                    }catch( RemoteException e ){
                        response = IInAppBillingService.RESULT_ERROR;
                    }
                }
                // Only RESULT_OK enables the other calls. Any other code, such as one from
                // isBillingSupported or a RemoteException, leaves setupDone_ false but is still
                // reported.
                setupDone_ = response == IInAppBillingService.RESULT_OK;
                listener.onIabSetupFinished(result("setup", response));
            }

            public void onServiceDisconnected(ComponentName name){
                // When the service comes back, onServiceConnected runs again for this connection
                // and sets both fields anew.
                if( connection_ == this ){
                    setupDone_ = false;
                    service_ = null;
                }
            }
        };
        // Set before bindService, because the connection callbacks compare themselves with it.
        connection_ = connection;
        if( !context_.bindService(intent, connection, Context.BIND_AUTO_CREATE) ){
            // A failed bind leaves nothing to unbind, so dispose must not find this connection.
            connection_ = null;
            listener.onIabSetupFinished(result("setup", IInAppBillingService.RESULT_BILLING_UNAVAILABLE));
        }
    }

    /**
     * Also drops a pending purchase listener, so a result arriving afterwards makes
     * handleActivityResult return false.
     */
    public void dispose(){
        setupDone_ = false;
        service_ = null;
        purchaseListener_ = null;
        if( connection_ != null ){
            // Cleared before unbinding, so any callback that arrives during the unbind counts as
            // stale.
            ServiceConnection connection = connection_;
            connection_ = null;
            context_.unbindService(connection);
        }
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener){
        // Throws instead of calling the listener when setup has not finished.
        checkSetupDone();
        // The thread keeps the service it started with even if dispose clears service_ meanwhile.
        final IInAppBillingService service = service_;
        new Thread(new Runnable(){
            public void run(){
                Inventory inv = new Inventory();
                int response;
                try{
                    response = queryPurchases(service, inv);
                    // SKU details are asked for only after the purchases came back OK. A failure
                    // in either step ends the query with that step's code.
                    if( response == IInAppBillingService.RESULT_OK && querySkuDetails ){
                        response = querySkuDetails(service, inv);
                    }
                }catch( RemoteException e ){
                    response = IInAppBillingService.RESULT_ERROR;
                }catch( JSONException e ){
                    response = IInAppBillingService.RESULT_ERROR;
                }
                final IabResult result = result("query inventory", response);
                // On failure the listener gets null rather than a half-filled inventory.
                final Inventory found = result.isFailure() ? null : inv;
                handler_.post(new Runnable(){
                    public void run(){
                        listener.onQueryInventoryFinished(result, found);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        Bundle answer = service.getPurchases();
        // A bundle with no response code counts as an error.
        int response = answer.getInt(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.RESULT_ERROR);
        if( response == IInAppBillingService.RESULT_OK ){
            List<String> data = answer.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
            List<String> signatures = answer.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
            // Purchase data and signatures are paired by index, so lists of different lengths fail
            // the whole query. Two empty lists are fine and add nothing.
            if( data == null || signatures == null || data.size() != signatures.size() ){
                return IInAppBillingService.RESULT_ERROR;
            }
            for( int i = 0; i < data.size(); ++i ){
                // A malformed entry throws JSONException, which fails the whole query.
                inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
        }
        return response;
    }

    private int querySkuDetails(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        Bundle answer = service.getSkuDetails();
        int response = answer.getInt(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.RESULT_ERROR);
        if( response == IInAppBillingService.RESULT_OK ){
            List<String> details = answer.getStringArrayList(IInAppBillingService.DETAILS_LIST);
            if( details == null ){
                return IInAppBillingService.RESULT_ERROR;
            }
            for( String json : details ){
                // As with purchases, one unreadable detail entry fails the whole query.
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return response;
    }

    // Starts the store's purchase screen for its result; handleActivityResult finishes the flow.
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData){
        checkSetupDone();
        int response;
        try{
            Bundle answer = service_.getBuyIntent(sku, extraData);
            response = answer.getInt(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.RESULT_ERROR);
            if( response == IInAppBillingService.RESULT_OK ){
                // A bundle without BUY_INTENT makes getIntentSender throw, and the catch below
                // turns that into RESULT_ERROR.
                PendingIntent buyIntent = answer.getParcelable(IInAppBillingService.BUY_INTENT);
                // If startIntentSenderForResult throws after these are set, the catch falls
                // through to clearing the listener again.
                requestCode_ = requestCode;
                purchaseListener_ = listener;
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        }catch( Exception e ){
            // RemoteException, or an IntentSender that could not be sent.
            response = IInAppBillingService.RESULT_ERROR;
        }
        // Failures are reported at once, on the calling thread, with a null purchase.
        purchaseListener_ = null;
        listener.onIabPurchaseFinished(result("purchase", response), null);
    }

    // Returns false for a result that is not the running purchase's.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        // For another request code, or when no purchase is running, the result is left to the
        // caller's other handling.
        if( purchaseListener_ == null || requestCode != requestCode_ ){
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener_;
        // Cleared before the listener runs, so the listener may start the next purchase.
        purchaseListener_ = null;
        int response = IInAppBillingService.RESULT_ERROR;
        Purchase purchase = null;
        // Cancelled becomes 1. Any other result code, or OK without data, stays RESULT_ERROR.
        if( resultCode == Activity.RESULT_CANCELED ){
            response = IInAppBillingService.RESULT_USER_CANCELED;
        }else if( resultCode == Activity.RESULT_OK && data != null ){
            // A missing response extra is taken as OK, so success then depends only on the
            // purchase JSON being readable. A code such as 7 passes through unchanged with a null
            // purchase.
            response = data.getIntExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.RESULT_OK);
            String json = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE);
            if( response == IInAppBillingService.RESULT_OK ){
                try{
                    purchase = new Purchase(json, signature);
                }catch( Exception e ){
                    // No or unreadable purchase data.
                    response = IInAppBillingService.RESULT_ERROR;
                }
            }
        }
        // Unlike the query and consume listeners, this one runs on whichever thread delivered the
        // activity result.
        listener.onIabPurchaseFinished(result("purchase", response), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener){
        checkSetupDone();
        final IInAppBillingService service = service_;
        new Thread(new Runnable(){
            public void run(){
                int response;
                try{
                    // Only the token is sent. Any response other than 0 reaches the listener as a
                    // failure.
                    response = service.consumePurchase(purchase.getToken());
                }catch( RemoteException e ){
                    response = IInAppBillingService.RESULT_ERROR;
                }
                final IabResult result = result("consume", response);
                handler_.post(new Runnable(){
                    public void run(){
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }
}
