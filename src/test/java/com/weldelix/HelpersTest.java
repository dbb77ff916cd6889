/*
 * Checks, under Robolectric, how Astro parses API JSON into pages, writes ws.css and page files
 * into the FileCache folder, builds page URLs and extracts sign icons from CSS. It first runs
 * Astro on empty input to see the fallbacks, then on input carrying CSS, day and week pages.
 */
package com.weldelix;

import static org.junit.Assert.*;

import android.app.Application;

import com.weldelix.api.Astro;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import priberix.io.FileCache;
import priberix.io.FileUtils;
import priberix.util.TimeStr;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	/** A 1x1 PNG, base64. */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==";
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void astroKeepsPagesCssAndIcons() throws Exception {
		String dir = FileCache.getFileDir(app);
		// Empty JSON parses to nothing, and with nothing saved sign 2's day page falls back to the
		// bundled asset.
		assertNull(Astro.parse(app, new JSONObject()));
		assertEquals("file:///android_asset/ws.html", Astro.getHtmlUrl(app, 2, 0));

		// Without a "css" key the bundled ws.css is copied into the folder and CSSPATH is replaced
		// by a relative link with an r query.
		Astro.ApiData none = Astro.parseJSON(app, new JSONObject("{\"day\":{\"2\":\"<link href='CSSPATH'>\"}}"));
		assertEquals(FileUtils.getStringFromAsset(app, "ws.css"), FileUtils.readString(new java.io.FileInputStream(dir + "/ws.css")));
		assertTrue(none.day[2].startsWith("<link href='./ws.css?r="));
		// Signs absent from "day" get an empty page, and a missing "week" leaves week null.
		assertEquals("", none.day[0]);
		assertNull(none.week);

		// The base64 image is URL-encoded, so its special characters appear as percent escapes in
		// the CSS.
		String css = ".leo{background-image: url(data:image/png;base64" + URLEncoder.encode(PNG, "UTF-8") + ");}\n";
		Astro.ApiData ad = Astro.parseJSON(app, new JSONObject().put("css", css)
				.put("day", new JSONObject().put("2", "day 2")).put("week", new JSONObject().put("2", "week 2")));
		// A supplied "css" value is written to ws.css verbatim, replacing the copied asset.
		assertEquals(css, FileUtils.readString(new java.io.FileInputStream(dir + "/ws.css")));
		Astro.saveApiData(app, ad);
		String day = Astro.getHtmlUrl(app, 2, 0);
		assertEquals("file://" + dir + "/" + FileCache.getFileName("day:" + TimeStr.getToday() + ":2"), day);
		assertTrue(day.endsWith(".html"));
		assertEquals("day 2", FileUtils.readString(new java.io.FileInputStream(day.substring(7))));
		assertEquals("week 2", FileUtils.readString(new java.io.FileInputStream(Astro.getHtmlUrl(app, 2, 1).substring(7))));
		// Only sign 2 was supplied, so no file exists for sign 0.
		assertFalse(new java.io.File(Astro.getHtmlUrl(app, 0, 0).substring(7)).exists());

		Astro.saveIcons(app, css);
		// Only leo has an image in the CSS, so only leo.jpg is saved.
		assertTrue(Duriel.getImageLoader(app).isLocalImageExists("leo.jpg"));
		assertFalse(Duriel.getImageLoader(app).isLocalImageExists("aries.jpg"));
	}
}
