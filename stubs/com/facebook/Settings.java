/*
 * Stand-in for the Facebook SDK's install reporting (ad attribution); the served SDKs lack this
 * public method. It sends nothing and logs the report under the tag "Facebook".
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class Settings {
	public static void publishInstallAsync(Context context, String applicationId) {
		Log.i("Facebook", "publishInstall " + context.getPackageName() + " " + applicationId);
	}
}
