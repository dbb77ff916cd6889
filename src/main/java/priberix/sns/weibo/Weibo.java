/*
 * Runs an OAuth2 authorization-code login in a WebView and posts status updates with the saved
 * token. getWebView builds the authorize URL and installs the client, and startAuth loads it. The
 * client reports each page start through WeiboCallback and passes the code once the redirect URI
 * is reached. The caller exchanges that code with getToken(String) and stores the result with
 * saveToken, after which getToken, isExpired and canShare read it and both sendShare methods post
 * with its access token. The HTTP methods block, so they belong off the main thread.
 */
package priberix.sns.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import priberix.graphics.BitmapUtils;
import priberix.http.HttpClientUtils;
import priberix.http.RequestParams;
import priberix.log.NLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博的OAUTH认证工具
 */
public class Weibo {
	private static final String TAG = "Weibo";
	/**
	 * Client id, client secret and redirect URI, sent with both the authorize request and the
	 * token request.
	 */
	public final String appkey;
	public final String secret;
	public final String redirect;
	public static final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
	public static final String URL_OAUTH2_ACCESS_TOKEN = "https://api.weibo.com/oauth2/access_token";
	public static final String URL_OAUTH2_REQUEST = "https://api.weibo.com/2/users/show.json";
	public static final String URL_OAUTH2_SHARE = "https://api.weibo.com/2/statuses/upload_url_text.json";
	public static final String URL_OAUTH_UPLOAD = "https://upload.api.weibo.com/2/statuses/upload.json";
	public static final String URL_OAUTH2_MSGSHARE = "https://api.weibo.com/2/statuses/update.json";
	private Context context;
	/**
	 * Set by getWebView; startAuth does nothing while it is null.
	 */
	private String authUrl;
	private WeiboCallback callback;
	
	public void setCallback(WeiboCallback cb){
		callback = cb;
	}
	
	public interface ShareCallback{
		void onSucess();
		void onError();
	}
	
	public interface WeiboCallback{
		void onAuth();
		void onCode(String code);
		void onCancel();
	}
	
	public Weibo(final Context ctx, final String appkey,
				 final String secret, final String redirect){
		this.context	= ctx;
		this.appkey		= appkey;
		this.secret		= secret;
		this.redirect	= redirect;
	}     

