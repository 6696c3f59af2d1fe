/*
 * Stand-in for the Unity engine's player class, which the engine hands the plug-in at run time
 * and which is not served here. It holds the current activity and logs every message the
 * plug-in sends to a Unity game object under the tag "Unity", as "object.method(message)", so a
 * run can read what Unity was told.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Nothing reaches a game object here, whereas Unity's call delivers the message.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
