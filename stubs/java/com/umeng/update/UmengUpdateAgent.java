/*
 * Stand-in for Umeng's update agent (com.umeng.update.UmengUpdateAgent), an outside update-check
 * service that is not served in a usable form. Its check finds no update.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
