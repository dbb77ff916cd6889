/*
 * Stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent), an outside service
 * that is not served in a usable form. It keeps the called members and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/**
	 * No crash reporting is set up here, unlike Umeng's onError.
	 */
	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String event) {
	}

	public static void onEvent(Context context, String event, String label) {
	}
}
