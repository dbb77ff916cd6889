/*
 * Turns a fortune API response into twelve HTML pages cached on disk, one per sign, along with the
 * stylesheet and sign icons those pages use. parse calls parseJSON, which writes ws.css and
 * rewrites the stylesheet placeholder in each page, and then saveApiData, which stores the pages
 * through FileCache and sets flags in the "htmls" preferences. After that, a background task pulls
 * base64 icons out of the stylesheet. getHtmlUrl reads the same date-based keys and flags to pick
 * either a cached page or the bundled asset, so the key formats in saveHtmls, saveApiData and
 * getHtmlUrl must stay in step.
 */
package com.weldelix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.weldelix.R;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import priberix.io.FileCache;
import priberix.io.FileUtils;
import priberix.log.NLog;
import priberix.net.AsyncImageLoader2;
import priberix.util.TimeStr;

import org.json.JSONObject;

public class Astro {

	private static final String TEST = "aaaa\n"
            + ".aries{background-image: url(data:image/png;base64yyyy);}\n"
            + ".taurus{background-image: url(data:image/png;base64xxxx);}\n"
            + "sdsf";	
	
    /**
     * Group 1 captures the sign name and group 2 everything between the braces; because .* is
     * greedy and does not cross newlines, a match runs to the last closing brace on that line.
     */
    private static final String CSS_RE = "(aries|taurus|gemini|cancer|leo|virgo|libra|scorpio|sagittarius|capricorn|aquarius|pisces)\\{(.*)\\}";
	/**
	 * Applied to group 2 of CSS_RE; group 1 is the text after "base64" up to the last ");" on the
	 * line, which saveIcons URL-decodes and then base64-decodes.
	 */
	private static final String BASE64_RE = "url\\(data:image\\/png;base64(.*)\\);";

	
	/**
	 * Placeholder inside each page's HTML that parseJSON replaces with NCSS plus a timestamp
	 * query.
	 */
	private static final String CSS = "CSSPATH";
	
    private static final String NCSS = "./ws.css";
    private static final String TAG = "Astro";

    /**
     * Birth-date ranges as month/day, indexed in the same order as NAMES and IDS (aries at 0
     * through pisces at 11); capricorn's range wraps over the year end.
     */
    public static final String[] TIMES = {     
        "3/21 - 4/19",
        "4/20 - 5/20", 
        "5/21 - 6/21", 
        "6/22 - 7/22", 
        "7/23 - 8/22", 
        "8/23 - 9/22",
        "9/23 - 10/23",
        "10/24 - 11/22", 
        "11/23 - 12/21", 
        "12/22 - 1/19", 
        "1/20 - 2/18", 
        "2/19 - 3/20",  
    };

    public static final String[] NAMES_ZH = { 
        "白羊座", 
        "金牛座",
        "双子座",
        "巨蟹座", 
        "狮子座",
        "处女座",
        "天秤座",
        "天蝎座",
        "射手座",
        "魔羯座",
        "水瓶座",
        "双鱼座", 
    };
    
    public static final String[] NAMES = {        "aries",        "taurus",        "gemini",        "cancer",        "leo",        "virgo",        "libra",        "scorpio",        "sagittarius",        "capricorn",        "aquarius",        "pisces",    };

    public static final int[] IDS = {        R.drawable.aries,        R.drawable.taurus,        R.drawable.gemini,        R.drawable.cancer,        R.drawable.leo,        R.drawable.virgo,        R.drawable.libra,        R.drawable.scorpio,        R.drawable.sagittarius,        R.drawable.capricorn,        R.drawable.aquarius,        R.drawable.pisces,    };

    /**
     * SDF2 is what SyncService.showNotify passes to getWeekDate for the weekly notification text.
     */
    public static SimpleDateFormat SDF1 = new SimpleDateFormat("MM/dd");
    public static SimpleDateFormat SDF2 = new SimpleDateFormat("M月dd日");
    
    /**
     * Result of parseJSON; each field stays null when the response lacks it, and when present, day
     * and week hold twelve entries indexed like NAMES.
     */
    public static class ApiData {
    	public String css;
    	public String[] day;
    	public String[] week;
    }
    
