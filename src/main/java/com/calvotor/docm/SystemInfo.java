/*
 * Static helpers for the platform SDK level and for checking that the main expansion (OBB) file
 * for the installed version exists.
 */
package com.calvotor.docm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.vending.expansion.downloader.Helpers;

public class SystemInfo {

	public static final boolean CheckOBB = false;

	// SDKバージョン取得
	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	//
	// OBBチェック
	//
	public static boolean expansionFilesDelivered(Context c) {
		PackageInfo pi;
		// Used when the package lookup fails.
		int versionCode = 130;
		try {
			pi = c.getPackageManager().getPackageInfo(c.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// true asks for the main expansion file name of that version code.
		String fileName = Helpers.getExpansionAPKFileName(c, true,
				versionCode);
		return Helpers.doesFileExist(c, fileName);
	}
}
