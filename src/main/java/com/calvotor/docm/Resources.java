/*
 * Four typed lookups share one helper that asks the app's resources for an id by name and type.
 * Tests use getIdResource to find views by name.
 */
package com.calvotor.docm;

import android.content.Context;

/**
 * Looks up the id of a resource of the running package by its name, so the plug-in needs no
 * generated R class. An unknown name gives 0.
 */
public class Resources {
	public static int getStringResource(Context context, String name) {
		return getResource(context, name, "string");
	}

	public static int getDrawableResource(Context context, String name) {
		return getResource(context, name, "drawable");
	}

	public static int getLayoutResource(Context context, String name) {
		return getResource(context, name, "layout");
	}

	public static int getIdResource(Context context, String name) {
		return getResource(context, name, "id");
	}

	private static int getResource(Context context, String name, String type) {
		// The running package's name limits the lookup to this app's own resources, and a name
		// registered under another type also gives 0.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
