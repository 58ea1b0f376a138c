package backend;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small helpers for building answers with org.json. */
public final class Json {
	private Json() {
	}

	/** An object from key, value pairs: obj("a", 1, "b", "x"). Values go in as given (use strings where the app compares text). */
	public static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	/** put without the checked exception. */
	public static JSONObject put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(key, e);
		}
		return o;
	}

	/** {"data": inner}, the envelope most calls use. */
	public static JSONObject data(JSONObject inner) {
		return obj("data", inner);
	}

	public static JSONArray arr(Collection<?> items) {
		JSONArray a = new JSONArray();
		for (Object o : items) {
			a.put(o);
		}
		return a;
	}

	/** A value as text: a number or flag goes out as a string, as the forum's answers hold them. */
	public static String s(Object v) {
		return v == null ? "" : String.valueOf(v);
	}

	/** Parses text the store keeps as JSON. */
	public static JSONObject parse(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
