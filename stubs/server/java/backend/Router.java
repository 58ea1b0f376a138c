package backend;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Routes a request on its path and query to one handler. The host name plays no part: the app
 * names one backend by many hosts.
 *
 * <p>A route is (method, path, conditions): method "GET", "POST" or "*"; path such as "/forum.php";
 * conditions a query-like string over the QUERY parameters: "mod=logging&action=login" means each
 * of those parameters has that value, and a bare name ("uid") means that parameter is present and
 * not empty. Of the routes that match, the one with the most conditions wins, then one with a
 * method over "*". Path prefixes ({@link #prefix}) are tried after that, longest first; a path
 * prefix of "/" serves files.
 */
public final class Router {

	private static final class Route {
		final String method;
		final String path;
		final String[][] conds;
		final Handler handler;
		final String key;

		Route(String method, String path, String conditions, Handler handler) {
			this.method = method;
			this.path = path;
			this.handler = handler;
			List<String[]> c = new ArrayList<String[]>();
			TreeSet<String> sorted = new TreeSet<String>();
			for (String part : conditions.split("&")) {
				if (part.isEmpty()) {
					continue;
				}
				int eq = part.indexOf('=');
				c.add(eq < 0 ? new String[] { part } : new String[] { part.substring(0, eq), part.substring(eq + 1) });
				sorted.add(part);
			}
			this.conds = c.toArray(new String[0][]);
			this.key = method + " " + path + " " + sorted;
		}

		boolean matches(Req req) {
			if (!path.equals(req.path) || !(method.equals("*") || method.equals(req.method))) {
				return false;
			}
			Map<String, String> q = req.query();
			for (String[] c : conds) {
				String v = q.get(c[0]);
				if (c.length == 1 ? v == null || v.isEmpty() : !c[1].equals(v)) {
					return false;
				}
			}
			return true;
		}
	}

	private final List<Route> routes = new ArrayList<Route>();
	private final List<Route> prefixes = new ArrayList<Route>();

	/** Registers a handler; the same (method, path, conditions) twice is an error. */
	public void on(String method, String path, String conditions, Handler handler) {
		Route r = new Route(method, path, conditions, handler);
		for (Route o : routes) {
			if (o.key.equals(r.key)) {
				throw new IllegalStateException("route registered twice: " + r.key);
			}
		}
		routes.add(r);
	}

	public void get(String path, String conditions, Handler handler) {
		on("GET", path, conditions, handler);
	}

	public void post(String path, String conditions, Handler handler) {
		on("POST", path, conditions, handler);
	}

	/** Any method (the app sometimes POSTs with an empty body where it only reads). */
	public void any(String path, String conditions, Handler handler) {
		on("*", path, conditions, handler);
	}

	/** Registers a handler for every path that starts with prefix (any method). */
	public void prefix(String prefix, Handler handler) {
		for (Route o : prefixes) {
			if (o.path.equals(prefix)) {
				throw new IllegalStateException("prefix registered twice: " + prefix);
			}
		}
		prefixes.add(new Route("*", prefix, "", handler));
	}

	/** The handler for a request, or null. */
	Handler find(Req req) {
		Route best = null;
		for (Route r : routes) {
			if (r.matches(req) && (best == null || r.conds.length > best.conds.length
					|| r.conds.length == best.conds.length && best.method.equals("*") && !r.method.equals("*"))) {
				best = r;
			}
		}
		if (best != null) {
			return best.handler;
		}
		for (Route r : prefixes) {
			if (req.path.startsWith(r.path) && (best == null || r.path.length() > best.path.length())) {
				best = r;
			}
		}
		return best == null ? null : best.handler;
	}

	/** A router holding the handlers of every {@link Endpoints} class of package backend. */
	static Router discover() {
		Router router = new Router();
		ClassLoader loader = Router.class.getClassLoader();
		String pkg = Router.class.getPackage().getName();
		for (String name : classNames(loader, pkg)) {
			try {
				Class<?> c = Class.forName(name, true, loader);
				if (Endpoints.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
					((Endpoints) c.getDeclaredConstructor().newInstance()).register(router);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot load " + name, e);
			}
		}
		return router;
	}

	/** Top-level class names of a package, from every directory or jar of the class path that holds it. */
	private static TreeSet<String> classNames(ClassLoader loader, String pkg) {
		TreeSet<String> names = new TreeSet<String>();
		String dir = pkg.replace('.', '/');
		try {
			Enumeration<URL> urls = loader.getResources(dir);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					String[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).list();
					if (files != null) {
						for (String f : files) {
							if (f.endsWith(".class") && f.indexOf('$') < 0) {
								names.add(pkg + "." + f.substring(0, f.length() - 6));
							}
						}
					}
				} else if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						String n = e.nextElement().getName();
						if (n.startsWith(dir + "/") && n.endsWith(".class") && n.indexOf('$') < 0
								&& n.indexOf('/', dir.length() + 1) < 0) {
							names.add(n.substring(0, n.length() - 6).replace('/', '.'));
						}
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return names;
	}
}
