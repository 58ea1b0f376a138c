package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import backend.Store.Tag;
import backend.Store.Topic;

/**
 * Search: the hot keywords of a city and the thread search; and the nearby list of every kind.
 *
 * <ul>
 * <li>GET misc.php?mod=searchhotkeyword&cityid= (LifeSearchActivity): the city's hot tags,
 * {"data":{"formhash","list":[{"id","keywords"}]}}.</li>
 * <li>GET search.php?mod=&srchtxt=&searchsubmit=true&cityid=&special=&specialtype=&page=
 * (LifeSearchResultActivity, IndexLifeResultByBoardActivity): threads of the city whose subject or
 * intro holds srchtxt, newest first; special 0 means every kind, specialtype 0 every category. mod
 * ("thread", "forum", or "searchmod" from the category menu) picks nothing the filters don't.
 * {"data":{"formhash","nextpage","list":[row]}}.</li>
 * <li>The threads of a hot keyword (misc.php?mod=tag&id=&type=thread, the same two screens when
 * typeid is set) are {@link MessageCalls}' tag list.</li>
 * <li>GET forum.php?mod=allthread&type=0&vicinity=1&cityid=&page=&order=near&longitude=&latitude=
 * (SearchNearActivity's "全部"; the home feed's vad=1 call is {@link BrowseCalls}'): every kind the
 * feed shows, through {@link Lists#select}, {"data":{"formhash","nextpage","list":[row],"types"}}
 * with the shop category menu as types. The nearby screens' other lists are mod=goodshop,
 * mod=place ({@link BrowseCalls}) and mod=zmactivity ({@link EventCalls}).</li>
 * </ul>
 */
public final class SearchCalls implements Endpoints {

	public void register(Router r) {
		r.get("/misc.php", "mod=searchhotkeyword", req -> {
			String cityid = req.p("cityid");
			JSONArray list = new JSONArray();
			for (Tag t : Store.get().tags) {
				if (t.hot && (Lists.all(cityid) || cityid.equals(t.cityid))) {
					list.put(Json.obj("id", Json.s(t.id), "keywords", t.name));
				}
			}
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "list", list)));
		});

		r.get("/search.php", "searchsubmit=true", req -> {
			String special = req.p("special");
			List<Topic> l = Lists.all(special) ? Lists.select(req) : Lists.select(req, Integer.parseInt(special.trim()));
			String text = req.p("srchtxt", "").trim().toLowerCase(Locale.ROOT);
			List<Topic> found = new ArrayList<Topic>();
			for (Topic t : l) {
				if (t.subject.toLowerCase(Locale.ROOT).contains(text) || t.intro.toLowerCase(Locale.ROOT).contains(text)) {
					found.add(t);
				}
			}
			Lists.Page<Topic> p = Lists.page(found, req.page());
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "nextpage", p.nextpage,
					"list", Lists.rows(p.items, req))));
		});

		r.get("/forum.php", "mod=allthread", req -> {
			Lists.Page<Topic> p = Lists.page(Lists.select(req, BrowseCalls.FEED), req.page());
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "nextpage", p.nextpage,
					"list", Lists.rows(p.items, req), "types", BrowseCalls.menuTypes(14))));
		});
	}
}
