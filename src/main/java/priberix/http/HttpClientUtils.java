/*
 * Builds HttpClient instances for plain and TLS connections and sets the user agent on an existing
 * client.
 */
package priberix.http;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpClientUtils {

	/**
	 * A DefaultHttpClient for http and https whose connection manager may be shared by threads.
	 */
	public static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		// The connection manager and the client get this same params object, so HTTP/1.1 and UTF-8
		// content apply to every connection.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		SchemeRegistry registry = new SchemeRegistry();
		// Only http on port 80 and https on port 443 are registered; a URL with any other scheme
		// has no entry in this registry.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	public static void setUserAgent(HttpClient client, String agent) {
		// Writes into the client's own params, so it affects requests this client sends
		// afterwards.
		HttpProtocolParams.setUserAgent(client.getParams(), agent);
	}
}
