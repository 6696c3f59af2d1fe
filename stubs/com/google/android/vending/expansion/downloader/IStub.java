/*
 * Stand-in for the expansion downloader library's client stub (the library is not served): the
 * client's end of the binding to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
	/** Binds to the download service; the client hears of it in onServiceConnected. */
	void connect(Context c);

	void disconnect(Context c);

	/** The Messenger on which the client receives the service's messages. */
	Messenger getMessenger();
}
