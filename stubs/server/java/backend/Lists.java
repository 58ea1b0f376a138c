package backend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Store.Forum;
import backend.Store.Topic;
import backend.Store.Type;

/**
 * The list machinery the list calls share: filter threads by city, kind, category and area, sort
 * them newest first or by distance from the longitude/latitude sent, cut pages, and build the row
 * object ("TI") that the app's list screens read.
 *
 * <p>Parameter conventions of the app's URLs, as {@link #select} reads them: cityid; type (or
 * specialtype) a first-level category, subtype a second-level one; areaid an area of the city,
 * distid a district; for each, "", "0" and "null" mean all. order=near with longitude and latitude
 * sorts nearest first; vicinity=1 keeps only threads within {@link #VICINITY_METERS};
 * orderby=dateline sorts newest first (also the default). A position of 0,0 is "unknown": then
 * order=near and vicinity=1 leave the list as it is.
 */
public final class Lists {
	private Lists() {
	}

	/** Rows per page (the app's message list asks for page 2 when page 1 has fewer than 10). */
	public static final int PAGE_SIZE = 10;
	/** "Nearby" radius of vicinity=1. */
	public static final double VICINITY_METERS = 30000;

	/** One page of a list and the page number that follows it (0 when this is the last). */
	public static final class Page<T> {
		public final List<T> items;
		public final int page;
		public final int nextpage;
		public final int total;

		Page(List<T> items, int page, int nextpage, int total) {
			this.items = items;
			this.page = page;
			this.nextpage = nextpage;
			this.total = total;
		}
	}

	/** Page number page (1 = first) of a list, PAGE_SIZE rows. */
	public static <T> Page<T> page(List<T> all, int page) {
		return page(all, page, PAGE_SIZE);
	}

	public static <T> Page<T> page(List<T> all, int page, int size) {
		if (page < 1) {
			page = 1;
		}
		int from = Math.min(all.size(), (page - 1) * size);
		int to = Math.min(all.size(), from + size);
		return new Page<T>(new ArrayList<T>(all.subList(from, to)), page, to < all.size() ? page + 1 : 0, all.size());
	}

	/** Whether an id parameter means "all". */
	public static boolean all(String id) {
		return id == null || id.isEmpty() || id.equals("0") || id.equals("null");
	}

	/**
	 * The threads of some kinds (specials; none given means every kind) that a list request asks
	 * for, filtered and sorted by the request's parameters (see the class comment).
	 */
	public static List<Topic> select(Req req, int... specials) {
		String type = req.p("type");
		if (all(type)) {
			type = req.p("specialtype");
		}
		List<Topic> l = filter(Store.get().topics.values(), req.p("cityid"), specials, type, req.p("subtype"),
				req.p("areaid"), req.p("distid"));
		double lng = req.d("longitude"), lat = req.d("latitude");
		if ("1".equals(req.p("vicinity")) && known(lng, lat)) {
			l = within(l, lng, lat, VICINITY_METERS);
		}
		if (!"dateline".equals(req.p("orderby")) && "near".equals(req.p("order")) && known(lng, lat)) {
			sortNear(l, lng, lat);
		} else {
			sortNewest(l);
		}
		return l;
	}

	/** Threads of a city and kinds, in a category, sub-category, area and district ("all" values match everything). */
	public static List<Topic> filter(Collection<Topic> topics, String cityid, int[] specials, String typeid,
			String subtypeid, String areaid, String distid) {
		List<Topic> l = new ArrayList<Topic>();
		for (Topic t : topics) {
			if (!all(cityid) && !cityid.equals(t.cityid)) {
				continue;
			}
			if (specials != null && specials.length > 0) {
				boolean ok = false;
				for (int s : specials) {
					ok |= t.special == s;
				}
				if (!ok) {
					continue;
				}
			}
			if (!all(typeid) && !typeid.equals(t.typeid) && !typeid.equals(t.subtypeid)) {
				continue;
			}
			if (!all(subtypeid) && !subtypeid.equals(t.subtypeid)) {
				continue;
			}
			if (!all(areaid) && !areaid.equals(t.areaid)) {
				continue;
			}
			if (!all(distid) && !distid.equals(t.distid)) {
				continue;
			}
			l.add(t);
		}
		return l;
	}

