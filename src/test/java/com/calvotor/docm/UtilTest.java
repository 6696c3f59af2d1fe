/*
 * Calls DOCMUtil's static entry points as Unity does, after TestApp.launch() has a main activity
 * running. Dialogs and view changes are posted to the main thread, so each check idles the looper
 * first. Button presses come back to Unity as NativeMsgReceiver.OnClick with 0 for negative and 1
 * for positive. The notification test also runs NotificationReceiver in both app states to show
 * when a tap restarts the app.
 */
package com.calvotor.docm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.Arrays;

/** Native dialogs, local notifications, device helpers, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private static AlertDialog dialog() {
		// showDialog posts its work, so the looper runs before the latest dialog is read.
		TestApp.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		TestApp.idle();
	}

	@Test
	public void dialogsSendTheButtonToUnity() throws Exception {
		DOCMPlayerActivity main = TestApp.launch();
		DOCMUtil.showDialog("Title", "Message", "No", "Yes");
		assertEquals("Message", shadowOf(dialog()).getMessage().toString());
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		// An empty negative label hides that button, and a null positive label hides the store
		// dialog's positive button.
		DOCMUtil.showDialog("Title", "Message", "", "Yes");
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		DOCMUtil.showDialogAndOpenAppStore("Update", "New version", "Store", null);
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("NativeMsgReceiver.OnClick(0)", "NativeMsgReceiver.OnClick(1)", "NativeMsgReceiver.OnClick(0)"),
			TestApp.unity().subList(TestApp.unity().size() - 3, TestApp.unity().size()));
		// The store dialog's remaining button opens a market details view for the app's package.
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.app", store.getDataString());
	}

	@Test
	public void localNotificationsPostReplaceCancelAndOpenTheApp() throws Exception {
		DOCMPlayerActivity main = TestApp.launch();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		DOCMUtil.addLocalNotification(3, "first", 1000L);
		// A second add with id 3 replaces the first, so ids 3 and 4 give two notifications under
		// the tag "DOCMNotify".
		DOCMUtil.addLocalNotification(3, "race starts", 2000L);
		DOCMUtil.addLocalNotification(4, "other", 2000L);
		assertEquals(2, shadowOf(nm).size());
		Notification n = shadowOf(nm).getNotification("DOCMNotify", 3);
		assertEquals("race starts", shadowOf(n).getContentText().toString());
		assertEquals(Resources.getDrawableResource(main, "icon_gray36x36"), n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		// Id 3 is cancelled and id 4 is kept, so the second argument is not itself cancelled.
		DOCMUtil.cancelAllLocalNotifications(0, 4);
		assertNull(shadowOf(nm).getNotification("DOCMNotify", 3));
		assertNotNull(shadowOf(nm).getNotification("DOCMNotify", 4));

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotificationReceiver.class.getName(), tap.getComponent().getClassName());
		// While the app is running, a tap only finishes the receiver. With AppState_ at 0, it
		// starts the proxy, and so the whole launch, again.
		NotificationReceiver running = Robolectric.buildActivity(NotificationReceiver.class, tap).setup().get();
		assertTrue(running.isFinishing());
		assertNull(shadowOf(running).getNextStartedActivity());
		DOCMUtil.AppState_ = 0;
		NotificationReceiver closed = Robolectric.buildActivity(NotificationReceiver.class, tap).setup().get();
		assertEquals(DOCMPlayerProxyActivity.class.getName(), shadowOf(closed).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deviceHelpers() throws Exception {
		DOCMPlayerActivity main = TestApp.launch();
		// Reports a package that is not installed, so getAppVersion falls back to the default it
		// is given, 7.
		Context gone = new ContextWrapper(main) {
			@Override
			public String getPackageName() {
				return "com.calvotor.missing";
			}
		};
		assertEquals(130, DOCMUtil.getAppVersion(main, 1));
		assertEquals(7, DOCMUtil.getAppVersion(gone, 7));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// The colons are dropped from the connection's MAC address.
		assertEquals("0a1b2c3d4e5f", DOCMUtil.getMacAdress());
		shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
		assertFalse(DOCMUtil.isSupportVibration());
		assertEquals(main.getResources().getDisplayMetrics().density, DOCMUtil.getDensity(), 0);
		assertEquals(35, SystemInfo.getSDKVersion());
		assertTrue(SystemInfo.expansionFilesDelivered(main));

		FrameLayout layout = main.getFrameLayout();
		DOCMUtil.showIndicator();
		TestApp.idle();
		// A second showIndicator adds no second view; the loop counts children carrying the
		// indicator's id.
		DOCMUtil.showIndicator();
		TestApp.idle();
		int bars = 0;
		for (int i = 0; i < layout.getChildCount(); i++) {
			bars += layout.getChildAt(i).getId() == 0x70060015 ? 1 : 0;
		}
		assertEquals(1, bars);
		DOCMUtil.stopIndicator();
		TestApp.idle();
		assertNull(layout.findViewById(0x70060015));

		DOCMUtil.hideStatusBar();
		TestApp.idle();
		// Hiding sets FLAG_FULLSCREEN on the window, and showing clears it.
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		DOCMUtil.showStatusBar();
		TestApp.idle();
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DOCMUtil.pasteString("friend code 42");
		TestApp.idle();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// pasteString places the text on the primary clip.
		assertEquals("friend code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		DOCMUtil.sendToFacebook("msg", "https://example.com/race");
		Intent share = shadowOf(main).getNextStartedActivity();
		// The share intent targets that package and carries only the URL as EXTRA_TEXT, not the
		// message.
		assertEquals("com.facebook.katana", share.getPackage());
		assertEquals("https://example.com/race", share.getStringExtra(Intent.EXTRA_TEXT));
		DOCMUtil.openMail("support@example.com", "Subject", "Body");
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

		// A plain file standing at the save path is deleted.
		File dir = new File(TestApp.obb().getParent());
		// The expansion file and its directory are removed, and a plain file takes the directory's
		// name.
		TestApp.obb().delete();
		dir.delete();
		dir.createNewFile();
		DOCMUtil.clearOBBFiles(main);
		assertFalse(dir.exists());
		// With nothing left at the save path, the expansion files count as not delivered.
		assertFalse(SystemInfo.expansionFilesDelivered(main));
	}
}
