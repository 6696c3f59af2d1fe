/*
 * When the download's retry alarm fires, asks the expansion downloader library to start
 * ExpansionDownloaderService again if the file is still unfinished. A failed package lookup is
 * only printed, so the alarm ends quietly.
 */
package com.calvotor.docm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * 拡張ファイルのダウンロード再開アラームの受信
 */
public class ExpansionAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The alarm's intent carries what the downloader needs to start the service again.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
					ExpansionDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
