/*
 * Stand-in for the expansion downloader library's service interface (the library is not served).
 * A client reaches the service through DownloaderServiceMarshaller.CreateProxy, which sends each
 * call as a message to the service's Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * This interface lacks the library's requestAbortDownload and requestDownloadStatus.
 */
public interface IDownloaderService {
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestPauseDownload();

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	/** The client listens on the given Messenger; the service tells it its current state. */
	void onClientUpdated(Messenger clientMessenger);
}