	/** Whether a position was sent (the app sends 0.0,0.0 before it has a fix). */
	public static boolean known(double lng, double lat) {
		return lng != 0 || lat != 0;
	}

	/** Straight-line distance in metres between two positions (haversine). */
	public static double meters(double lng1, double lat1, double lng2, double lat2) {
		double r = 6371000;
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Distance of a thread from a position; threads without a position count as infinitely far. */
	public static double meters(Topic t, double lng, double lat) {
		return t.hasPlace() ? meters(lng, lat, t.lng, t.lat) : Double.POSITIVE_INFINITY;
	}

	public static List<Topic> within(List<Topic> l, double lng, double lat, double radius) {
		List<Topic> r = new ArrayList<Topic>();
		for (Topic t : l) {
			if (meters(t, lng, lat) <= radius) {
				r.add(t);
			}
		}
		return r;
	}

	/** Nearest first; ties newest first. */
	public static void sortNear(List<Topic> l, final double lng, final double lat) {
		Collections.sort(l, (a, b) -> {
			int c = Double.compare(meters(a, lng, lat), meters(b, lng, lat));
			return c != 0 ? c : Long.compare(b.dateline, a.dateline);
		});
	}

	/** Newest first; ties by tid, higher first. */
	public static void sortNewest(List<Topic> l) {
		Collections.sort(l, (a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.tid, a.tid));
	}

	/** A distance as a list shows it: "350m", "1.2km"; "0m" (which the screens hide) when either position is unknown. */
	public static String distanceText(Topic t, double lng, double lat) {
		if (!known(lng, lat) || !t.hasPlace()) {
			return "0m";
		}
		return distanceText(meters(t, lng, lat));
	}

	public static String distanceText(double m) {
		if (m < 1000) {
			return Math.max(1, Math.round(m)) + "m";
		}
		return String.format(java.util.Locale.ROOT, "%.1fkm", m / 1000);
	}

	/**
	 * The row of a thread in a list, with every key that the list screens read (the superset:
	 * screens ignore keys they don't read). Values are text, flags "0"/"1". isliked and
	 * iscollected are the session user's; distance is from the request's longitude/latitude.
	 */
	public static JSONObject row(Topic t, Req req) {
		Store s = Store.get();
		int viewer = req.viewer();
		Forum f = s.forum(t.fid);
		Type ty = s.type(t.typeid);
		return Json.obj(
				"tid", Json.s(t.tid),
				"fid", t.fid,
				"subject", t.subject,
				"city", s.cityName(t.cityid),
				"address", t.address,
				"intro", t.intro,
				"typeid", t.typeid,
				"type", ty == null ? "" : ty.name,
				"subtypeid", t.subtypeid,
				"replies", Json.s(s.replies(t.tid).size()),
				"views", Json.s(t.views),
				"liketimes", Json.s(t.likers.size()),
				"likes", Json.s(t.likers.size()),
				"isliked", s.isLiked(viewer, t) ? "1" : "0",
				"iscollected", s.isCollected(viewer, t.tid) ? "1" : "0",
				"special", Json.s(t.special),
				"specialname", f == null ? "" : f.name,
				"mapapimark", t.mapapimark(),
				"distance", distanceText(t, req.d("longitude"), req.d("latitude")),
				"authorid", Json.s(t.authorid),
				"author", s.username(t.authorid),
				"image", t.image,
				"dateline", Json.s(t.dateline),
				"adpost", "0");
	}

	public static JSONArray rows(List<Topic> l, Req req) {
		JSONArray a = new JSONArray();
		for (Topic t : l) {
			a.put(row(t, req));
		}
		return a;
	}
}
