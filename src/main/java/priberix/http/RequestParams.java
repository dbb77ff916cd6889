/*
 * Collects named string values and input streams for a request and turns them into either a query
 * string or a request body. Both kinds live in insertion-ordered maps, so parameters go out in the
 * order they were first put. Strings and streams are kept apart so getEntity can choose between a
 * plain form and a multipart body.
 */
package priberix.http;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Request parameters; a later put under the same name replaces the earlier value.
 */
public class RequestParams {
	/**
	 * LinkedHashMap keeps first-insertion order; putting an existing key again changes its value
	 * but not its position.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, InputStream> streams = new LinkedHashMap<String, InputStream>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	public void put(String key, InputStream value) {
		streams.put(key, value);
	}

	/**
	 * Builds a fresh pair list on every call from the string values only; streams never appear in
	 * it.
	 */
	private List<NameValuePair> pairs() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return list;
	}

	/**
	 * The string values, URL-encoded as UTF-8, e.g. "a=1&b=x+y".
	 */
	public String getParamString() {
		// Streams are left out, so a caller that put streams gets only the strings here.
		return URLEncodedUtils.format(pairs(), HTTP.UTF_8);
	}

	/**
	 * A URL-encoded form, or a multipart body when a stream was put.
	 */
	public HttpEntity getEntity() throws UnsupportedEncodingException {
		if (streams.isEmpty()) {
			// Without streams the body is a UTF-8 form; with no strings either it is an empty
			// form.
			return new UrlEncodedFormEntity(pairs(), HTTP.UTF_8);
		}
		MultipartEntity entity = new MultipartEntity();
		// String parts go in before any stream part, each as UTF-8 text.
		for (Map.Entry<String, String> e : params.entrySet()) {
			entity.addPart(e.getKey(), new StringBody(e.getValue(), Charset.forName(HTTP.UTF_8)));
		}
		for (Map.Entry<String, InputStream> e : streams.entrySet()) {
			// The key serves as both the part name and the file name sent for that stream; the
			// stream itself is handed over, not read here.
			entity.addPart(e.getKey(), new InputStreamBody(e.getValue(), e.getKey()));
		}
		return entity;
	}
}
