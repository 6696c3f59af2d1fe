/*
 * Runs a first start under Robolectric and prints each step instead of asserting. No expansion
 * file is created, so the proxy shows a dialog; pressing its negative button starts a downloader
 * for a result. That result is faked as RESULT_OK, and the main activity is built from the intent
 * the proxy starts next. The messages sent to Unity are printed last.
 */
package com.calvotor.docm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as Android does and prints what it did (README: "Start the app").
 * The device's part only: storage mounted, enough memory, no expansion file yet.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		DOCMPlayerProxyActivity proxy = TestApp.startProxy();
		// "nothing" is printed when the proxy started no activity straight away.
		print("started", shadowOf(proxy).getNextStartedActivity());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		System.out.println("dialog: " + shadowOf(dialog).getMessage());
		System.out.println("press: " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// The negative button is the one that leads to the download started for a result below.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		Intent download = shadowOf(proxy).getNextStartedActivityForResult().intent;
		print("started for result", download);
		System.out.println("the downloader ends with RESULT_OK");
		// The downloader's RESULT_OK, sent without data, is what makes the proxy start the main
		// activity.
		shadowOf(proxy).receiveResult(download, Activity.RESULT_OK, null);
		Intent main = shadowOf(proxy).getNextStartedActivity();
		print("started", main);
		Robolectric.buildActivity(DOCMPlayerActivity.class, main).setup();
		TestApp.idle();
		for (String message : TestApp.unity()) {
			System.out.println("to Unity: " + message);
		}
	}

	private static void print(String what, Intent intent) {
		System.out.println(what + ": " + (intent == null ? "nothing" : intent.getComponent().getShortClassName()));
	}
}
