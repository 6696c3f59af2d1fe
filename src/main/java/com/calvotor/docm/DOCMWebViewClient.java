/*
 * Keeps navigation inside the WebView only for allowed hosts and sends every other host to an
 * external app. Failed loads are replaced with a bundled error page. DOCMWebView.createWebView
 * installs this client for its normal view type.
 */
package com.calvotor.docm;

import java.util.Locale;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class DOCMWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 'return true' means the host application handles the url
        // 'return false' means the current WebView handles the url
        // 許可ドメインじゃない場合は別アプリで開く
    	
    	final Uri uri = Uri.parse(url);
    	String host = uri.getHost();
    	// Hosts are lower-cased with Locale.US so matching ignores case under any device locale; a
    	// URL with no host stays in the WebView.
    	boolean result = false;
    	if (host != null) {
    		host = host.toLowerCase(Locale.US);
    	}
    	// A host that neither ends with the allowed suffix nor equals the one fixed host opens
    	// externally, and returning true keeps the WebView from loading it.
    	if (host != null && host.endsWith(".webgame.example") == false && host.equals("192.168.3.193") == false) {
    		// 許可ドメイン以外の場合
    		final Activity activity = UnityPlayer.currentActivity;
    		DOCMWebView.openUri(activity, url);
    		result = true;
        } else {
        	result = super.shouldOverrideUrlLoading(view, url);
        }
        return result;
    }
    
    // エラー処理時のHTMLを定義
    static final String ErrorPage =
    		"<html>" +
    		"<head><meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></head>" +
    		"<body style=\"margin: 0px 0px 0px 30px;\">" +
    		"<img src=\"./error_umako.png\">" +
    		"<h2>ページが見つかりませんでした</h2>" +
    		"<li>端末を圏内で使用していてデータ接続がアクティブであることを確認してみてください。</li>" +
    		"<li>確認できたら、再度お試しください。</li>" +
    		"</body>" +
    		"</html>";
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	// The asset base URL lets the page's relative image path resolve inside the app's assets
    	// folder.
    	view.loadDataWithBaseURL(
    			"file:///android_asset/",
    			ErrorPage,
    			"text/html",
    			"UTF-8",null);
    }
	
	// 読み込み完了
	@Override
	public void onPageFinished(WebView view, String url) {
		// Empties the in-memory cache after every finished page and keeps disk files.
		view.clearCache(false);
		view.destroyDrawingCache();
	}
}
