/*
 * Unity's main activity, extended to own a Billing instance for its lifetime, record the app state
 * in DOCMUtil and load picked images. Activity results go to Billing first. Unhandled results with
 * request 1 are image picks: the bitmap is turned into raw ARGB_8888 bytes on a background task
 * and published through DOCMUtil. Other results are passed to DOCMUtil.
 */
package com.calvotor.docm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.ByteBuffer;

public class DOCMPlayerActivity extends UnityPlayerActivity {
	private FrameLayout contentView_;
	public FrameLayout getFrameLayout(){
		return contentView_;
	}

	/**
	 * Copies the bitmap's pixels into DOCMUtil's static fields and posts "pick"; when there is no
	 * bitmap, conversion fails or the task is cancelled, it posts "" and clears the bytes.
	 */
	public static class FileLoadTask extends AsyncTask<Bitmap, Void, Boolean> {
		protected Boolean doInBackground(Bitmap... params){
			Boolean result = false;
			if( params[0] == null ){
				cancel(false);
			}else{
				Bitmap bitmapFile = params[0];
				Config config = bitmapFile.getConfig();
				if( Config.ARGB_8888 != config ){
					bitmapFile = bitmapFile.copy(Config.ARGB_8888, false);
					if( bitmapFile == null ){
						cancel(false);
						return result;
					}
				}
				// Size is bytes per row times rows, e.g. a 400-byte row and a height of 50 give
				// 20000 bytes; the row stride is stored as well because rows can be wider than the
				// pixels.
				long fileSize = bitmapFile.getRowBytes() * bitmapFile.getHeight();
				byte[] bytes = new byte[(int)fileSize];
				ByteBuffer buffer = ByteBuffer.wrap(bytes);
				bitmapFile.copyPixelsToBuffer(buffer);
				// A load cancelled by then does not publish its pixels.
				if( !isCancelled() ){
					DOCMUtil.imageRawBytes_ = bytes;
					DOCMUtil.imageWidth_ = bitmapFile.getWidth();
					DOCMUtil.imageHeight_ = bitmapFile.getHeight();
					DOCMUtil.imageRowBytes_ = bitmapFile.getRowBytes();
					result = true;
				}
			}
			return result;
		}
		
		@Override
		protected void onCancelled(){
			// Cancellation, including the cancel calls inside doInBackground, takes this path, so
			// even a replaced or paused load ends by posting an empty result.
			onPostExecute(false);
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			if( result ){
				DOCMUtil.postImagePickResult("pick");
			}else{
				DOCMUtil.imageRawBytes_ = null;
				DOCMUtil.postImagePickResult("");
			}
		}
	}
	private FileLoadTask fileLoadTask_ = null;
	private Billing billing_ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Window features must be requested before content is added, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		DOCMUtil.AppState_ = DOCMUtil.AppState_Main;

		// コンテンツView
		contentView_ = (FrameLayout) this.findViewById(android.R.id.content);
		
		// 画面全体にレイアウトするように設定
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		// 課金処理を開始
		billing_ = new Billing();
		// Billing starts setup immediately using this activity.
		billing_.onCreate(this);
	}
	
	@Override
	protected void onDestroy(){
		if( billing_ != null ){
			billing_.onDestroy();
			billing_ = null;
		}
		DOCMUtil.AppState_ = DOCMUtil.AppState_None;
		super.onDestroy();
	}

	@Override
	public void onPause(){
		super.onPause();
		DOCMUtil.stopIndicator();
		// カメラロールの画像取得処理をキャンセル
		if( fileLoadTask_ != null ){
			// A load still pending at pause is cancelled, and its onCancelled posts an empty
			// result.
			fileLoadTask_.cancel(false);
			fileLoadTask_ = null;
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		DOCMUtil.AppState_ = DOCMUtil.AppState_Main;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// Billing sees every result first; only results it does not report as handled reach this
		// switch.
		if( !(billing_ != null && billing_.onActivityResult(requestCode, resultCode, intent)) ){
			switch(requestCode){
			case 1:
				// A result needs RESULT_OK, an intent and a FILE_URL extra. Without any of them, an
				// empty result is posted.
				if( resultCode == RESULT_OK && intent != null ){
					Uri fileUri = intent.getParcelableExtra("FILE_URL");
					if( fileUri != null ){
						Bitmap bitmapFile;
						try{
							bitmapFile = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
						}catch(Exception e){
							DOCMUtil.postImagePickResult("");
							break;
						}
						startFileLoad(bitmapFile);
					}else{
						DOCMUtil.postImagePickResult("");
					}
				}else{
					DOCMUtil.postImagePickResult("");
				}
				break;
			default:
				DOCMUtil.onActivityResult(this, requestCode, resultCode, intent);
				break;
			}
		}
	}
	
	public Billing getBilling(){
		return billing_;
	}

	void startFileLoad(Bitmap file){
		// Only the newest load can publish; the previous one is cancelled and posts an empty
		// result.
		if( fileLoadTask_ != null ){
			fileLoadTask_.cancel(false);
		}
		fileLoadTask_ = new FileLoadTask();
		fileLoadTask_.execute(file);
	}
}
