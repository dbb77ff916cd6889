package com.weldelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.weldelix.app.Home;
import com.weldelix.view.StarPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fetchShowsEachSignsOwnPage() throws Exception {
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		Home home = c.get();
		waitFor(() -> home.getSharedPreferences("htmls", 0).getBoolean("day:" + priberix.util.TimeStr.getToday(), false));
		waitFor(() -> false);
		for (int i = 0; i < 12; i++) {
			StarPageFragment f = (StarPageFragment) home.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			if (f == null) continue;
			ShadowWebView w = shadowOf((WebView) f.getView().findViewById(R.id.web));
			System.out.println(i + " " + w.getLastLoadedUrl() + " " + (w.getLastLoadDataWithBaseURL() == null ? null : w.getLastLoadDataWithBaseURL().data.substring(0, 300)));
		}
	}
}
