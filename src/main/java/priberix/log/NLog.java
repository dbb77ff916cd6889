/*
 * Logging starts off, so d does nothing until enable is called; the flag is static and shared by
 * the whole process.
 */
package priberix.log;

import android.util.Log;

/**
 * Debug log through android.util.Log, written only while enabled.
 */
public class NLog {
	private static boolean enabled = false;

	public static void enable() {
		enabled = true;
	}

	public static void disable() {
		enabled = false;
	}

	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}
}
