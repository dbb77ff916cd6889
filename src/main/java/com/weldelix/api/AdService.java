/*
 * Keeps a locally cached list of ads in step with the server and can raise a notification for a
 * promoted ad. registerAlarm schedules a daily alarm that starts this IntentService. Each start
 * runs updateAds on the worker thread, which sends the cached ad ids, replaces or merges the cache
 * from the reply, may show a notification and then broadcasts Home.INTENT_AD. showNotify and
 * cancelNotify share NOTIFY_ID, so a new notification replaces the previous one and cancel removes
 * it.
 */
package com.weldelix.api;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.weldelix.Duriel;
import com.weldelix.R;
import com.weldelix.app.Browser;
import com.weldelix.app.Home;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import priberix.http.RequestParams;
import priberix.io.FileCache;
import priberix.log.NLog;
import priberix.util.TimeStr;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdService extends IntentService {
	private static final String TAG = "Ad";

	public static final int NOTIFY_ID = 1002;

	public AdService() {
		this("ad");
	}

	public AdService(String name) {
		super(name);
	}

	public static long getRestMillis() {
		Calendar gc = new GregorianCalendar();
		NLog.d(TAG, "now " + TimeStr.getJavaFullTime(gc.getTimeInMillis()));
		// 9~18
		long hour = 9 + Math.round(Math.random() * 9);
		// This counts the hours from now until the chosen hour tomorrow. At 14:20 with hour 10,
		// restHour = 10 + 24 - 14 = 20, so the alarm lands at 10:20 the next day and keeps the
		// current minutes.
		int restHour = (int) (hour + 24 - gc.get(Calendar.HOUR_OF_DAY));
		// The largest case is 18 + 24 - 0 = 42 hours, or 151,200,000 ms, which still fits in the
		// int product before it is widened to long.
		long rest = restHour * 3600 * 1000;
		gc.setTimeInMillis(System.currentTimeMillis() + rest);
		NLog.d(TAG, "alarm at " + TimeStr.getJavaFullTime(gc.getTimeInMillis()));
		return rest;

	}

	public static void registerAlarm(Context context) {
		NLog.d(TAG, "registerAlarm");
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AdService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
		// registering again replaces the earlier alarm instead of adding a second one.
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP wakes the device at the wall-clock time. After the first run, the alarm
		// repeats every INTERVAL_DAY.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ getRestMillis(), AlarmManager.INTERVAL_DAY, pIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		NLog.d(TAG, "onStartCommand");
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onHandleIntent(Intent intent) {
		NLog.d(TAG, "onHandleIntent");
		updateAds();
	}

	public static void cancelNotify(Context ctx) {
		NotificationManager notifyManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancel(NOTIFY_ID);
	}

	public static void showNotify(Context ctx, JSONObject ad) {
		int icon = R.drawable.ic_launcher;
		CharSequence text;
		CharSequence desc;
		long when = System.currentTimeMillis();
		try {
			// getString throws when title or link is missing, which lands in the catch and shows
			// nothing. desc is optional and becomes an empty string when absent.
			text = ad.getString("title");
			String url = ad.getString("link");
			desc = ad.optString("desc");
			Notification notification = new Notification(icon, text, when);
			// FLAG_AUTO_CANCEL removes the notification once the user taps it and opens Browser
			// with the ad's title and link.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(ctx, Browser.class);
			notificationIntent.putExtra("title", (String) text);
			notificationIntent.putExtra("url", url);

			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.contentIntent = contentIntent;
			notification.setLatestEventInfo(ctx, text, desc, contentIntent);

			NotificationManager notifyManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyManager.notify(NOTIFY_ID, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateAds() {
		Api api = Duriel.getApi(this);
		try {
			NLog.d(TAG, "get api ads");
			RequestParams p = new RequestParams();

			// The cached array is null when nothing has been stored yet. In that case no ids
			// parameter is sent.
			JSONArray old = FileCache.getJSONArray(this, "ads");
			if (old != null) {
				NLog.d(TAG, "get old ads length " + old.length());
				StringBuilder sb = new StringBuilder();
				// Entries lacking an id are skipped. For example, ids a and b build "a,b,", and
				// the next step trims it to "a,b".
				for (int i = 0; i < old.length(); i++) {
					try {
						String id = old.getJSONObject(i).getString("id");
						sb.append(id).append(",");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				String ids = sb.toString();
				if(ids != null && ids.length() > 0 && ids.endsWith(",")){
					ids=ids.substring(0, ids.length()-1);
				}
				if (ids != null && ids.length() > 0) {
					NLog.d(TAG, "put old ids " + ids);
					p.put("ids", ids);
				}
			}

			// post also adds the apikey, so the request carries apikey and, when any cached ids
			// exist, ids.
			JSONObject ret = api.post(api.url("/ad"), p);
			if (ret != null) {
				// optString returns an empty string when t is absent, so status is never null
				// here, and a missing t falls into the merge branch.
				String status = ret.optString("t");
				if (status != null) {
					NLog.d(TAG, "status " + status);
					if (status.equals("1")) {
						// all new
						JSONArray ads = ret.optJSONArray("n");
						NLog.d(TAG, "replace save api ads");
						// The server list replaces the cache as a whole, and previously cached ads
						// are dropped.
						FileCache.set(this, "ads", ads);
					} else {
						// add old
						// get clean
						Set<String> delKeys = new HashSet<String>();
						// The ids listed in d act as a filter that removes matching entries from
						// both the new ads and the cached ads below.
						JSONArray dels = ret.optJSONArray("d");
						if (dels != null) {
							NLog.d(TAG, "get rm ads " + dels.toString());
							for (int i = 0; i < dels.length(); i++) {
								try {
									String id = dels.getString(i);
									if (id != null) {
										delKeys.add(id);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						JSONArray ads = ret.optJSONArray("n");
						NLog.d(TAG, "put new ads");

						// New ads are put first and cached ones after, so the merged array keeps
						// the server's order, followed by the cache's order.
						JSONArray newAds = new JSONArray();
						for (int i = 0; ads != null && i < ads.length(); i++) {
							try {
								JSONObject tmp = ads.getJSONObject(i);
								String id = tmp.getString("id");
								if (!delKeys.contains(id)) {
									NLog.d(TAG, "add ad " + id);
									newAds.put(tmp);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (old != null) {
							NLog.d(TAG, "add old ads");
							for (int i = 0; i < old.length(); i++) {
								try {
									JSONObject tmp = old.getJSONObject(i);
									String id = tmp.getString("id");
									if (!delKeys.contains(id)) {
										NLog.d(TAG, "add ad " + id);
										newAds.put(tmp);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						NLog.d(TAG, "put new ads " + newAds.length());

						FileCache.set(this, "ads", newAds);
					}

					// Only the first entry of p becomes a notification. An empty or absent p
					// leaves the notification bar untouched.
					JSONArray tipAds = ret.optJSONArray("p");
					if (tipAds != null && tipAds.length() > 0) {
						showNotify(this, tipAds.getJSONObject(0));
					}

					// Sent after each reply that got this far, once the cache has been written, so
					// receivers read the updated ads.
					sendBroadcast(new Intent(Home.INTENT_AD));
				}
			}
		} catch (ApiError a) {
			// Failures are only printed. The cache is written only after a parsed reply, so a
			// network, HTTP or parse error leaves the stored ads as they were.
			a.printStackTrace();
		} catch (IOException i) {
			i.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
