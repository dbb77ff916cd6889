/*
 * Shows twelve fortune pages in a swipeable pager with a day/week switch, and fills them from the
 * server. StarTask fetches "/fortune" off the main thread, parses it into htmls and then calls
 * refresh, which pushes each page's text into whichever page fragments exist. AdsTask fetches
 * "/ad", caches the list for getAd and may post a notification. The broadcast receiver re-runs the
 * fetch or reloads cached ads. State shared across methods includes today, the current page index,
 * htmls and the static StarPageFragment.TYPE, which setType writes and createShareIntent and
 * onClick read.
 */
package com.weldelix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.viewpagerindicator.TitlePageIndicator;
import com.weldelix.Duriel;
import com.weldelix.R;
import com.weldelix.adapter.StarPageAdapter;
import com.weldelix.api.AdService;
import com.weldelix.api.Api;
import com.weldelix.api.ApiError;
import com.weldelix.api.Astro;
import com.weldelix.api.SyncService;
import com.weldelix.view.StarPageFragment;

import java.io.IOException;

import priberix.http.RequestParams;
import priberix.io.FileCache;
import priberix.log.NLog;
import priberix.util.TimeStr;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home extends SherlockFragmentActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {
	private static final String TAG = "Home";
	/**
	 * Broadcast action that makes the receiver reset to today's day view and fetch again.
	 */
	public static final String INTENT_NOTIFY = "com.weldelix.NOTIFY";
	/**
	 * Broadcast action that makes the receiver reload the ad list from the file cache.
	 */
	public static final String INTENT_AD = "com.weldelix.AD";
	private ViewPager pager;
	private StarPageAdapter adapter;
	private ShareActionProvider actionProvider;
	private TitlePageIndicator indicator;
	private Api api;
	private String today;
	private TextView day;
	private TextView week;
	private TextView empty;
	/**
	 * Current page position; most methods reload it from the pager before using it.
	 */
	private int index;
	/**
	 * Page text indexed by pager position; stays null until StarTask parses a response, and
	 * refresh skips setHtml while it is null.
	 */
	private String htmls[];
	/**
	 * Number of pages the pager keeps alive on each side of the current one.
	 */
	private static final int LIMIT = 2;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only acts while the activity
	 * exists.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			NLog.d(TAG, "onReceive" + action);
			if (action.equals(INTENT_NOTIFY)) {
				// today is reset first because onResume and onPause build their preference keys
				// from it.
				today = TimeStr.getToday();
				setType(0);
				refresh(true);
				new StarTask().execute();
			} else if (action.equals(INTENT_AD)) {
				NLog.d(TAG, "update ads");
				ads = FileCache.getJSONArray(context, "ads");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NLog.d(TAG, "onCreate");
		long time = System.currentTimeMillis();
		// The platform requires window features to be requested before setContentView, so this
		// call cannot move below it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.act_home);

		api = Duriel.getApi(this);
		adapter = new StarPageAdapter(getSupportFragmentManager());

		day = (TextView) findViewById(R.id.day);
		week = (TextView) findViewById(R.id.week);
		empty = (TextView) findViewById(R.id.empty);
		day.setOnClickListener(this);
		week.setOnClickListener(this);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(LIMIT);

		indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(this);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The "mine" value is stored as a string and parsed; "-1" means no sign is chosen. Only
		// values above 0 move the pager, since page 0 is already shown.
		String in = pref.getString("mine", "-1");
		index = Integer.parseInt(in);

		NLog.d(TAG, "index " + index);
		if (index > 0) {
			pager.setCurrentItem(index, false);
		}
		// Restores the day (0) or week (1) view; onDestroy saves this key.
		int type = pref.getInt("type", 0);
		setType(type);

		today = TimeStr.getToday();

		htmls = null;
		// Each alarm is registered once, and a persisted flag stops later launches from
		// registering it again.
		boolean alarm = pref.getBoolean("alarm_sync", false);
		NLog.d(TAG, "alarm register " + alarm);
		if (!alarm) {
			SyncService.registerAlarm(this);
			pref.edit().putBoolean("alarm_sync", true).commit();
		}

		boolean ad = pref.getBoolean("alarm_ad", false);
		NLog.d(TAG, "alarm register " + alarm);
		if (!ad) {
			AdService.registerAlarm(this);
			pref.edit().putBoolean("alarm_ad", true).commit();
		}

		MobclickAgent.onError(this);
		UmengUpdateAgent.update(this);

		NLog.d(TAG, "onCreate done " + (System.currentTimeMillis() - time));

		getSupportActionBar().setIcon(R.drawable.ic_launcher_title);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle("");

		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_NOTIFY);
		filter.addAction(INTENT_AD);
		registerReceiver(receiver, filter);
	}

	private JSONArray ads;

	/**
	 * Picks one ad at random, or returns null when the list is missing, empty or unreadable.
	 * Math.random() is in [0,1), so floor(len * d) falls in 0..len-1. For example, len = 3 and d =
	 * 0.5 give floor(1.5) = 1.
	 */
	public JSONObject getAd() {
		try {
			if (ads != null) {
				int len = ads.length();
				if (len > 0) {
					if (len > 1) {
						double d = Math.random();
						int index = (int) Math.floor(len * d) % len;
						return ads.getJSONObject(index);
					} else {
						return ads.getJSONObject(0);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.home, menu);
		MenuItem share = menu.findItem(R.id.share);
		// The provider is only set once the menu exists, which is why onClick and onPageSelected
		// check it for null.
		actionProvider = (ShareActionProvider) share.getActionProvider();
		actionProvider.setShareHistoryFileName("share_history.xml");
		actionProvider.setDisplayHistoryIconEnabled(false);
		return true;
	}

	public void setShareIntent(String content) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		sendIntent.setType("text/plain");
		actionProvider.setShareIntent(sendIntent);
	}

	/**
	 * Looks up the current page's fragment by the pager's "android:switcher:<pagerId>:<position>"
	 * tag. When that fragment is missing or has no title, it fills the day or week template with
	 * the sign names at that position and the date.
	 */
	public Intent createShareIntent() {
		index = pager.getCurrentItem();
		NLog.d(TAG, "createShareIntent " + index);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String content = null;
		StarPageFragment frag = (StarPageFragment) getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":"
						+ index);
		if (frag != null) {
			content = frag.getRecTitle();
			NLog.d(TAG, "getRecTitle " + content);
		}
		if (content == null) {
			String str = TimeStr.getToday3();
			if (StarPageFragment.TYPE == 0) {
				String date = TimeStr.getToday4();
				content = getString(R.string.day_tmpl, Astro.NAMES_ZH[index],
						date, Astro.NAMES[index], str);
			} else {
				String date = Astro.getWeekDate(Astro.SDF1);
				content = getString(R.string.week_tmpl, Astro.NAMES_ZH[index],
						date, Astro.NAMES[index], str);
			}
			NLog.d(TAG, "get default rec " + content);
		}
		NLog.d(TAG, "createShareIntent " + content);

		sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		sendIntent.setType("text/plain");
		return sendIntent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.navi:
		// Both the menu item and the action bar icon open DashBoard; every item is reported as
		// handled.
		case android.R.id.home:
			Intent intent = new Intent(this, DashBoard.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		NLog.d(TAG, "onResume");
		MobclickAgent.onResume(this);
		SyncService.cancelNotify(this);

		SharedPreferences pref = getSharedPreferences("htmls",
				Context.MODE_PRIVATE);
		// If the "day:<today>" flag in the "htmls" preferences is absent or false, the activity
		// switches to day view and fetches again.
		boolean updated = pref.getBoolean(String.format("day:%s", today), false);
		NLog.d(TAG, "today " + today + " updated " + updated);
		if (!updated) {
			NLog.d(TAG, "star task today " + today);
			setType(0);
			new StarTask().execute();
		}

		// The cached ads are reloaded on every resume, and the network is used only when the cache
		// has none.
		ads = FileCache.getJSONArray(this, "ads");
		if (ads == null) {
			new AdsTask().execute();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Uri u = intent.getData();
		if (u != null) {
			String astro = u.toString().replace("weldelix://astro/", "");
			NLog.d(TAG, "get uri astro name " + astro);
			if (astro != null && astro.length() > 0) {
				for (int i = 0; i < Astro.NAMES.length; i++) {
					String name = Astro.NAMES[i];
					if (astro.equalsIgnoreCase(name)) {
						index = i;
						NLog.d(TAG, "astro index " + index);
						break;
					}
				}
			}
		} else {
			// With no URI, the "index" extra chooses the page; its default of -1 leaves the pager
			// where it is.
			index = intent.getIntExtra("index", -1);
			NLog.d(TAG, "index " + index);
		}
		if (index > -1) {
			pager.setCurrentItem(index, false);
		}

		boolean from_notify = intent.getBooleanExtra("from_notify", false);
		NLog.d(TAG, "from notify " + from_notify);
		if (from_notify) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The tip is shown only the first time the screen opens from a notification, because
			// the flag is cleared right before the toast.
			boolean tip = pref.getBoolean("notify_tip", true);
			if (tip) {
				NLog.d(TAG, "show notify tip");
				pref.edit().putBoolean("notify_tip", false).commit();
				Toast toast = Toast.makeText(this, R.string.notify_tip,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		SharedPreferences pref = getSharedPreferences("htmls",
				Context.MODE_PRIVATE);
		// Marks today's ":r" key true on every pause.
		String key = String.format("day:%s:r", today);
		pref.edit().putBoolean(key, true).commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Saves the current page and the day/week type, which onCreate reads back as "type".
		index = pager.getCurrentItem();
		pref.edit().putInt("index", index).commit();
		pref.edit().putInt("type", StarPageFragment.TYPE).commit();
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	/**
	 * Updates both tabs' color, selection and icon, and stores the mode in the static
	 * StarPageFragment.TYPE. Any value other than 0 selects week.
	 */
	private void setType(int type) {
		if (type == 0) {
			day.setTextColor(getResources().getColor(R.color.active));
			day.setSelected(true);
			day.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.tab_ic_day_selected, 0, 0, 0);
			week.setTextColor(getResources().getColor(R.color.inactive));
			week.setSelected(false);
			week.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.tab_ic_week, 0, 0, 0);
			StarPageFragment.TYPE = 0;
		} else {
			day.setTextColor(getResources().getColor(R.color.inactive));
			day.setSelected(false);
			day.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_ic_day,
					0, 0, 0);
			week.setTextColor(getResources().getColor(R.color.active));
			week.setSelected(true);
			week.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.tab_ic_week_selected, 0, 0, 0);
			StarPageFragment.TYPE = 1;
		}
	}

	@Override
	public void onClick(View v) {
		// Any view other than the day tab counts as a week click.
		int type = 0;
		if (v == day) {
			type = 0;
			MobclickAgent.onEvent(this, "switch_day");
		} else {
			type = 1;
			MobclickAgent.onEvent(this, "switch_week");
		}
		// Only an actual change of mode rebuilds the share text and redraws the pages without
		// forcing.
		if (StarPageFragment.TYPE != type) {
			NLog.d(TAG, "setType " + StarPageFragment.TYPE + " " + type);
			setType(type);
			if (actionProvider != null) {
				actionProvider.setShareIntent(createShareIntent());
			}
			refresh(false);
		}
	}

	/**
	 * Updates the visible page first, then the other eleven of the twelve positions. Pages whose
	 * fragment is not found are skipped, and htmls, when present, needs an entry for each of the
	 * twelve positions.
	 */
	private void refresh(boolean force) {
		index = pager.getCurrentItem();
		StarPageFragment star = (StarPageFragment) getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":"
						+ index);
		if (star != null) {
			if (htmls != null) {
				star.setHtml(htmls[index]);
			}
			star.refresh(force);
		}

		for (int i = 0; i < 12; i++) {
			if (i != index) {
				star = (StarPageFragment) getSupportFragmentManager()
						.findFragmentByTag(
								"android:switcher:" + R.id.pager + ":" + i);
				if (star != null) {
					if (htmls != null) {
						star.setHtml(htmls[i]);
					}
					star.refresh(force);
				}
			}
		}
	}

	/**
	 * Returns 0 even on failure, so onPostExecute relies on tipAds being set. The "n" array
	 * becomes the cached ad list, and the first "p" entry is posted as a notification.
	 */
	private class AdsTask extends AsyncTask<Void, Void, Integer> {
		private JSONArray tipAds;

		@Override
		protected Integer doInBackground(Void... params) {
			NLog.d(TAG, "doInBackground");
			JSONObject ret;
			try {
				RequestParams p = new RequestParams();
				ret = api.get(api.url("/ad"), p);
				if (ret != null) {
					ads = ret.optJSONArray("n");

					FileCache.set(Home.this, "ads", ads);
					tipAds = ret.optJSONArray("p");
					return 0;
				}
			} catch (ApiError e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		protected void onPostExecute(Integer result) {
			if (result == 0) {
				if (tipAds != null && tipAds.length() > 0) {
					JSONObject ad = tipAds.optJSONObject(0);
					AdService.showNotify(Home.this, ad);
				}
			}
		}
	};

	/**
	 * Fetches fortunes on a background thread and keeps the day pages that Astro.parse returns in
	 * htmls.
	 */
	private class StarTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * The last raw response, cleared before each run.
		 */
		private JSONObject ret;

		/**
		 * Clears the old page text and redraws before fetching, so the pages don't show stale
		 * content while the spinner runs.
		 */
		protected void onPreExecute() {
			ret = null;
			setSupportProgressBarIndeterminateVisibility(true);
			htmls = null;
			refresh(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			NLog.d(TAG, "doInBackground");
			// Makes up to three attempts. A null response or any exception moves on to the next
			// attempt, and -1 is returned after all three fail.
			int repeat = 3;
			for (int i = 0; i < repeat; i++) {
				try {
					RequestParams p = new RequestParams();
					ret = api.get(api.url("/fortune"), p);
					if (ret != null) {
						// htmls is set on the background thread, and onPostExecute reads it on the
						// main thread through refresh.
						htmls = Astro.parse(Home.this, ret);
						return 0;
					}
				} catch (ApiError e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return -1;
		}

		protected void onPostExecute(Integer result) {
			NLog.d(TAG, "onPostExecute " + result);
			setSupportProgressBarIndeterminateVisibility(false);
			if (result == 0) {
				refresh(true);
			} else {
				Toast toast = Toast.makeText(Home.this, R.string.net_error,
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	};

	@Override
	public void onPageScrollStateChanged(int state) {
		NLog.d(TAG, "onPageScrollStateChanged " + state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		NLog.d(TAG, "onPageSelected " + position);
		// Keeps the shared text matched to the newly selected page.
		if (actionProvider != null)
			actionProvider.setShareIntent(createShareIntent());
	}
}
