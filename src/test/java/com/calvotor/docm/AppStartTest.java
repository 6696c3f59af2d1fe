/*
 * Drives DOCMPlayerProxyActivity and DOCMPlayerActivity under Robolectric, using TestApp to start
 * the proxy, idle the looper and read the messages sent to Unity. Covers the first start
 * (preference copy, a single install report, removal of old OBBs, the download offer), how the
 * downloader's result chooses between Unity and ending, and the storage warning. Also covers how
 * DOCMPlayerActivity routes results to Unity objects by request code and how it moves
 * DOCMUtil.AppState_ through its lifecycle.
 */
package com.calvotor.docm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

/** Start through DOCMPlayerProxyActivity, the main activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final Context context = TestApp.context();

	/**
	 * Robolectric keeps the most recently shown dialog, and the proxy's prompts are AlertDialogs.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void firstStartCopiesPrefsStartsUnityAndOffersTheDownload() throws Exception {
		// These preferences are stored under the old activity's name, which the first start copies
		// into the package's own preferences.
		context.getSharedPreferences("com.calvotor.docm.DOCMPlayerActivity", 0).edit()
			.putInt("i", 1).putFloat("f", 2f).putString("s", "x").putBoolean("b", true).commit();
		// Files beside the expansion file: an older .obb should be deleted and any other file left
		// alone.
		File dir = new File(TestApp.obb().getParent());
		dir.mkdirs();
		File old = new File(dir, "main.1.old.obb");
		File kept = new File(dir, "notes.txt");
		old.createNewFile();
		kept.createNewFile();

		DOCMPlayerProxyActivity proxy = TestApp.startProxy();
		// Unity waits for the expansion file, and the proxy stays to offer the download.
		assertNull(shadowOf(proxy).getNextStartedActivity());
		assertFalse(proxy.isFinishing());
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		assertEquals(1, prefs.getInt("i", 0));
		assertEquals(2f, prefs.getFloat("f", 0), 0);
		assertEquals("x", prefs.getString("s", null));
		// The boolean is the one entry that is not copied.
		assertFalse(prefs.contains("b"));
		// The install is reported under the Facebook log tag exactly once.
		assertEquals(1, ShadowLog.getLogsForTag("Facebook").size());

		assertEquals(TestApp.string("download"), shadowOf(dialog()).getMessage().toString());
		// On this dialog BUTTON_NEGATIVE is the button that accepts the download, as in
		// ExpansionDownloadTest's proxyAfterOk.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the click posted, including deleting the old OBB and starting the
		// downloader.
		TestApp.idle();
		assertFalse(old.exists());
		assertTrue(kept.exists());
		Intent download = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(ExpansionDownloaderActivity.class.getName(), download.getComponent().getClassName());
		// The downloader receives the proxy's class name in ACTIVITY_NAME.
		assertEquals(DOCMPlayerProxyActivity.class.getName(), download.getStringExtra("ACTIVITY_NAME"));

		// A later start neither reports the install again nor overwrites the copied prefs.
		context.getSharedPreferences("com.calvotor.docm.DOCMPlayerActivity", 0).edit().putInt("i", 5).commit();
		TestApp.startProxy();
		assertEquals(1, ShadowLog.getLogsForTag("Facebook").size());
		// The value is still 1, not 5, because the copy happens only on the first start.
		assertEquals(1, prefs.getInt("i", 0));
	}

	@Test
	public void downloaderResultDecidesBetweenUnityAndTheEnd() {
		DOCMPlayerProxyActivity proxy = TestApp.startProxy();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		Intent download = shadowOf(proxy).getNextStartedActivityForResult().intent;
		shadowOf(proxy).clearNextStartedActivities();
		// A cancelled download starts nothing, while result code 2 starts DOCMPlayerActivity.
		shadowOf(proxy).receiveResult(download, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(proxy).getNextStartedActivity());
		shadowOf(proxy).receiveResult(download, 2, null);
		assertEquals(DOCMPlayerActivity.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unmountedStorageWarnsAndOkEnds() {
		// With external storage unmounted, the proxy warns instead of offering a download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Built from the launcher intent, the way the system starts the app.
		DOCMPlayerProxyActivity proxy = Robolectric.buildActivity(DOCMPlayerProxyActivity.class, launcher).setup().get();
		assertEquals(TestApp.string("warn_external"), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		assertTrue(proxy.isFinishing());
		assertNull(shadowOf(proxy).getNextStartedActivity());
	}

	@Test
	public void mainActivityRoutesResultsToUnity() throws Exception {
		ActivityController<DOCMPlayerActivity> controller = Robolectric.buildActivity(DOCMPlayerActivity.class).setup();
		DOCMPlayerActivity main = controller.get();
		// setup runs the activity through resume, which leaves AppState_ at 2; destroy later
		// brings it to 0.
		assertEquals(2, DOCMUtil.AppState_);
		// The main activity owns the Billing that DOCMUtil hands out.
		assertEquals(main.getBilling(), DOCMUtil.getBilling());
		// Cleared so the list below holds only the messages these results send.
		ShadowLog.clear();
		// Request code 0 goes to the object named in NAME. With a COOKIE the cookie is passed on;
		// without one, or on cancel, the object is closed.
		Intent cookie = new Intent().putExtra("NAME", "Check").putExtra("COOKIE", "c=1");
		shadowOf(main).callOnActivityResult(0, Activity.RESULT_OK, cookie);
		shadowOf(main).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("NAME", "Check"));
		shadowOf(main).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
		shadowOf(main).callOnActivityResult(2, Activity.RESULT_OK, null);
		shadowOf(main).callOnActivityResult(3, Activity.RESULT_OK, null);
		shadowOf(main).callOnActivityResult(3, 2, null);
		// Request code 5 passes the PIN extra on to ProfTwitterAnd, or nothing when cancelled.
		shadowOf(main).callOnActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("PIN", "1234"));
		shadowOf(main).callOnActivityResult(5, Activity.RESULT_CANCELED, null);
		shadowOf(main).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		// Nine results give these ten messages, in this order. Request code 3 cancelled is kept
		// for last because it ends the activity.
		assertEquals(Arrays.asList("Check.handleCookie(c=1)", "Check.onClose()", "Check.onClose()", "WebView.onClose()",
			"Boot.reopenWebView()", "BootLoad.OnFinish(OK)", "BootLoad.OnFinish(NG)",
			"ProfTwitterAnd.OnDialog(1234)", "ProfTwitterAnd.OnDialog()", "ImagePicker.handle()"), TestApp.unity());
		assertFalse(main.isFinishing());
		// Request code 3 cancelled finishes the main activity.
		shadowOf(main).callOnActivityResult(3, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());

		controller.pause().resume();
		assertEquals(2, DOCMUtil.AppState_);
		controller.pause().stop().destroy();
		assertEquals(0, DOCMUtil.AppState_);
		// Once the main activity is destroyed and the proxy is Unity's current activity, no
		// Billing is handed out.
		UnityPlayer.currentActivity = TestApp.startProxy();
		assertNull(DOCMUtil.getBilling());
	}
}
