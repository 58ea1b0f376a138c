package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Store.Area;
import backend.Store.City;
import backend.Store.Topic;
import backend.Store.Type;
import backend.Store.WishList;

/**
 * The browsing lists: the home feed, the cities, the shop, place and guide lists and the
 * recommended wish lists. The lists filter, sort and page through {@link Lists#select}; rows are
 * {@link Lists#row}; every list answer is {"data":{formhash, nextpage (0 on the last page), list,
 * ...}}.
 *
 * <ul>
 * <li>GET forum.php?mod=allthread&vad=1&cityid=&page=: the home feed of a city (shops, events,
 * trips, places, guides), newest first; page 1 has the city's ads put in at their positions, as
 * rows {adpost "1", image, subject, itemid, type, intro, buttontext}, and every page has
 * indexaddata.list, all ads of the city.</li>
 * <li>GET forum.php?mod=goodshop: shops (cityid, specialtype or type, subtype, areaid, distid,
 * vicinity, order=near with longitude/latitude, orderby=dateline, page), plus subtypes (the
 * sub-categories of the category asked for, [] for all), types and districts (the two filter
 * menus, see {@link #menuTypes} and {@link #menuDistricts}).</li>
 * <li>GET forum.php?mod=place: trips, with the same parameters, types and districts.</li>
 * <li>GET forum.php?mod=strategy&cityid=&page=: the city's guides.</li>
 * <li>GET forum.php?mod=collection&op=recommend&cityid=&page=: the city's recommended wish lists,
 * rows {ctid, name, image (the cover), threadnum, uid}.</li>
 * <li>GET community.php?mod=search&op=openstatus: the opened cities, {"data":{coming (the cities
 * still to open, as a hint text), list:[{id, name, firstchar, icon_v2, mapapimark}]}}.</li>
 * <li>GET community.php?mod=search&op=searchcity&searchkey=NAME: {"data":{"cityinfo":{id, name}}}
 * for a city of that name (with or without 市); {"data":{}} for none.</li>
 * <li>GET community.php?mod=search&cityall=1: every city grouped by first letter, top level
 * {"citylist":[{name: the letter, city:[{name, id}]}]}.</li>
 * </ul>
 */
public final class BrowseCalls implements Endpoints {

	/** The kinds of thread the home feed shows (those its rows can open). */
	static final int[] FEED = { 14, 10, 9, 17, 18 };

