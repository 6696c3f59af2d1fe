/*
 * Stand-in for Google Play's in-app billing service and its purchase screen, which are not served
 * here. The host (a run or a test) binds it for the billing service's intent. It answers unpaid:
 * it lists no products, owns nothing, and its purchase screen ends as cancelled by the user
 * without payment. Only a test's own call gives it a product with a price (addProduct), an owned
 * item (addPurchase) or makes the next purchase paid (payNextPurchase). It makes and checks no
 * signature: each signature it gives is empty. A new service (onCreate) starts an empty store.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends Service {
	// By SKU: the products' details JSON and the owned items' purchase JSON.
	private static final Map<String, String> products = new LinkedHashMap<>();
	private static final Map<String, String> purchases = new LinkedHashMap<>();
	private static boolean payNext;
	private static int buys;

	public static synchronized void addProduct(String sku, String price) {
		// Product details hold only productId, type and price, while the Play Store's also carry
		// fields such as title, description and the price in micros with its currency code.
		products.put(sku, json("productId", sku, "type", "inapp", "price", price));
	}

	public static synchronized void addPurchase(String sku, String developerPayload) {
		// Purchase data holds only productId, developerPayload and purchaseToken, while the Play
		// Store's also carries orderId, packageName, purchaseTime and purchaseState.
		purchases.put(sku, json("productId", sku, "developerPayload", developerPayload,
				"purchaseToken", UUID.randomUUID().toString()));
	}

	public static synchronized void payNextPurchase() {
		payNext = true;
	}

	private static String json(String... keysAndValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				o.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o.toString();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (InAppBillingService.class) {
			products.clear();
			purchases.clear();
			payNext = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported() {
			// Always OK here, while the Play Store answers from the device and account and can
			// report billing as unavailable.
			return RESULT_OK;
		}

		@Override
		public Bundle getSkuDetails() {
			synchronized (InAppBillingService.class) {
				Bundle b = answer(RESULT_OK);
				b.putStringArrayList(DETAILS_LIST, new ArrayList<>(products.values()));
				return b;
			}
		}

		@Override
		public Bundle getPurchases() {
			synchronized (InAppBillingService.class) {
				Bundle b = answer(RESULT_OK);
				ArrayList<String> signatures = new ArrayList<>();
				for (int i = 0; i < purchases.size(); i++) {
					signatures.add("");
				}
				b.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<>(purchases.values()));
				b.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
				return b;
			}
		}

		@Override
		public Bundle getBuyIntent(String sku, String developerPayload) {
			synchronized (InAppBillingService.class) {
				if (purchases.containsKey(sku)) {
					return answer(RESULT_ITEM_ALREADY_OWNED);
				}
				Intent screen = new Intent(InAppBillingService.this, PurchaseActivity.class)
						.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
				Bundle b = answer(RESULT_OK);
				// Each buy gets its own request code, so each PendingIntent keeps its own extras.
				b.putParcelable(BUY_INTENT, PendingIntent.getActivity(InAppBillingService.this,
						++buys, screen, PendingIntent.FLAG_IMMUTABLE));
				return b;
			}
		}

		@Override
		public int consumePurchase(String purchaseToken) {
			synchronized (InAppBillingService.class) {
				for (Iterator<String> it = purchases.values().iterator(); it.hasNext(); ) {
					try {
						if (new JSONObject(it.next()).getString("purchaseToken").equals(purchaseToken)) {
							it.remove();
							return RESULT_OK;
						}
					} catch (JSONException e) {
						return RESULT_ERROR;
					}
				}
				return RESULT_ITEM_NOT_OWNED;
			}
		}

		private Bundle answer(int response) {
			Bundle b = new Bundle();
			b.putInt(RESPONSE_CODE, response);
			return b;
		}
	};

	/**
	 * The store's purchase screen, started from a buy intent. It ends at once: cancelled by the
	 * user, or - when a test made the next purchase paid - paid, with the new purchase owned.
	 */
	public static class PurchaseActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			String sku = getIntent().getStringExtra("sku");
			Intent result = new Intent();
			synchronized (InAppBillingService.class) {
				if (payNext) {
					payNext = false;
					addPurchase(sku, getIntent().getStringExtra("developerPayload"));
					result.putExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.RESULT_OK)
							.putExtra(IInAppBillingService.INAPP_PURCHASE_DATA, purchases.get(sku))
							.putExtra(IInAppBillingService.INAPP_DATA_SIGNATURE, "");
					setResult(RESULT_OK, result);
				} else {
					result.putExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.RESULT_USER_CANCELED);
					setResult(RESULT_CANCELED, result);
				}
			}
			finish();
		}
	}
}
