package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Store.Attachment;
import backend.Store.Comment;
import backend.Store.Pm;
import backend.Store.Post;
import backend.Store.Topic;
import backend.Store.User;
import backend.Store.WishList;

/**
 * The calls of the "me" jobs: a user's page (my page and another user's), that user's cards,
 * shared places, commented threads and guides, the wish lists (collections) with their content,
 * creating, renaming and deleting one, the page's background picture and the new-message badge.
 *
 * <ul>
 * <li>GET home.php?mod=space&do=collection[&uid=N] (SettingVersionTwoActivity without uid, the
 * session user; SettingVersionTwoOtherActivity with uid; XyActivity with view=me&type=create): the
 * user's page, {"data":{formhash, nextpage ("0" = last), regdate, replycount (cards),
 * mythreads_count, spacebgimage, mycommunity ("0" or the community's name), mycommunitytid,
 * mythreadimage (the create tile's icon), strategycount (guides), avatarbig, list:[{ctid, name,
 * icon, threadnum}], and on page 1 mypost, mystrategy, mythread: {"image": cover or "0" when the
 * user has none of those}}}. The wish lists newest first, 10 a page.</li>
 * <li>GET home.php?mod=space&do=reply&uid=N (MyCardListActivity): the user's cards (replies),
 * newest first, {"data":{formhash, nextpage, count, list:[card]}}; card = {pid, fid, tid, author,
 * authorid, dateline, image (first picture or "0"), message, views, likes, isliked, mapapimark,
 * address, subject, special}, the place of the card's thread.</li>
 * <li>GET home.php?mod=space&do=replymap&uid=N: every card, {"data":{"postlist":{"list":[card]}}}.</li>
 * <li>GET home.php?mod=space&do=thread&uid=N (MyCreateListActivity): the places the user shared
 * (shops, events, trips and places the user started), newest first, {"data":{formhash, nextpage,
 * list:[row]}}.</li>
 * <li>GET home.php?mod=space&do=threadreply&uid=N (MyCommentListActivity): the threads the user
 * replied to or commented on, latest of the user's own replies first, same shape.</li>
 * <li>GET home.php?mod=space&do=threadstrategy&uid=N (MyGonglueActivity): the user's guides,
 * newest first, same shape.</li>
 * <li>POST forum.php?mod=collection&action=edit&op=add (the create-list dialogs): form title
 * (special, formhash...), a new wish list of the session user, {"data":{"result":"1","ctid"}};
 * "0" without a session or with a blank title.</li>
 * <li>GET forum.php?mod=collection&action=view&ctid=N (XyDetailActivity): the list's threads,
 * latest added first, {"data":{formhash, nextpage, type ("0" the session user's own list, "1"
 * another's), list:[row]}}.</li>
 * <li>GET forum.php?mod=collection&action=edit&op=edit&ctid=N (XyPopup): the edit form,
 * {"data":{formhash, title, desc, special, private}}; POST the same with form title, desc,
 * special, private: renames the list (owner only), {"data":{"result":"1"}} or "0".</li>
 * <li>POST forum.php?mod=collection&action=edit&op=remove&ctid=N (XyPopup): deletes the list and
 * what it holds (owner only), {"data":{"result":"1"}} or "0".</li>
 * <li>POST forum.php?mod=uploadspacebg_android&uid=N (SettingVersionTwoActivity): the raw body is
 * the new background picture of the session user; it is stored at a new path that
 * the page's spacebgimage then names.</li>
 * <li>GET /api/appxq/mynewpm.php?op=get: the session user's unread private messages,
 * {"data":{"newpmnum":N}}; op=update marks them read, {"data":{"success":1}} (SettingActivity).</li>
 * </ul>
 */
public final class MeCalls implements Endpoints {

	/** The icon of the "创建心愿单" tile, and the background of a page that has none of its own. */
	static final String CREATE_ICON = "static/image/common/createlist.png";
	static final String SPACE_BG = "static/image/common/spacebg.png";

