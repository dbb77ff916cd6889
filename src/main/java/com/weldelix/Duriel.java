/*
 * Application subclass that, at startup, turns logging on or off from a manifest meta-data flag.
 * It then builds one shared Api client and one image loader, which other components reach through
 * static getters that take any Context.
 */
package com.weldelix;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.weldelix.api.Api;

import priberix.io.FileCache;
import priberix.log.NLog;
import priberix.net.AsyncImageLoader2;

import org.openudid.OpenUDID_manager;

public class Duriel extends Application {
	private static final String TAG = "Duriel";

	private Api api;

	private AsyncImageLoader2 sloader;

	@Override
	public void onCreate() {
		super.onCreate();

		// Any exception in this block ends setup early. The later steps are skipped, and the
		// getters then return null for whatever was not built yet.
		try {
			ApplicationInfo app = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			// getBoolean returns false when the key is absent, so logging stays off unless LOG is
			// set to true.
			boolean enabled = bundle.getBoolean("LOG");
			if (enabled) {
				NLog.enable();
			} else {
				NLog.disable();
			}

			api = new Api(this, "");

			OpenUDID_manager.sync(this);
			sloader = new AsyncImageLoader2(this);
			sloader.init();

			FileCache.SUFFIX = ".html";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Api getApi(Context context) {
		// The cast holds only when the application context is a Duriel instance, so these getters
		// depend on Duriel being the running Application.
		return ((Duriel) context.getApplicationContext()).api;
	}

	public static AsyncImageLoader2 getImageLoader(Context context) {
		return ((Duriel) context.getApplicationContext()).sloader;
	}

}
