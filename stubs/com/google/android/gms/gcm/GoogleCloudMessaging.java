/*
 * Stand-in for Play Services' GCM client (Play Services is not served), one for each application.
 * It needs the Play Services package on the device; register makes a registration id for this app
 * and the senders and keeps it until unregister. The type of a received message is read from the
 * intent's "message_type" extra; a received message without one is a plain message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "message";
	public static final String MESSAGE_TYPE_DELETED = "deleted";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static GoogleCloudMessaging instance;

	private final Context context;
	private String registrationId;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		checkService();
		String prefix = context.getPackageName() + ":" + TextUtils.join(",", senderIds) + ":";
		if (registrationId == null || !registrationId.startsWith(prefix)) {
			// The id is made locally from the package, the senders and a random UUID and only kept
			// in memory, while the library obtains it from Google's servers over the network.
			registrationId = prefix + UUID.randomUUID();
		}
		return registrationId;
	}

	public synchronized void unregister() throws IOException {
		checkService();
		registrationId = null;
	}

	public String getMessageType(Intent intent) {
		if (!RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	public synchronized void close() {
		synchronized (GoogleCloudMessaging.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private void checkService() throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException("Play Services is not installed");
		}
	}
}
