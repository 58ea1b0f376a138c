package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import backend.Store.Area;
import backend.Store.City;
import backend.Store.Topic;
import backend.Store.Type;

/**
 * The event lists (forum.php?mod=zmactivity; events are threads of special 10), as HDNewActivity,
 * MainEventActivity, MainEventByTypeActivity and MainEventByTypeGetData ask for them.
 *
 * <p>GET forum.php?mod=zmactivity: the {@link Lists#select} parameters (cityid, type, subtype,
 * areaid, distid, order=near with longitude/latitude, vicinity=1, orderby=dateline) and page, plus
 * gwhen: "future" the events that have not ended, "week" those that run within the next seven days,
 * "last" those that have ended (absent: all). Answer {"data":{formhash, nextpage, list (the rows of
 * {@link Lists#row}), types, districts}}:
 * <ul>
 * <li>types: [{"id":"0","name":"全部"}, then the event categories {"id","name"}]. HDNewActivity skips
 * entry 0 and shows entry 1 as its third title button; the by-type screen offers them all.</li>
 * <li>districts: [{"id":"0","name":"全城","district":[]}, then the city's areas {"id","name",
 * "district":[{"id":"0","name":"全部"}, its districts...]}] (a district list is empty when the area
 * has none). The by-type screen's title tag starts at "全城", and a district id "0" means the whole
 * area.</li>
 * </ul>
 */
public final class EventCalls implements Endpoints {
	static final int EVENT = 10;
	static final long WEEK = 7 * 86400L;

	public void register(Router r) {
		r.get("/forum.php", "mod=zmactivity", req -> {
			List<Topic> l = when(Lists.select(req, EVENT), req.p("gwhen"), Store.now());
			Lists.Page<Topic> p = Lists.page(l, req.page());
			return Reply.json(Json.data(Json.obj(
					"formhash", req.formhash(),
					"nextpage", p.nextpage,
					"list", Lists.rows(p.items, req),
					"types", types(),
					"districts", districts(req.p("cityid")))));
		});
	}

	/** The events of a list that gwhen keeps (null or another value keeps all). */
	static List<Topic> when(List<Topic> l, String gwhen, long now) {
		if (!"future".equals(gwhen) && !"week".equals(gwhen) && !"last".equals(gwhen)) {
			return l;
		}
		List<Topic> r = new ArrayList<Topic>();
		for (Topic t : l) {
			long start = t.starttime != 0 ? t.starttime : t.endtime;
			long end = t.endtime != 0 ? t.endtime : t.starttime;
			boolean ended = end != 0 && end < now;
			boolean keep;
			if (gwhen.equals("last")) {
				keep = ended;
			} else if (gwhen.equals("week")) {
				keep = !ended && start != 0 && start <= now + WEEK;
			} else {
				keep = !ended;
			}
			if (keep) {
				r.add(t);
			}
		}
		return r;
	}

	static JSONArray types() {
		JSONArray a = new JSONArray();
		a.put(Json.obj("id", "0", "name", "全部"));
		for (Type t : Store.get().typesOf(EVENT)) {
			a.put(Json.obj("id", t.id, "name", t.name));
		}
		return a;
	}

	static JSONArray districts(String cityid) {
		JSONArray a = new JSONArray();
		a.put(Json.obj("id", "0", "name", "全城", "district", new JSONArray()));
		City c = cityid == null ? null : Store.get().city(cityid);
		if (c != null) {
			for (Area ar : c.areas) {
				JSONArray d = new JSONArray();
				if (!ar.districts.isEmpty()) {
					d.put(Json.obj("id", "0", "name", "全部"));
				}
				for (Area di : ar.districts) {
					d.put(Json.obj("id", di.id, "name", di.name));
				}
				a.put(Json.obj("id", ar.id, "name", ar.name, "district", d));
			}
		}
		return a;
	}
}
