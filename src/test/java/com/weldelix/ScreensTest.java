/*
 * Walks the secondary screens with Robolectric: DashBoard's grid and its navigation, Browser
 * opened from a page link, and Setting's summaries, cache clearing and rate item. Tests that start
 * Home first flag today's day pages as saved and cache empty ads so Home starts without network
 * work. Started activities are captured with getNextStartedActivity and then built from the
 * captured intent.
 */
package com.weldelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.weldelix.api.Astro;
import com.weldelix.app.Browser;
import com.weldelix.app.DashBoard;
import com.weldelix.app.Home;
import com.weldelix.app.Setting;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import priberix.io.FileCache;
import priberix.net.AsyncImageLoader2;
import priberix.util.TimeStr;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gridShowsTwelveSignsAndTapReturnsHome() throws Exception {
		HomeTest.htmls().edit().putBoolean("day:" + TimeStr.getToday(), true).commit();
		FileCache.set(RuntimeEnvironment.getApplication(), "ads", new JSONArray());
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The navi action bar item leads to DashBoard.
		shadowOf(home).clickMenuItem(R.id.navi);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(DashBoard.class.getName(), next.getComponent().getClassName());

		DashBoard dash = Robolectric.buildActivity(DashBoard.class, next).setup().get();
		GridView grid = (GridView) dash.findViewById(R.id.grid);
		ListAdapter adapter = grid.getAdapter();
		assertEquals(12, adapter.getCount());
		// Cell 9 is the tenth sign, with its name, date range and bundled drawable.
		View cell = adapter.getView(9, null, grid);
		assertEquals("魔羯座", ((TextView) cell.findViewById(R.id.name)).getText().toString());
		assertEquals("12/22 - 1/19", ((TextView) cell.findViewById(R.id.date)).getText().toString());
		ImageView icon = (ImageView) cell.findViewById(R.id.icon);
		assertEquals(R.drawable.capricorn, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Downloaded icons show only once all twelve are saved.
		byte[] png = java.util.Base64.getDecoder().decode(HelpersTest.PNG);
		// Eleven icons, NAMES[0] to NAMES[10], are not enough: the cell keeps its bundled
		// drawable.
		for (int i = 0; i < 11; i++) {
			AsyncImageLoader2.saveLocalBitmap(dash, Astro.NAMES[i] + ".jpg", png);
		}
		icon = (ImageView) adapter.getView(9, null, grid).findViewById(R.id.icon);
		assertEquals(R.drawable.capricorn, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Saving pisces.jpg completes the twelve, after which cells use the downloaded image.
		AsyncImageLoader2.saveLocalBitmap(dash, "pisces.jpg", png);
		icon = (ImageView) adapter.getView(9, null, grid).findViewById(R.id.icon);
		assertNotEquals(R.drawable.capricorn, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Clicking position 4 sends Home back with index 4.
		grid.performItemClick(cell, 4, 0);
		Intent back = shadowOf(dash).getNextStartedActivity();
		assertEquals(Home.class.getName(), back.getComponent().getClassName());
		assertEquals(4, back.getIntExtra("index", -1));

		shadowOf(dash).clickMenuItem(R.id.setting);
		assertEquals(Setting.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pageLinkOpensBrowserOnItsUrl() throws Exception {
		HomeTest.htmls().edit().putBoolean("day:" + TimeStr.getToday(), true).commit();
		FileCache.set(RuntimeEnvironment.getApplication(), "ads", new JSONArray());
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		WebView page = (WebView) HomeTest.page(home, 0).findViewById(R.id.web);
		// An http link from the page is not loaded in place; Home starts Browser for it.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.stargazer.example/astro/aries");
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Browser.class.getName(), intent.getComponent().getClassName());

		Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
		// Browser gets the app name as its title and loads exactly the tapped URL.
		assertEquals(home.getString(R.string.app_name), browser.getTitle().toString());
		WebView web = (WebView) browser.findViewById(R.id.web);
		assertEquals("http://www.stargazer.example/astro/aries", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void settingSummariesClearCacheAndRate() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals("当前版本 1.0", setting.findPreference("version_info").getSummary().toString());
		Preference mine = setting.findPreference("mine");
		assertEquals("未选择", mine.getSummary().toString());
		// onPreferenceChange returns true to accept the value and updates the summary at once; "4"
		// is index 4.
		assertTrue(setting.onPreferenceChange(mine, "4"));
		assertEquals("已选择 狮子座", mine.getSummary().toString());
		Preference notify = setting.findPreference("notify");
		assertEquals("每天提醒", notify.getSummary().toString());
		// Notify value "2" maps to the no-reminder summary.
		setting.onPreferenceChange(notify, "2");
		assertEquals("不提醒", notify.getSummary().toString());

		// Seeds a cached page, cached ads, ws.css and a saved flag, one of each thing clear_cache
		// must remove.
		FileCache.set(setting, "day:" + TimeStr.getToday() + ":0", "<html></html>");
		FileCache.set(setting, "ads", new JSONArray("[{\"id\":1}]"));
		priberix.io.FileUtils.writeStringToFile("body{}", FileCache.getFileDir(setting), "ws.css");
		HomeTest.htmls().edit().putBoolean("day:" + TimeStr.getToday(), true).commit();
		setting.onPreferenceClick(setting.findPreference("clear_cache"));
		assertTrue(HomeTest.htmls().getAll().isEmpty());
		// An empty folder shows that files outside the kept entries, such as ws.css, were deleted
		// too.
		assertEquals(0, new File(FileCache.getFileDir(setting)).list().length);
		assertNull(FileCache.getJSONArray(setting, "ads"));
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

		setting.onPreferenceClick(setting.findPreference("rate"));
		assertEquals("market://details?id=com.weldelix",
				shadowOf(setting).getNextStartedActivity().getData().toString());
		// From here startActivity throws when no activity handles the intent, and the rate item
		// must still report the click as handled.
		shadowOf(setting.getApplication()).checkActivities(true);
		assertTrue(setting.onPreferenceClick(setting.findPreference("rate")));
	}
}
