/*
 * Stores text and JSON arrays as files in the app's external files folder, one file per key, and
 * reads them back. getFileName turns a key into the file name that set, getJSONArray and the tests
 * all share, so a key always maps to the same file. Errors on write or read are logged through
 * NLog and never thrown to the caller.
 */
package priberix.io;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

import priberix.log.NLog;

import org.json.JSONArray;

/**
 * Keeps text under a key, one file per key in getFileDir. Every kept file ends in SUFFIX.
 */
public class FileCache {
	private static final String TAG = "FileCache";
	/**
	 * Public and not final, so the suffix in effect when a name is built decides which files
	 * getFileName and clear match.
	 */
	public static String SUFFIX = "";

	/**
	 * The app's folder on external storage, where pages, ws.css and other entries are kept.
	 */
	public static String getFileDir(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath();
	}

	public static String getFileName(String key) {
		// Colons become underscores, so a key "day:X:2" becomes "day_X_2" followed by SUFFIX.
		return key.replace(':', '_') + SUFFIX;
	}

	/**
	 * Failures are logged only, so an earlier copy, if any, stays.
	 */
	public static void set(Context context, String key, String value) {
		try {
			FileUtils.writeStringToFile(value, getFileDir(context), getFileName(key));
		} catch (Exception e) {
			NLog.d(TAG, "set " + key + " failed " + e);
		}
	}

	public static void set(Context context, String key, JSONArray value) {
		set(context, key, String.valueOf(value));
	}

	/**
	 * Null when nothing is kept under key or what is kept is not a JSON array.
	 */
	public static JSONArray getJSONArray(Context context, String key) {
		File file = new File(getFileDir(context), getFileName(key));
		// A missing file returns null straight away without logging; only unreadable or unparsable
		// content is logged.
		if (!file.exists()) {
			return null;
		}
		try {
			// FileUtils.readString closes the stream, including when reading fails.
			return new JSONArray(FileUtils.readString(new FileInputStream(file)));
		} catch (Exception e) {
			NLog.d(TAG, "get " + key + " failed " + e);
			return null;
		}
	}

	/**
	 * Removes every kept entry; with all, the folder's other files (such as ws.css) too.
	 */
	public static void clear(Context context, boolean all) {
		File[] files = new File(getFileDir(context)).listFiles();
		// listFiles gives null when the folder does not exist or cannot be listed, which is
		// treated as nothing to remove.
		if (files != null) {
			for (File file : files) {
				if (all || file.getName().endsWith(SUFFIX)) {
					file.delete();
				}
			}
		}
	}

	public static void delete(Context context, String name) {
		// Takes a file name, not a key, so callers pass names such as ws.css as they are.
		new File(getFileDir(context), name).delete();
	}
}
