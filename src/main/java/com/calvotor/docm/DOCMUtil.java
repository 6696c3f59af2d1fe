/*
 * Java-side helper layer for a Unity game on Android, made of static methods that act on
 * UnityPlayer.currentActivity and send results back to Unity scripts through
 * UnityPlayer.UnitySendMessage. Most UI work (indicator, status bar, clipboard, dialogs) is posted
 * with runOnUiThread, so callers on Unity's thread return at once and the effect happens later.
 * Child activities are started with fixed request codes, and onActivityResult must be forwarded
 * here so it can route each code to its Unity object. Picked-image data travels through static
 * fields that are read-and-cleared, and four native methods come from the library loaded when the
 * class initializes.
 */
package com.calvotor.docm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.vending.expansion.downloader.Helpers;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FilenameFilter;

public class DOCMUtil {

	/**
	 * Implemented in the native library loaded by the static block below; calling one before that
	 * load succeeds is impossible, because a failed load aborts class initialization.
	 */
	public static native byte[] get(byte[] her);
    public static native String getpath();
    public static native String getuser();
    public static native String getpass();
		
	static {
		// Runs once, when the class is first used; if the library cannot be found,
		// UnsatisfiedLinkError is thrown and every later use of this class fails.
		System.loadLibrary( "docm" );
	}
	
	/**
	 * Image data handed over for Unity; the getters below return each value once and reset it, so
	 * a second read gives null or 0 until new data is stored.
	 */
	public static byte[] imageRawBytes_ = null;
	public static int imageWidth_ = 0;
	public static int imageHeight_ = 0;
	public static int imageRowBytes_ = 0;
	/**
	 * Holds one of the AppState_ constants; it starts as AppState_None (0).
	 */
	public static int AppState_ = 0;
	
	public final static int AppState_None = 0;
	public final static int AppState_Proxy = 1;
	public final static int AppState_Main = 2;
	
	/**
	 * Every local notification is posted and cancelled under this tag, so ids only need to be
	 * unique within it.
	 */
	private static final String LocalNotificationTag = "DOCMNotify";
	public static final String NativeMsgReceiverName = "NativeMsgReceiver";
	public static final String NativeMsgReceiverMethod = "OnClick";
	private static final String BootSceneName = "Boot";
    
    // ===========================================
    // public static : びるど等のバージョン取得
    // getAppVersion
    // ===========================================
    public static int getAppVersion(Context context, int default_ver) {
    	// Any failure, including a package the manager cannot find, falls through to return the
    	// caller's default_ver.
    	try {
        	String packageName = context.getPackageName();

			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
        	return info.versionCode;
		} catch (Exception e) {
			
		}
    	return default_ver;
    }		
	
	// ===========================================
	// public static : Billingを取得する
	// getBilling
	// ===========================================
	public static Billing getBilling() {
		Billing ret_billing = null;
		// Returns null when there is no current activity or when it is not a DOCMPlayerActivity,
		// because the failed cast is caught.
		if(UnityPlayer.currentActivity!=null) {
			try {
				DOCMPlayerActivity p = (DOCMPlayerActivity)UnityPlayer.currentActivity;
				ret_billing = p.getBilling();
			} catch(Exception e){
			} 
		}
		return ret_billing;
	}
	
	// ===========================================
	// MACアドレスの取得
	// getMacAdress
	// ===========================================
	public static String getMacAdress(Activity a) {
		String ret = "";
		try {
	         // WiFiのMACアドレスを取得
	         WifiManager wifiManager = (WifiManager)a.getSystemService(Context.WIFI_SERVICE);
	         WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	         // Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; a missing
	         // WifiManager or address throws and yields "" instead.
	         ret = wifiInfo.getMacAddress().replaceAll(":", "");
	     } catch (Exception e) {
	         ret = "";
	     }		
		
		return ret;		
	}
	
	public static String getMacAdress() {
		return getMacAdress(UnityPlayer.currentActivity);
	}
	
	// ----------------
	// GC
	// ----------------
	public static void gc() {
		System.gc();
	}
	
	// ------------------
	// VibrateするAPIが利用できるかを調べる
	// -------------------
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static boolean isSupportVibrationImpl11(Vibrator v) {
		return v.hasVibrator();
	}
	
	public static boolean isSupportVibration() {
		boolean ret = false;

		// Needs a current activity; the service lookup itself may return null, which is handled
		// below.
		Vibrator v = (Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        
		// hasVibrator exists only from API 11, so older devices treat the mere presence of the
		// vibrator service as support.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(v!=null) {
				ret = isSupportVibrationImpl11(v);
			}	
        } else {
			if(v!=null) {
				ret = true;
			}
        }
        
