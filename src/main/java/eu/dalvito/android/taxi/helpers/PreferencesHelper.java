/*
 * Stores string values under keys in one private SharedPreferences file named taxi, and looks that
 * file up again on every call.
 */
package eu.dalvito.android.taxi.helpers;

import android.content.Context;

/**
 * Keeps the app's own settings (favourites, my ratings) in its SharedPreferences.
 */
public class PreferencesHelper {
	
	private static final String PREFERENCES_NAME = "taxi";
	
	public static String getProperty(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
	}
	
	public static void setProperty(Context context, String key, String value) {
		// commit writes synchronously, so a getProperty call right after this one sees the new
		// value.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	
}