	/** Kinds of thread that count as a shared place: shop, event, trip, place. */
	static final int[] PLACES = { 14, 10, 9, 17 };

	public void register(Router r) {
		r.get("/home.php", "mod=space&do=collection", req -> {
			Store s = Store.get();
			User u = req.uidOrSession();
			if (u == null) {
				return Reply.needLogin();
			}
			s.placeholder(CREATE_ICON, 0xf6c58f);
			s.placeholder(SPACE_BG, 0xc9707a);
			List<WishList> lists = s.wishListsOf(u.uid);
			Collections.sort(lists, (a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline)
					: Integer.compare(b.ctid, a.ctid));
			Lists.Page<WishList> p = Lists.page(lists, req.page());
			JSONArray list = new JSONArray();
			for (WishList w : p.items) {
				list.put(Json.obj("ctid", Json.s(w.ctid), "name", w.name, "icon", s.icon(w), "threadnum",
						Json.s(w.tids.size())));
			}
			Topic community = s.topic(u.mycommunitytid);
			List<Post> cards = cards(u.uid);
			List<Topic> guides = threads(u.uid, 18);
			List<Topic> places = threads(u.uid, PLACES);
			JSONObject data = Json.obj(
					"formhash", req.formhash(),
					"nextpage", Json.s(p.nextpage),
					"regdate", Store.format(u.regdate),
					"replycount", Json.s(cards.size()),
					"mythreads_count", Json.s(places.size()),
					"spacebgimage", u.spacebgimage.isEmpty() ? SPACE_BG : u.spacebgimage,
					"mycommunity", community == null ? "0" : community.subject,
					"mycommunitytid", Json.s(community == null ? 0 : community.tid),
					"mythreadimage", CREATE_ICON,
					"strategycount", Json.s(guides.size()),
					"avatarbig", "http://app-server.example/ucenter/data/avatar/" + avatarPath(u.uid) + "_avatar_big.jpg",
					"list", list);
			if (p.page == 1) {
				Json.put(data, "mypost", Json.obj("image", cards.isEmpty() ? "0" : cardCover(cards)));
				Json.put(data, "mystrategy", Json.obj("image", guides.isEmpty() ? "0" : cover(guides)));
				Json.put(data, "mythread", Json.obj("image", places.isEmpty() ? "0" : cover(places)));
			}
			return Reply.json(Json.data(data));
		});

		r.get("/home.php", "mod=space&do=reply", req -> {
			User u = req.uidOrSession();
			if (u == null) {
				return Reply.needLogin();
			}
			List<Post> cards = cards(u.uid);
			Lists.Page<Post> p = Lists.page(cards, req.page());
			JSONArray list = new JSONArray();
			for (Post c : p.items) {
				list.put(card(c, req));
			}
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "nextpage", Json.s(p.nextpage),
					"count", Json.s(cards.size()), "list", list)));
		});

		r.get("/home.php", "mod=space&do=replymap", req -> {
			User u = req.uidOrSession();
			if (u == null) {
				return Reply.needLogin();
			}
			JSONArray list = new JSONArray();
			for (Post c : cards(u.uid)) {
				list.put(card(c, req));
			}
			return Reply.json(Json.data(Json.obj("postlist", Json.obj("list", list))));
		});

		r.get("/home.php", "mod=space&do=thread", req -> {
			User u = req.uidOrSession();
			if (u == null) {
				return Reply.needLogin();
			}
			return rows(threads(u.uid, PLACES), req);
		});

		r.get("/home.php", "mod=space&do=threadreply", req -> {
			User u = req.uidOrSession();
			if (u == null) {
				return Reply.needLogin();
			}
			return rows(replied(u.uid), req);
		});

		r.get("/home.php", "mod=space&do=threadstrategy", req -> {
			User u = req.uidOrSession();
			if (u == null) {
				return Reply.needLogin();
			}
			return rows(threads(u.uid, 18), req);
		});

		r.post("/forum.php", "mod=collection&action=edit&op=add", req -> {
			User u = req.sessionUser();
			String title = req.p("title", "").trim();
			if (u == null || title.isEmpty()) {
				return Reply.json(Json.data(Json.obj("result", "0")));
			}
			Store s = Store.get();
			WishList w = new WishList();
			w.ctid = s.newCtid();
			w.uid = u.uid;
			w.name = title;
			w.special = req.p("special", "14");
			w.dateline = Store.now();
			s.wishLists.put(w.ctid, w);
			return Reply.json(Json.data(Json.obj("result", "1", "ctid", Json.s(w.ctid))));
		});

		r.get("/forum.php", "mod=collection&action=view", req -> {
			Store s = Store.get();
			WishList w = s.wishLists.get(req.i("ctid", 0));
			List<Topic> threads = new ArrayList<Topic>();
			if (w != null) {
				for (int i = w.tids.size() - 1; i >= 0; i--) {
					Topic t = s.topic(w.tids.get(i));
					if (t != null) {
						threads.add(t);
					}
				}
			}
			Lists.Page<Topic> p = Lists.page(threads, req.page());
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "nextpage", p.nextpage,
					"type", w != null && w.uid == req.viewer() ? "0" : "1", "list", Lists.rows(p.items, req))));
		});

		r.get("/forum.php", "mod=collection&action=edit&op=edit", req -> {
			WishList w = Store.get().wishLists.get(req.i("ctid", 0));
			if (w == null) {
				return Reply.json(Json.data(Json.obj("result", "0")));
			}
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "title", w.name, "desc", w.desc,
					"special", w.special, "private", w.priv)));
		});

		r.post("/forum.php", "mod=collection&action=edit&op=edit", req -> {
			WishList w = own(req);
			String title = req.p("title", "").trim();
			if (w == null || title.isEmpty()) {
				return Reply.json(Json.data(Json.obj("result", "0")));
			}
			w.name = title;
			w.desc = req.p("desc", w.desc);
			w.special = req.p("special", w.special);
			w.priv = req.p("private", w.priv);
			return Reply.json(Json.data(Json.obj("result", "1")));
		});

		r.post("/forum.php", "mod=collection&action=edit&op=remove", req -> {
			WishList w = own(req);
			if (w == null) {
				return Reply.json(Json.data(Json.obj("result", "0")));
			}
			Store.get().wishLists.remove(w.ctid);
			return Reply.json(Json.data(Json.obj("result", "1")));
		});

		r.post("/forum.php", "mod=uploadspacebg_android", req -> {
			User u = req.sessionUser();
			if (u == null || req.body().length == 0) {
				return Reply.json(Json.obj("success", 0));
			}
			Store s = Store.get();
			String path = "data/attachment/space/bg_" + u.uid + "_" + Long.toHexString(System.nanoTime()) + ".jpg";
			s.putImage(path, req.body());
			u.spacebgimage = path;
			return Reply.json(Json.obj("success", 1, "spacebgimage", path));
		});

		r.get("/api/appxq/mynewpm.php", "op=get", req -> {
			User u = req.sessionUser();
			if (u == null) {
				return Reply.needLogin();
			}
			int n = 0;
			for (Pm m : Store.get().pms) {
				if (m.touid == u.uid && m.isnew) {
					n++;
				}
			}
			return Reply.json(Json.data(Json.obj("newpmnum", n)));
		});

		r.get("/api/appxq/mynewpm.php", "op=update", req -> {
			User u = req.sessionUser();
			if (u == null) {
				return Reply.needLogin();
			}
			for (Pm m : Store.get().pms) {
				if (m.touid == u.uid) {
					m.isnew = false;
				}
			}
			return Reply.json(Json.data(Json.obj("success", 1)));
		});
	}

	/** The wish list named by ctid (query or form) if the session user owns it, else null. */
	private static WishList own(Req req) {
		WishList w = Store.get().wishLists.get(req.i("ctid", 0));
		return w != null && w.uid == req.viewer() ? w : null;
	}

	/** A page of thread rows: {"data":{formhash, nextpage, list}}. */
	private static Reply rows(List<Topic> threads, Req req) {
		Lists.Page<Topic> p = Lists.page(threads, req.page());
		return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "nextpage", p.nextpage, "list",
				Lists.rows(p.items, req))));
	}

	/** The threads a user started, of some kinds, newest first. */
	static List<Topic> threads(int uid, int... specials) {
		List<Topic> l = new ArrayList<Topic>();
		for (Topic t : Lists.filter(Store.get().topics.values(), null, specials, null, null, null, null)) {
			if (t.authorid == uid) {
				l.add(t);
			}
		}
		Lists.sortNewest(l);
		return l;
	}

	/** The user's cards: replies (not first posts) to threads that exist, newest first. */
	static List<Post> cards(int uid) {
		Store s = Store.get();
		List<Post> l = new ArrayList<Post>();
		for (Post p : s.posts.values()) {
			if (!p.first && p.authorid == uid && s.topic(p.tid) != null) {
				l.add(p);
			}
		}
		l.sort((a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.pid, a.pid));
		return l;
	}

	/** The threads a user replied to or commented on, the one with the user's latest word first. */
	static List<Topic> replied(int uid) {
		Store s = Store.get();
		Map<Integer, Long> last = new LinkedHashMap<Integer, Long>();
		for (Post p : s.posts.values()) {
			if (!p.first && p.authorid == uid) {
				last.merge(p.tid, p.dateline, Math::max);
			}
			for (Comment c : p.comments) {
				if (c.authorid == uid) {
					last.merge(p.tid, c.dateline, Math::max);
				}
			}
		}
		List<Topic> l = new ArrayList<Topic>();
		for (int tid : last.keySet()) {
			if (s.topic(tid) != null) {
				l.add(s.topic(tid));
			}
		}
		l.sort((a, b) -> last.get(a.tid).longValue() != last.get(b.tid).longValue()
				? Long.compare(last.get(b.tid), last.get(a.tid)) : Integer.compare(b.tid, a.tid));
		return l;
	}

	/** A card's picture: its first attachment, "0" when it has none. */
	static String picture(Post p) {
		List<Attachment> a = Store.get().attachmentsOf(p);
		return a.isEmpty() ? "0" : a.get(0).path();
	}

	/** The tile picture of a user's cards: the newest card's picture, else the default icon. */
	private static String cardCover(List<Post> cards) {
		for (Post p : cards) {
			if (!picture(p).equals("0")) {
				return picture(p);
			}
		}
		return "static/image/common/collection.png";
	}

	/** The tile picture of threads: the newest one's cover, else the default icon. */
	private static String cover(List<Topic> threads) {
		for (Topic t : threads) {
			if (!t.image.isEmpty()) {
				return t.image;
			}
		}
		return "static/image/common/collection.png";
	}

	/** A card as the card screens read it. */
	static JSONObject card(Post p, Req req) {
		Store s = Store.get();
		Topic t = s.topic(p.tid);
		return Json.obj(
				"pid", Json.s(p.pid),
				"fid", t.fid,
				"tid", Json.s(p.tid),
				"author", s.username(p.authorid),
				"authorid", Json.s(p.authorid),
				"dateline", Json.s(p.dateline),
				"image", picture(p),
				"message", p.message,
				"views", Json.s(p.views),
				"likes", Json.s(p.likers.size()),
				"isliked", p.likers.contains(req.viewer()) ? "1" : "0",
				"mapapimark", t.mapapimark(),
				"address", t.address,
				"subject", t.subject,
				"special", Json.s(t.special));
	}

	/** The uid as CommonUtil.getImageUrl splits it: 000/00/00/01. */
	static String avatarPath(int uid) {
		String n = String.format("%09d", uid);
		return n.substring(0, 3) + "/" + n.substring(3, 5) + "/" + n.substring(5, 7) + "/" + n.substring(7, 9);
	}
}