		return ret;
	}
	
	public static float getDensity() {
        Activity activity = UnityPlayer.currentActivity;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The logical density scale, for example 1.0 at the 160 dpi baseline and 2.0 at twice
		// that.
		return metrics.density;  
	}
	
	// ---------------
	// 処理中アイコンを表示する
	// ---------------
	public static void showIndicator() {
		FrameLayout layout = DOCMPlayerProxyActivity.getCurrentLayout();
		// This fixed id is what links showIndicator to stopIndicator; both must use the same value
		// to find the bar.
		View bar = layout.findViewById(0x70060015);
		if (bar == null) {			
			final Activity activity = UnityPlayer.currentActivity;
			final FrameLayout l = layout;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// A second call made before this runs also saw no bar; only one is added.
					if (l.findViewById(0x70060015) != null) {
						return;
					}
					ProgressBar b = new ProgressBar(activity.getApplicationContext());
					b.setId(0x70060015);
					b.setIndeterminate(true);		
					l.addView(b, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));					
				}
			});
			
		}
	}
	
	// ----------------
	// 処理中アイコンをけす
	// ----------------
	public static void stopIndicator() {
		FrameLayout layout = DOCMPlayerProxyActivity.getCurrentLayout();
		// The lookup happens on the caller's thread, so a bar whose add is still queued on the UI
		// thread is not found and stays shown.
		final View b = layout.findViewById(0x70060015); 
		if (b != null) {
			final Activity activity = UnityPlayer.currentActivity;
			final FrameLayout l = layout;			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					l.removeView(b);					
				}
			});			
		}
	}
	
	// ----------------
	// ステータスバーを表示する
	// ----------------
	public static void showStatusBar() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
            public void run() {
				Window w = activity.getWindow();
				WindowManager.LayoutParams params = w.getAttributes();
				// Clearing FLAG_FULLSCREEN brings the status bar back; the copied params only take
				// effect once passed to setAttributes.
				params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				w.setAttributes(params);
            }
		});
	}
	
	public static void hideStatusBar() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
            public void run() {
				Window w = activity.getWindow();
				WindowManager.LayoutParams params = w.getAttributes();
				// Setting FLAG_FULLSCREEN hides the status bar; hideStatusBar and showStatusBar
				// only toggle this one flag and leave others as they are.
				params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				w.setAttributes(params);				
            }
		});
	}
	
	// ---------------------
	// クリップボードに文字列をコピーする
	// ---------------------
	public static void pasteString(String str) {
		// Copies str to the clipboard: API 11 and later use android.content.ClipboardManager with
		// ClipData, older systems the text-only android.text.ClipboardManager.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pasteStringImpl11(str);
		} else {
			pasteStringImpl1(str);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void pasteStringImpl11(final String str) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
            public void run() {
				ClipboardManager c = (ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData.Item item = new ClipData.Item(str);
				String[] mimeTypes = new String[1];
				mimeTypes[0] = "text/plain";
				// The clip carries the label "data" and a single plain-text item.
				ClipData cd = new ClipData("data", mimeTypes,item);
				c.setPrimaryClip(cd);
            }
		});
	}
	
	private static void pasteStringImpl1(final String str) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
            public void run() {
				android.text.ClipboardManager c = (android.text.ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE);
				c.setText(str);	
            }
		});
	}
	
	// -------------------
	// faceook app でpostするintentを起動する
	// -------------------
	public static void sendToFacebook(String msg, String url) {
		Activity a = UnityPlayer.currentActivity;
		Intent i = new Intent(Intent.ACTION_SEND);
		
		i.setType("text/plain");
		// Only url is placed in the shared text; the intent is restricted to one app package, and
		// if that app is absent, startActivity throws and the exception is dropped.
		i.putExtra(Intent.EXTRA_TEXT, url);		
		i.setPackage("com.facebook.katana");
		try {
			a.startActivity(i);
		} catch(Exception e) {
			
		}
	}
	
	// ----------------------
	// メール起動を行う(ACTIONだけシェア)
	// ----------------------
	public static void openMail(String to, String title, String body) {
		Intent i = new Intent(Intent.ACTION_SEND);
		
		i.setType("plain/text");
		// EXTRA_EMAIL takes an array, so the single address is wrapped in one.
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		i.putExtra(Intent.EXTRA_SUBJECT, title);
		i.putExtra(Intent.EXTRA_TEXT, body);
		
		Activity a = UnityPlayer.currentActivity;
		a.startActivity(i);		 	
	}
	
	// ----------------------
	// 画像選択を行う
	// ----------------------
	public static void openPluginImagePicker(int id) {
		Activity a = UnityPlayer.currentActivity;
		
		Intent intent; 
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	intent = new Intent(a, OpenFileDialogActivity11.class);
        } else {
        	intent = new Intent(a, OpenFileDialogActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 1; the picker chosen depends on the API level.
        a.startActivityForResult(intent, 1);
	}

	// ----------------------
	// White Check Webview起動
	// ----------------------
	public static void openWebView(String objectName, String url) {
		Activity a = UnityPlayer.currentActivity;
		
		Intent webIntent = new Intent(a, DOCMWebViewActivity.class);	        	
		webIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		webIntent.putExtra("NAME", objectName);
		webIntent.putExtra("URL", url);
		webIntent.putExtra("JSINTERFACE", true);
		// Request code 0; onActivityResult reads NAME back from the result to pick which Unity
		// object gets handleCookie and onClose.
		a.startActivityForResult(webIntent, 0);	        
	}
	
	// ----------------------
	// Info Webview起動
	// ----------------------
	public static void openInfoWebViewAsActivity(String url) {
		Activity a = UnityPlayer.currentActivity;
		
		Intent webIntent = new Intent(a, DOCMWebViewActivity.class);	        	
		webIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		webIntent.putExtra("URL", url);
		webIntent.putExtra("JSINTERFACE", false);
		// Request code 2, without the JavaScript interface; onActivityResult answers it by asking
		// the Boot scene to reopen its web view, whatever the result.
		a.startActivityForResult(webIntent, 2);	        
	}	
	
	// ----------------------
	// Twitter Webview起動
	// ----------------------
	public static void openWebViewTwitter(String url) {
		Activity a = UnityPlayer.currentActivity;
		
		Intent webIntent = new Intent(a, DOCMWebViewTwitter.class);	        	
		webIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		webIntent.putExtra("URL", url);
		// Request code 5; the result's PIN extra is relayed in onActivityResult.
		a.startActivityForResult(webIntent, 5);	        
	}
	
	// ----------------------
	// オープンファイルダイアログで選択した画像のバイナリを返す
	// ----------------------
	public static byte[] getImageRawBytes() {
		byte[] ret = imageRawBytes_;
		imageRawBytes_ = null;
		return ret;
	}
	
	public static int getImageWidth() {
		int ret = imageWidth_;
		imageWidth_ = 0;
		return ret;
	}	
	
	public static int getImageHeight() {
		int ret = imageHeight_;
		imageHeight_ = 0;
		return ret;
	}
	
	public static int getImageRowBytes() {
		int ret = imageRowBytes_;
		imageRowBytes_ = 0;
		return ret;
	}	

	// ----------------------
	// startactivityで完了時に呼び出されるメソッド
	// -----------------------
	public static void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
		// Routes each request code used by the openers above; codes not listed, such as 1, are
		// ignored here.
		switch(requestCode) {
		case 0: // check finish
			{
				// Stays "WebView" unless an OK result arrives with extras, in which case the
				// returned NAME replaces it.
				String objectName = "WebView";
				if(resultCode ==Activity.RESULT_OK) {
					if(data!=null) {
						Bundle bundle = data.getExtras();
						if(bundle!=null) {
							objectName = bundle.getString("NAME");
							String code = bundle.getString("COOKIE");
							if(code!=null) {
								UnityPlayer.UnitySendMessage(objectName, "handleCookie", code);
							}
						}
					}
				}	
				// onClose is sent for every outcome, including cancel, and after handleCookie when
				// a cookie came back.
				UnityPlayer.UnitySendMessage(objectName,"onClose","");
			}
			break;
		case 2: // reshow check
			UnityPlayer.UnitySendMessage(BootSceneName, "reopenWebView","");
			break;
		case 3:
			// 途中でおわったらその場で終了する 
			if(resultCode == Activity.RESULT_CANCELED ) {
				// A cancelled request 3 finishes the activity passed in rather than notifying
				// Unity.
				a.finish();
			}else{
				// Any other result code maps to "NG"; for example RESULT_FIRST_USER (1) gives "NG"
				// and only RESULT_OK (-1) gives "OK".
				UnityPlayer.UnitySendMessage("BootLoad","OnFinish",(resultCode== Activity.RESULT_OK) ? "OK":"NG");				
			}
			break;
		case 5:
			{
				String StrRet = "";
				if(resultCode ==Activity.RESULT_OK) {
					if(data!=null) {
						Bundle bundle = data.getExtras();
						if(bundle!=null) {
							if(bundle.containsKey("PIN")) {
								StrRet = bundle.getString("PIN");
							}
						}
					}
				}
				// Sends the PIN, or "" when the result is not OK, the extras are missing or they
				// hold no PIN key.
				UnityPlayer.UnitySendMessage("ProfTwitterAnd","OnDialog",StrRet);
			}
			break;		
		default:break;
		}
	}
	
	public static void postImagePickResult(final String msg) {
		UnityPlayer.UnitySendMessage("ImagePicker", "handle", msg);
	}
	
	// ----------------
	// clear obb file キャッシュ
	// ----------------
	public static void clearOBBFiles(Context c) {
		// The save path comes from the expansion-file downloader's Helpers.
		String path = Helpers.getSaveFilePath(c);
		File root = new File(path);
		if(root.exists()) {
			if (!root.isDirectory()) {
				// A plain file at the save path is deleted outright.
				root.delete();
			} else {				
				// Only direct children ending in .obb are removed; listFiles returns null on an
				// I/O error, which the check below guards.
				File[] files = root.listFiles(new OBBFilenameFilter());
				if (null != files && 0 != files.length) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
			}
		}
	}
	
	static class OBBFilenameFilter implements FilenameFilter {
		public boolean accept(File dir, String filename) {
			// The suffix test is case-sensitive: "main.1.obb" matches, "main.1.OBB" does not.
			return filename.endsWith(".obb");
		}
	}
	
	// -----------------
	// アラート表示
	// -----------------
	public static void showDialog(final String title,final String message,final String button0,final String button1) {
		final Activity a = UnityPlayer.currentActivity;
		
		a.runOnUiThread(new Runnable() {					
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(a)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					;			
				// A null or empty label leaves that button out; the negative button reports "0"
				// and the positive "1" to NativeMsgReceiver.OnClick.
				if(button0!=null && button0.length()>0) {
					alert.setNegativeButton(button0, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
							UnityPlayer.UnitySendMessage(NativeMsgReceiverName,NativeMsgReceiverMethod,"0");
					    }
					});
				}
				if(button1!=null && button1.length()>0) {
					alert.setPositiveButton(button1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UnityPlayer.UnitySendMessage(NativeMsgReceiverName,NativeMsgReceiverMethod,"1");
						}
					});				
				}
				alert.show();
			}	
		});
	}
	
	// アラート表示して、ストアへジャンプ
	public static void showDialogAndOpenAppStore(final String title,final String message,final String button0,final String button1) {
		final Activity a = UnityPlayer.currentActivity;
		
		a.runOnUiThread(new Runnable() {					
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(a)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					;				
				if(button0!=null && button0.length()>0) {
					alert.setNegativeButton(button0, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	UnityPlayer.UnitySendMessage(NativeMsgReceiverName,NativeMsgReceiverMethod,"0");
					    	// The store page is opened after Unity is told "0", and only from the
					    	// negative button.
					    	DOCMWebView.openUri(UnityPlayer.currentActivity, "market://details?id=com.example.app");
					    }
					});
				}
				if(button1!=null && button1.length()>0) {
					alert.setPositiveButton(button1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UnityPlayer.UnitySendMessage(NativeMsgReceiverName,NativeMsgReceiverMethod,"1");
						}
					});				
				}
				alert.show();
			}	
		});		
	}	
	
	// -------------------
	// ダイアログ内にWebViewを埋め込む
	// -------------------
	static public WebView addWebView(Context context, FrameLayout layout) {
		// The dialog web view is created and added to fill the layout before the progress bar, so
		// the bar is drawn above it.
		final WebView webView = DOCMWebView.createWebView(context, 2);
		layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		final ProgressBar progress = DOCMWebView.createProgress(context);				
		// A separate id from the activity indicator, so the two bars never match each other's
		// lookups.
		progress.setId(0x80060015);
		progress.setVisibility(View.GONE);
		layout.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged (WebView view, int newProgress) {
				// The bar is found through the view's current parent by id instead of a captured
				// reference, so it must remain a sibling in the same FrameLayout.
				FrameLayout frameLayout = (FrameLayout)view.getParent();				
				ProgressBar bar = (ProgressBar)frameLayout.findViewById(0x80060015);
				if(bar != null) {
					// At 100 the bar is hidden; any lower value shows it and updates the progress,
					// e.g. 40 shows it at 40.
					if(newProgress >= 100) {
						bar.setVisibility(View.GONE);
					}else{
						bar.setVisibility(View.VISIBLE);
						bar.setProgress(newProgress);
					}
				}
			}
		});			

		return webView;
	}
	
	// -----------------
	// ダイアログ表示
	// -----------------
	public static void showDialogWebView(final String title,final String url,final String objectName) {
		// Nothing happens when title or url is null; objectName is not checked.
		if(title!=null && url!=null) {
			final Activity a = UnityPlayer.currentActivity;
			a.runOnUiThread(new Runnable() {					
				public void run() {
					final Activity activity = UnityPlayer.currentActivity;
					// The layout's minimum size is 70% of the screen, e.g. 1080 x 1920 pixels
					// gives 756 x 1344.
					int width = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.70f);
					int height = (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.70f);
										
					Context c = activity.getApplicationContext();					
					final FrameLayout l = new FrameLayout(c);
					l.setMinimumWidth(width);
					l.setMinimumHeight(height);
					final WebView webView = addWebView(c, l);

                    // Labels come from string resources looked up by name: the positive button
                    // shows "album_return" and the negative "button_ok".
                    int okId = Resources.getStringResource(activity, "button_ok");
                    int returnId = Resources.getStringResource(activity, "album_return");
					
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                    	.setTitle(title)
                    	.setView(l)
                    	.setCancelable(false)
                    	.setPositiveButton(returnId, new DialogInterface.OnClickListener() {
                    		@Override
                    		public void onClick(DialogInterface dialog, int which) {
                    			// Both buttons detach and clean the web view before notifying
                    			// Unity, so the view is released whichever button closes the
                    			// dialog.
                    			if(webView != null) {
									l.removeView(webView);
									DOCMWebView.cleanWebView(webView);
                    			}
                    			UnityPlayer.UnitySendMessage(objectName,"OnDialogReturn","");
                    		}
                    	})
                    	.setNegativeButton(okId, new DialogInterface.OnClickListener() {
                    		@Override
                    		public void onClick(DialogInterface dialog, int which) {
								if(webView != null) {
									l.removeView(webView);
									DOCMWebView.cleanWebView(webView);
								}                    			
                    			UnityPlayer.UnitySendMessage(objectName,"OnDialogOK","");
                    		}
                    	})
                     	;
                    	
                    // The dialog is shown before the client is set, so its OK button exists for
                    // the client to disable.
                    AlertDialog dialog = alert.create();
                    dialog.show();
                    webView.setWebViewClient(new DOCMDialogWebViewClient(dialog));
                    webView.loadUrl(url);
				}	
			});			
		}
	}	

	// -----------------------
	// ローカルノーティフィケーションの登録
	// -----------------------
	@SuppressWarnings("deprecation")
	public static void addLocalNotification(int id, String msg, long time) {
		Activity a = UnityPlayer.currentActivity;
		NotificationManager nm = (NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
		Context ctx = a.getApplicationContext();
		
		Intent notificationIntent = new Intent(ctx, NotificationReceiver.class);
		// With request code 0 and no flags, the same intent gives back the same PendingIntent on
		// every call.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
		int iconId = Resources.getDrawableResource(a, "icon_36x36");
		
		Notification notification = null;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
		// From API 14 a gray small icon is used with the full-color icon decoded as the large
		// image; older systems show only the color icon.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int iconGrayId = Resources.getDrawableResource(a, "icon_gray36x36");

			Bitmap bitmap = BitmapFactory.decodeResource(a.getResources(), iconId);
			
			// time only sets the timestamp displayed in the notification.
			notification = builder.setTicker("ダビオナ")
		        .setWhen(time)
		        .setContentTitle("ダビオナリーグ戦")
		        .setSmallIcon(iconGrayId)
		        .setLargeIcon(bitmap)
		        .setContentText(msg)
		        .setContentIntent(contentIntent)
		        .build();
		} else {
			notification = builder.setTicker("ダビオナ")
        		.setWhen(time)
        		.setContentTitle("ダビオナリーグ戦")
        		.setSmallIcon(iconId)
        		.setContentText(msg)
        		.setContentIntent(contentIntent)
        		.build();
		}
		
		// Posting again with the same id under the tag replaces the earlier notification instead
		// of adding one.
		nm.notify(LocalNotificationTag, id, notification);
	}
	
	// -----------------------
	// ローカルノーティフィケーションのキャンセル
	// -----------------------
	public static void cancelAllLocalNotifications(int start, int end) {
		Activity a = UnityPlayer.currentActivity;
		NotificationManager nm = (NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
		// end is exclusive: (0, 3) cancels ids 0, 1 and 2, and start >= end cancels nothing.
		for(int i=start;i<end;++i) {
			nm.cancel(LocalNotificationTag,i);
		}
	}	
}
