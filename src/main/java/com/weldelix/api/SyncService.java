package com.weldelix.api;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldelix.Duriel;
import com.weldelix.R;
import com.weldelix.app.Home;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import priberix.http.RequestParams;
import priberix.io.FileCache;
import priberix.log.NLog;
import priberix.util.TimeStr;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alarm-driven service that posts the daily reminder notification and broadcasts
 * com.weldelix.NOTIFY.
 */
public class SyncService extends IntentService {

    private static final String TAG = "Sync";

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public SyncService() {
        this("sync");
    }

    /**
     * Creates a HandlerThread that uses the given name.
     * @param name Used to name the worker thread, important only for debugging.
     */
    public SyncService(String name) {
        super(name);
    }

    /**
     * Delay from now to midnight plus a random 0–15 minutes. Seconds are ignored, so the result
     * can be off by under a minute. Example: at 22:40 with random 7, hourRest=2 and minRest=40,
     * giving 120+7-40 = 87 minutes, i.e. 00:07.
     */
    public static long getRestMillis() {
        Calendar now = new GregorianCalendar();
        NLog.d(TAG, "now " + TimeStr.getJavaFullTime(now.getTimeInMillis()));

        int hourRest = 24 - now.get(Calendar.HOUR_OF_DAY);
        int minRest = now.get(Calendar.MINUTE);

        //set alarm at midnight +0~15min
        long min = Math.round(Math.random() * 15);
        NLog.d(TAG, "set alarm at 24 : " + min);

        min = (hourRest * 60 + min) - minRest;
        NLog.d(TAG, "reset min=" + min);

        NLog.d(TAG, "reset " + hourRest + " hour " + min + " min");

        long millis = 60 * 1000 * min;

        // Only used to log the computed alarm time.
        now.setTimeInMillis(System.currentTimeMillis() + millis);

        NLog.d(TAG, "alarm at " + TimeStr.getJavaFullTime(now.getTimeInMillis()));

        return millis;
    }

    /**
     * Same request code and intent with FLAG_UPDATE_CURRENT give the same PendingIntent each time.
     * Calling this again replaces the earlier alarm instead of adding a second one.
     */
    public static void registerAlarm(Context context) {
        NLog.d(TAG, "registerAlarm");
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(
                Context.ALARM_SERVICE);
        Intent i = new Intent(context, SyncService.class);
        PendingIntent operation = PendingIntent.getService(
                context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + getRestMillis(),
                AlarmManager.INTERVAL_DAY, operation);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        NLog.d(TAG, "onStartCommand");
        // The system may restart the service after it is killed.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        NLog.d(TAG, "onHandleIntent");
        showNotify(this);
        sendBroadcast(new Intent(Home.INTENT_NOTIFY));
    }

    public static void cancelNotify(Context context) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        mNM.cancel(NOTIFY_ID);        
    }

    public static final int NOTIFY_ID = 1001;

    /**
     * Skips the notification once today's "day:<today>:r" flag is set in the "htmls" preferences,
     * or when the "notify" setting leaves today's tip out.
     */
    public static void showNotify(Context context) {
        String today = TimeStr.getToday();
        SharedPreferences preferences = context.getSharedPreferences("htmls", Context.MODE_PRIVATE);
        boolean read = preferences.
                getBoolean(String.format("day:%s:r", today), false);
        if(read) {
            NLog.d(TAG, "read already, not notify");
            return;
        }

        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();

        // On weekday 4 (as TimeStr.getWeekDay counts), the weekly tip shows with the week's date
        // range. Other days show today's date. This matches updateAll, which fetches the week only
        // on that day.
        boolean dayTips = TimeStr.getWeekDay() != 4;
        // Setting's "notify": 0 every day, 1 the weekly tip only, 2 none.
        int notify = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("notify", "0"));
        if (notify == 2 || (notify == 1 && dayTips)) {
            NLog.d(TAG, "notify setting " + notify + ", not notify");
            return;
        }
        CharSequence tickerText = context.getString(dayTips ? R.string.tip_day : R.string.tip_week);
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0,
                new Intent(context, Home.class)
                .putExtra("from_notify", true), PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence contentText = dayTips ? TimeStr.getToday1() : Astro.getWeekDate(Astro.SDF2);

        Notification notification = new Notification(icon, tickerText, when);
        // Tapping the notification also dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = contentIntent;
        notification.setLatestEventInfo(context, tickerText, contentText, contentIntent);

        NotificationManager mNM = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        mNM.notify(NOTIFY_ID, notification);
    }

    /**
     * The cached "ads" entry is replaced only on a non-null response. On errors, the previous
     * value stays.
     */
    private void updateAds() {
        Api api = Duriel.getApi(this);

        try {
            NLog.d(TAG, "get api ads");
            JSONArray ret = api.getList(api.url("/ad"), null);
            if (ret != null) {
                NLog.d(TAG, "save api ads");
                FileCache.set(this, "ads", ret);
            }

        } catch (ApiError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fortune and ads share one try block, so a fortune failure also skips the ad fetch. The same
     * params, including "noweek", are sent with the ad request.
     */
    private void updateAll() {
        Api api = Duriel.getApi(this);

        try {
            RequestParams params = new RequestParams();

            // At other day, does not need get week fortune.
            if (TimeStr.getWeekDay() != 4) {
                params.put("noweek", "true");
            }
            JSONObject ret = api.get(api.url("/fortune"), params);
            NLog.d(TAG, "get api ret");

            if (ret != null) {
            	Astro.ApiData ad = Astro.parseJSON(this, ret);
            	NLog.d(TAG, "parse api data");
                
                Astro.saveApiData(this,ad);
                NLog.d(TAG, "save api data");
            }

            NLog.d(TAG, "get api ads");
            JSONArray ads = api.getList(api.url("/ad"), params);
            if (ads != null) {
                NLog.d(TAG, "save api ads");
                FileCache.set(this, "ads", ads);
            }

        } catch (ApiError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
