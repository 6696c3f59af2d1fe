/*
 * Drives GcmService the way Unity calls it and plays Play Services' part in delivering a GCM
 * message. Unity's replies are read back from the "Unity" log tag through TestApp.unity(), so each
 * test notes the count before calling and checks only the messages that follow. deliver() sends
 * the ordered RECEIVE broadcast, runs the GcmIntentService it starts, checks the wake lock is
 * released, and returns the notification manager for assertions. installPlayServices() decides
 * which of the two device states a test sees.
 */
package com.calvotor.docm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;

/** Push: GcmService as Unity calls it, and a GCM message as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	/**
	 * Installing a PackageInfo under this name is all it takes for the availability checks below
	 * to answer 0 instead of -1.
	 */
	private static final String PLAY_SERVICES = "com.google.android.gms";

	private static void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = PLAY_SERVICES;
		shadowOf(TestApp.context().getPackageManager()).installPackage(info);
	}

	/** The Unity messages sent after the first {@code from}, once {@code count} of them have come. */
	private static List<String> unityAfter(int from, int count) throws InterruptedException {
		// Waits until at least from + count messages exist, then idles once more so posted work
		// can finish. For example, from = 5 and count = 2 waits for 7 messages. The sublist runs
		// to the current end, so any extra message makes the caller's equality check fail.
		TestApp.waitFor(() -> TestApp.unity().size() >= from + count);
		TestApp.idle();
		return TestApp.unity().subList(from, TestApp.unity().size());
	}

	/** Play Services' part: broadcasts a GCM message to the app, then runs the service it started. */
	private static NotificationManager deliver(Intent message) {
		Context app = TestApp.context();
		// The receiver matches on this action with the app's package as category; the null
		// permission lets any receiver get it.
		app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()), null);
		TestApp.idle();
		// The receiver hands the message to GcmIntentService instead of handling it itself. Every
		// deliver, even for messages that post nothing, expects exactly one started service, which
		// this call takes off the queue.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run a started service, so the test builds it from the same intent
		// and runs handleIntent synchronously.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		// The wake lock held while the message was handled must be released once handleIntent
		// returns.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void withoutPlayServicesEverythingFailsAndTheDialogOffersIt() throws Exception {
		TestApp.launch();
		GcmService gcm = GcmService.create();
		// Without the package, both checks fail. Register and unregister still answer Unity, each
		// with "Error", in the order they were called.
		assertEquals(-1, gcm.isPlayServicesAvailable());
		assertFalse(gcm.isGCMAvailable());
		int sent = TestApp.unity().size();
		gcm.registerInBackground("GcmReceiver", "OnRegistered");
		gcm.unregisterInBackground("GcmReceiver", "OnUnregistered");
		assertEquals(Arrays.asList("GcmReceiver.OnRegistered(Error)", "GcmReceiver.OnUnregistered(Error)"), unityAfter(sent, 2));
		// showErrorDialog returns the same code it reports and shows a dialog offering Play
		// Services.
		assertEquals(-1, gcm.showErrorDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withPlayServicesRegistersAndUnregisters() throws Exception {
		TestApp.launch();
		installPlayServices();
		GcmService gcm = GcmService.create();
		assertEquals(0, gcm.isPlayServicesAvailable());
		assertTrue(gcm.isGCMAvailable());
		assertEquals(0, gcm.showErrorDialog());
		int sent = TestApp.unity().size();
		gcm.registerInBackground("GcmReceiver", "OnRegistered");
		assertEquals(Arrays.asList("GcmReceiver.OnRegistered()"), unityAfter(sent, 1));
		// After registering, the id is some non-empty string; its value is not checked.
		assertNotEquals("", gcm.getRegistrationId());
		// A register with null receiver names sends nothing to Unity, which is why only two
		// messages follow `sent`.
		gcm.registerInBackground(null, null);
		gcm.unregisterInBackground("GcmReceiver", "OnUnregistered");
		assertEquals(Arrays.asList("GcmReceiver.OnRegistered()", "GcmReceiver.OnUnregistered()"), unityAfter(sent, 2));
		// Unregistering sets the stored id back to the empty string.
		assertEquals("", gcm.getRegistrationId());
		gcm.close();
		assertFalse(gcm.isGCMAvailable());
	}

	@Test
	public void aMessagePostsANotification() throws Exception {
		// No launch is needed: the service alone turns the "msg" extra into the notification text.
		NotificationManager nm = deliver(new Intent().putExtra("msg", "Race at eight"));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("ダビオナ", shadowOf(n).getContentTitle().toString());
		assertEquals("Race at eight", shadowOf(n).getContentText().toString());
		assertEquals(Resources.getDrawableResource(TestApp.context(), "icon_gray36x36"), n.getSmallIcon().getResId());
	}

	@Test
	public void errorsDeletionsAndMessagesWithoutTextPostNothing() throws Exception {
		// Send-error and deleted messages post nothing even with text. An intent without "msg"
		// posts nothing either, nor does an intent that never passed through the receiver.
		deliver(new Intent().putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR).putExtra("msg", "x"));
		deliver(new Intent().putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED).putExtra("msg", "x"));
		NotificationManager nm = deliver(new Intent());
		Robolectric.buildIntentService(GcmIntentService.class, new Intent()).create().handleIntent();
		assertEquals(0, shadowOf(nm).size());
	}
}
