package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * One request, as the handlers see it: method, host, path (runs of '/' collapsed, so
 * "//api/x.php" is "/api/x.php"), query parameters, form parameters of a urlencoded body (parsed on
 * first use; uploads read the raw {@link #body()} instead), cookies and the session user.
 */
public final class Req {
	public final String method;
	public final String host;
	public final String path;
	public final String rawQuery;
	private final Map<String, String> query;
	private final byte[] body;
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();
	private Map<String, String> form;

	Req(HttpExchange ex) throws IOException {
		method = ex.getRequestMethod().toUpperCase();
		String h = ex.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceFirst(":\\d+$", "");
		// The URI as received: getPath() would read "//api/..." as an authority.
		String uri = ex.getRequestURI().toString();
		int q = uri.indexOf('?');
		path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("/{2,}", "/");
		rawQuery = q < 0 ? "" : uri.substring(q + 1);
		query = parse(rawQuery);
		InputStream in = ex.getRequestBody();
		body = in.readAllBytes();
		List<String> ch = ex.getRequestHeaders().get("Cookie");
		if (ch != null) {
			for (String line : ch) {
				for (String part : line.split(";")) {
					int eq = part.indexOf('=');
					if (eq > 0) {
						cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
					}
				}
			}
		}
	}

	/** Parses a=1&b=2 (UTF-8 percent-encoding; empty pieces such as in "&&" are skipped; the last of repeated names wins). */
	static Map<String, String> parse(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String part : s.split("&")) {
			if (part.isEmpty()) {
				continue;
			}
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq);
			String v = eq < 0 ? "" : part.substring(eq + 1);
			m.put(decode(k), decode(v));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A form (body) parameter, or null when absent. */
	public String f(String name) {
		return form().get(name);
	}

	/** A form parameter if the body has it, else the query parameter, else null. */
	public String p(String name) {
		String v = form().get(name);
		return v != null ? v : query.get(name);
	}

	/** Like {@link #p(String)}, with a default for absent or empty values. */
	public String p(String name, String def) {
		String v = p(name);
		return v == null || v.isEmpty() ? def : v;
	}

	/** An integer parameter (form or query); def when absent, empty or not a number. */
	public int i(String name, int def) {
		try {
			return Integer.parseInt(p(name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A decimal parameter such as longitude=113.62 (form or query); 0 when absent or not a number. */
	public double d(String name) {
		try {
			return Double.parseDouble(p(name, "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public Map<String, String> query() {
		return query;
	}

	public Map<String, String> form() {
		if (form == null) {
			form = parse(new String(body, java.nio.charset.StandardCharsets.UTF_8));
		}
		return form;
	}

	/** The raw request body (image uploads send the file bytes as the whole body). */
	public byte[] body() {
		return body;
	}

	public String cookie(String name) {
		return cookies.get(name);
	}

	/** The "page" parameter; 1 when absent, empty or below 1. */
	public int page() {
		int p = i("page", 1);
		return p < 1 ? 1 : p;
	}

	/** The session token of the cookie, or null. */
	public String session() {
		return cookie(Store.SESSION_COOKIE);
	}

	/** The user of the session cookie, or null when the request carries no valid session. */
	public Store.User sessionUser() {
		return Store.get().sessionUser(session());
	}

	/** The user named by a non-empty uid parameter (query or form); else the session user; null if neither. */
	public Store.User uidOrSession() {
		String uid = p("uid");
		if (uid != null && !uid.trim().isEmpty()) {
			try {
				return Store.get().user(Integer.parseInt(uid.trim()));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return sessionUser();
	}

	/** The session's uid, 0 for a guest. */
	public int viewer() {
		Store.User u = sessionUser();
		return u == null ? 0 : u.uid;
	}

	/** The form token of this request's session (a guest gets one too). */
	public String formhash() {
		return Store.formhash(session());
	}

	@Override
	public String toString() {
		return method + " " + host + path + (rawQuery.isEmpty() ? "" : "?" + rawQuery);
	}
}