	private WebViewClient wclient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			NLog.d(TAG, "Redirect URL: " + url);
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		// Checks each page start in order. A URL ending in that error code stops the page and
		// reports onCancel, and a URL starting with redirect reports the code. Any other page,
		// including the first authorize page, reports onAuth.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			NLog.d(TAG, "start URL: " + url);
			if(url.endsWith("error_code=21330")){
				view.stopLoading();
				if(callback != null){
					callback.onCancel();
				}
			}else if(url.startsWith(redirect)){
				// Removes a fixed prefix and keeps the rest: that prefix followed by abc yields
				// the code abc, and a URL without the prefix is passed on whole.
				String code = url.replace("http://app.example/partner/weibo/auth?code=", "");
		    	NLog.d(TAG, "get code: " + code);
				if (callback != null) {
					callback.onCode(code);
				}
				view.stopLoading();
			}else{
				if(callback != null){
					callback.onAuth();
				}
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			NLog.d(TAG, "finish URL: " + url);
		}
	};
	
	public WebView getWebView(WebView w){
		RequestParams p = new RequestParams();
	    p.put("client_id", appkey);
	    p.put("response_type", "code");
	    p.put("redirect_uri", redirect);
	    p.put("display", "mobile");
	    p.put("forcelogin", "true");
	    
	    // Kept for startAuth, so getWebView must run before it.
	    authUrl = URL_OAUTH2_ACCESS_AUTHORIZE + "?" + p.getParamString();
	    
	    WebView web = w;
	    if(web == null){
	    	web = new WebView(context);
	    }
	    // 隐藏滚动条
		web.setVerticalScrollBarEnabled(false);
		web.setHorizontalScrollBarEnabled(false);
	    web.getSettings().setJavaScriptEnabled(true);
	    web.setWebViewClient(wclient);
	    return web;
	}
	
	public void startAuth(WebView web){
		if(authUrl != null && web != null){
			web.requestFocus();
			web.loadUrl(authUrl);
		}
	}
	
	private String urlWithQueryString(String url, RequestParams params) {
        if (params != null) {
            String paramString = params.getParamString();
            url += "?" + paramString;
        }
        NLog.d(TAG, "get " + url);
        return url;
    }
	
	/**
	 * Posts the code with the client credentials as a form and returns the parsed body, or null
	 * when the response has no entity. A body that is not JSON throws JSONException, and a network
	 * failure throws IOException.
	 */
	public JSONObject getToken(final String code)
			throws IOException, JSONException{
		JSONObject	ret	 = null;
		HttpClient	http = HttpClientUtils.getHttpClient();
		HttpClientUtils.setUserAgent(http, "sample-android");
		RequestParams p = new RequestParams();
		p.put("client_id", appkey);
	    p.put("client_secret", secret);
	    p.put("grant_type", "authorization_code");
	    p.put("redirect_uri", redirect);
	    p.put("code", code);
	    HttpPost	req = new HttpPost(URL_OAUTH2_ACCESS_TOKEN);
	    req.setEntity(p.getEntity());
		HttpResponse	response = http.execute(req);
		HttpEntity		temp	 = response.getEntity();
		if (temp != null) {
			String r = EntityUtils.toString(temp);
			if (r != null) {
				ret = new JSONObject(r);
			}
		}
		return ret;
	}

	/**
	 * expires_time is now in seconds plus expires_in: at now 1000 with expires_in 3600 it stores
	 * 4600. Missing fields are stored as an empty string or 0, so a token without expires_in
	 * expires immediately.
	 */
	public void saveToken(JSONObject json){
		SharedPreferences pref 		= 
				context.getSharedPreferences("weibo_token",
								Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		try {
			edit.putString("uid", json.optString("uid", ""));
			edit.putString("access_token", json.optString("access_token", ""));
			edit.putLong("expires_in", json.optLong("expires_in", 0L));
			long now = System.currentTimeMillis()/1000;
			edit.putLong("expires_time", now + json.optLong("expires_in", 0L));
		}catch(Exception e){
			e.printStackTrace();
		}
		edit.commit();
	}
	
	public static	void	clear(Context context) {
		SharedPreferences pref 		= 
				context.getSharedPreferences("weibo_token",
								Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.clear().commit();
	}
	
	/**
	 * With nothing saved, uid and access_token come back empty and both times come back as 0.
	 */
	public static JSONObject getToken(Context context){
		SharedPreferences pref 		= 
				context.getSharedPreferences("weibo_token",
								Context.MODE_PRIVATE);
		JSONObject ret = new JSONObject();
		try {
			ret.put("uid", pref.getString("uid", ""));
			ret.put("access_token",  pref.getString("access_token", ""));
			ret.put("expires_in", pref.getLong("expires_in", 0L));
			ret.put("expires_time", pref.getLong("expires_time", 0L));
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * True only when expires_time is strictly before now, so with nothing saved (time 0) it
	 * returns true. At the second where expires_time equals now, this returns false while canShare
	 * also returns false.
	 */
	public static boolean isExpired(Context context) {
		boolean ret 	= false;
		JSONObject token = Weibo.getToken(context);
		long now		= System.currentTimeMillis()/1000;
		if (token != null) {
			try {
				if (token.getLong("expires_time") < now) {
					ret = true;
				}
			} catch (Exception e) {
				
			}
		}
		return ret;
	}

	public JSONObject getToken(){
		SharedPreferences pref 		= 
				context.getSharedPreferences("weibo_token",
								Context.MODE_PRIVATE);
		JSONObject ret = new JSONObject();
		try {
			ret.put("uid", pref.getString("uid", ""));
			ret.put("access_token",  pref.getString("access_token", ""));
			ret.put("expires_in", pref.getLong("expires_in", 0L));
			ret.put("expires_time", pref.getLong("expires_time", 0L));
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Needs expires_time strictly after now: with expires_time 4600, now 4599 allows sharing and
	 * now 4600 does not.
	 */
	public boolean canShare(){
		boolean ret 	= false;
		JSONObject token = getToken();
		long now		= System.currentTimeMillis()/1000;
		try {
			NLog.d(TAG, "canShare expires_time " + token.optLong("expires_time"));
			NLog.d(TAG, "now " + now);
			if(token != null && token.getLong("expires_time") > now){
				ret = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Uploads the bitmap as JPEG at quality 85 under pic, together with the status text. The
	 * response body is only logged, and the method returns nothing.
	 */
	public void sendShare(String text, Bitmap bitmap) throws IOException {
		JSONObject	token	= getToken();
		HttpClient	http	= HttpClientUtils.getHttpClient();
		RequestParams	p = new RequestParams();
		p.put("access_token", token.optString("access_token", ""));
		byte[] bytes = BitmapUtils.generateBitstream(bitmap, Bitmap.CompressFormat.JPEG, 85);
		p.put("pic", new ByteArrayInputStream(bytes));
		p.put("status", text);
		HttpPost	req	= new HttpPost(URL_OAUTH_UPLOAD);
		req.setEntity(p.getEntity());
		HttpClientUtils.setUserAgent(http, "sample-android");
	        HttpResponse	response = http.execute(req);
	        HttpEntity	temp	 = response.getEntity();
	        if (temp != null) {
		        	String r = EntityUtils.toString(temp);
	            NLog.d(TAG, "ret " + r);
	        }
	}
	
	/**
	 * Sends the same request as the bitmap variant, but passes a picture URL under url to the
	 * URL-text endpoint instead of uploading bytes.
	 */
	public void sendShare(String text, String url) throws IOException {
		JSONObject	token	= getToken();
		HttpClient	http	= HttpClientUtils.getHttpClient();
		RequestParams	p = new RequestParams();
		p.put("access_token", token.optString("access_token", ""));
		p.put("url", url);
		p.put("status", text);
		HttpPost	req	= new HttpPost(URL_OAUTH2_SHARE);
		req.setEntity(p.getEntity());
		HttpClientUtils.setUserAgent(http, "sample-android");
	        HttpResponse	response = http.execute(req);
	        HttpEntity	temp	 = response.getEntity();
	        if (temp != null) {
		        	String r = EntityUtils.toString(temp);
	            NLog.d(TAG, "ret " + r);
	        }
	}
}
