/*
 * Stand-in for the expansion downloader library's client marshaller (the library is not served):
 * starts the download service when the main expansion file of the installed versionCode is
 * missing, and gives the client a stub that binds to the service and receives the service's
 * messages on its own Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	private static final int DOWNLOAD_REQUIRED = 2;

	/** The extra holding the PendingIntent that reopens the client's activity. */
	public static final String EXTRA_PENDING_INTENT = "com.google.android.vending.expansion.downloader.PENDING_INTENT";

	private static final int MSG_STATE_CHANGED = 1;

	/**
	 * Starts serviceClass unless the main expansion file is already there.
	 * @return NO_DOWNLOAD_REQUIRED when the file exists, another value when the service was started
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		if (Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(context, true, versionCode))) {
			return NO_DOWNLOAD_REQUIRED;
		}
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return DOWNLOAD_REQUIRED;
	}

	/** The same, for an intent (such as the service's alarm) that carries the client's PendingIntent. */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		return startDownloadServiceIfRequired(context,
				(PendingIntent) notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT), serviceClass);
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Only state changes reach the client here, and any other message is left
				// unhandled, while the library's stub also passes on download progress, as a
				// DownloadProgressInfo, and the service's connection.
				if (msg.what != MSG_STATE_CHANGED) {
					return false;
				}
				client.onDownloadStateChanged(msg.arg1);
				return true;
			}
		}));
		final ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				client.onServiceConnected(new Messenger(service));
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		return new IStub() {
			private boolean mBound;

			public void connect(Context c) {
				if (!mBound) {
					mBound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
				}
			}

			public void disconnect(Context c) {
				if (mBound) {
					c.unbindService(connection);
					mBound = false;
				}
			}

			public Messenger getMessenger() {
				return messenger;
			}
		};
	}

	/** The service's side: tells the client listening on the given Messenger a new state. */
	public static void sendDownloadStateChanged(Messenger client, int newState) {
		try {
			client.send(Message.obtain(null, MSG_STATE_CHANGED, newState, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
