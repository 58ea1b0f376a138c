/*
 * Sends GET or POST requests with form parameters and returns the response body parsed as a
 * JSONObject, keeping session cookies in a private app file. makeHttpRequest builds the query with
 * encodeParams, percent-encodes raw non-ASCII characters with encodeUrl and attaches the stored
 * cookie from readCookie. After the response it merges any Set-Cookie headers through saveCookies.
 * Any failure gives an empty JSONObject rather than null, and all cookie file access is serialized
 * on one static lock shared by every instance.
 */
package com.mp.utils;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求服务器接口,返回JSON。
 * 登录状态在cookie里:每次请求带上保存在cookie.txt中的cookie,
 * 返回的Set-Cookie按名字合并后存回cookie.txt(格式"名=值; 名=值",可直接作为Cookie请求头)
 */
public class JSONParser {

	private static final String COOKIE_FILE = "cookie.txt";
	/**
	 * Static, so requests from different instances and threads do not interleave reading and
	 * rewriting the cookie file.
	 */
	private static final Object COOKIE_LOCK = new Object();

	private Context context;

	public JSONParser(Context context) {
		// 只保存context:很多地方在Activity的onCreate之前就创建
		this.context = context;
	}

	/**
	 * @param url 地址
	 * @param method "GET"或"POST"
	 * @param params 参数,GET时加在地址后面,POST时作为表单提交(UTF-8)
	 * @return 返回的JSON;请求失败或返回的不是JSON时是空的JSONObject
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			String query = encodeParams(params);
			// Any method other than exactly "POST" is sent as GET.
			boolean post = "POST".equals(method);
			String requestUrl = url;
			if (!post && query.length() > 0) {
				// Example: "list.php?id=1" with query "p=2" becomes "list.php?id=1&p=2", while
				// "list.php" becomes "list.php?p=2".
				if (url.indexOf('?') == -1) {
					requestUrl = url + "?" + query;
				} else if (url.endsWith("?") || url.endsWith("&")) {
					requestUrl = url + query;
				} else {
					requestUrl = url + "&" + query;
				}
			}
			conn = (HttpURLConnection) new URL(encodeUrl(requestUrl)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setUseCaches(false);
			// Read from the file on every request, so cookies saved by another instance are picked
			// up.
			String cookie = readCookie();
			if (cookie.length() > 0) {
				conn.setRequestProperty("Cookie", cookie);
			}
			if (post) {
				byte[] body = query.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				// Sends a known Content-Length and streams the body instead of buffering it.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.flush();
				os.close();
			} else {
				conn.setRequestMethod("GET");
			}

			// Cookies are merged before the status check, so even an error response can update the
			// session.
			int code = conn.getResponseCode();
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					saveCookies(header.getValue());
				}
			}
			// An error status returns an empty object without reading the body.
			if (code >= 400) {
				return new JSONObject();
			}
			String json = readStream(conn.getInputStream()).trim();
			// 去掉BOM
			if (json.startsWith("\uFEFF")) {
				// trim does not remove U+FEFF, so a leading byte order mark has to be stripped
				// separately before parsing.
				json = json.substring(1);
			}
			// Throws if the body is not a JSON object, and the catch below turns that into an
			// empty object.
			return new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONObject();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String encodeParams(List<NameValuePair> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (NameValuePair pair : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			sb.append('=');
			// A null value is sent as "name=" with nothing after it; URLEncoder also turns spaces
			// into '+'.
			if (pair.getValue() != null) {
				sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/**
	 * 地址中直接拼进去的中文、空格等转为%XX(UTF-8),已经编码的部分不变
	 */
	private String encodeUrl(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Only characters above ASCII and spaces are encoded; '%' and everything else pass
			// through, so existing escapes are kept. Example: "a b" becomes "a%20b" and "é"
			// becomes "%C3%A9".
			if (c > 0x7F || c == ' ') {
				int end = i + 1;
				// A surrogate pair is encoded as one unit so its four UTF-8 bytes come out right;
				// half a pair alone would not give its real bytes.
				if (Character.isHighSurrogate(c) && end < url.length()) {
					end++;
				}
				byte[] bytes = url.substring(i, end).getBytes("UTF-8");
				for (byte b : bytes) {
					sb.append('%');
					// Masking with 0xF after the shift handles negative bytes, e.g. byte 0xC3
					// gives the digits C and 3.
					sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
					sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
				}
				i = end - 1;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String readStream(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = is.read(buffer)) > 0) {
			bos.write(buffer, 0, len);
		}
		is.close();
		// Always decoded as UTF-8, whatever charset the server declares.
		return bos.toString("UTF-8");
	}

	/**
	 * 读取保存的cookie,没有时是""
	 */
	private String readCookie() {
		synchronized (COOKIE_LOCK) {
			try {
				return readStream(context.openFileInput(COOKIE_FILE)).trim();
			} catch (FileNotFoundException e) {
				return "";
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	}

	/**
	 * 把返回的Set-Cookie按名字合并到cookie.txt
	 */
	private void saveCookies(List<String> setCookies) {
		if (setCookies == null || setCookies.isEmpty()) {
			return;
		}
		synchronized (COOKIE_LOCK) {
			Map<String, String> cookies = new LinkedHashMap<String, String>();
			// The nested readCookie takes the same lock again, which Java allows for the thread
			// that already holds it.
			for (String item : readCookie().split(";")) {
				int eq = item.indexOf('=');
				if (eq > 0) {
					// eq > 0 skips parts without a name; a value that contains '=' stays whole
					// because only the first '=' splits.
					cookies.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
				}
			}
			for (String header : setCookies) {
				if (header == null) {
					continue;
				}
				// 只要"名=值",后面的path、expires等属性不要
				String nameValue = header.split(";")[0];
				int eq = nameValue.indexOf('=');
				if (eq > 0) {
					// A newer value replaces the old one under the same name, and LinkedHashMap
					// keeps its original position. Example: stored "sid=1; uid=2" plus "sid=9;
					// Path=/" saves "sid=9; uid=2".
					cookies.put(nameValue.substring(0, eq).trim(), nameValue.substring(eq + 1).trim());
				}
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : cookies.entrySet()) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(entry.getKey()).append('=').append(entry.getValue());
			}
			try {
				// MODE_PRIVATE overwrites the whole file with the merged list.
				FileOutputStream fos = context.openFileOutput(COOKIE_FILE, Context.MODE_PRIVATE);
				fos.write(sb.toString().getBytes("UTF-8"));
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
