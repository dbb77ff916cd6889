/*
 * Preference screen whose summaries show the stored choices of sign and notification mode.
 * Clicking items clears cached pages or opens the store listing, and changes are sent as analytics
 * events. The sign is kept as a string index into Astro.NAMES_ZH, and the notification mode as a
 * string index into IDS.
 */
package com.weldelix.app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.weldelix.R;
import com.weldelix.api.Astro;

import priberix.io.FileCache;
import priberix.log.NLog;

public class Setting extends SherlockPreferenceActivity implements
		Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener {
	private static final String TAG = "SettingA";
	Preference version;
	Preference clear;
	ListPreference mine;
	ListPreference notify;
	Preference rate;
	/**
	 * Summary text for notification modes, indexed by the stored "notify" value.
	 */
	public static final int IDS[] = { R.string.notify_all,
			R.string.notify_week, R.string.notify_none };
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		version = findPreference("version_info");
		version.setOnPreferenceClickListener(this);
		try {
			// The version summary needs this package's info; if the lookup fails, the summary is
			// left as it is.
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.weldelix", 0);
			version.setSummary(getString(R.string.version_info, info.versionName));
		} catch (Exception e) {
			e.printStackTrace();
		}

		clear = findPreference("clear_cache");
		clear.setOnPreferenceClickListener(this);

		mine = (ListPreference) findPreference("mine");
		mine.setOnPreferenceChangeListener(this);
		// "-1" means no sign is chosen; any other value indexes Astro.NAMES_ZH.
		String index = pref.getString("mine", "-1");
		int iIndex = Integer.parseInt(index);
		NLog.d(TAG, "onResume mine=" + index);
		if (iIndex < 0) {
			mine.setSummary(R.string.not_select);
		} else {
			mine.setSummary(getString(R.string.select, Astro.NAMES_ZH[iIndex]));
		}

		notify = (ListPreference) findPreference("notify");
		notify.setOnPreferenceChangeListener(this);
		// The default "0" gives the summary IDS[0].
		String n = pref.getString("notify", "0");
		int inotify = Integer.parseInt(n);
		NLog.d(TAG, "onResume nofity=" + inotify);
		notify.setSummary(IDS[inotify]);

		rate = findPreference("rate");
		rate.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// The up button simply closes this screen.
			finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object val) {
		if (pref == mine) {
			int index = Integer.parseInt((String) val);
			mine.setSummary(getString(R.string.select, Astro.NAMES_ZH[index]));
			MobclickAgent.onEvent(this, "select_default", Astro.NAMES_ZH[index]);
		} else if (pref == notify) {
			int index = Integer.parseInt((String) val);
			notify.setSummary(IDS[index]);
			MobclickAgent.onEvent(this, "select_notify", getString(IDS[index]));
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		if (pref == clear) {
			// Clears the "htmls" preferences holding Home's per-day keys, and removes the cached
			// files, including "ws.css".
			SharedPreferences prefs = getSharedPreferences("htmls",
					Context.MODE_PRIVATE);
			prefs.edit().clear().commit();
			FileCache.clear(this, true);
			FileCache.delete(this, "ws.css");
			Toast toast = Toast.makeText(this, R.string.clear_tip,
					Toast.LENGTH_SHORT);
			toast.show();
			MobclickAgent.onEvent(this, "clear_cache");
		} else if (pref == rate) {
			MobclickAgent.onEvent(this, "rate");
			// Opens the store page for this package; if no app can handle the market URI, the
			// exception is caught and nothing opens.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market" + "://" + "details?id="
					+ "com.weldelix"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		NLog.d(TAG, "onResume");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
