/*
 * Keeps a dialog's negative button disabled while its WebView loads, and enables it when a page
 * finishes with no error having been reported.
 */
package com.calvotor.docm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.ref.WeakReference;

public class DOCMDialogWebViewClient extends DOCMWebViewClient {
	public DOCMDialogWebViewClient(AlertDialog dialog){
		// Held weakly so the client does not keep the dialog alive; getButton can return null
		// before the dialog is shown, hence the checks.
		dialog_ = new WeakReference<AlertDialog>(dialog);
		Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if( button != null ){
			button.setEnabled(false);
		}
	}

	int errorCode_ = 0;
	WeakReference<AlertDialog> dialog_;
	
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
		super.onReceivedError(view, errorCode, description, failingUrl);
		// The error mark is never reset, so after one error the button stays disabled for later
		// pages too.
		errorCode_ = -1;
		if( dialog_.get() != null ){
			Button button = dialog_.get().getButton(DialogInterface.BUTTON_NEGATIVE);
			if( button != null ){
				button.setEnabled(false);
			}
		}
	}

	public void onPageFinished(WebView view, String url){
		super.onPageFinished(view, url);
		if( dialog_.get() != null && errorCode_ >= 0 ){
			Button button = dialog_.get().getButton(DialogInterface.BUTTON_NEGATIVE);
			if( button != null ){
				button.setEnabled(true);
			}
		}
	}
}
