/*
 * Drives Home through Robolectric: which sign and mode it opens in, fetching and caching pages,
 * tabs and sharing, intents that select a page, saving state on pause and destroy, and the
 * fallback when a page file is missing. Background work runs on real AsyncTask threads, so helpers
 * poll with waitFor while idling the main looper, and waitForTasks relies on the serial executor's
 * ordering. The "htmls" preferences hold per-day saved flags; setting them beforehand makes Home
 * read cached pages instead of fetching.
 */
package com.weldelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.weldelix.api.Astro;
import com.weldelix.app.Home;
import com.weldelix.view.StarPageFragment;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import priberix.io.FileCache;
import priberix.util.TimeStr;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about ten seconds; each round idles the main looper so
		// results posted from background threads are delivered before the condition is checked
		// again.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One last idle and the assert make a timeout fail the test instead of passing silently.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	static View page(Home home, int i) {
		StarPageFragment f = (StarPageFragment) home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
		return f == null ? null : f.getView();
	}

	static ShadowWebView web(Home home, int i) {
		return shadowOf((WebView) page(home, i).findViewById(R.id.web));
	}

	/**
	 * Until the AsyncTasks queued so far have run. A SaveTask that a running StarTask queues may
	 * land behind the first marker, so a second marker waits for it too.
	 */
	static void waitForTasks() throws InterruptedException {
		for (int round = 0; round < 2; round++) {
			CountDownLatch done = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs one task at a time in order, so this marker counts down only
			// after every task queued before it.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			waitFor(() -> done.getCount() == 0);
		}
	}

	/** Until StarTask has shown the fetched day page on the current page and its SaveTask has run. */
	static void waitForFetch(Home home) throws InterruptedException {
		int current = ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem();
		// The day page arrives through loadDataWithBaseURL, so a non-null last call on the current
		// page's WebView means the fetch result was shown.
		waitFor(() -> web(home, current).getLastLoadDataWithBaseURL() != null);
		waitForTasks();
	}

	/** Home fetches ads only when none are cached; ServicesTest checks that fetch. */
	@Before
	public void cacheAds() {
		// An empty array still counts as cached, so Home does not request ads.
		FileCache.set(RuntimeEnvironment.getApplication(), "ads", new JSONArray());
	}

	static SharedPreferences htmls() {
		// Mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("htmls", 0);
	}

	@Test
	public void startsAtMySignInSavedMode() throws Exception {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// "mine" is stored as a string, so "3" picks index 3, and "type" 1 selects the week view.
		pref.edit().putString("mine", "3").putInt("type", 1).commit();
		// Both day and week flags mark today's pages as saved, so Home loads cached files and
		// makes no fetch.
		htmls().edit().putBoolean("day:" + TimeStr.getToday(), true).putBoolean("week", true).commit();
		Home home = Robolectric.buildActivity(Home.class).setup().get();

		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// Index 3 is the fourth sign, titled 巨蟹座 by the adapter.
		assertEquals(3, pager.getCurrentItem());
		assertEquals(12, pager.getAdapter().getCount());
		assertEquals("巨蟹座", pager.getAdapter().getPageTitle(3));
		assertEquals(1, StarPageFragment.TYPE);
		assertTrue(home.findViewById(R.id.week).isSelected());
		assertTrue(home.getSupportActionBar().isShowing());
		assertNotNull(Duriel.getApi(home));
		// In week mode the cached file for sign 3 is named week_3.html.
		assertTrue(web(home, 3).getLastLoadedUrl().endsWith("week_3.html"));
	}

	@Test
	public void fetchShowsEachSignsOwnPage() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		waitForFetch(home);
		// Only pages the pager has created are checked; each must show its own sign's Chinese name
		// followed by a space.
		int shown = 0;
		for (int i = 0; i < 12; i++) {
			if (page(home, i) != null) {
				assertTrue(web(home, i).getLastLoadDataWithBaseURL().data.contains(">" + Astro.NAMES_ZH[i] + " "));
				shown++;
			}
		}
		assertTrue(shown >= 3);
		// The fetch also saves sign icons.
		assertTrue(Duriel.getImageLoader(home).isLocalImageExists("pisces.jpg"));

		// The reminder's broadcast switches to the day view and fetches again.
		home.findViewById(R.id.week).performClick();
		// Clearing the flags makes the broadcast's fetch observable: the day flag is set again
		// only once new day pages are saved.
		htmls().edit().clear().commit();
		home.sendBroadcast(new Intent(Home.INTENT_NOTIFY));
		waitFor(() -> htmls().getBoolean("day:" + TimeStr.getToday(), false));
		waitForTasks();
		// The click put Home in week mode before the broadcast; TYPE 0 shows the broadcast
		// switched back to day.
		assertEquals(0, StarPageFragment.TYPE);
	}

	@Test
	public void failedFetchShowsNetError() throws Exception {
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).create();
		// Port 1 on localhost is set before start, so the first fetch cannot connect.
		Duriel.getApi(c.get()).setApiHost("localhost:1");
		c.start().resume().visible();
		// Before any data arrives page 0 shows the bundled ws.html.
		assertEquals("file:///android_asset/ws.html", web(c.get(), 0).getLastLoadedUrl());
		String error = c.get().getString(R.string.net_error);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tabsSwitchPagesAndShareText() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		waitForFetch(home);
		TextView week = (TextView) home.findViewById(R.id.week);
		week.performClick();
		assertEquals(1, StarPageFragment.TYPE);
		// The selected tab is drawn in the active colour.
		assertEquals(home.getResources().getColor(R.color.active), week.getCurrentTextColor());
		assertTrue(web(home, 1).getLastLoadedUrl().endsWith("week_1.html"));
		// Week share text carries the date from Astro.getWeekDate formatted with SDF1.
		String date = Astro.getWeekDate(Astro.SDF1);
		assertTrue(home.createShareIntent().getStringExtra(Intent.EXTRA_TEXT).contains(date + " 本周运势"));

		home.findViewById(R.id.day).performClick();
		assertEquals(0, StarPageFragment.TYPE);
		assertTrue(home.createShareIntent().getStringExtra(Intent.EXTRA_TEXT).contains("今日运势"));
	}

	@Test
	public void shareTakesThePagesComment() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		waitForFetch(home);
		// Home registers a JavaScript interface named weldelix on the page's WebView; the test
		// calls it as page script would.
		Object js = web(home, 0).getJavascriptInterface("weldelix");
		java.lang.reflect.Method m = js.getClass().getMethod("getRecInfo", String.class);
		// setAccessible lets the call go through even when the interface class is not public.
		m.setAccessible(true);
		m.invoke(js, "{\"comment\":\"白羊座 今天宜出行\"}");
		// Idling runs any work the call posted to the main thread before the share intent is
		// built.
		shadowOf(Looper.getMainLooper()).idle();
		// The comment from the page replaces the default share text entirely.
		assertEquals("白羊座 今天宜出行", home.createShareIntent().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void opensAtLinkIndexAndNotification() throws Exception {
		htmls().edit().putBoolean("day:" + TimeStr.getToday(), true).commit();
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		ViewPager pager = (ViewPager) c.get().findViewById(R.id.pager);
		// newIntent reaches an already running Home; the sign name Leo in the link selects index
		// 4.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("weldelix://astro/Leo")));
		assertEquals(4, pager.getCurrentItem());
		c.newIntent(new Intent().putExtra("index", 7));
		assertEquals(7, pager.getCurrentItem());

		// A notification intent without index keeps the current page and shows the tip.
		c.newIntent(new Intent().putExtra("from_notify", true));
		assertEquals(7, pager.getCurrentItem());
		assertEquals(c.get().getString(R.string.notify_tip), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A second notification intent shows no toast, so the tip appears only once.
		c.newIntent(new Intent().putExtra("from_notify", true));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void pauseMarksReadAndDestroyKeepsMode() throws Exception {
		htmls().edit().putBoolean("day:" + TimeStr.getToday(), true).commit();
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		c.get().findViewById(R.id.week).performClick();
		// Pausing after today's day pages were flagged marks them read under the same key with
		// ":r" appended.
		c.pause();
		assertTrue(htmls().getBoolean("day:" + TimeStr.getToday() + ":r", false));
		c.stop().destroy();
		// Destroy stores the current mode, 1 after the week click, in default preferences.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(c.get()).getInt("type", 0));
	}

	@Test
	public void missingPageFileFallsBackToBundledPage() throws Exception {
		htmls().edit().putBoolean("day:" + TimeStr.getToday(), true).commit();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		WebView web = (WebView) page(home, 0).findViewById(R.id.web);
		// -14 is WebViewClient.ERROR_FILE_NOT_FOUND, as when a cached page file has gone from
		// storage.
		shadowOf(web).getWebViewClient().onReceivedError(web, -14, "not found", "file:///x.html");
		assertEquals(home.getString(R.string.sdcard_error), ShadowToast.getTextOfLatestToast());
		assertEquals("file:///android_asset/ws.html", shadowOf(web).getLastLoadedUrl());
	}
}
