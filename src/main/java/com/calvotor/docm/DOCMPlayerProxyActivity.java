/*
 * Acts as a launch gate for the game. On creation it checks device memory, copies stored player
 * preferences and loads a byte blob from assets into ExpansionDownloaderService.Bytes. It then
 * either starts the Unity player activity or asks the user to download the expansion (OBB) file
 * through a separate activity started for result. OBBFileCheckTask hashes an existing expansion
 * file with MD5 on a background thread and reports through a Handler, so the UI thread can launch
 * the player or offer a retry. checkTask_ is shared state: onPause cancels it and onResume
 * restarts it if it exists and is not running.
 */
package com.calvotor.docm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.facebook.Settings;
import com.google.android.vending.expansion.downloader.Helpers;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

public class DOCMPlayerProxyActivity extends Activity
{
	/**
	 * Build types, chosen from the package name in onCreate; getBytes uses them to pick which
	 * asset to read.
	 */
	final static int	Type_Final = 0;
	final static int	Type_Check = 1;
	final static int	Type_QA    = 2;
	//
	final static String DownloadMessage = "download";
	/**
	 * Indexed by SDK level: index 0 before Gingerbread, index 1 from Gingerbread on.
	 */
	final static String[] ClassNames = {"com.calvotor.docm.DOCMPlayerActivity", "com.calvotor.docm.DOCMPlayerActivity"};
	int			type_;
	/**
	 * True unless the package is the final or QA one; startDownload uses it to choose the dummy
	 * downloader.
	 */
	boolean		isDebug_;
	/**
	 * String resource ids resolved in onCreate; showDownloadDialog omits a button whose id is 0.
	 */
	int			buttonOKId_;
	int			buttonExitId_;
	int			buttonRetryId_;
	/**
	 * Non-null while a hash check is pending; the result handler clears it, and startCheckTask
	 * clears it before replacing it.
	 */
	OBBFileCheckTask	checkTask_ = null;
	BroadcastReceiver	externalStorageReceiver_ = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//
		DOCMUtil.AppState_ = DOCMUtil.AppState_Proxy;
		//
		String packageName = getPackageName();
		// Case-insensitive matches decide the build type. For example, the check package yields
		// Type_Check with isDebug_ true, because only the final and QA packages count as
		// non-debug.
		boolean fp = packageName.equalsIgnoreCase("com.calvotor.derbyoc");
		boolean fc = packageName.equalsIgnoreCase("com.calvotor.docmcheck");
		boolean fq = packageName.equalsIgnoreCase("com.calvotor.docmqa");
		isDebug_   = !(fp || fq);
		if (fc) {
			type_ = Type_Check;
		} else if (fq) {
			type_ = Type_QA;
		} else {
			type_ = Type_Final;
		}
		buttonOKId_    = Resources.getStringResource(this, "button_ok");
		buttonExitId_  = Resources.getStringResource(this, "button_exit");
		buttonRetryId_ = Resources.getStringResource(this, "button_retry");
		//
		if (readTotalRam() < 480) {
		    OnClickListener listener = new OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	finish();
	            }
		    };
		    int message = Resources.getStringResource(this, "warn_memory");
	    	showDownloadDialog(message, buttonOKId_, listener, 0, null);
		}else{
        // Copy player prefs from the per-activity preference files into the package-wide one
        copyPlayerPrefs(this, ClassNames);

        // Read the asset bytes for the current build type
        getBytes();

           // The expansion file lives on external storage, so without mounted media the user only
           // gets a warning whose button finishes the activity.
           if (Helpers.isExternalMediaMounted()){
	           if (!expansionFilesDelivered())
	           {
	               int message = Resources.getStringResource(this, DownloadMessage);
	               showDownloadDialog(message, buttonOKId_, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startDownload();
						}
	               		},0,null);
	           }
	           else
	           {
		       	// Unity開始
		           try
		           {
			    		boolean beforeGingerbread = (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD);
			    		Class<?> activity = Class.forName(ClassNames[beforeGingerbread ? 0 : 1]);

		               Intent intent = new Intent(DOCMPlayerProxyActivity.this, activity);
		           	   intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		               // Forwards the launching intent's action, data and extras so the player
		               // receives them.
		               intent.setAction(getIntent().getAction());
		               intent.setData(getIntent().getData());
		               //
		               Bundle bundle = getIntent().getExtras();
		               if (bundle != null) intent.putExtras(bundle);
		   			   startActivity(intent);
		           }
		           catch (ClassNotFoundException e)
		           {
		               e.printStackTrace();
		           }
		           finally{
		        	   // Runs whether or not the class lookup succeeded, so the proxy leaves the
		        	   // back stack in either case.
		        	   finish();
		          }
	           }
           }
           else{
               int message = Resources.getStringResource(this, "warn_external");
               showDownloadDialog(message, buttonOKId_, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
			            }
		               },0,null);
           }
           
           // Reached on every path except the low-memory one, even while a dialog is open; the
           // flag is cleared after the first call, so the install is published once per "prefs"
           // file.
           SharedPreferences settings  = getSharedPreferences("prefs", 0);
           boolean firstRun = settings.getBoolean("firstRun", true);
           
           if(firstRun){
            Settings.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
           	SharedPreferences.Editor editor = settings.edit();
           	editor.putBoolean("firstRun", false);
           	editor.commit();
           }
		}
	}
	
	/**
	 * Sums total PSS (in KB) of the running processes this app can see and divides by 1000, then
	 * adds available system memory converted from bytes by /1000/1024. For example, availMem
	 * 300,000,000 gives 292 and a PSS total of 250,000 gives 250, so 542 passes the 480 threshold.
	 * If the service or either list is null or empty, the default of 700 is returned.
	 */
	private long readTotalRam() {
		long ret = 700;
        
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appInfos = activityManager.getRunningAppProcesses();
            if (appInfos != null && appInfos.size() > 0) {
                int[] pids = new int[appInfos.size()];
                int i = 0;
                for (ActivityManager.RunningAppProcessInfo appInfo : appInfos) {
                    pids[i] = appInfo.pid;
                    i++;
                }
                Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pids);
                if (memoryInfos != null && memoryInfos.length > 0) {
                	long appTotalPss = 0;
                    for (Debug.MemoryInfo memoryInfo : memoryInfos) {
                    	appTotalPss += memoryInfo.getTotalPss();
                    }
                    appTotalPss /= 1000; // おおよそMB単位に変換
                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memInfo);
                    long mem = memInfo.availMem / 1000 / 1024;
                    mem += appTotalPss;
                    ret = mem;
                }
            }
        }
        return ret;
	}

    @Override
    protected void onResume() {
        super.onResume();
    	// Restarts only a task that exists and is not running, such as one cancelled in onPause.
    	if (checkTask_ != null && AsyncTask.Status.RUNNING != checkTask_.getStatus()) {
    		startCheckTask();
    	}
    	DOCMUtil.AppState_ = DOCMUtil.AppState_Proxy;
    }

    @Override
    protected void onPause() {
        super.onPause();
        //
        if (checkTask_ != null) {
        	// cancel(false) does not interrupt the thread; doInBackground polls isCancelled after
        	// each chunk it reads.
        	checkTask_.cancel(false);
        }
    }

	/**
	 * Reads the whole asset into memory in 32-byte chunks. On an IOException the Bytes field is
	 * left as it was.
	 */
	void getBytes(){
	    AssetManager mgr=getResources().getAssets();
	    InputStream is = null;
	    try {
	        byte[] byte_list =new byte[32];
	        ByteArrayOutputStream bo = new ByteArrayOutputStream();
	        // Check builds read "cbytes", QA builds read "bytes", and every other type reads
	        // "fbytes".
	        switch(type_) {
	        case Type_Check:
	        	is=mgr.open("cbytes");
	        	break;
	        case Type_QA:
	        	is=mgr.open("bytes");
	        	break;
	        default:
	        	is=mgr.open("fbytes");
	        	break;
	        }
	        while(true){
	        	int byte_count = is.read(byte_list, 0,byte_list.length);
	        	if(byte_count < 0) {
		            break;
	        	}
	       		bo.write(byte_list, 0, byte_count);
	        }
	        
		    // Static field, so the downloader service can read the blob without a reference to
		    // this activity.
		    ExpansionDownloaderService.Bytes = bo.toByteArray();
	    }catch (IOException e) {
	    }finally {
	    	if (is != null) {
	    		try { is.close(); } catch (IOException e1) {
	    		}
	    	}
	    }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode) {
		// Matches the request code passed in startDownload. A cancelled download finishes the
		// proxy; any other result launches the player.
		case 3:
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			} else {
				startMainActivity();
			}
			break;
		default:
			break;
		}
    }

	/**
	 * ダウンロードを開始する
	 */
	private void startDownload() {
		//
		DOCMUtil.clearOBBFiles(getApplicationContext());
		//
		Intent intent;
		// The old OBB files are cleared first, so a retry starts from nothing; debug builds go to
		// the dummy downloader.
		if (isDebug_) {
			intent = new Intent(this, ExpansionDummyDownloaderActivity.class);
		} else {
			intent = new Intent(this, ExpansionDownloaderActivity.class);
		}
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Tells the downloader which activity launched it.
		intent.putExtra("ACTIVITY_NAME", this.getClass().getName());
		startActivityForResult(intent, 3);
	}

	/**
	 * OBBファイルが存在する場合にメイン処理を開始する
	 */
	private void startMainActivity() {
        try
        {
	    	// Uses the same index rule as onCreate: 1 from Gingerbread on, otherwise 0.
	    	Class<?> activity = Class.forName(ClassNames[(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? 1 : 0]);
            Intent intent = new Intent(this, activity);
            // setFlags replaces any earlier flags before NO_ANIMATION is added. Unlike the launch
            // in onCreate, only the extras are forwarded, not the action or data.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            				Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) intent.putExtras(bundle);
			startActivity(intent);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        finally{
        	finish();
        }
	}

    /**
     * 「OK」「Cancel」ダイアログを生成する
     * @param message 表示メッセージ
     * @param button0 左ボタンメッセージID
     * @param button0Listener 左ボタンListener
     * @param button1 右ボタンメッセージID
     * @param button1Listener 右ボタンListener
     */
    void showDownloadDialog(int message, int button0, OnClickListener button0Listener, int button1, OnClickListener button1Listener) {
        // Not cancelable, so the back key cannot dismiss it and the user must press a button.
        // button0 becomes the negative button and button1 the positive one.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        	.setMessage(message)
        	.setCancelable(false);
        // A button id of 0 skips that button; onCreate passes 0 for button1 and so shows a single
        // button.
        if (button0 != 0) builder.setNegativeButton(button0, button0Listener);
        if (button1 != 0) builder.setPositiveButton(button1, button1Listener);
        builder.show();
    }

    /**
     * Runs only while the package-wide preference file is empty. It copies Integer, Float and
     * String entries from each per-class file and skips all other value types. If a key appears in
     * several files, the later class name wins because it is written last.
     */
    protected static void copyPlayerPrefs(Context context, final String[] activityClassNames) {
        SharedPreferences appPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Once any entry exists, the copy never runs again.
        if (appPrefs.getAll().isEmpty()) {
            SharedPreferences.Editor editor = appPrefs.edit();

            for (String className : activityClassNames) {
                SharedPreferences playerPrefs = context.getSharedPreferences(className, Context.MODE_PRIVATE);
                final Map<String, ?> allEntries = playerPrefs.getAll();

                if (allEntries.isEmpty()) {
                    continue;
                }

                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    final Object value = entry.getValue();
                    // Compares exact classes, so values of other types are never copied.
                    if (value.getClass() == Integer.class) {
                        editor.putInt(entry.getKey(), (Integer) value);
                    } else if (value.getClass() == Float.class) {
                        editor.putFloat(entry.getKey(), (Float) value);
                    } else if (value.getClass() == String.class) {
                        editor.putString(entry.getKey(), (String) value);
                    }
                }

                editor.commit();
            }
        }
    }

    String generateExpansionFilename() {
        //Get VersionCode from AndroidManifest.xml
    	int version = 130;
        try {
			version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
		} catch (NameNotFoundException e) {
            e.printStackTrace();
		}

        // true requests the main expansion file name for the given version code.
        return Helpers.getExpansionAPKFileName(this, true, version);
    }

    /**
     * OBBファイルが既にダウンロード済みかどうかを確認する
     * @return ダウンロード済みならtrueを返す
     */
    boolean expansionFilesDelivered() {
        String filename = generateExpansionFilename();
        return Helpers.doesFileExist(this, filename);
    }

    /**
     * ダウンロード済み拡張ファイルのハッシュ値確認を開始する。この処理はバックグラウンドで
     * 実行され、処理完了時にhandlerに結果が渡される。
     */
    void startCheckTask() {
    	// Any pending check is cancelled before a new one replaces it.
    	if (checkTask_ != null) {
    		checkTask_.cancel(false);
    		checkTask_ = null;
    	}

    	String fileName = Helpers.generateSaveFileName(this, generateExpansionFilename());
    	File file = new File(fileName);
    	// When the file is missing, no task starts and checkTask_ stays null, so onResume will not
    	// retry.
    	if (file.exists()) {
			Context context = getApplicationContext();
	    	// The Handler binds to the thread that calls startCheckTask, and handleMessage runs on
	    	// that thread.
	    	Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					checkTask_ = null;
					// A what of 1 is sent by onPostExecute when the digest matches.
					if (msg.what == 1) {
						startMainActivity();
					} else {
						OnClickListener retryListener = new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startDownload();
							}
						};
						OnClickListener cancelListener = new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						};
			        	int stringId = Resources.getStringResource(context, "download_corrupted");
			        	// Retry downloads again, which clears the OBB files first; Exit finishes
			        	// the activity.
			        	showDownloadDialog(stringId, buttonRetryId_, retryListener, buttonExitId_, cancelListener);
					}
				}
            };
            checkTask_ = new OBBFileCheckTask(this, handler);
    		checkTask_.execute(file);
    	}
    }
    
    //汎用Layout取得 DOCMPlayerActivity.javaの呼び出し
    public static FrameLayout getCurrentLayout()
    {
 		// Requires the current Unity activity to be a DOCMPlayerActivity, otherwise the cast
 		// throws.
 		Activity activity = UnityPlayer.currentActivity;
		DOCMPlayerActivity docmactivity=(DOCMPlayerActivity)activity;
		return docmactivity.getFrameLayout();
    }

    public static void currentWebViewOnFocusChanged(boolean hasFocus)
    {
    	FrameLayout layout = DOCMPlayerProxyActivity.getCurrentLayout();
    	if (layout == null) {
    		return;
    	}
    	try {
			// Looks up views by fixed ids. The frame is raised only when it contains the web view;
			// a missing view returns early, and any exception is ignored.
			FrameLayout webFrame = (FrameLayout)layout.findViewById(0x70060011);
			if ( webFrame == null) {
				return;
			}
			WebView webView = (WebView)webFrame.findViewById(0x70060012);
			if ( webView == null) {
				return;
			}
			layout.bringChildToFront(webFrame);
    	} catch (Exception e) {
    	}
    }
    
    public static class OBBFileCheckTask extends AsyncTask<File, Void, Boolean> {

    	ProgressDialog	dialog_;
    	Context			context_;
    	Handler			handler_;
    	public OBBFileCheckTask(Context context, Handler handler) {
    		context_ = context;
    		handler_ = handler;
    	}
    	@Override
    	protected void onPreExecute() {
        	// Runs on the UI thread before the hash work and shows a spinner that cannot be
        	// cancelled.
        	int stringId = Resources.getStringResource(context_, "download_verify");
    		dialog_ = new ProgressDialog(context_);
            dialog_.setMessage(context_.getText(stringId));
            dialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog_.setIndeterminate(true);
            dialog_.setCancelable(false);
            dialog_.show();
    	}
		@Override
		protected Boolean doInBackground(File... params) {
			boolean ret = true;
			// A null file cancels the task, so onCancelled runs instead of onPostExecute.
			if (params[0] == null) {
				cancel(true);
				ret = false;
			} else {
				File file = params[0];
				MessageDigest md5 = null;
				FileInputStream is = null;
				try {
					md5 = MessageDigest.getInstance("MD5");
					is = new FileInputStream(file);
					byte[] bytes = new byte[256];
					// Reads in 256-byte chunks and stops early once the task is cancelled.
					for (;;) {
						int l = is.read(bytes);
						if (l < 0) break;
						md5.update(bytes, 0, l);
						if (isCancelled()) {
							ret = false;
							break;
						}
					}
					if (ret) {
						bytes = md5.digest();
						// The digest must equal ExpansionSize.Hash in length and in every byte;
						// any difference is a mismatch.
						if (bytes.length != ExpansionSize.Hash.length) {
							ret = false;
						} else {
							for(int i = 0; i < ExpansionSize.Hash.length; i++) {
								if (bytes[i] != ExpansionSize.Hash[i]) {
									ret = false;
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					// Any failure while opening, reading or hashing counts as a mismatch.
					e.printStackTrace();
					ret = false;
				} finally {
					if (is != null) {
						try { is.close(); } catch (IOException e1) {
						}
					}
				}
			}
			return ret;
		}
		/**
		 * Dismisses the spinner and drops the context and handler references.
		 */
		@Override
		protected void onCancelled() {
			context_ = null;
			dialog_.dismiss();
			dialog_ = null;
			handler_ = null;
		}
    	@Override
    	protected void onPostExecute(Boolean result) {
    		// Sends 1 for a match and 0 otherwise, then reuses onCancelled to dismiss the spinner.
    		if (result) {
    			handler_.sendEmptyMessage(1);
    		} else {
    			handler_.sendEmptyMessage(0);
    		}
    		onCancelled();
    	}
    }
}