	public void register(Router r) {
		r.get("/forum.php", "mod=allthread&vad=1", req -> {
			String cityid = req.p("cityid", "");
			Lists.Page<Topic> p = Lists.page(Lists.select(req, FEED), req.page());
			JSONArray ads = new JSONArray();
			List<JSONObject> cityAds = new ArrayList<JSONObject>();
			for (JSONObject ad : Store.get().ads) {
				if (ad.optString("cityid").equals(cityid)) {
					ads.put(ad(ad));
					cityAds.add(ad);
				}
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Topic t : p.items) {
				rows.add(Lists.row(t, req));
			}
			if (p.page == 1) {
				cityAds.sort((a, b) -> Integer.compare(a.optInt("position"), b.optInt("position")));
				for (JSONObject ad : cityAds) {
					if (ad.optInt("position") <= rows.size()) {
						rows.add(ad.optInt("position"), ad(ad));
					}
				}
			}
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "nextpage", p.nextpage,
					"list", Json.arr(rows), "indexaddata", Json.obj("list", ads))));
		});

		r.get("/forum.php", "mod=goodshop", req -> {
			String type = req.p("type");
			if (Lists.all(type)) {
				type = req.p("specialtype");
			}
			JSONArray subtypes = new JSONArray();
			Type ty = Lists.all(type) ? null : Store.get().type(type);
			if (ty != null) {
				for (Type s : ty.subtypes) {
					subtypes.put(Json.obj("id", s.id, "name", s.name));
				}
			}
			return Reply.json(Json.data(Json.put(list(req, Lists.select(req, 14), 14), "subtypes", subtypes)));
		});

		r.get("/forum.php", "mod=place", req -> Reply.json(Json.data(list(req, Lists.select(req, 9), 9))));

		r.get("/forum.php", "mod=strategy", req -> {
			Lists.Page<Topic> p = Lists.page(Lists.select(req, 18), req.page());
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "nextpage", p.nextpage,
					"list", Lists.rows(p.items, req))));
		});

		r.get("/forum.php", "mod=collection&op=recommend", req -> {
			Store s = Store.get();
			String cityid = req.p("cityid", "");
			List<WishList> l = new ArrayList<WishList>();
			for (WishList w : s.wishLists.values()) {
				if (w.recommend && (Lists.all(cityid) || cityid.equals(w.cityid))) {
					l.add(w);
				}
			}
			l.sort((a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.ctid, a.ctid));
			Lists.Page<WishList> p = Lists.page(l, req.page());
			JSONArray rows = new JSONArray();
			for (WishList w : p.items) {
				rows.put(Json.obj("ctid", Json.s(w.ctid), "name", w.name, "image", s.icon(w),
						"threadnum", Json.s(w.tids.size()), "uid", Json.s(w.uid)));
			}
			return Reply.json(Json.data(Json.obj("nextpage", p.nextpage, "formhash", req.formhash(), "list", rows)));
		});

		r.get("/community.php", "mod=search&op=openstatus", req -> {
			JSONArray list = new JSONArray();
			StringBuilder coming = new StringBuilder();
			for (City c : Store.get().cities) {
				if (c.open) {
					list.put(Json.obj("id", c.id, "name", c.name, "firstchar", c.firstchar, "icon_v2", c.icon,
							"mapapimark", c.mapapimark()));
				} else {
					coming.append(coming.length() == 0 ? "" : "、").append(c.name);
				}
			}
			return Reply.json(Json.data(Json.obj("coming", coming.length() == 0 ? "" : coming + "即将开通，敬请期待", "list", list)));
		});

		r.get("/community.php", "mod=search&op=searchcity", req -> {
			City c = Store.get().cityByName(req.p("searchkey", ""));
			return Reply.json(Json.data(c == null ? new JSONObject() : Json.obj("cityinfo", Json.obj("id", c.id, "name", c.name))));
		});

		r.get("/community.php", "mod=search&cityall=1", req -> {
			Map<String, JSONArray> groups = new TreeMap<String, JSONArray>();
			for (City c : Store.get().cities) {
				JSONArray g = groups.get(c.group);
				if (g == null) {
					g = new JSONArray();
					groups.put(c.group, g);
				}
				g.put(Json.obj("name", c.name, "id", c.id));
			}
			JSONArray list = new JSONArray();
			for (Map.Entry<String, JSONArray> e : groups.entrySet()) {
				list.put(Json.obj("name", e.getKey(), "city", e.getValue()));
			}
			return Reply.json(Json.obj("citylist", list));
		});
	}

	/** An ad as the feed lists it. */
	static JSONObject ad(JSONObject ad) {
		return Json.obj("adpost", "1", "image", ad.optString("image"), "subject", ad.optString("subject"),
				"itemid", ad.optString("itemid"), "type", ad.optString("type"), "intro", ad.optString("intro"),
				"buttontext", ad.optString("buttontext"));
	}

	/** One page of a list of threads of a kind, with the two filter menus of that kind and city. */
	static JSONObject list(Req req, List<Topic> all, int special) {
		Lists.Page<Topic> p = Lists.page(all, req.page());
		return Json.obj("formhash", req.formhash(), "nextpage", p.nextpage, "list", Lists.rows(p.items, req),
				"types", menuTypes(special), "districts", menuDistricts(req.p("cityid", "")));
	}

	/**
	 * The category menu of a kind: first "精选" (id 0, all categories, no sub-list: the list
	 * screens skip it or take it as "reset"), then each category with its sub-categories after a
	 * "全部" (id 0, the whole category): [{"id","name","subtype":[{"id","name"}]}].
	 */
	public static JSONArray menuTypes(int special) {
		JSONArray a = new JSONArray();
		a.put(Json.obj("id", "0", "name", "精选", "subtype", new JSONArray()));
		for (Type t : Store.get().typesOf(special)) {
			JSONArray sub = new JSONArray();
			sub.put(Json.obj("id", "0", "name", "全部"));
			for (Type s : t.subtypes) {
				sub.put(Json.obj("id", s.id, "name", s.name));
			}
			a.put(Json.obj("id", t.id, "name", t.name, "subtype", sub));
		}
		return a;
	}

	/**
	 * The area menu of a city: first "全城" (id 0, the whole city, no sub-list), then each area
	 * with its districts after a "全部" (id 0, the whole area): [{"id","name","district":[{"id","name"}]}].
	 */
	public static JSONArray menuDistricts(String cityid) {
		JSONArray a = new JSONArray();
		a.put(Json.obj("id", "0", "name", "全城", "district", new JSONArray()));
		City c = Store.get().city(cityid);
		if (c != null) {
			for (Area ar : c.areas) {
				JSONArray d = new JSONArray();
				d.put(Json.obj("id", "0", "name", "全部"));
				for (Area di : ar.districts) {
					d.put(Json.obj("id", di.id, "name", di.name));
				}
				a.put(Json.obj("id", ar.id, "name", ar.name, "district", d));
			}
		}
		return a;
	}
}
