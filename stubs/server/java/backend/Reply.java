package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** What a handler answers: a status, a content type, a body of known length and extra headers. */
public final class Reply {
	public final int status;
	public final String contentType;
	public final byte[] body;
	public final List<String[]> headers = new ArrayList<String[]>();

	public Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	public static Reply json(JSONObject o) {
		return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static Reply text(String s) {
		return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply bytes(byte[] b, String contentType) {
		return new Reply(200, contentType, b);
	}

	public static Reply notFound() {
		return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** The answer of a call that needs a session when the request carries none. */
	public static Reply needLogin() {
		return json(Json.obj("success", 0, "message", "to_login"));
	}

	/** Adds a Set-Cookie header with only name=value, so the client can send it back verbatim. */
	public Reply cookie(String name, String value) {
		headers.add(new String[] { "Set-Cookie", name + "=" + value });
		return this;
	}
}
