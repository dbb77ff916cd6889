/*
 * Drives one full Home start and dumps what it shows instead of asserting. The test fails only if
 * something throws, and its output is the printed lines and the image file.
 */
package com.weldelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.weldelix.app.Home;
import com.weldelix.view.StarPageFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric, its host here: Duriel, then Home as the launcher starts it.
 * Waits for the first fetch, prints what Home shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// visible() attaches the window, so the decor view is laid out and has the size the
		// capture below needs.
		Home home = Robolectric.buildActivity(Home.class, launcher).setup().visible().get();
		HomeTest.waitForFetch(home);

		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		System.out.println("== Home");
		System.out.println("sign: " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		// TYPE is read as a static; 0 prints day, any other value prints week.
		System.out.println("mode: " + (StarPageFragment.TYPE == 0 ? "day" : "week"));
		for (int i = 0; i < 12; i++) {
			if (HomeTest.page(home, i) != null) {
				ShadowWebView web = HomeTest.web(home, i);
				ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
				// Pages loaded as data print their base URL and the text of the last h1, because
				// the leading greedy .* runs to the last match. (?s) lets the match cross lines,
				// and a page with no h1 prints its whole data. Pages loaded by URL print that URL.
				System.out.println("page " + i + ": " + (data != null
						? data.baseUrl + " " + data.data.replaceAll("(?s).*<h1[^>]*>(.*?)</h1>.*", "$1")
						: web.getLastLoadedUrl()));
			}
		}
		System.out.println("share: " + home.createShareIntent().getStringExtra(Intent.EXTRA_TEXT));
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("notification: " + n.tickerText);
		}

		View decor = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target folder must already exist, or the stream throws and the test fails.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: target/home.png");
	}
}
