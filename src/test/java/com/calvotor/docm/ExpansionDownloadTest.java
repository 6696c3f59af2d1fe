/*
 * Tests the expansion file paths that start from the proxy's download offer. The release path runs
 * ExpansionDownloaderActivity bound to the real ExpansionDownloaderService, which fails here as
 * unlicensed, and checks retry, the alarm that restarts the service, and exit. The debug path,
 * chosen by the proxy's isDebug_, runs ExpansionDummyDownloaderActivity against a local HttpServer
 * with basic auth, whose URL and credentials are passed in through docm.* system properties, and
 * checks the saved OBB. Further tests pin the OBB file name and the screen's text and buttons for
 * every downloader state.
 */
package com.calvotor.docm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Release and debug expansion file downloads. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadTest {
	private final Application app = (Application) TestApp.context();
	/**
	 * 5000 bytes that serve fills with i modulo 256, so the saved file can be compared byte for
	 * byte.
	 */
	private final byte[] served = new byte[5000];
	/**
	 * A thread-safe list, because the server thread appends to it while the test thread reads it.
	 */
	private final List<String> fileHeaders = new CopyOnWriteArrayList<String>();
	private HttpServer server;

	@Before
	public void noObb() {
		// Each test starts with no OBB, so the proxy offers the download.
		TestApp.obb().delete();
	}

	@After
	public void stopServer() {
		// Stops the server and clears the properties so the next test's downloader cannot reach
		// this server.
		if (server != null) server.stop(0);
		System.clearProperty("docm.path");
		System.clearProperty("docm.user");
		System.clearProperty("docm.pass");
	}

	/** Starts the app with the OBB missing, answers OK on the download offer, returns the proxy. */
	private static DOCMPlayerProxyActivity proxyAfterOk(boolean checkPackage) {
		DOCMPlayerProxyActivity proxy = TestApp.startProxy();
		// What onCreate sets for the check package, which this sandbox's app package is not.
		proxy.isDebug_ = checkPackage;
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the work posted by the click start the downloader.
		TestApp.idle();
		return proxy;
	}

	private static Intent downloader(DOCMPlayerProxyActivity proxy) {
		// Cleared so later getNextStartedActivity calls see only what the proxy starts after the
		// result.
		Intent download = shadowOf(proxy).getNextStartedActivityForResult().intent;
		shadowOf(proxy).clearNextStartedActivities();
		return download;
	}

	private static View view(Activity a, String id) {
		// Ids are looked up by name through Resources because they come from the package at run
		// time.
		return a.findViewById(Resources.getIdResource(a, id));
	}

	private static String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	private static boolean shown(Activity a, String id) {
		return view(a, id).getVisibility() == View.VISIBLE;
	}

	/** A server on this machine that asks for basic auth and serves the OBB bytes. */
	private void serve() throws Exception {
		// The values repeat from 0 to 255; for example, byte 300 holds 44.
		for (int i = 0; i < served.length; i++) served[i] = (byte) i;
		// Port 0 asks for any free port, which is read back below to build docm.path.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/obb", exchange -> {
			// Runs only for requests that passed authentication, so a refused login records no
			// header.
			fileHeaders.add(exchange.getRequestHeaders().getFirst("file"));
			exchange.sendResponseHeaders(200, served.length);
			exchange.getResponseBody().write(served);
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator("obb") {
			@Override
			public boolean checkCredentials(String user, String pass) {
				// The downloader must send these same credentials, read from docm.user and
				// docm.pass.
				return user.equals("derby") && pass.equals("s3cret");
			}
		});
		server.start();
		System.setProperty("docm.path", "http://127.0.0.1:" + server.getAddress().getPort() + "/obb");
		System.setProperty("docm.user", "derby");
		System.setProperty("docm.pass", "s3cret");
	}

	/** Runs the debug downloader until it finishes. */
	private static Activity runDummy(Intent intent) throws Exception {
		Activity a = Robolectric.buildActivity(ExpansionDummyDownloaderActivity.class, intent).setup().get();
		// waitFor idles the looper until the activity has finished itself.
		TestApp.waitFor(a::isFinishing);
		return a;
	}

	@Test
	public void releaseDownloadIsRefusedRetriedByAlarmAndExitEnds() {
		// false selects the release downloader.
		DOCMPlayerProxyActivity proxy = proxyAfterOk(false);
		Intent download = downloader(proxy);
		assertEquals(ExpansionDownloaderActivity.class.getName(), download.getComponent().getClassName());
		ActivityController<ExpansionDownloaderActivity> controller =
			Robolectric.buildActivity(ExpansionDownloaderActivity.class, download).create();
		// The host starts the service the screen asked for and binds the screen to it.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ExpansionDownloaderService.class.getName(), start.getComponent().getClassName());
		ExpansionDownloaderService service = Robolectric.buildService(ExpansionDownloaderService.class, start)
			.create().startCommand(0, 1).get();
		// Gives the screen's bindService this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(start.getComponent(), service.onBind(start));
		ExpansionDownloaderActivity screen = controller.start().resume().visible().get();
		TestApp.idle();
		// The service ends in the unlicensed failure, after which the button offers retry and exit
		// is shown.
		assertEquals(TestApp.string("state_failed_unlicensed"), text(screen, "statusText"));
		assertEquals(TestApp.string("button_retry"), text(screen, "pauseButton"));
		assertTrue(shown(screen, "exitButton"));

		// Retry switches the button to pause at once, then back to retry once idling lets the
		// service fail again.
		view(screen, "pauseButton").performClick();
		assertEquals(TestApp.string("text_button_pause"), text(screen, "pauseButton"));
		TestApp.idle();
		assertEquals(TestApp.string("button_retry"), text(screen, "pauseButton"));

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// The failed service left an alarm, and firing it starts the service anew.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		TestApp.idle();
		start = shadowOf(app).getNextStartedService();
		assertEquals(ExpansionDownloaderService.class.getName(), start.getComponent().getClassName());

		view(screen, "exitButton").performClick();
		assertTrue(screen.isFinishing());
		// Exit ends the screen with cancelled, and the proxy then starts nothing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		shadowOf(proxy).receiveResult(download, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(proxy).getNextStartedActivity());
	}

	@Test
	public void debugDownloadSavesTheObbAndStartsUnity() throws Exception {
		serve();
		// true selects the debug downloader.
		DOCMPlayerProxyActivity proxy = proxyAfterOk(true);
		Intent download = downloader(proxy);
		assertEquals(ExpansionDummyDownloaderActivity.class.getName(), download.getComponent().getClassName());
		Activity screen = runDummy(download);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Shows the received bytes over a total of 1, here 5000/1.
		assertEquals(served.length + "/1", text(screen, "progressAsFraction"));
		// The name is main.<versionCode>.<package>.obb under Android/obb/<package>, with version
		// 130 here.
		assertEquals(new File(Environment.getExternalStorageDirectory(),
			"Android/obb/com.calvotor.derbyoc/main.130.com.calvotor.derbyoc.obb"), TestApp.obb());
		assertArrayEquals(served, Files.readAllBytes(TestApp.obb().toPath()));
		// The downloader made one request and sent the OBB's file name in the file header.
		assertEquals(List.of("main.130.com.calvotor.derbyoc.obb"), fileHeaders);
		shadowOf(proxy).receiveResult(download, Activity.RESULT_OK, null);
		assertEquals(DOCMPlayerActivity.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void debugDownloadThatGetsNoFileEndsWith2() throws Exception {
		serve();
		Intent intent = new Intent().putExtra("ACTIVITY_NAME", DOCMPlayerProxyActivity.class.getName());
		// The authenticator refuses the wrong password, so the handler never runs and the
		// downloader ends with 2.
		System.setProperty("docm.pass", "wrong");
		assertEquals(2, shadowOf(runDummy(intent)).getResultCode());
		assertTrue(fileHeaders.isEmpty());
		// With the server gone the connection fails, which also ends with 2 and leaves no file.
		server.stop(0);
		server = null;
		System.setProperty("docm.pass", "s3cret");
		assertEquals(2, shadowOf(runDummy(intent)).getResultCode());
		assertFalse(TestApp.obb().exists());
	}

	@Test
	public void obbNameFollowsVersionCodeAndPackage() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.calvotor.derbyoc");
		dir.mkdirs();
		new File(dir, "main.129.com.calvotor.derbyoc.obb").createNewFile();
		new File(dir, "patch.130.com.calvotor.derbyoc.obb").createNewFile();
		// Neither an older main version nor a patch file counts; only main.130 does.
		assertFalse(SystemInfo.expansionFilesDelivered(TestApp.context()));
		new File(dir, "main.130.com.calvotor.derbyoc.obb").createNewFile();
		assertTrue(SystemInfo.expansionFilesDelivered(TestApp.context()));
		// With the file there the release downloader has nothing to do and ends at once with 2.
		Intent intent = new Intent().putExtra("ACTIVITY_NAME", DOCMPlayerProxyActivity.class.getName());
		Activity screen = Robolectric.buildActivity(ExpansionDownloaderActivity.class, intent).create().get();
		// The screen finishes during create.
		assertTrue(screen.isFinishing());
		assertEquals(2, shadowOf(screen).getResultCode());
	}

	@Test
	public void screenShowsEachDownloaderState() {
		Intent intent = new Intent().putExtra("ACTIVITY_NAME", DOCMPlayerProxyActivity.class.getName());
		// Only created, not bound, so states are fed directly into onDownloadStateChanged.
		ExpansionDownloaderActivity screen = Robolectric.buildActivity(ExpansionDownloaderActivity.class, intent).create().get();
		// state, its text, the button's label, exit shown, cellular prompt shown
		Object[][] rows = {
			{IDownloaderClient.STATE_IDLE, "state_idle", "text_button_pause", false, false},
			{IDownloaderClient.STATE_FETCHING_URL, "state_fetching_url", "text_button_pause", false, false},
			{IDownloaderClient.STATE_CONNECTING, "state_connecting", "text_button_pause", false, false},
			{IDownloaderClient.STATE_DOWNLOADING, "state_downloading", "text_button_pause", false, false},
			{IDownloaderClient.STATE_PAUSED_BY_REQUEST, "state_paused_by_request", "text_button_resume", false, false},
			{IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION, "state_paused_wifi_unavailable", "text_button_resume", false, true},
			{IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, "state_paused_wifi_disabled", "text_button_resume", false, true},
			{IDownloaderClient.STATE_PAUSED_ROAMING, "state_paused_roaming", "text_button_resume", false, false},
			{IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE, "state_paused_sdcard_unavailable", "text_button_resume", false, false},
			{IDownloaderClient.STATE_FAILED_UNLICENSED, "state_failed_unlicensed", "button_retry", true, false},
			{IDownloaderClient.STATE_FAILED_FETCHING_URL, "state_failed_fetching_url", "button_retry", true, false},
			{IDownloaderClient.STATE_FAILED_CANCELED, "state_failed_cancelled", "button_retry", true, false},
			{IDownloaderClient.STATE_FAILED, "state_failed", "button_retry", true, false},
			{0, "state_unknown", "text_button_resume", false, false},
		};
		for (Object[] row : rows) {
			screen.onDownloadStateChanged((Integer) row[0]);
			String state = (String) row[1];
			assertEquals(state, TestApp.string(state), text(screen, "statusText"));
			assertEquals(state, TestApp.string((String) row[2]), text(screen, "pauseButton"));
			assertEquals(state, row[3], shown(screen, "exitButton"));
			assertEquals(state, row[4], shown(screen, "approveCellular"));
			// The dashboard and the cellular prompt are never shown together.
			assertEquals(state, !(Boolean) row[4], shown(screen, "downloaderDashboard"));
		}
		// Completed finishes the screen with OK, which makes the proxy start Unity.
		screen.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
