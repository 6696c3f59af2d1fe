/*
 * Stand-in for the interface of Google Play's in-app billing service, the service the Play Store
 * (package com.android.vending) binds for the action com.android.vending.billing.InAppBillingService.BIND.
 * That interface is not served here; this one is designed from what the app's IabHelper needs.
 * Every answer carries a response code (the returned int, or RESPONSE_CODE in the Bundle): owned
 * items as purchase JSON with their signatures, product details as JSON, a buy intent (a
 * PendingIntent to the store's purchase screen, whose activity result carries the purchase) and
 * a consume by purchase token. Only the in-process form exists: Stub is a local Binder whose
 * queryLocalInterface gives the implementation; asInterface gives null for any other binder.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	// Response codes.
	int RESULT_OK = 0;
	int RESULT_USER_CANCELED = 1;
	int RESULT_BILLING_UNAVAILABLE = 3;
	int RESULT_ERROR = 6;
	int RESULT_ITEM_ALREADY_OWNED = 7;
	int RESULT_ITEM_NOT_OWNED = 8;

	// Keys of the answers' Bundles and of the purchase screen's result Intent.
	String RESPONSE_CODE = "RESPONSE_CODE";
	String DETAILS_LIST = "DETAILS_LIST";
	String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	String BUY_INTENT = "BUY_INTENT";
	String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * These methods take no API version, package name or item type, and getSkuDetails takes no
	 * list of SKUs, unlike the Play Store's interface, whose methods need them and answer only for
	 * the named items.
	 */
	int isBillingSupported() throws RemoteException;

	// DETAILS_LIST: the JSON of each product the store lists for the app.
	Bundle getSkuDetails() throws RemoteException;

	// INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST: each owned item's JSON and signature.
	Bundle getPurchases() throws RemoteException;

	// BUY_INTENT: a PendingIntent to the purchase screen.
	Bundle getBuyIntent(String sku, String developerPayload) throws RemoteException;

	int consumePurchase(String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
