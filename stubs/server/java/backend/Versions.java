package backend;

/**
 * The latest version number of the app, as plain ASCII digits with no newline (the screens read
 * version.txt to the end of the stream, trim it and parse it), at every version.txt URL the code
 * names.
 */
public final class Versions implements Endpoints {
	public void register(Router r) {
		Handler version = req -> Reply.bytes(String.valueOf(Store.get().version).getBytes("US-ASCII"), "text/plain");
		r.get("/androidAPK/app/version.txt", "", version);
		r.get("/version.txt", "", version);
	}
}