    /**
     * For each sign rule found, takes the first base64 payload, URL-decodes it, base64-decodes it
     * and saves the bytes as <sign>.jpg; an exception for one sign is printed and the loop moves
     * on to the next sign.
     */
    public static void saveIcons(Context context, String css) {
    	NLog.d(TAG,"saveIcons");
    	
        Pattern cre = Pattern.compile(CSS_RE);
        Pattern bre = Pattern.compile(BASE64_RE);
        Matcher cmc = cre.matcher(css);

        while(cmc.find()) {
            String name = cmc.group(1);
            String val = cmc.group(2);
            if(val != null) {
                Matcher bmc = bre.matcher(val);
                if(bmc.find()) {
                    try {
                        String img = bmc.group(1);                                                              
                        img = URLDecoder.decode(img,"UTF-8");
                        byte[] imgb = Base64.decode(img, Base64.DEFAULT);
                        AsyncImageLoader2.saveLocalBitmap(context, name+".jpg", imgb);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    	
    }
    
    /**
     * Day pages are keyed by date so each day's set is kept apart, e.g. index 3 is stored as
     * day:<today>:3; week pages carry no date, so each save replaces the previous week's entries.
     * Null or empty entries are skipped, leaving whatever was cached under that key.
     */
    public static void saveHtmls(Context context,String[] day,String[] week) {
        String today = TimeStr.getToday();
    	NLog.d(TAG,"saveHtmls " + today);
    	    	// Store result to cache
        if(day!=null) {
            for (int i = 0; i < day.length; ++ i) {
                if (day[i] != null && day[i].length() > 0) {
                    // Cache key as day:<today>:index
                    FileCache.set(context, 
                            String.format("day:%s:%d", today, i), day[i]);
                }
            }
        } 

        if(week!=null) {
            for (int i = 0; i < week.length; ++ i) {
                if (week[i] != null && week[i].length() > 0) {
                    // Cache key as week:index, such as week:0
                    FileCache.set(context, 
                            String.format("week:%d", i), week[i]);
                }
            }   
        } 
    }
    
    /**
     * Never returns null; if anything inside throws, fields set before the exception keep their
     * values and the rest stay null.
     */
    public static ApiData parseJSON(Context context, JSONObject data) {
    	NLog.d(TAG,"parseJSON");
    	
    	ApiData ad = new ApiData();
    	ad.day = null;
    	ad.week = null;
    	ad.css = null;

        try {
            
            ad.css = data.optString("css", null);
            // A non-empty css from the response overwrites ws.css; otherwise the bundled asset
            // copy is written only when no ws.css exists yet, so a stylesheet saved by an earlier
            // call is kept.
            if(ad.css != null && ad.css.length() > 0) {
            	NLog.d(TAG,"save css from api");
                
            	FileUtils.writeStringToFile(ad.css, FileCache.getFileDir(context), "ws.css");
            } else if(!FileUtils.isFileExists(FileCache.getFileDir(context), "ws.css")) {
            	NLog.d(TAG,"save css from assert");
            	
            	String ncss = FileUtils.getStringFromAsset(context, "ws.css");
            	FileUtils.writeStringToFile(ncss, FileCache.getFileDir(context), "ws.css");
            }
            
            JSONObject order = data.optJSONObject("day");
            if (order != null) {
                // Always twelve slots; a missing key yields optString's empty string, which
                // saveHtmls later skips. The ?r=<millis> suffix gives each parse a different
                // stylesheet URL, and it is computed per entry, so entries can differ.
                ad.day = new String[12];
                for (int i = 0; i < ad.day.length; ++ i) {
                	ad.day[i] = order.optString(Integer.toString(i)).replace(CSS,
                            NCSS+"?r=" + System.currentTimeMillis());
                }            
            }
            order = data.optJSONObject("week");
            if (order != null) {
                ad.week = new String[12];
                for (int i = 0; i < ad.week.length; ++ i) {
                	ad.week[i] = order.optString(Integer.toString(i)).replace(CSS,
                            NCSS+"?r=" + System.currentTimeMillis());
                }
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
    	
    	return ad;
    }
    
    /**
     * Caches pages and flags synchronously, then starts SaveTask only when day pages were present,
     * so icons are extracted only then. SaveTask gets the application context rather than the
     * caller's. Returns the day array, which is null if the response had none.
     */
    public static String[] parse(Context context, JSONObject data) {	
    	
    	ApiData ad = parseJSON(context, data);
    	if(ad!=null) {
    		saveApiData(context, ad);
    	}
    	
        // Save icons from css in background
        if (ad.day != null) {       
    		
        	(new SaveTask(context.getApplicationContext(),ad.day,ad.week,ad.css)).execute();
        }
        
        return ad.day;
    }
    
    /**
     * Runs saveIcons on AsyncTask's background thread; the Integer result is always 0.
     */
    private static class SaveTask extends AsyncTask<Void, Void, Integer> {
        Context context;
        String[] day;
        String[] week;
        String css;
        public SaveTask(Context context,String[] day,String[] week,String css) {
            this.context = context;
            this.day = day;
            this.week = week;
            this.css = css;
        }
        
        @Override
        protected Integer doInBackground(Void... params) {
    		if(css!=null) {
    			saveIcons(context, css);
    		}
    		
    		return 0;
        }
       
    }    

	/**
	 * Pages are written before the flags because getHtmlUrl trusts the flags alone when building a
	 * file URL. The day flag is set whenever day is non-null, even if every entry was empty and
	 * skipped; nothing here clears the week flag, so once set it stays true.
	 */
	public static void saveApiData(Context context, ApiData ad) {
		// Store result to cache
		saveHtmls(context, ad.day, ad.week);

        String today = TimeStr.getToday();

        // Mark today's values have updated into cache
        // Update days record
        SharedPreferences prefs = context.getSharedPreferences("htmls", Context.MODE_PRIVATE);

        if (ad.day != null) {
            NLog.d(TAG, "set today " + today);
            prefs.edit().putBoolean(String.format("day:%s", today), true)
                    .commit();
        }

        if (ad.week != null && ad.week.length >0){
            prefs.edit().putBoolean("week", true).commit();
        }
	}

    
    /**
     * type 0 selects today's page for sign index page; any other type selects the week page. Both
     * fall back to the bundled ws.html when today's day flag is unset, and the week page also when
     * no week was ever saved.
     */
    public static String getHtmlUrl(Context context, int page, int type) {
        SharedPreferences prefs = context.getSharedPreferences("htmls", Context.MODE_PRIVATE);
        String today = TimeStr.getToday();
        // Week pages need today's day flag too; e.g. type 1 with a week saved but no day saved
        // today returns the asset URL.
        boolean hasday = prefs.getBoolean(String.format("day:%s", today), false);
        String key;
        if (type == 0) {
            key = String.format("day:%s:%d", today, page);
        } else {
            key = String.format("week:%d", page);
            hasday = hasday && prefs.getBoolean("week", false);
        }
        
        NLog.d(TAG,"getHtmlUrl key "+key);
        
        // The file name comes from FileCache.getFileName for the same key string that saveHtmls
        // passed to FileCache.set.
        return hasday ? "file://" + FileCache.getFileDir(context) + File.separator +
                FileCache.getFileName(key) : "file:///android_asset/ws.html";
    }

    /**
     * Get current week range, from this week's Wednesday to six days later,
     * formatted with the given format.
     */
    public static String getWeekDate(SimpleDateFormat sdf){
        Date d = new Date();
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        // DAY_OF_WEEK moves within the calendar's current week, whose first day depends on the
        // default locale. With Sunday-first weeks, a Sunday gives the Wednesday three days later,
        // so the range can start after today; the end is six days on, a Tuesday.
        c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        String start = sdf.format(c.getTime());
        c.add(Calendar.DAY_OF_YEAR, 6);
        String end = sdf.format(c.getTime());
        return start + " - " + end;
    }
}
