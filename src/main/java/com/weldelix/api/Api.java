/*
 * Thin JSON client over Apache HttpClient for one API host. The constructor configures the client
 * with a user agent, redirect logging and a request interceptor that adds extra headers and device
 * identifiers. url builds endpoint addresses, and get, getList, post, put and delete send
 * requests. parseResponse or parseListResponse turn the body into a JSONObject or JSONArray, or
 * throw ApiError for HTTP status 300 and above. get, getList and post add the apikey parameter,
 * while put and delete do not.
 */
package com.weldelix.api;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import priberix.http.HttpClientUtils;
import priberix.http.RequestParams;
import priberix.log.NLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

public class Api {
	private final static String TAG = "Api";
	private final static String VERSION = "1.0";

	private final static String API_HOST = "api.stargazer.example";

	/**
	 * Read on each url call, so setApiHost affects only the addresses built after it.
	 */
	private String host = API_HOST;
	private String key;

	private HttpClient client;
	/**
	 * Used only through the interceptor installed on a DefaultHttpClient. With any other client,
	 * headers added through addHeader are not sent.
	 */
	private final Map<String, String> clientHeaderMap;
	private Context context;

	public String getApikey() {
		return key;
	}

	public HttpClient getHttpClient() {
		return client;
	}

	/**
	 * A client set here replaces the configured one, so the user agent, redirect handler and
	 * interceptor from the constructor do not apply to it unless it is set up the same way.
	 */
	public void setHttpClient(HttpClient client) {
		this.client = client;
	}

	/**
	 * Add additional headers to the default HttpClient.
	 * 
	 * @param header
	 *            The name of the header to add
	 * @param value
	 *            The value of the header to add
	 */
	public void addHeader(String header, String value) {
		clientHeaderMap.put(header, value);
	}

	/**
	 * Sets the API host, optionally with a port.
	 */
	public void setApiHost(String host) {
		this.host = host;
	}

	private String lastNotifyId;

	public JSONArray parseListResponse(HttpResponse response)
			throws ApiError, IOException, JSONException {
		StatusLine status = response.getStatusLine();
		int code = status.getStatusCode();

		HttpEntity entity = null;
		// Wrapping the entity in BufferedHttpEntity reads the whole body into memory before it is
		// decoded.
		HttpEntity temp = response.getEntity();
		if (temp != null) {
			entity = new BufferedHttpEntity(temp);
		}
		// The body is decoded as UTF-8 before the status check, so error replies keep their text
		// for ApiError to parse.
		String body = EntityUtils.toString(entity, HTTP.UTF_8);
		NLog.d(TAG, "code " + status.getStatusCode());
		// Any status from 300 up counts as a failure. Redirects the client follows never reach
		// this point, so only unfollowed 3xx, 4xx and 5xx replies throw.
		if (status.getStatusCode() >= 300) {
			NLog.d(TAG, "body " + body);
			throw new ApiError(code, body);
		}

		// A successful body that is not a JSON array throws JSONException.
		return new JSONArray(body);
	}

	/**
	 * Uses the same steps as parseListResponse but expects a JSON object at the top level, so an
	 * array body throws JSONException.
	 */
	public JSONObject parseResponse(HttpResponse response) throws ApiError,
			IOException, JSONException {
		StatusLine status = response.getStatusLine();
		int code = status.getStatusCode();

		HttpEntity entity = null;
		HttpEntity temp = response.getEntity();
		if (temp != null) {
			entity = new BufferedHttpEntity(temp);
		}
		String body = EntityUtils.toString(entity, HTTP.UTF_8);
		NLog.d(TAG, "code " + status.getStatusCode());
		if (status.getStatusCode() >= 300) {
			NLog.d(TAG, "body " + body);
			throw new ApiError(code, body);
		}

		return new JSONObject(body);
	}

	public Api(Context context, String key) {
		this.context = context;

		this.key = key;

		client = HttpClientUtils.getHttpClient();
		HttpClientUtils.setUserAgent(client,
				String.format("stargazer-android-api/%s", VERSION));
		if (client instanceof DefaultHttpClient) {
			DefaultHttpClient dc = (DefaultHttpClient) client;
			// Redirects are followed automatically, but a chain that returns to an address it
			// already visited is refused with a circular-redirect error.
			dc.getParams().setParameter(
					ClientPNames.ALLOW_CIRCULAR_REDIRECTS, false);
			dc.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, true);

			// The handler only logs the redirect decision and target. The decision itself is left
			// to DefaultRedirectHandler.
			dc.setRedirectHandler(new DefaultRedirectHandler() {
				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					boolean ret = super.isRedirectRequested(response, context);
					NLog.d(TAG, "isRedirectRequested " + ret);
					return ret;
				}

				public URI getLocationURI(HttpResponse response,
						HttpContext context) throws ProtocolException {
					URI uri = super.getLocationURI(response, context);
					NLog.d(TAG, "getLocationURI " + uri.toString());
					return uri;
				}
			});

