/*
 * Stand-in for the expansion downloader library's progress record (the library is not served).
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	/** Bytes of all files. */
	public long mOverallTotal;
	/** Bytes downloaded so far. */
	public long mOverallProgress;
	/** Milliseconds left. */
	public long mTimeRemaining;
	/** Kilobytes per second. */
	public float mCurrentSpeed;
}
