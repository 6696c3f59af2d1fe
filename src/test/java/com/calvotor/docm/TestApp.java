/*
 * Plays the device's and Unity's parts for every test class, all through static methods on
 * Robolectric's application. launch() creates an empty main expansion file first, so the proxy
 * goes straight to the main activity. startProxy() leaves the file alone, so the app sees a first
 * start. waitFor() and idle() let main-looper callbacks run while background work finishes, and
 * unity() reads what was sent to Unity back from the "Unity" log tag.
 */
package com.calvotor.docm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.Helpers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The device's and Unity's part in the tests: starting the app as Android does, and what Unity was told. */
final class TestApp {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The main expansion file that the app looks for. */
	static File obb() {
		// The main (true) expansion file for version 130, placed in Helpers' save directory;
		// UtilTest shows 130 is the app's own version.
		return new File(Helpers.generateSaveFileName(context(), Helpers.getExpansionAPKFileName(context(), true, 130)));
	}

	/** Starts the launcher activity as Android does, with storage mounted and enough memory. */
	static DOCMPlayerProxyActivity startProxy() {
		// Storage must report mounted before the proxy's checks run in setup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		return Robolectric.buildActivity(DOCMPlayerProxyActivity.class, launcher).setup().get();
	}

	/** Starts the app with the expansion file present and returns the running main activity. */
	static DOCMPlayerActivity launch() throws Exception {
		// An empty file at the expected path is enough for SystemInfo.expansionFilesDelivered to
		// answer true.
		obb().getParentFile().mkdirs();
		obb().createNewFile();
		DOCMPlayerProxyActivity proxy = startProxy();
		Intent main = shadowOf(proxy).getNextStartedActivity();
		// Leaves the proxy's started-activity queue empty once the main intent has been taken.
		shadowOf(proxy).clearNextStartedActivities();
		DOCMPlayerActivity activity = Robolectric.buildActivity(DOCMPlayerActivity.class, main).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until work on other threads has made done true; fails after 10 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Allows 10000 ms. Each pass idles the main looper so posted callbacks run, then sleeps 10
		// ms so other threads can progress. The first check made after the deadline fails with
		// "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(10);
		}
	}

	/** The app's string of that name. */
	static String string(String name) {
		// Looks the id up by name through the app's Resources helper, then reads the string from
		// the context.
		return context().getString(Resources.getStringResource(context(), name));
	}

	/** The messages sent to Unity so far, oldest first, as "object.method(message)". */
	static List<String> unity() {
		List<String> sent = new ArrayList<String>();
		// A new list is built on each call, so a caller holds a snapshot. Because messages are
		// only added, an index taken earlier stays valid as an offset.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			sent.add(item.msg);
		}
		return sent;
	}
}
