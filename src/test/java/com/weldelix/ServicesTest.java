/*
 * Robolectric tests of SyncService's reminder and how the "notify" preference and today's read
 * flag suppress it. They also cover AdService's merge of the cached ad list with the server reply
 * and its push, and Home's ad fetch and reload. Each test runs the service body on the test
 * thread, then checks the shadow notification manager, the recorded broadcasts and the FileCache
 * entry "ads".
 */
package com.weldelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.weldelix.api.AdService;
import com.weldelix.api.SyncService;
import com.weldelix.app.Browser;
import com.weldelix.app.Home;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import priberix.io.FileCache;
import priberix.util.TimeStr;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	Application app = RuntimeEnvironment.getApplication();
	ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	boolean broadcast(String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses commit, not apply, so the value is stored before the following showNotify runs.
	 */
	void notifySetting(String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notify", value).commit();
	}

	@Test
	public void reminderFollowsNotifySettingAndReadFlag() {
		// True on the day TimeStr.getWeekDay() reports as 4. The expected ticker and the outcome
		// under setting "1" both switch on it, so what this test expects depends on the day it
		// runs.
		boolean weekly = TimeStr.getWeekDay() == 4;
		Robolectric.buildIntentService(SyncService.class).get().onHandleIntent(new Intent());
		assertTrue(broadcast(Home.INTENT_NOTIFY));
		Notification n = notifications.getNotification(SyncService.NOTIFY_ID);
		assertEquals(app.getString(weekly ? R.string.tip_week : R.string.tip_day), n.tickerText.toString());
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("from_notify", false));

		// Cleared first, so the next assertion sees only what this showNotify posts: with "1" a
		// reminder appears only when weekly is true.
		SyncService.cancelNotify(app);
		notifySetting("1");
		SyncService.showNotify(app);
		assertEquals(weekly, notifications.getNotification(SyncService.NOTIFY_ID) != null);

		SyncService.cancelNotify(app);
		notifySetting("2");
		SyncService.showNotify(app);
		assertNull(notifications.getNotification(SyncService.NOTIFY_ID));

		notifySetting("0");
		// A true "day:<today>:r" flag in HomeTest.htmls() suppresses the reminder even with
		// setting "0".
		HomeTest.htmls().edit().putBoolean("day:" + TimeStr.getToday() + ":r", true).commit();
		SyncService.showNotify(app);
		assertNull(notifications.getNotification(SyncService.NOTIFY_ID));
	}

	@Test
	public void adServiceMergesCacheAndPushesFirstNewAd() throws Exception {
		FileCache.set(app, "ads", new JSONArray("[{\"id\":1,\"title\":\"old\"},{\"id\":9,\"title\":\"gone\"}]"));
		Robolectric.buildIntentService(AdService.class).get().onHandleIntent(new Intent());
		JSONArray ads = FileCache.getJSONArray(app, "ads");
		// Cached ids are 1 and 9, and the reply's new ads are 2 and 3. New ads go in front in
		// reply order, 9 is dropped and 1 keeps its cached title, so the list is 2, 3, 1.
		assertEquals(3, ads.length());
		assertEquals(2, ads.getJSONObject(0).getInt("id"));
		assertEquals(3, ads.getJSONObject(1).getInt("id"));
		assertEquals("old", ads.getJSONObject(2).getString("title"));
		assertTrue(broadcast(Home.INTENT_AD));

		Notification n = notifications.getNotification(AdService.NOTIFY_ID);
		assertEquals("星座配对测试", n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Browser.class.getName(), open.getComponent().getClassName());
		assertEquals("http://www.stargazer.example/match", open.getStringExtra("url"));

		// Nothing new, one deletion: the reply has no "n".
		FileCache.set(app, "ads", new JSONArray("[{\"id\":1},{\"id\":2},{\"id\":3},{\"id\":9}]"));
		Robolectric.buildIntentService(AdService.class).get().onHandleIntent(new Intent());
		// Only id 9 goes, so four cached entries become three; a reply without "n" adds nothing.
		assertEquals(3, FileCache.getJSONArray(app, "ads").length());
	}

	@Test
	public void homeFetchesAdsOnceAndReloadsOnBroadcast() throws Exception {
		HomeTest.htmls().edit().putBoolean("day:" + TimeStr.getToday(), true).commit();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Home starts the ad fetch by itself; the ad notification marks its end.
		HomeTest.waitFor(() -> notifications.getNotification(AdService.NOTIFY_ID) != null);
		assertEquals(3, FileCache.getJSONArray(app, "ads").length());
		assertNotNull(home.getAd());

		FileCache.set(app, "ads", new JSONArray("[{\"id\":5,\"title\":\"new\"}]"));
		// The cache is rewritten under Home, and the INTENT_AD broadcast is what makes Home reload
		// it; the wait ends when its ad has id 5.
		app.sendBroadcast(new Intent(Home.INTENT_AD));
		HomeTest.waitFor(() -> home.getAd().optInt("id") == 5);
	}
}
