/*
 * Stand-in for the expansion downloader library's download service (the library is not served).
 * A download needs a licence check first, and this stand-in's check always refuses: a start or a
 * request to continue ends in STATE_FAILED_UNLICENSED, which the bound client is told, and an
 * alarm to the app's receiver (getAlarmReceiverClassName) is set to try again later. Nothing is
 * downloaded, and the public key and salt are never used.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

/**
 * Unlike the library's service, this one has no static startDownloadServiceIfRequired and is a
 * plain Service rather than one built on an intent service.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
	private static final long RETRY_DELAY_MILLISECONDS = 60 * 1000;

	private Messenger mServiceMessenger;
	private Messenger mClientMessenger;
	private PendingIntent mNotificationClient;
	private int mState = IDownloaderClient.STATE_IDLE;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	/** The class name of the app's receiver that the retry alarm wakes. */
	public abstract String getAlarmReceiverClassName();

	@Override
	public void onCreate() {
		super.onCreate();
		mServiceMessenger = DownloaderServiceMarshaller.createServiceMessenger(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			mNotificationClient = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
		}
		checkLicenceAndDownload();
		return START_NOT_STICKY;
	}

	public void requestPauseDownload() {
		getAlarmManager().cancel(getAlarmIntent());
		setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
	}

	public void requestContinueDownload() {
		checkLicenceAndDownload();
	}

	public void setDownloadFlags(int flags) {
		// No download ever runs, so there is nothing the flags could allow.
	}

	public void onClientUpdated(Messenger clientMessenger) {
		mClientMessenger = clientMessenger;
		DownloaderClientMarshaller.sendDownloadStateChanged(mClientMessenger, mState);
	}

	private void checkLicenceAndDownload() {
		// There is no licence server here, so the check refuses and no download URL is had.
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MILLISECONDS,
				getAlarmIntent());
	}

	private void setState(int newState) {
		mState = newState;
		if (mClientMessenger != null) {
			DownloaderClientMarshaller.sendDownloadStateChanged(mClientMessenger, newState);
		}
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) getSystemService(ALARM_SERVICE);
	}

	/** A broadcast to the app's alarm receiver, carrying the client's PendingIntent. */
	private PendingIntent getAlarmIntent() {
		Intent intent = new Intent();
		intent.setClassName(this, getAlarmReceiverClassName());
		intent.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, mNotificationClient);
		return PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
