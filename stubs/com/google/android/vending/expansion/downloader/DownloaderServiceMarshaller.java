/*
 * Stand-in for the expansion downloader library's service marshaller (the library is not
 * served): a client's calls to the download service travel as messages to the service's
 * Messenger, which hands them to the service on the main thread.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	private static final int MSG_PAUSE = 1;
	private static final int MSG_CONTINUE = 2;
	private static final int MSG_FLAGS = 3;
	private static final int MSG_CLIENT_UPDATED = 4;

	/** The client's end: each call becomes a message to the service's Messenger. */
	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			public void requestPauseDownload() {
				send(Message.obtain(null, MSG_PAUSE));
			}

			public void requestContinueDownload() {
				send(Message.obtain(null, MSG_CONTINUE));
			}

			public void setDownloadFlags(int flags) {
				send(Message.obtain(null, MSG_FLAGS, flags, 0));
			}

			public void onClientUpdated(Messenger clientMessenger) {
				Message msg = Message.obtain(null, MSG_CLIENT_UPDATED);
				msg.replyTo = clientMessenger;
				send(msg);
			}

			private void send(Message msg) {
				try {
					service.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/** The service's end: a Messenger that hands each proxy message to the service. */
	public static Messenger createServiceMessenger(final IDownloaderService service) {
		return new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_PAUSE:
					service.requestPauseDownload();
					break;
				case MSG_CONTINUE:
					service.requestContinueDownload();
					break;
				case MSG_FLAGS:
					service.setDownloadFlags(msg.arg1);
					break;
				case MSG_CLIENT_UPDATED:
					service.onClientUpdated(msg.replyTo);
					break;
				default:
					return false;
				}
				return true;
			}
		}));
	}
}
