/*
 * Shows one star sign's page in a WebView and links it to the hosting activity. onCreateView loads
 * the page for the fragment's index and the shared TYPE. refresh reloads it when TYPE has changed
 * or when forced, using the in-memory HTML for type 0 and a URL otherwise. When a page finishes,
 * MyWebViewClient injects the activity's ad and asks the page's script for its recommendation.
 * That recommendation comes back through JavaScriptInterface and reaches the activity through the
 * handler, and the host activity must be Home because both the client and the handler cast it.
 */
package com.weldelix.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.weldelix.R;
import com.weldelix.api.Astro;
import com.weldelix.app.Browser;
import com.weldelix.app.Home;

import java.io.File;

import priberix.io.FileCache;
import priberix.log.NLog;

import org.json.JSONObject;

public class StarPageFragment extends Fragment {
	private static final String	TAG = "SPF";
	private static final String KEY_INDEX = "StarPageFragment:index";
	private WebView		web;		// 星座内页

	/**
	 * Shared by every instance: set it to the wanted tab before calling refresh, and keep it at 0
	 * or 1 because it indexes the two-slot recTitles.
	 */
	public	static int	TYPE = 0;	// 目前日/周/月/年
	/**
	 * Type this instance last loaded; refresh compares it with TYPE to skip needless reloads.
	 */
	private	int		type;	// 星座页日/周/月/年
	private String[]	recTitles; // 当日推荐信息
	/**
	 * Set through setHtml; refresh renders it instead of fetching a URL, and only when type is 0.
	 */
	private String		html;
	
	private	int 		index;	// 第几个星座
	/**
	 * The index is kept only in a field, not in arguments, so onCreate and onSaveInstanceState
	 * have to carry it across recreation.
	 */
	public	static StarPageFragment newInstance(int index) {
		StarPageFragment sf = new StarPageFragment();
		sf.index	= index;
		return sf;
	}

	public	String	getRecTitle() {
		// Returns null until the page has reported a title for the current TYPE.
		return recTitles[TYPE];
	}
	
	public	void	setHtml(String htm){
		html = htm;
	}

