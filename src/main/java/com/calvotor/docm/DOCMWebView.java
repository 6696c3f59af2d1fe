/*
 * Builds and manages one embedded WebView overlay for a Unity game, placed into the layout
 * returned by DOCMPlayerProxyActivity.getCurrentLayout(). Calls from the game are posted to the UI
 * thread with runOnUiThread. open builds a container FrameLayout holding the WebView, a centred
 * progress bar and, in the variant that takes a game object name, a close button; later open calls
 * go to reload on the existing view instead. The fields frameLayout_, webView_, progress_ and
 * closeButton_ are shared by open, reload, setVisible and close, so setVisible and the margin
 * reload need an earlier open. close nulls the view fields so the next open builds a new view.
 * Page script reaches the game through a JavaScriptInterface registered as "Native", which
 * forwards each call to UnitySendMessage on the stored object name.
 */
package com.calvotor.docm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.io.InputStream;

public class DOCMWebView {
	/**
	 * Selects which WebViewClient createWebView installs; WebViewType_Dialog falls to the default
	 * branch, so a view of that type gets no client from it.
	 */
	public static final int WebViewType_InfoWeb = 0;
	public static final int WebViewType_Normal = 1;
	public static final int WebViewType_Dialog = 2;
	
	private FrameLayout frameLayout_ = null;
	private WebView webView_ = null;
	private ProgressBar progress_ = null;
	private ImageButton closeButton_ = null;
	/**
	 * Unity object that receives UnitySendMessage callbacks; only the named open and reload set
	 * it, and while it is null close sends no onCloseDone.
	 */
	private String gameObjectName_ = null;
	
	/**
	 * Each annotated method can be called from page script as Native.<method>(id) and passes the
	 * id string unchanged to the method of the same name on gameObjectName_; the no-argument
	 * constructor leaves that name null.
	 */
	static class JavaScriptInterface {
		private String gameObjectName_;
		public JavaScriptInterface(final String gameObjectName) {
			gameObjectName_ = gameObjectName;
		}
		public JavaScriptInterface() {
		}
		@JavascriptInterface
		public void OnClickReplay(final String raceID) {
			UnityPlayer.UnitySendMessage(gameObjectName_, "OnClickReplay", raceID);
		}
		@JavascriptInterface
		public void OnClickVSDATAReplay(final String raceID) {
			UnityPlayer.UnitySendMessage(gameObjectName_, "OnClickVSDATAReplay", raceID);
		}
		@JavascriptInterface
		public void OnClickUserInfo(final String userID) {
			UnityPlayer.UnitySendMessage(gameObjectName_, "OnClickUserInfo", userID);
		}
		@JavascriptInterface
		public void OnClickClubInfo(final String clubID) {
			UnityPlayer.UnitySendMessage(gameObjectName_, "OnClickClubInfo", clubID);
		}
		@JavascriptInterface
		public void OnClickMasterRace(final String raceID) {
			UnityPlayer.UnitySendMessage(gameObjectName_, "OnClickMasterRace", raceID);
		}
	}
	
