/*
 * Replacement for the OpenUDID library (org.openudid.OpenUDID_manager), which no registry serves.
 * The device id is made once, kept in the app's preferences across starts, and null until sync.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
	private static final String KEY = "openudid";
	private static String openUDID;

	/**
	 * Ready on return, unlike OpenUDID's sync, which asks other apps asynchronously.
	 */
	public static void sync(Context context) {
		SharedPreferences pref = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		String id = pref.getString(KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			pref.edit().putString(KEY, id).commit();
		}
		openUDID = id;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
