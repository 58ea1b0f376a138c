package backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the app's forum backend, which can't be had: a small working server on port 80 and,
 * with TLS, 443. The app's host names reach it through stubs/hosts (-Djdk.net.hosts.file); the TLS
 * key is the keystore named by -Dbackend.keystore (password changeit), which the clients trust with
 * -Djavax.net.ssl.trustStore. Without that property only port 80 is served.
 *
 * <p>Tests call {@link #start()}; alone it runs with {@link #main}. The handlers are the
 * {@link Endpoints} classes of this package; the data is {@link Store}.
 */
public final class BackendServer {
	private BackendServer() {
	}

	/** Name of the thread that owns the running servers (one per JVM, whatever class loader started it). */
	private static final String OWNER = "backend-server";
	private static Thread owner;

	/**
	 * Starts the server once per JVM; later calls return at once. A server that another class loader
	 * of this JVM started (another Robolectric sandbox) is stopped first, so the server that answers
	 * always holds the data this class loader sees.
	 */
	public static synchronized void start() {
		if (owner != null && owner.isAlive()) {
			return;
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (OWNER.equals(t.getName()) && t != owner) {
				t.interrupt();
				try {
					t.join(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		Store.get();
		final Router router = Router.discover();
		final CountDownLatch ready = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		// The servers' own threads inherit this thread's daemon flag, so they never keep a JVM alive.
		Thread t = new Thread(new Runnable() {
			public void run() {
				HttpServer http = null;
				HttpsServer https = null;
				ExecutorService pool = Executors.newCachedThreadPool(r -> {
					Thread w = new Thread(r, "backend-worker");
					w.setDaemon(true);
					return w;
				});
				try {
					http = HttpServer.create(new InetSocketAddress(80), 50);
					http.createContext("/", ex -> serve(router, ex));
					http.setExecutor(pool);
					String ks = System.getProperty("backend.keystore");
					if (ks != null) {
						https = HttpsServer.create(new InetSocketAddress(443), 50);
						https.setHttpsConfigurator(new HttpsConfigurator(tls(ks)));
						https.createContext("/", ex -> serve(router, ex));
						https.setExecutor(pool);
					} else {
						System.err.println("backend: no -Dbackend.keystore, https (port 443) not served");
					}
					http.start();
					if (https != null) {
						https.start();
					}
				} catch (Throwable e) {
					failure[0] = e;
					if (http != null) {
						http.stop(0);
					}
					pool.shutdownNow();
					ready.countDown();
					return;
				}
				ready.countDown();
				try {
					while (true) {
						Thread.sleep(Long.MAX_VALUE);
					}
				} catch (InterruptedException e) {
					http.stop(0);
					if (https != null) {
						https.stop(0);
					}
					pool.shutdownNow();
				}
			}
		}, OWNER);
		t.setDaemon(true);
		t.start();
		try {
			ready.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			throw new IllegalStateException("backend: cannot start: " + failure[0], failure[0]);
		}
		owner = t;
	}

	/** Runs the server alone until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.err.println("backend: serving on port 80" + (System.getProperty("backend.keystore") != null ? " and 443" : "")
				+ ", seed " + Store.seedFile().getAbsolutePath());
		new CountDownLatch(1).await();
	}

	private static SSLContext tls(String keystore) throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(keystore);
		try {
			ks.load(in, pass);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	private static void serve(Router router, HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req req = new Req(ex);
			Handler h = router.find(req);
			if (h == null) {
				reply = Reply.notFound();
			} else {
				synchronized (Store.LOCK) {
					reply = h.handle(req);
				}
			}
			if (reply.status == 404) {
				System.err.println("backend: 404 for " + req);
			}
		} catch (Throwable e) {
			System.err.println("backend: failed on " + ex.getRequestMethod() + " " + ex.getRequestURI());
			e.printStackTrace();
			reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
		}
		for (String[] h : reply.headers) {
			ex.getResponseHeaders().add(h[0], h[1]);
		}
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply.body);
		out.close();
	}
}
