/*
 * Exercises shared library classes under Robolectric: the Weibo sign-in, token and share flow,
 * JSONArrayAdapter's merge rules, and Api's request building and error mapping. Api is pointed at
 * an in-process HttpServer that echoes each request back as JSON, so assertions read what was
 * actually sent. Weibo's shares are checked through what it logs, found with logged.
 */
package com.weldelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.weldelix.api.Api;
import com.weldelix.api.ApiError;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import org.openudid.OpenUDID_manager;
import priberix.adapter.JSONArrayAdapter;
import priberix.http.RequestParams;
import priberix.sns.weibo.Weibo;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	Application app = RuntimeEnvironment.getApplication();

	boolean logged(String tag, String text) {
		// Scans every captured log line for the tag and matches by substring.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void weiboSignInTokenAndShares() throws Exception {
		Weibo weibo = new Weibo(app, "key", "secret", "http://app.example/partner/weibo/auth");
		// One-element arrays let the anonymous callback store results the test reads afterwards.
		String[] code = new String[1];
		boolean[] cancelled = new boolean[1];
		weibo.setCallback(new Weibo.WeiboCallback() {
			public void onAuth() {
			}

			public void onCode(String c) {
				code[0] = c;
			}

			public void onCancel() {
				cancelled[0] = true;
			}
		});
		WebView web = weibo.getWebView(null);
		weibo.startAuth(web);
		// The device's part: the sign-in page redirects the WebView to the redirect uri.
		HttpURLConnection auth = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		auth.setInstanceFollowRedirects(false);
		String location = auth.getHeaderField("Location");
		// onPageStarted on the redirect uri is where Weibo takes the code and passes it to onCode.
		shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
		assertTrue(location.endsWith("?code=" + code[0]));

		// An unknown code gets an error reply rather than a token.
		assertTrue(weibo.getToken("not-issued").has("error"));
		weibo.saveToken(weibo.getToken(code[0]));
		assertTrue(weibo.canShare());
		assertFalse(Weibo.isExpired(app));
		// Weibo.getToken(app) reads the saved token back without the instance.
		assertEquals(32, Weibo.getToken(app).getString("access_token").length());

		weibo.sendShare("今日运势 picture", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// The log shows a picture share carries the text followed by the image bytes.
		assertTrue(logged("Weibo", "\"text\":\"今日运势 picture\",\"pic_bytes\""));
		weibo.sendShare("今日运势 link", "weldelix://astro/leo");
		assertTrue(logged("Weibo", "\"text\":\"今日运势 link\",\"url\":\"weldelix://astro/leo\""));

		Weibo.clear(app);
		assertTrue(Weibo.isExpired(app));
		assertFalse(weibo.canShare());
		// A redirect with error_code is reported through onCancel.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://app.example/?error_code=21330", null);
		assertTrue(cancelled[0]);
	}

	@Test
	public void jsonArrayAdapterRules() throws Exception {
		JSONArrayAdapter adapter = new JSONArrayAdapter(app) {
			public View getView(int position, View convertView, ViewGroup parent) {
				return null;
			}
		};
		adapter.set(new JSONArray("[{\"id\":1},{\"id\":2}]"));
		// prepend puts new objects in front and drops the non-object entry.
		adapter.prepend(new JSONArray("[{\"id\":0},\"not an object\"]"));
		// append adds without checking ids, so id 2 appears twice.
		adapter.append(new JSONArray("[{\"id\":2}]"));
		// appendById skips id 1, already in the data, and keeps both the string "7" and the number
		// 7.
		adapter.appendById(new JSONArray("[{\"id\":1},{\"id\":\"7\"},{\"id\":7}]"));
		assertEquals("[{\"id\":0},{\"id\":1},{\"id\":2},{\"id\":2},{\"id\":\"7\"},{\"id\":7}]", adapter.data.toString());
		assertEquals(6, adapter.getCount());
		// Position 4 holds id "7", read as the number 7; out-of-range positions give 0.
		assertEquals(7, adapter.getItemId(4));
		assertEquals(0, adapter.getItemId(99));
		// Null empties the adapter rather than failing.
		adapter.set(null);
		assertEquals(0, adapter.getCount());
		adapter.reset();
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void apiSendsKeyAndHeadersAndRaisesApiError() throws Exception {
		// A local server that answers each request with what it received.
		HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Echoes method, query, body and three request headers as JSON; /list wraps it in an array
		// and /fail answers 404 with an errno body.
		echo.createContext("/", ex -> {
			JSONObject r = new JSONObject();
			try {
				r.put("method", ex.getRequestMethod()).put("query", ex.getRequestURI().getQuery())
						.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
						.put("udid", ex.getRequestHeaders().getFirst("udid"))
						.put("device", ex.getRequestHeaders().getFirst("device"))
						.put("token", ex.getRequestHeaders().getFirst("X-Token"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			boolean fail = ex.getRequestURI().getPath().equals("/fail");
			String body = fail ? "{\"errno\":7,\"err_msg\":\"gone\"}"
					: ex.getRequestURI().getPath().equals("/list") ? "[" + r + "]" : r.toString();
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(fail ? 404 : 200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		echo.start();
		try {
			Api api = new Api(app, "k1");
			// Port 0 above let the system pick a free port, read back here.
			api.setApiHost("localhost:" + echo.getAddress().getPort());
			api.addHeader("X-Token", "t1");
			JSONObject got = api.get(api.url("/fortune", false), params("noweek", "true"));
			// The api key is appended after the caller's parameters.
			assertEquals("noweek=true&apikey=k1", got.getString("query"));
			assertEquals(OpenUDID_manager.getOpenUDID(), got.getString("udid"));
			assertEquals("android", got.getString("device"));
			assertEquals("t1", got.getString("token"));
			assertEquals("GET", api.getList(api.url("/list", false)).getJSONObject(0).getString("method"));
			// POST sends the key in the form body; the comma is percent-encoded as %2C.
			assertEquals("ids=1%2C2&apikey=k1", api.post(api.url("/ad", false), params("ids", "1,2")).getString("body"));
			// PUT sends only the caller's parameters, with no api key.
			assertEquals("ids=3", api.put(api.url("/ad", false), params("ids", "3")).getString("body"));
			assertEquals("DELETE", api.delete(api.url("/ad", false)).getString("method"));
			try {
				api.get(api.url("/fail", false));
				fail();
			} catch (ApiError e) {
				// ApiError carries the HTTP status along with errno as code and err_msg as msg.
				assertEquals(404, e.status);
				assertEquals(7, e.code);
				assertEquals("gone", e.msg);
			}
		} finally {
			// Stopping with delay 0 frees the port even when an assertion fails.
			echo.stop(0);
		}
	}

	static RequestParams params(String k, String v) {
		RequestParams p = new RequestParams();
		p.put(k, v);
		return p;
	}
}