	/**
	 * Reuses the existing view: it resizes the container with the new margins, stops any page
	 * still loading, then loads uri. It reads frameLayout_ and webView_ without a null check, so
	 * an earlier open must have built them.
	 */
	public void reload(final String uri, final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin) {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frameLayout_.setLayoutParams(createWebViewLayoutParam(leftMargin, topMargin, rightMargin, bottomMargin));
				webView_.stopLoading();
				webView_.loadUrl(uri);
			}
		});
	}
	
	/**
	 * The name is stored before posting, so later onClose and onCloseDone messages go to the new
	 * object; a new bridge bound to that name is added under "Native" before loadUrl so the new
	 * page can see it.
	 */
	public void reload(final String gameObjectName, final String uri) {
		gameObjectName_ = gameObjectName;
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView_.stopLoading();
				webView_.addJavascriptInterface(new JavaScriptInterface(gameObjectName), "Native");
				webView_.loadUrl(uri);
			}
		});
	}
	
	/**
	 * Centres the bar by hand: half the spare width and height, offset by the web view's own left
	 * and top. Example: a 1000x600 view at (0,0) with a 100x100 bar gives margins of 450 and 250.
	 * This replaces the CENTER gravity set in open with NO_GRAVITY plus explicit margins.
	 */
	private void setProgressLayout(WebView webView, ProgressBar progress) {
		int left = (int)((webView.getWidth() - progress.getWidth())*0.5F);
		int top = (int)((webView.getHeight() - progress.getHeight())*0.5F);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
		param.setMargins(webView.getLeft()+left, webView.getTop()+top, 0, 0);
		progress.setLayoutParams(param);
	}
	
	/**
	 * The container fills its parent minus the four margins, which are applied as pixel values
	 * exactly as passed.
	 */
	private FrameLayout.LayoutParams createWebViewLayoutParam(final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin) {
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		param.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		return param;
	}
	
	/**
	 * infoWeb picks DOCMInfoWebViewClient instead of DOCMWebViewClient. This variant adds no
	 * JavaScript bridge and no close button; only a non-infoWeb view also gets the default initial
	 * scale and the touch focus listener.
	 */
	public void open(String uri, final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin, final boolean infoWeb) {
		if (webView_ != null) {
			reload(uri, leftMargin, topMargin, rightMargin, bottomMargin);
		} else {
			final String strUri = uri;
			final Activity activity = UnityPlayer.currentActivity;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An earlier open whose view was made after this call was posted gets a reload.
					if (webView_ != null) {
						reload(strUri, leftMargin, topMargin, rightMargin, bottomMargin);
						return;
					}
					final DisplayMetrics metrics = new DisplayMetrics();
					final Display display = activity.getWindowManager().getDefaultDisplay();
					display.getMetrics(metrics);
					FrameLayout frameLayout = DOCMPlayerProxyActivity.getCurrentLayout();
					
					// コンテキスト
					Context context = activity.getApplicationContext();
					// The WebView is created with the Activity, while the container and progress
					// bar use the application context.
					frameLayout_ = createFrameLayout(context);
					int webViewtype = (infoWeb)? WebViewType_InfoWeb: WebViewType_Normal;
					webView_ = createWebView(activity, webViewtype); 
					progress_ = createProgress(context);
					
					setWebChrome(webView_, progress_);
					
					// The caller's margins sit on the container; the web view fills it and the
					// progress bar centres inside that region.
					frameLayout.addView(frameLayout_, createWebViewLayoutParam(leftMargin, topMargin, rightMargin, bottomMargin));
					frameLayout_.addView(webView_, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
					frameLayout_.addView(progress_, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
					
					webView_.loadUrl(strUri);
					setWebViewSettings(webView_);
					// setInitialScale(0) leaves the starting zoom to the WebView's own default.
					if (infoWeb == false) {
						webView_.setInitialScale(0);
						setWebViewTouchListener(webView_);
					}
				}
			});
		}
	}
	
	/**
	 * Drives the bar from load progress: shown with the percentage while below 100, and hidden at
	 * 100 or whenever the web view is not VISIBLE, so a hidden overlay shows no spinner. The bar
	 * is re-centred on every update.
	 */
	private void setWebChrome(WebView webView, final ProgressBar progressBar) {
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				
				// プログレスバーの表示
				if (progressBar != null) {
					if (view.getVisibility() == WebView.VISIBLE) {
						if (newProgress >= 100) {
							progressBar.setVisibility(View.GONE);
						} else {
							progressBar.setVisibility(View.VISIBLE);
							progressBar.setProgress(newProgress);
						}
					} else {
						progressBar.setVisibility(View.GONE);
					}
					setProgressLayout(view, progressBar);
				}
			}
		});
	}
	
	/**
	 * Full-screen variant for a named game object: it always uses the normal client, registers the
	 * "Native" bridge and puts a close button in the top-right corner. That button only notifies
	 * the game.
	 */
	public void open(String gameObjectName, String uri) {
		if (webView_ != null) {
			reload(gameObjectName, uri);
		} else {
			gameObjectName_ = gameObjectName;
			final String strUri = uri;

			final Activity activity = UnityPlayer.currentActivity;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An earlier open whose view was made after this call was posted gets a reload.
					if (webView_ != null) {
						reload(gameObjectName_, strUri);
						return;
					}
					final DisplayMetrics metrics = new DisplayMetrics();
					final Display display = activity.getWindowManager().getDefaultDisplay();
					display.getMetrics(metrics);
					FrameLayout frameLayout = DOCMPlayerProxyActivity.getCurrentLayout();
					
					// コンテキスト
					Context context = activity.getApplicationContext();
					frameLayout_ = createFrameLayout(context);
					webView_ = createWebView(activity, WebViewType_Normal); 
					progress_ = createProgress(context);
					closeButton_ = createCloseButton(context);
					
					
					setWebChrome(webView_, progress_);
					
					// Added before the first loadUrl so the first page can already call the
					// bridge.
					webView_.addJavascriptInterface(new JavaScriptInterface(gameObjectName_), "Native");
					
					frameLayout.addView(frameLayout_, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
					frameLayout_.addView(webView_, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
					frameLayout_.addView(progress_, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
					
					// Example: at density 2.0 the button is 100 px square; the int cast drops any
					// fraction.
					int ButtonSizeInPixel = (int)(50*metrics.density);	// 横幅50dp
					closeButton_.setMaxWidth(ButtonSizeInPixel);
					closeButton_.setMaxHeight(ButtonSizeInPixel);
					frameLayout_.addView(closeButton_, new FrameLayout.LayoutParams(ButtonSizeInPixel, ButtonSizeInPixel, Gravity.TOP | Gravity.RIGHT));

					closeButton_.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Only sends onClose to the game; the view stays up until
									// close or setVisible(false) is called.
									UnityPlayer.UnitySendMessage(gameObjectName_, "onClose", "");
								}
							});
						}
					});
					
					webView_.loadUrl(strUri);
					setWebViewSettings(webView_);
				}
			});
		}
	}
	
	/**
	 * Returns true at once, before the posted change has run, so the result says nothing about
	 * success. Hiding also hides the progress bar, showing gives the web view focus, and the close
	 * button is changed only when one exists.
	 */
	public boolean setVisible(final boolean visible) {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (visible) {
					if (closeButton_ != null) {
						closeButton_.setVisibility(View.VISIBLE);
					}
					frameLayout_.setVisibility(View.VISIBLE);
					webView_.setVisibility(View.VISIBLE);
					webView_.requestFocus();
				} else {
					if (closeButton_ != null) {
						closeButton_.setVisibility(View.GONE);
					}
					progress_.setVisibility(View.GONE);
					webView_.setVisibility(View.GONE);
					frameLayout_.setVisibility(View.GONE);
				}
			}
		});
		return true;
	}
	
	/**
	 * Runs on the UI thread: it stops loading, detaches and destroys the WebView, then removes the
	 * container from the game layout. progress_ and closeButton_ stay inside the detached
	 * container until the next open replaces them.
	 */
	public void close() {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FrameLayout frameLayout = DOCMPlayerProxyActivity.getCurrentLayout();
				if (webView_ != null) {
					webView_.stopLoading();
					frameLayout_.removeView(webView_);
					cleanWebView(webView_);
					webView_ = null;
				}
				if (frameLayout_ != null) {
					frameLayout.removeView(frameLayout_);
					frameLayout_ = null;
				}
				// Sent once the view is gone, so a game that opens again on it gets a new view.
				if (gameObjectName_ != null) {
					UnityPlayer.UnitySendMessage(gameObjectName_, "onCloseDone", "");
				}
			}
		});
	}
	
	/**
	 * The container gets a fixed view id and skips its own drawing, since only its children draw;
	 * it is focusable in touch mode so it can hold focus.
	 */
	static public FrameLayout createFrameLayout(Context context) {
		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.setId(0x70060011);
		frameLayout.setDrawingCacheEnabled(false);
		frameLayout.setWillNotDraw(true);
		frameLayout.setFocusable(true);
		frameLayout.setFocusableInTouchMode(true);
		return frameLayout;
	}
	
	/**
	 * Long presses are consumed by returning true, so the WebView's own long-press handling does
	 * not start. clearCache(false) empties the in-memory cache and keeps disk files.
	 */
	static public WebView createWebView(Context context, final int type) {
		WebView view = new WebView(context);
		view.setId(0x70060012);
		switch (type) {
		case WebViewType_InfoWeb:
			view.setWebViewClient(new DOCMInfoWebViewClient());
			break;
			
		case WebViewType_Normal:
			view.setWebViewClient(new DOCMWebViewClient());
			break;
			
		default:
			break;
		}
		view.setVerticalScrollbarOverlay(true);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				return true;
			}
		});
		view.clearCache(false);
		view.destroyDrawingCache();
		return view;
	}

	/**
	 * Zoom is turned off and JavaScript turned on; page script needs JavaScript to call the
	 * "Native" bridge.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	static public void setWebViewSettings(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
	}

	/**
	 * A listener is attached only below API 14: it takes focus and refocuses the view on each
	 * touch down or up. It returns false so the WebView still handles the touch; on newer systems
	 * the method does nothing.
	 */
	static public void setWebViewTouchListener(WebView webView) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webView.requestFocus(View.FOCUS_DOWN);
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * The view is removed from its parent first, as close and DOCMWebViewActivity.onDestroy do.
	 * The clients are detached before destroy so no callback reaches a destroyed view. The shared
	 * CookieManager then clears expired and session cookies for the whole app, and a garbage
	 * collection is requested.
	 */
	static public void cleanWebView(WebView webView) {
		webView.clearCache(false);
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.removeAllViews();
		webView.destroyDrawingCache();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Android 4.3以前
			webView.freeMemory();
		}
		webView.destroy();
		
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeExpiredCookie(); // 期限切れのクッキーを削除する
		cookieManager.removeSessionCookie(); // セッションクッキーを削除する
					
		java.lang.System.gc();
	}
	
	/**
	 * Stays hidden until onProgressChanged reports a value below 100; a max of 100 matches the
	 * WebView progress range of 0 to 100.
	 */
	static public ProgressBar createProgress(Context context) {
		ProgressBar pro = new ProgressBar(context);
		pro.setId(0x70060013);
		pro.setMax(100);
		pro.setVisibility(View.GONE);
		return pro;
	}
	
	/**
	 * Loads closeIcon.png from the app assets; any failure is swallowed, leaving a plain button
	 * with the default style and no image.
	 */
	static public ImageButton createCloseButton(Context context) {
		ImageButton button = new ImageButton(context, null, android.R.style.Widget_Button);
		button.setId(0x70060014);
		try {
			InputStream is = context.getAssets().open("closeIcon.png");
			Drawable image = Drawable.createFromStream(is, null);
			is.close();
			button.setImageDrawable(image);
			button.setBackgroundColor(Color.TRANSPARENT);
			image.setCallback(null);
		}catch(Exception e) {
		}
		return button;
	}
    
	/**
	 * Hands the URI to whatever app handles ACTION_VIEW; startActivity throws if no app does.
	 * Callers pass an Activity, so no new-task flag is added.
	 */
	static public void openUri(Context context, String uriString) {
		Uri uri = Uri.parse(uriString);
		Intent openPage = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(openPage);
	}
}
