/*
 * Stand-in server for the two outside servers the app reaches: its own fortune and ad API
 * (api.stargazer.example: /fortune, /ad) and Weibo (api.weibo.com, upload.api.weibo.com: OAuth2
 * and status sharing). One HTTPS server on 127.0.0.1:443; stubs/hosts points the three names at
 * it. Every answer is computed from the request: the sign, today's date, stubs/ads.tsv and the
 * codes and tokens it has issued.
 *
 * Run: java stubs/server/StubServer.java <keystore.p12> <password> <ads.tsv>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	static final String[] SIGNS = { "aries", "taurus", "gemini", "cancer", "leo", "virgo",
			"libra", "scorpio", "sagittarius", "capricorn", "aquarius", "pisces" };
	static final String[] SIGNS_ZH = { "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
			"天秤座", "天蝎座", "射手座", "魔羯座", "水瓶座", "双鱼座" };
	static final String[] LUCK = { "贵人相助，适合与人合作", "财运平稳，宜量入为出", "感情升温，多些沟通",
			"工作顺利，效率颇高", "注意休息，保持好心情", "灵感迸发，适合创作", "宜出行，忌与人争执" };

	static List<String[]> ads;
	static final Set<String> codes = ConcurrentHashMap.newKeySet();
	static final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		ads = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isBlank()) {
				ads.add(line.split("\t"));
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(args[0]), args[1].toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[1].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", StubServer::handle);
		server.start();
		System.out.println("StubServer listening on 127.0.0.1:443");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> p = type.startsWith("multipart/") ? multipart(body, type)
					: form(new String(body, StandardCharsets.ISO_8859_1));
			p.putAll(form(ex.getRequestURI().getRawQuery()));
			String path = ex.getRequestURI().getPath();
			switch (path) {
			case "/fortune":
				send(ex, 200, fortune("true".equals(p.get("noweek"))));
				break;
			case "/ad":
				send(ex, 200, ad(p.get("ids")));
				break;
			// Any request gets a fresh code and an immediate redirect, unlike Weibo's authorize,
			// which checks client_id and first has the user log in and consent.
			case "/oauth2/authorize":
				String code = UUID.randomUUID().toString().replace("-", "");
				codes.add(code);
				ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + code);
				ex.sendResponseHeaders(302, -1);
				break;
			case "/oauth2/access_token":
				// Only grant_type and the one-time code are checked; client_id, client_secret and
				// redirect_uri, which Weibo's token endpoint requires, are ignored.
				if ("authorization_code".equals(p.get("grant_type")) && p.get("code") != null && codes.remove(p.get("code"))) {
					String token = UUID.randomUUID().toString().replace("-", "");
					tokens.add(token);
					// The uid here comes from the token's hash, so each new token gives a new uid,
					// unlike Weibo, where uid is the account's fixed id.
					send(ex, 200, "{\"access_token\":" + q(token) + ",\"uid\":"
							+ q(Integer.toString(Math.abs(token.hashCode()))) + ",\"expires_in\":157679999}");
				} else {
					send(ex, 400, "{\"error\":\"invalid_grant\",\"error_code\":21325}");
				}
				break;
			case "/2/statuses/upload.json":
			case "/2/statuses/upload_url_text.json":
				boolean upload = path.endsWith("upload.json");
				// Issued tokens never expire here, whatever expires_in says, unlike Weibo's.
				if (!tokens.contains(p.get("access_token"))) {
					send(ex, 400, "{\"error\":\"invalid_access_token\",\"error_code\":21332}");
				} else if (upload ? !p.containsKey("pic") : p.get("url") == null) {
					send(ex, 400, "{\"error\":\"miss required parameter\",\"error_code\":10016}");
				} else {
					// The reply has only id, text and pic_bytes or url, unlike Weibo's full status
					// object with created_at, user and more; pic_bytes is the received file's
					// length and is not a Weibo field.
					send(ex, 200, "{\"id\":" + System.currentTimeMillis() + ",\"text\":" + q(p.get("status"))
							+ (upload ? ",\"pic_bytes\":" + p.get("pic").length() : ",\"url\":" + q(p.get("url"))) + "}");
				}
				break;
			default:
				send(ex, 404, "{\"errno\":404,\"err_msg\":\"not found\"}");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "{\"errno\":500,\"err_msg\":" + q(String.valueOf(e)) + "}");
		} finally {
			ex.close();
		}
	}

	static String fortune(boolean noweek) throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
		String today = sdf.format(new Date());
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
		String week = sdf.format(c.getTime());
		c.add(Calendar.DAY_OF_YEAR, 6);
		week += " - " + sdf.format(c.getTime());

		StringBuilder css = new StringBuilder("body { color: #eeeeee; margin: 12px; }\n");
		StringBuilder day = new StringBuilder();
		StringBuilder weeks = new StringBuilder();
		for (int i = 0; i < SIGNS.length; i++) {
			css.append('.').append(SIGNS[i]).append("{background-image: url(data:image/png;base64")
					.append(URLEncoder.encode(icon(i), "UTF-8")).append(");}\n");
			day.append(i == 0 ? "" : ",").append(q(Integer.toString(i))).append(':').append(q(page(i, today)));
			if (!noweek) {
				weeks.append(i == 0 ? "" : ",").append(q(Integer.toString(i))).append(':').append(q(page(i, week)));
			}
		}
		return "{\"css\":" + q(css.toString()) + ",\"day\":{" + day + "}"
				+ (noweek ? "" : ",\"week\":{" + weeks + "}") + "}";
	}

	/**
	 * One sign's page for a date or a week's dates; CSSPATH is the token the app replaces with
	 * its local stylesheet.
	 */
	static String page(int sign, String date) {
		String comment = SIGNS_ZH[sign] + " " + date + "：" + LUCK[Math.floorMod((SIGNS[sign] + date).hashCode(), LUCK.length)];
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><link rel=\"stylesheet\" href=\"CSSPATH\"></head>\n"
				+ "<body><h1 class=\"" + SIGNS[sign] + "\">" + SIGNS_ZH[sign] + " " + SIGNS[sign] + "</h1>\n"
				+ "<p class=\"date\">" + date + "</p>\n<p class=\"comment\">" + comment + "</p>\n"
				+ "<p><a href=\"http://www.stargazer.example/astro/" + SIGNS[sign] + "\">" + SIGNS_ZH[sign] + "详解</a></p>\n"
				+ "<div id=\"ad\"></div>\n<script>\n"
				+ "function get_info() { return JSON.stringify({comment: " + q(comment) + "}); }\n"
				+ "function add_ad(title, link, img) {\n"
				+ "  var a = document.createElement('a'); a.href = link;\n"
				+ "  if (img) { var i = document.createElement('img'); i.src = img; a.appendChild(i); }\n"
				+ "  a.appendChild(document.createTextNode(title));\n"
				+ "  document.getElementById('ad').appendChild(a);\n}\n</script>\n</body></html>\n";
	}

	/** A small PNG for the sign: a filled square in the sign's own hue, base64. */
	static String icon(int sign) throws IOException {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(sign / 12f, 0.8f, 0.9f));
		g.fillRect(2, 2, 28, 28);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/**
	 * Without ids: "t" 1 and every ad in "n". With ids: "t" 0, "n" the ads not among them (left
	 * out when there are none) and "d" the sent ids no longer served. "p" pushes the first of "n".
	 */
	static String ad(String ids) {
		List<String> sent = ids == null || ids.isEmpty() ? null : Arrays.asList(ids.split(","));
		List<String> n = new ArrayList<>();
		List<String> served = new ArrayList<>();
		for (String[] a : ads) {
			served.add(a[0]);
			if (sent == null || !sent.contains(a[0])) {
				n.add("{\"id\":" + a[0] + ",\"title\":" + q(a[1]) + ",\"link\":" + q(a[2]) + ",\"img\":"
						+ q(a[3]) + ",\"desc\":" + q(a[4]) + "}");
			}
		}
		List<String> d = new ArrayList<>();
		if (sent != null) {
			for (String id : sent) {
				if (!served.contains(id)) {
					d.add(q(id));
				}
			}
		}
		return "{\"t\":\"" + (sent == null ? 1 : 0) + "\"" + (sent != null && n.isEmpty() ? "" : ",\"n\":" + n)
				+ (sent == null ? "" : ",\"d\":" + d)
				+ ",\"p\":" + (n.isEmpty() ? "[]" : "[" + n.get(0) + "]") + "}";
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int eq = kv.indexOf('=');
				String k = eq < 0 ? kv : kv.substring(0, eq);
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/** The parts of a multipart/form-data body by name; a file part's value is its raw bytes as ISO-8859-1 text. */
	static Map<String, String> multipart(byte[] body, String type) {
		Map<String, String> m = new LinkedHashMap<>();
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(boundary)) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) {
				continue;
			}
			String value = part.substring(head + 4, part.length() - 2);
			boolean file = part.substring(0, head).contains("filename=");
			m.put(part.substring(name + 6, part.indexOf('"', name + 6)), file ? value
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static String q(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
