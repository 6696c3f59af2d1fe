/*
 * Stand-in for the expansion downloader library's helpers (the library is not served): expansion
 * file names and paths, which live under external storage's Android/obb/<package>, and the texts
 * of the download screen.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {
	public static boolean isExternalMediaMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** main.<versionCode>.<package>.obb, or patch.<versionCode>.<package>.obb. */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** The directory the expansion files are saved in. */
	public static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
				+ "obb" + File.separator + c.getPackageName();
	}

	/** The full path of the named expansion file. */
	public static String generateSaveFileName(Context c, String fileName) {
		return getSaveFilePath(c) + File.separator + fileName;
	}

	public static boolean doesFileExist(Context c, String fileName) {
		return new File(generateSaveFileName(c, fileName)).exists();
	}

	/** The id of the app's string (found by name) that tells the given downloader state. */
	public static int getDownloaderStringResourceIDFromState(Context c, int state) {
		String name;
		switch (state) {
		case IDownloaderClient.STATE_IDLE:
			name = "state_idle";
			break;
		case IDownloaderClient.STATE_FETCHING_URL:
			name = "state_fetching_url";
			break;
		case IDownloaderClient.STATE_CONNECTING:
			name = "state_connecting";
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			name = "state_downloading";
			break;
		case IDownloaderClient.STATE_COMPLETED:
			name = "state_completed";
			break;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			name = "state_paused_by_request";
			break;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			name = "state_paused_wifi_unavailable";
			break;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			name = "state_paused_wifi_disabled";
			break;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
			name = "state_paused_roaming";
			break;
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			name = "state_paused_sdcard_unavailable";
			break;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			name = "state_failed_unlicensed";
			break;
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			name = "state_failed_fetching_url";
			break;
		case IDownloaderClient.STATE_FAILED_CANCELED:
			name = "state_failed_cancelled";
			break;
		case IDownloaderClient.STATE_FAILED:
			name = "state_failed";
			break;
		default:
			name = "state_unknown";
			break;
		}
		// The library reads these strings from its own compiled resources, but here they are
		// looked up by name in the app, and a name the app lacks gives 0.
		return c.getResources().getIdentifier(name, "string", c.getPackageName());
	}

	/** A speed in kilobytes per second, with two decimals. */
	public static String getSpeedString(float kilobytesPerSecond) {
		// The value is taken as kilobytes per second and printed as is, unlike the library's
		// version, which takes bytes per millisecond and converts them.
		return String.format(Locale.US, "%.2f", kilobytesPerSecond);
	}

	/** A time in milliseconds as h:mm:ss, or m:ss below an hour. */
	public static String getTimeRemaining(long durationInMilliseconds) {
		long seconds = durationInMilliseconds / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** Bytes done of bytes in all, in megabytes: "12.50MB / 100.00MB". */
	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576.0, overallTotal / 1048576.0);
	}
}
