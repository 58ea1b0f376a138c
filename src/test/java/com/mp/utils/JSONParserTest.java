/*
 * Tests JSONParser against a local JDK HttpServer that logs each request as "METHOD URI cookie=...
 * body=...". The log shows how POST forms are encoded, how GET parameters are joined to the query,
 * how cookies set by responses are kept and sent back, and that every failure yields an empty
 * JSONObject. A fresh server on a free port starts before each test and stops after it.
 */
package com.mp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {
	private HttpServer server;
	private final List<String> requests = new ArrayList<>();
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			// A null Cookie header is logged as "cookie=null", which the first assertion relies
			// on.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " cookie="
					+ exchange.getRequestHeaders().getFirst("Cookie") + " body=" + body.toString("UTF-8"));
			String path = exchange.getRequestURI().getPath();
			// Only /login and /list set cookies, so the test can watch them build up across calls.
			if (path.equals("/login")) {
				exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/; HttpOnly");
			}
			if (path.equals("/list")) {
				exchange.getResponseHeaders().add("Set-Cookie", "auth=u1");
			}
			// /html answers with a body that is not JSON, /missing answers 404, and every other
			// path answers {"ok":"1"}.
			byte[] answer = (path.equals("/html") ? "<html>error</html>" : "{\"ok\":\"1\"}").getBytes("UTF-8");
			// Passing the byte length sends a fixed Content-Length; the body must then be written
			// in full before the close.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void postsAUtf8FormAndKeepsTheSessionCookie() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JSONParser parser = new JSONParser(context);
		List<NameValuePair> params = Arrays.asList(new BasicNameValuePair("username", "张三"),
				new BasicNameValuePair("note", "a&b c"));

		JSONObject json = parser.makeHttpRequest(base + "/login?mod=logging", "POST", params);
		assertEquals("1", json.getString("ok"));
		// The form is URL-encoded as UTF-8: the name becomes %E5%BC%A0%E4%B8%89, & becomes %26,
		// and the space becomes +. No cookie is sent yet.
		assertEquals("POST /login?mod=logging cookie=null body=username=%E5%BC%A0%E4%B8%89&note=a%26b+c",
				requests.get(0));

		parser.makeHttpRequest(base + "/list?mod=x", "GET", Arrays.asList(new BasicNameValuePair("page", "2")));
		// GET parameters are added to the existing query with &, and the cookie from the login
		// response is sent back.
		assertEquals("GET /list?mod=x&page=2 cookie=sid=abc body=", requests.get(1));
		parser.makeHttpRequest(base + "/next", "GET", null);
		// With null parameters the URI stays as given, and both cookies are joined by "; ".
		assertEquals("GET /next cookie=sid=abc; auth=u1 body=", requests.get(2));

		// the form other code sends verbatim as a Cookie header
		InputStream saved = context.openFileInput("cookie.txt");
		// The saved file holds only name=value pairs; attributes such as Path and HttpOnly are
		// dropped.
		assertEquals("sid=abc; auth=u1", new String(saved.readAllBytes(), "UTF-8"));
		saved.close();
	}

	@Test
	public void aFailedCallGivesAnEmptyObject() {
		JSONParser parser = new JSONParser(RuntimeEnvironment.getApplication());
		// A body that is not JSON and a 404 both give an object with no keys, not null.
		assertEquals(0, parser.makeHttpRequest(base + "/html", "GET", null).length());
		assertEquals(0, parser.makeHttpRequest(base + "/missing", "POST", new ArrayList<NameValuePair>()).length());
		// With the server stopped the connection fails, and that too gives an empty object.
		server.stop(0);
		assertEquals(0, parser.makeHttpRequest(base + "/gone", "GET", null).length());
	}
}
