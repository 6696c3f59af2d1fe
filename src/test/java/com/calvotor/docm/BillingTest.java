/*
 * Runs the real Billing and IabHelper against InAppBillingService, a test billing service with its
 * own purchase screen, which installStore makes resolvable and bindable. Each test starts the app
 * with TestApp.launch, which sets up billing, and reads the InAppBilling. messages sent to Unity.
 * Queries and consumes finish on other threads, so await idles the main looper until a message has
 * arrived the expected number of times. Covers a sale and consume, setup with no service, the busy
 * flags and purchase failures.
 */
package com.calvotor.docm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** In-app billing: Billing and com.calvotor.docm.util on the billing service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Prefix of every message that Billing sends to Unity.
	 */
	private static final String IAB = "InAppBilling.";

	/** The host's part: the stand-in installed and bound for the billing service's intent. */
	private static void installStore() {
		// Must match IabHelper's BIND_ACTION and BIND_PACKAGE exactly, or queryIntentServices
		// finds nothing and setup fails with 3.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = InAppBillingService.class.getName();
		// The resolve info lets IabHelper's queryIntentServices see a service, and the bind
		// mapping gives bindService the test service's binder.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName("com.android.vending", info.serviceInfo.name), store.onBind(bind));
	}

	/** Idles the main looper until Unity was told message n times (billing calls run on threads). */
	private static void await(String message, int n) throws InterruptedException {
		// Waits for at least n and then checks for exactly n, so an extra message also fails the
		// test.
		TestApp.waitFor(() -> count(message) >= n);
		assertEquals(message + " in " + TestApp.unity(), n, count(message));
	}

	private static long count(String message) {
		return TestApp.unity().stream().filter((IAB + message)::equals).count();
	}

	/** The buy intent's purchase screen runs, and Android hands its result to the main activity. */
	private static void purchaseScreen(DOCMPlayerActivity main, ShadowActivity.IntentSenderRequest request) {
		// The saved intent inside the buy intent's pending intent is what starts the purchase
		// screen.
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		Activity store = Robolectric.buildActivity(InAppBillingService.PurchaseActivity.class, screen).create().get();
		// Delivered through the main activity's onActivityResult with the launch's request code,
		// as the system would deliver it.
		shadowOf(main).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
	}

	private static Billing launchWithStore() throws Exception {
		installStore();
		// One product for sale and one owned item, so the first query finds one price and one
		// purchase.
		InAppBillingService.addProduct("gem", "$0.99");
		InAppBillingService.addPurchase("coin", "p0");
		TestApp.launch();
		// The launch is complete only once the first inventory query has reported 0.
		await("onQueryInventoryFinished(0)", 1);
		return DOCMUtil.getBilling();
	}

	@Test
	public void billingStartsWithTheAppAndSellsAndConsumes() throws Exception {
		Billing billing = launchWithStore();
		DOCMPlayerActivity main = (DOCMPlayerActivity) UnityPlayer.currentActivity;
		// Setup's message comes first and the inventory result second, so enumPurchases' messages
		// start at index 2.
		assertEquals(IAB + "onSetupFinished(0)", TestApp.unity().get(0));
		assertTrue(billing.hasInventory());
		assertEquals(1, billing.getNumSkuDetails());
		assertEquals("$0.99", billing.getSkuPrice("gem"));
		// The owned coin has no product entry, so it has no price.
		assertNull(billing.getSkuPrice("coin"));
		assertEquals(1, billing.getNumPurchases());
		// Sends one message per purchase and then an empty one to mark the end.
		billing.enumPurchases("onPurchase");
		assertEquals(Arrays.asList(IAB + "onPurchase(coin)", IAB + "onPurchase()"), TestApp.unity().subList(2, 4));
		assertTrue(billing.getJson("coin").contains("\"productId\":\"coin\""));
		assertEquals("", billing.getSignature("coin"));

		// Without this the purchase screen ends unpaid, which the busy-flag test shows is reported
		// as cancelled.
		InAppBillingService.payNextPurchase();
		assertTrue(billing.buy("gem", "p1"));
		purchaseScreen(main, shadowOf(main).getLastIntentSenderRequest());
		// A successful purchase is added to the inventory, taking the count from 1 to 2.
		assertTrue(TestApp.unity().contains(IAB + "onPurchaseSucceeded(gem)"));
		assertEquals(2, billing.getNumPurchases());

		assertTrue(billing.consume("gem"));
		await("onConsumeSucceeded(gem)", 1);
		// erasePurchase removes gem from the inventory, so the count drops back to 1 and getJson
		// gives null.
		billing.erasePurchase("gem");
		assertEquals(1, billing.getNumPurchases());
		assertNull(billing.getJson("gem"));
	}

	@Test
	public void withoutABillingServiceSetupFailsAndNothingStarts() throws Exception {
		TestApp.launch();
		// With no service installed nothing resolves, so setup reports 3 and no inventory query
		// follows.
		assertEquals(Arrays.asList(IAB + "onSetupFinished(3)"), TestApp.unity());
		Billing billing = DOCMUtil.getBilling();
		assertFalse(billing.isSetupDone());
		assertFalse(billing.hasInventory());
		// buy returns false here instead of letting IabHelper throw for a setup that never
		// finished.
		assertFalse(billing.buy("gem", "p"));
	}

	@Test
	public void busyFlagsUnpaidPurchaseAndConsumeFailure() throws Exception {
		Billing billing = launchWithStore();
		DOCMPlayerActivity main = (DOCMPlayerActivity) UnityPlayer.currentActivity;
		InAppBillingService.addProduct("ruby", "$5");
		assertTrue(billing.buy("gem", "p1"));
		// While a purchase is running, a second buy and a query are both refused.
		assertFalse(billing.buy("gem", "p2"));
		assertFalse(billing.queryInventory());
		// A consume has its own flag: it may run during a purchase, but one at a time.
		assertTrue(billing.consume("coin"));
		assertFalse(billing.consume("coin"));
		await("onConsumeSucceeded(coin)", 1);
		// The coin has already been consumed, so this consume fails.
		assertTrue(billing.consume("coin"));
		await("onConsumeFailed(coin)", 1);

		// Unpaid: the purchase fails as cancelled (1) and the inventory is queried again, keeping
		// the SKU map taken the first time.
		purchaseScreen(main, shadowOf(main).getLastIntentSenderRequest());
		assertEquals(1, count("onPurchaseFailed(1)"));
		// The second inventory result arrives only after the failure has been reported.
		await("onQueryInventoryFinished(0)", 2);
		assertEquals(0, billing.getNumPurchases());
		// ruby was added after the first query, so the kept map still holds only gem.
		assertEquals(1, billing.getNumSkuDetails());
		assertNull(billing.getSkuPrice("ruby"));
	}

	@Test
	public void purchaseFailuresCarryTheStatusAndAMismatchIsNoSuccess() throws Exception {
		Billing billing = launchWithStore();
		DOCMPlayerActivity main = (DOCMPlayerActivity) UnityPlayer.currentActivity;
		// Buying coin, which is already owned, fails at once with 7 and queries the inventory
		// again.
		assertTrue(billing.buy("coin", "p1"));
		assertEquals(1, count("onPurchaseFailed(7)"));
		assertEquals(1, count("onQueryInventoryFinished(0)"));

		assertTrue(billing.buy("gem", "a"));
		ShadowActivity.IntentSenderRequest first = shadowOf(main).getLastIntentSenderRequest();
		// Any activity result clears the busy flag, so a second purchase can start.
		shadowOf(main).callOnActivityResult(2, Activity.RESULT_OK, null);
		assertTrue(billing.buy("gem", "b"));
		InAppBillingService.payNextPurchase();
		// The first screen's paid result now answers the second purchase, whose payload is b
		// rather than a. Billing reports a failure carrying 0 and does not record gem.
		purchaseScreen(main, first);
		assertEquals(1, count("onPurchaseFailed(0)"));
		assertEquals(0, count("onPurchaseSucceeded(gem)"));
		assertNull(billing.getJson("gem"));
	}
}
