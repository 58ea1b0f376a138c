package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import backend.Store.User;
import backend.Store.WishList;

/**
 * Putting a thread into the session user's wish lists (the forum's collections), as the collect
 * dialogs ask for it (MainEventPopup, IndexLifePopup; both then call com.mp.life.Liked). Creating a
 * list (op=add) is answered by {@link MeCalls}.
 *
 * <ul>
 * <li>GET forum.php?mod=collection&action=edit&op=mycollection&tid=N: the session user's lists,
 * oldest first, {"data":{formhash, list:[{ctid, name, iscollected ("1" when the list holds tid),
 * threadnum, icon}]}}; without a session {"data":{formhash, list:[]}}.</li>
 * <li>POST forum.php?mod=collection&action=edit&op=addthreadnew&tid=N: form tid, selctids (comma list
 * of ctids, "" for none), addthread, submitaddthread. Afterwards the thread is in exactly those of
 * the session user's lists (added at the end of the ones that lacked it, taken out of the others);
 * ctids of other users' lists are ignored. {"data":{"result":"1"}}, or "0" without a session or
 * for an unknown thread.</li>
 * </ul>
 */
public final class CollectionCalls implements Endpoints {

	public void register(Router r) {
		r.get("/forum.php", "mod=collection&action=edit&op=mycollection", req -> {
			Store s = Store.get();
			int tid = req.i("tid", 0);
			JSONArray list = new JSONArray();
			User u = req.sessionUser();
			if (u != null) {
				for (WishList w : s.wishListsOf(u.uid)) {
					list.put(Json.obj(
							"ctid", Json.s(w.ctid),
							"name", w.name,
							"iscollected", w.tids.contains(tid) ? "1" : "0",
							"threadnum", Json.s(w.tids.size()),
							"icon", s.icon(w)));
				}
			}
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "list", list)));
		});

		r.post("/forum.php", "mod=collection&action=edit&op=addthreadnew", req -> {
			Store s = Store.get();
			User u = req.sessionUser();
			int tid = req.i("tid", 0);
			if (u == null || s.topic(tid) == null) {
				return Reply.json(Json.data(Json.obj("result", "0")));
			}
			List<String> chosen = new ArrayList<String>();
			for (String c : req.p("selctids", "").split(",")) {
				chosen.add(c.trim());
			}
			for (WishList w : s.wishListsOf(u.uid)) {
				boolean in = chosen.contains(Json.s(w.ctid));
				if (in && !w.tids.contains(tid)) {
					w.tids.add(tid);
				} else if (!in) {
					w.tids.remove(Integer.valueOf(tid));
				}
			}
			return Reply.json(Json.data(Json.obj("result", "1")));
		});
	}
}
