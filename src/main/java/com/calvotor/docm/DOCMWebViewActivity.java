/*
 * Shows a page in its own full-screen landscape activity, started with the extras NAME, URL and an
 * optional JSINTERFACE, and reports back through its activity result. onCreate builds the same
 * container, WebView, progress bar and close button as DOCMWebView using its static helpers. When
 * JSINTERFACE is true, it exposes a "Native" object whose SendCookie stores a string from the
 * page. The close button and the back key both call close, which returns RESULT_OK with NAME and,
 * if the page sent one, COOKIE. onDestroy then stops and destroys the WebView.
 */
package com.calvotor.docm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class DOCMWebViewActivity extends Activity {
	private String gameObjectName_;
	private String uri_;
	private FrameLayout frameLayout_;
	private WebView webView_;
	private ProgressBar progress_;
	private ImageButton closeButton_ = null;
	static class JavaScriptInterface {
		/**
		 * Written on the JavaScript bridge thread and read by close on the UI thread; it stays
		 * null until the page calls SendCookie, and each call overwrites the last value.
		 */
		public String cookie_ = null;
		public JavaScriptInterface() {
		}
		
		@JavascriptInterface
		public void SendCookie(String cookie) {
			this.cookie_ = cookie;
		}
	}
	/**
	 * Null unless JSINTERFACE was true, which is how close decides whether to look for a cookie.
	 */
	private JavaScriptInterface jsInterface_ = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 各種設定
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);			// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);	// 横画面
		Window window = getWindow();									// 全画面モード設定
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// パラメータ受け取り
		Bundle bundle = getIntent().getExtras();		
		// These defaults apply only when the intent has no extras; if extras exist but a key is
		// missing, getString returns null instead.
		gameObjectName_ = "";
		uri_ = "";
		boolean jsInterface = false;
		
		if (bundle != null) {
			gameObjectName_ = bundle.getString("NAME");
			uri_ = bundle.getString("URL");
			jsInterface = bundle.getBoolean("JSINTERFACE", false);
		}
		
		Context context = getApplicationContext();
		frameLayout_ = DOCMWebView.createFrameLayout(context);
		
		final DisplayMetrics metrics = new DisplayMetrics();
		final Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		
		webView_ = DOCMWebView.createWebView(DOCMWebViewActivity.this, DOCMWebView.WebViewType_Normal); 
		progress_ = DOCMWebView.createProgress(context);
		closeButton_ = DOCMWebView.createCloseButton(context);
		// Unlike the client in DOCMWebView, this one ignores the view's visibility and leaves the
		// bar at its CENTER gravity.
		webView_.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				
				// プログレスバーの表示
				if (progress_ != null) {
					if (progress >= 100) {
						progress_.setVisibility(View.GONE);
					} else {
						progress_.setVisibility(View.VISIBLE);
						progress_.setProgress(progress);
					}
				}
			}
		});
		
		if(jsInterface == true) {
			jsInterface_ = new JavaScriptInterface();
			webView_.addJavascriptInterface(jsInterface_, "Native");	// クッキー情報を取得するためのインタフェース
		}
		
		frameLayout_.addView(webView_, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
		
		FrameLayout.LayoutParams progressParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		progressParam.gravity = Gravity.CENTER;
		frameLayout_.addView(progress_, progressParam);

		int ButtonSizeInPixel = (int)(50*metrics.density);	// 横幅50dp
		FrameLayout.LayoutParams buttonlayoutParams = new FrameLayout.LayoutParams(ButtonSizeInPixel, ButtonSizeInPixel, Gravity.TOP | Gravity.RIGHT);
		closeButton_.setMaxWidth(ButtonSizeInPixel);
		closeButton_.setMaxHeight(ButtonSizeInPixel);
		frameLayout_.addView(closeButton_, buttonlayoutParams);

		closeButton_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		webView_.loadUrl(uri_);
		DOCMWebView.setWebViewSettings(webView_);
		setContentView(frameLayout_);
	}
	
	/**
	 * setResult comes before finish so the caller receives NAME and, when present, COOKIE.
	 */
	private void close() {
		// 閉じる	
		Intent result = new Intent();
		result.putExtra("NAME", gameObjectName_);
		if(jsInterface_ != null && jsInterface_.cookie_ != null) {
			result.putExtra("COOKIE", jsInterface_.cookie_);
		}
		setResult(RESULT_OK, result);
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check makes teardown run only once; jsInterface_ is dropped together with the
		// view.
		if (webView_ != null) {
			jsInterface_ = null;
			webView_.stopLoading();
			frameLayout_.removeView(webView_);
			DOCMWebView.cleanWebView(webView_);
			webView_ = null;
		}
	}

    // 戻るキーで閉じる
    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        // Acts only on key release; the event still goes to super, so the default back handling
        // also runs after close has set the result.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
    		close();
        }
        return super.dispatchKeyEvent(event);
    }
}
