/*
 * Drives the app's web view features the way Unity starts them, under Robolectric, and checks the
 * messages the app sends back to Unity, which TestApp.unity() collects in order. Each test
 * launches the main activity and calls told() once to drop the messages from launch. Screens
 * started for a result go through start(), which checks the request code and builds the activity,
 * and then end(), which hands its result back to the main activity. The embedded web view and the
 * dialog live inside the main activity's window, so their tests look the views up by id instead.
 */
package com.calvotor.docm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Cookie web view, Twitter PIN, embedded web view, web view dialog, started as Unity starts them. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private static final String URL = "https://www.webgame.example/page";
	/**
	 * How many entries of TestApp.unity() told() has already returned. told() relies on that list
	 * only growing: if it shrank below seen_, subList would throw.
	 */
	private int seen_ = 0;
	/**
	 * Intent of the activity the last start() built; end() passes it back with the result, so each
	 * start() must be matched by its end() before the next start().
	 */
	private Intent request_;

	/** What Unity was told since the last call. */
	private List<String> told() {
		List<String> sent = TestApp.unity();
		// Copied, because subList is only a view of the live list, which keeps growing as the app
		// reports.
		List<String> news = new ArrayList<String>(sent.subList(seen_, sent.size()));
		seen_ = sent.size();
		return news;
	}

	/** Builds the activity that the main activity started for result. */
	private <T extends Activity> T start(DOCMPlayerActivity main, int requestCode, Class<T> type) {
		// Takes the next activity the main activity started for a result off the shadow's queue;
		// if nothing was started it is null and the next line throws.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		request_ = started.intent;
		// setup() carries the new activity through create, start and resume, so its views exist
		// when the test looks them up.
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands the finished activity's result back to the main activity. */
	private void end(DOCMPlayerActivity main, Activity activity) {
		// The screen must already have called finish(); its result code and intent are read from
		// its shadow.
		assertTrue(activity.isFinishing());
		shadowOf(main).receiveResult(request_, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
	}

	/**
	 * Sends only the one action given, so a test can press back without releasing it; the screens
	 * here finish on ACTION_UP only.
	 */
	private static void back(Activity activity, int action) {
		activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void cookieWebViewSendsTheCookieAndClose() throws Exception {
		DOCMPlayerActivity main = TestApp.launch();
		// Drops what launch reported, so the assertions below see only this test's messages.
		told();
		DOCMUtil.openWebView("Check", URL);
		DOCMWebViewActivity web = start(main, 0, DOCMWebViewActivity.class);
		// The same ids name the web view (0x70060012) and its close button (0x70060014) in this
		// activity, in the embedded frame and in the dialog.
		WebView view = (WebView) web.findViewById(0x70060012);
		assertEquals(URL, shadowOf(view).getLastLoadedUrl());
		((DOCMWebViewActivity.JavaScriptInterface) shadowOf(view).getJavascriptInterface("Native")).SendCookie("sid=42");
		web.findViewById(0x70060014).performClick();
		end(main, web);
		// The cookie reaches Unity before the close, and both go to the object named by
		// openWebView's first argument.
		assertEquals(Arrays.asList("Check.handleCookie(sid=42)", "Check.onClose()"), told());

		DOCMUtil.openWebView("Check", URL);
		web = start(main, 0, DOCMWebViewActivity.class);
		// Back pressed but not released leaves the screen open; the release closes it and reports
		// onClose() with no cookie.
		back(web, KeyEvent.ACTION_DOWN);
		assertFalse(web.isFinishing());
		back(web, KeyEvent.ACTION_UP);
		end(main, web);
		assertEquals(Arrays.asList("Check.onClose()"), told());

		// The info web view uses request code 2, registers no Native interface, and its close asks
		// Boot to reopen the web view instead of sending onClose().
		DOCMUtil.openInfoWebViewAsActivity(URL);
		web = start(main, 2, DOCMWebViewActivity.class);
		assertNull(shadowOf((WebView) web.findViewById(0x70060012)).getJavascriptInterface("Native"));
		web.findViewById(0x70060014).performClick();
		end(main, web);
		assertEquals(Arrays.asList("Boot.reopenWebView()"), told());
	}

	@Test
	public void twitterScreenSendsThePin() throws Exception {
		DOCMPlayerActivity main = TestApp.launch();
		told();
		// All three rounds use request code 5: round 0 closes with OK, round 1 with Cancel, round
		// 2 with back.
		for (int i = 0; i < 3; i++) {
			DOCMUtil.openWebViewTwitter(URL);
			DOCMWebViewTwitter twitter = start(main, 5, DOCMWebViewTwitter.class);
			// The screen's views are found by position: the first child of the content view holds
			// a container with the web view (0), the PIN box (2) and the button row (3).
			ViewGroup top = (ViewGroup) ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0);
			WebView view = (WebView) ((ViewGroup) top.getChildAt(0)).getChildAt(0);
			assertEquals(URL, shadowOf(view).getLastLoadedUrl());
			EditText box = (EditText) top.getChildAt(2);
			ViewGroup buttons = (ViewGroup) top.getChildAt(3);
			Button cancel = (Button) buttons.getChildAt(0);
			Button ok = (Button) buttons.getChildAt(1);
			assertEquals("Cancel OK", cancel.getText() + " " + ok.getText());
			box.setText("1234567");
			if (i == 0) {
				ok.performClick();
			} else if (i == 1) {
				cancel.performClick();
			} else {
				back(twitter, KeyEvent.ACTION_UP);
			}
			end(main, twitter);
		}
		// Only OK passes the typed PIN; Cancel and back report OnDialog with an empty argument.
		assertEquals(Arrays.asList("ProfTwitterAnd.OnDialog(1234567)", "ProfTwitterAnd.OnDialog()", "ProfTwitterAnd.OnDialog()"), told());
	}

	@Test
	public void embeddedWebViewReachesUnityAndCloses() throws Exception {
		DOCMPlayerActivity main = TestApp.launch();
		told();
		// This web view is added into the main activity's own frame layout rather than opened as a
		// new activity.
		FrameLayout content = main.getFrameLayout();
		DOCMWebView web = new DOCMWebView();
		web.open("Race", URL);
		TestApp.idle();
		FrameLayout frame = (FrameLayout) content.findViewById(0x70060011);
		WebView view = (WebView) frame.findViewById(0x70060012);
		ProgressBar progress = (ProgressBar) frame.findViewById(0x70060013);
		ImageButton close = (ImageButton) frame.findViewById(0x70060014);
		assertNotNull(close.getDrawable());
		assertEquals(URL, shadowOf(view).getLastLoadedUrl());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		// Any progress below 100 shows the bar, and 100 hides it again.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.GONE, progress.getVisibility());
		DOCMWebView.JavaScriptInterface js = (DOCMWebView.JavaScriptInterface) shadowOf(view).getJavascriptInterface("Native");
		// Each JavaScript callback is reported as Race.<method>(<argument>), in call order.
		js.OnClickReplay("1");
		js.OnClickVSDATAReplay("2");
		js.OnClickUserInfo("3");
		js.OnClickClubInfo("4");
		js.OnClickMasterRace("5");
		close.performClick();
		TestApp.idle();

		// The close button reported onClose() but left the frame in place, so a second open reuses
		// the same WebView and only loads the new URL.
		web.open("Race", URL + "2");
		TestApp.idle();
		assertSame(view, content.findViewById(0x70060012));
		assertEquals(URL + "2", shadowOf(view).getLastLoadedUrl());
		// Hiding or showing sets the frame and the web view inside it alike.
		web.setVisible(false);
		TestApp.idle();
		assertEquals(View.GONE, frame.getVisibility());
		assertEquals(View.GONE, view.getVisibility());
		web.setVisible(true);
		TestApp.idle();
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertEquals(View.VISIBLE, view.getVisibility());
		// A later sibling now lies above the frame; gaining focus moves the frame back to the last
		// child, the top of the drawing order.
		content.addView(new View(main));
		DOCMPlayerProxyActivity.currentWebViewOnFocusChanged(true);
		assertSame(frame, content.getChildAt(content.getChildCount() - 1));
		// The game closes from its own thread and opens again once told onCloseDone.
		Thread game = new Thread(web::close);
		game.start();
		game.join();
		// join() only waits for the game thread; the removal finishes later, so the test polls
		// until onCloseDone() has been sent.
		TestApp.waitFor(() -> TestApp.unity().contains("Race.onCloseDone()"));
		// After close() the frame is gone and the WebView destroyed, unlike after the close
		// button.
		assertNull(content.findViewById(0x70060011));
		assertTrue(shadowOf(view).wasDestroyCalled());
		assertEquals(Arrays.asList("Race.OnClickReplay(1)", "Race.OnClickVSDATAReplay(2)", "Race.OnClickUserInfo(3)",
			"Race.OnClickClubInfo(4)", "Race.OnClickMasterRace(5)", "Race.onClose()", "Race.onCloseDone()"), told());
		// Once onCloseDone() has been told, opening again builds a new web view.
		web.open("Race", URL);
		TestApp.idle();
		assertNotNull(content.findViewById(0x70060012));
	}

	@Test
	public void marginWebViewsTakeTheirMarginsAndClient() throws Exception {
		DOCMPlayerActivity main = TestApp.launch();
		for (boolean infoWeb : new boolean[] {true, false}) {
			DOCMWebView web = new DOCMWebView();
			// Margins are given left, top, right, bottom, as the layout params read back below
			// show.
			web.open(URL, 10, 20, 30, 40, infoWeb);
			TestApp.idle();
			FrameLayout frame = (FrameLayout) main.getFrameLayout().findViewById(0x70060011);
			WebView view = (WebView) frame.findViewById(0x70060012);
			assertEquals(infoWeb ? DOCMInfoWebViewClient.class : DOCMWebViewClient.class, shadowOf(view).getWebViewClient().getClass());
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) frame.getLayoutParams();
			assertEquals("10 20 30 40", p.leftMargin + " " + p.topMargin + " " + p.rightMargin + " " + p.bottomMargin);
			// A second open keeps the same frame and changes its margins in place.
			web.open(URL + "2", 1, 2, 3, 4, infoWeb);
			TestApp.idle();
			p = (FrameLayout.LayoutParams) frame.getLayoutParams();
			assertEquals("1 2 3 4", p.leftMargin + " " + p.topMargin + " " + p.rightMargin + " " + p.bottomMargin);
			assertEquals(URL + "2", shadowOf(view).getLastLoadedUrl());
			web.close();
			TestApp.idle();
			assertNull(main.getFrameLayout().findViewById(0x70060011));
		}
	}

	@Test
	public void linksOutsideTheGameHostsOpenInAnotherAppAndErrorsShowTheErrorPage() throws Exception {
		DOCMPlayerActivity main = TestApp.launch();
		// Both web view types apply the same link and error handling.
		for (int type : new int[] {DOCMWebView.WebViewType_Normal, DOCMWebView.WebViewType_InfoWeb}) {
			WebView view = DOCMWebView.createWebView(main, type);
			WebViewClient client = shadowOf(view).getWebViewClient();
			// Pages of the game's host and of its subdomains stay in the web view whatever the
			// letter case, and so does about:blank.
			for (String url : new String[] {URL, "https://News.WebGame.Example/a", "about:blank"}) {
				assertFalse(url, client.shouldOverrideUrlLoading(view, url));
			}
			// None of the links kept in the web view started another app.
			assertNull(shadowOf(main).getNextStartedActivity());
			// Hosts that only look like the game's (no dot before webgame.example, or an extra
			// .com) are handed to another app as ACTION_VIEW intents carrying the URL.
			for (String url : new String[] {"https://www.example.com/", "https://notwebgame.example/", "https://www.webgame.example.com/"}) {
				assertTrue(url, client.shouldOverrideUrlLoading(view, url));
				Intent open = shadowOf(main).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, open.getAction());
				assertEquals(url, open.getDataString());
			}
			// A failed load is replaced by an HTML page whose base URL is the assets folder, so
			// its relative image path resolves to error_umako.png there.
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
			ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
			assertEquals("file:///android_asset/", page.baseUrl);
			assertTrue(page.data.contains("<img src=\"./error_umako.png\">"));
		}
		// Fails the test with an IOException if the error page's image is missing from the assets.
		main.getAssets().open("error_umako.png").close();
	}

	@Test
	public void dialogOkWaitsForAPageWithNoError() throws Exception {
		DOCMPlayerActivity main = TestApp.launch();
		told();
		for (int i = 0; i < 2; i++) {
			DOCMUtil.showDialogWebView("Notice", URL, "Info");
			TestApp.idle();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			WebView view = (WebView) dialog.findViewById(0x70060012);
			FrameLayout box = (FrameLayout) view.getParent();
			int w = main.getResources().getDisplayMetrics().widthPixels;
			int h = main.getResources().getDisplayMetrics().heightPixels;
			// The web view's box is at least 70% of the display each way, truncated: a 480 by 800
			// display gives 336 by 560.
			assertEquals((int) (w * 0.70f) + " " + (int) (h * 0.70f), box.getMinimumWidth() + " " + box.getMinimumHeight());
			assertEquals(URL, shadowOf(view).getLastLoadedUrl());
			// OK is the dialog's negative button and Back its positive one.
			Button ok = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			Button back = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals("OK Back", ok.getText() + " " + back.getText());
			// OK stays disabled until a page has finished loading.
			assertFalse(ok.isEnabled());
			WebViewClient client = shadowOf(view).getWebViewClient();
			if (i == 0) {
				client.onPageFinished(view, URL);
				assertTrue(ok.isEnabled());
				ok.performClick();
			} else {
				// An error before the page finishes keeps OK disabled, so only Back can close this
				// dialog.
				client.onReceivedError(view, WebViewClient.ERROR_TIMEOUT, "timeout", URL);
				client.onPageFinished(view, URL);
				assertFalse(ok.isEnabled());
				back.performClick();
			}
			TestApp.idle();
			assertFalse(dialog.isShowing());
		}
		Dialog shown = ShadowAlertDialog.getLatestDialog();
		// A null title or a null URL shows no dialog: the latest dialog is unchanged and nothing
		// is told.
		DOCMUtil.showDialogWebView(null, URL, "Info");
		DOCMUtil.showDialogWebView("Notice", null, "Info");
		TestApp.idle();
		assertSame(shown, ShadowAlertDialog.getLatestDialog());
		// OK reports OnDialogOK() and Back reports OnDialogReturn(), both to the object named by
		// the third argument.
		assertEquals(Arrays.asList("Info.OnDialogOK()", "Info.OnDialogReturn()"), told());
	}
}