			dc.addRequestInterceptor(new HttpRequestInterceptor() {
				public void process(HttpRequest request, HttpContext context) {
					// Runs for each outgoing request and adds every header currently in
					// clientHeaderMap.
					for (String header : clientHeaderMap.keySet()) {
						request.addHeader(header, clientHeaderMap.get(header));
					}

					HttpUriRequest req = null;
					// The client hands the interceptor a wrapper rather than the request itself.
					// EntityEnclosingRequestWrapper, used for requests with a body such as POST
					// and PUT, is a subclass of RequestWrapper, so it is tested first before the
					// original request is unwrapped.
					if (request instanceof EntityEnclosingRequestWrapper) {
						req = (HttpUriRequest) ((EntityEnclosingRequestWrapper) request)
								.getOriginal();
					} else if (request instanceof RequestWrapper) {
						req = (HttpUriRequest) ((RequestWrapper) request)
								.getOriginal();
					}
					if (req != null) {
						URI uri = req.getURI();
						if (uri != null) {
							// udid is sent only when OpenUDID has produced one, while device is
							// sent on every request whose original URI is known.
							String udid = OpenUDID_manager.getOpenUDID();
							if (udid != null) {
								request.addHeader("udid", udid);
							}
							request.addHeader("device", "android");
						}
					}

				}
			});
		}

		// Assigned after the interceptor is created. The interceptor reads this field only when a
		// request executes, which happens after the constructor has finished.
		clientHeaderMap = new HashMap<String, String>();
	}

	public String url(String path) {
		return url(path, true);
	}

	public String url(String path, boolean https) {
		// The path is appended directly after the host, so it should start with a slash. For
		// example, url("/ad") yields the https scheme, the host, then /ad.
		return https ? String.format("https://%s%s", host, path) : String
				.format("http://%s%s", host, path);
	}

	private String urlWithQueryString(String url, RequestParams params) {
		if (params != null) {
			String paramString = params.getParamString();
			// The query is joined with "?" whenever params is non-null. Both GET callers always
			// pass non-null params, each holding at least apikey.
			url += "?" + paramString;
		}
		NLog.d(TAG, "get " + url);
		return url;
	}

	public JSONObject get(String url) throws ApiError, IOException,
			JSONException {
		return get(url, null);
	}

	public JSONObject get(String url, RequestParams params) throws ApiError,
			IOException, JSONException {
		if (params == null) {
			params = new RequestParams();
		}
		// apikey is put into the caller's own RequestParams object, so a reused params instance
		// still holds it afterwards.
		params.put("apikey", key);
		HttpGet req = new HttpGet(urlWithQueryString(url, params));
		return parseResponse(client.execute(req));
	}

	public JSONArray getList(String url) throws ApiError, IOException,
			JSONException {
		return getList(url, null);
	}

	public JSONArray getList(String url, RequestParams params)
			throws ApiError, IOException, JSONException {
		if (params == null) {
			params = new RequestParams();
		}
		params.put("apikey", key);
		HttpGet req = new HttpGet(urlWithQueryString(url, params));
		return parseListResponse(client.execute(req));
	}

	public JSONObject post(String url, RequestParams params) throws ApiError,
			IOException, JSONException {
		return post(url, params, true);
	}

	public JSONObject post(String url, RequestParams params, boolean apikey)
			throws ApiError, IOException, JSONException {
		HttpPost req = new HttpPost(url);
		if (params == null) {
			params = new RequestParams();
		}
		// Passing apikey as false sends the given parameters without the key.
		if (apikey) {
			params.put("apikey", key);
		}
		if (params != null) {
			req.setEntity(params.getEntity());
		}

		return parseResponse(client.execute(req));
	}

	public JSONObject put(String url, RequestParams params) throws ApiError,
			IOException, JSONException {
		// Unlike post, this adds no apikey, and a null params sends no body.
		HttpPut req = new HttpPut(url);
		if (params != null) {
			req.setEntity(params.getEntity());
		}
		return parseResponse(client.execute(req));
	}

	public JSONObject delete(String url) throws ApiError, IOException,
			JSONException {
		// Sends no parameters and no apikey, and the reply must still be a JSON object.
		HttpDelete req = new HttpDelete(url);
		return parseResponse(client.execute(req));
	}

}