	@Override
	public	void	onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the index that newInstance set, which would otherwise be 0 after the system
		// recreates the fragment.
		if (savedInstanceState != null &&
			savedInstanceState.containsKey(KEY_INDEX)) {
			index = savedInstanceState.getInt(KEY_INDEX);
		}
		// Snapshot of the shared type at creation; onCreateView loads this type.
		type = TYPE;
		recTitles = new String[2];
		recTitles[0] = null;
		recTitles[1] = null;
		
	}
		
	@Override
	public	void	onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(KEY_INDEX, index);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		NLog.d(TAG, "onCreateView " + index);
		// Cached because the web client and the handler need the activity after this call returns.
		act = getActivity();
		View v = inflater.inflate(R.layout.page_star, container, false);
		web = (WebView) v.findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDefaultTextEncodingName("UTF-8");
		web.getSettings().setAllowFileAccess(true);
		web.getSettings().setLoadsImagesAutomatically(true);
		web.setBackgroundColor(Color.TRANSPARENT);
		// 不使用缓存
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		web.setWebViewClient(new MyWebViewClient());
		// The name must match window.weldelix in the script that onPageFinished runs.
		web.addJavascriptInterface(new JavaScriptInterface(),
							   "weldelix");
		try {
			// The first load always uses a URL, even when html has already been set.
			String url = Astro.getHtmlUrl(act, index, type);
			NLog.d(TAG, "load url " + url);
			web.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	class JavaScriptInterface {
		/**
		 * Receives the JSON from the page's get_info(). WebView calls this off the main thread, so
		 * the activity is reached through the handler. A body without a string "comment" leaves
		 * title null, and the call then ends with nothing stored.
		 */
		public void getRecInfo(final String result) {
			NLog.d(TAG, "++++ load webview result:" + result);

			String title = null;
			try {
				JSONObject	j = new JSONObject(result);
				title = j.getString("comment");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (title == null) {
				return;
			}
			try {
				// Stored in the slot of the type selected at this moment, which getRecTitle reads
				// later.
				recTitles[TYPE] = title;
				NLog.d(TAG, "retTitles " + title);
				handler.sendMessage(handler.obtainMessage(1001, title));
			} catch (Exception e) {
				e.printStackTrace();
			}				
		}

	}
	private Activity	act;
	/**
	 * Built with the looper of the thread that creates the fragment, so handleMessage runs there.
	 * Message 1001 carries the title for the activity's share intent.
	 */
	private Handler		handler = new Handler () {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 1001) {
						String	title = (String)msg.obj;
						((Home)act).setShareIntent(title);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	};
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public	void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		NLog.d(TAG, "setUserVisibleHint " + index + " type " + type + " Type " + TYPE);
	}
	// 采用判断当前类型和需要的类型，以确定是否需要装载html
	// 当强制刷新时，强制重新装载
	public void refresh(){
		refresh(false);
	}

	/**
	 * Example: with type 0 and TYPE switched to 1, the first call loads the type-1 URL and a
	 * second unforced call returns at once. type is updated before loading, so a load that fails
	 * is not retried unless forced.
	 */
	public void refresh(boolean force){
		NLog.d(TAG, "refresh " + force);
		NLog.d(TAG, "refresh " + Astro.NAMES_ZH[index]);
		if(type == TYPE && !force){
			return;
		}
		type = TYPE;
		try {
			String	url = null;
			if(html != null && type == 0){
				// The base points at the cache directory so that relative links in the stored HTML
				// resolve to cached files.
				String base = "file://" + FileCache.getFileDir(act) + File.separator;
				NLog.d(TAG, "load mem html base = " + base);

				web.loadDataWithBaseURL(base, html, "text/html", "UTF-8", null);
			}else{
				// A null URL leaves the current page in place.
				url = Astro.getHtmlUrl(act, index, type);
				NLog.d(TAG, "refresh url " + url);
				if(url != null){
					web.loadUrl(url);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// 将文本转为 JavaScript 单引号字符串内容
	private static String escapeJs(String s) {
		// Keeps ASCII letters, digits and spaces and writes every other char as a backslash, the
		// letter u and four hex digits. For example, a single quote becomes the escape for 0x27
		// and so cannot end the single-quoted literal passed to add_ad.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	// WebView 需要的类
	class MyWebViewClient extends WebViewClient {
		/**
		 * Returns true for every URL, so the WebView never navigates on its own. Links starting
		 * with http, which includes https, open in the Browser activity, and all other schemes are
		 * dropped.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			NLog.d(TAG, "shouldOverrideUrlLoading " + url);
			if (url.startsWith("http")) {
				// http 将交给浏览器处理
				try {
					Intent	i = new Intent(act, Browser.class);
					i.putExtra("title", act.getString(R.string.app_name));
					i.putExtra("url", url);
					act.startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 全部的都直接处理加载，不重新装载
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			NLog.d(TAG, "onPageStarted " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			NLog.d(TAG, "onPageFinished " + url);

			// optString gives an empty string for a missing field. A missing numeric id throws
			// only after the ad is already injected, so in that case just the analytics event is
			// skipped.
			JSONObject ad = ((Home)act).getAd();
			if (ad != null) {
				try {
					web.loadUrl(String.format("javascript:add_ad('%s', '%s', '%s')",
							escapeJs(ad.optString("title")),
							escapeJs(ad.optString("link")),
							escapeJs(ad.optString("img"))));
					int id = ad.getInt("id");
					MobclickAgent.onEvent(act, "ad_display", Integer.toString(id));
					NLog.d(TAG, "onEvent ad_display " + id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				NLog.d(TAG, "load rec info");
				// Runs the page's get_info() and hands its result to
				// JavaScriptInterface.getRecInfo through the bridge registered as weldelix.
				web.loadUrl("javascript:r = get_info();window.weldelix.getRecInfo(r)");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
									String failingUrl) {
			NLog.d(TAG, "onReceivedError " + errorCode + " " + description + " " + failingUrl);

			// Only a missing file falls back to the bundled page.
			if (errorCode == ERROR_FILE_NOT_FOUND) {
				// SD卡错误，改为装载内置页面
				Toast	t = Toast.makeText(act, R.string.sdcard_error, Toast.LENGTH_SHORT);
				// The bundled asset then loads and goes through onPageFinished like any other
				// page.
				t.show();

				web.loadUrl("file:///android_asset/ws.html");
			}
		}
	}
}
