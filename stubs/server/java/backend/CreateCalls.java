package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Store.Attachment;
import backend.Store.Forum;
import backend.Store.Post;
import backend.Store.Topic;
import backend.Store.User;

/**
 * Writing a card, creating a place, shop, event, trip or guide, and editing a guide.
 *
 * <ul>
 * <li>GET forum.php?mod=alllocations&cityid=&order=near&longitude=&latitude=&vicinity=1 (CreateCardOneActivity,
 * CreateGlAddress): the places of the city (shops, events, trips and places, the threads a card can
 * be written on) near the position, nearest first, as {@link Lists#select} reads the parameters.
 * {"data":{formhash, nextpage, list:[row]}} with {@link Lists#row} rows (tid, subject, city, address,
 * mapapimark, distance, special...).</li>
 * <li>POST search.php?mod=threadname&cityid=&formhash=&searchsubmit=true, srchtxt in the body or the query
 * (CreateCardSearchActivity, CreateShopThreeActivity, CreateGlAddressSearch): the places of the city
 * whose name holds the text (any case), newest first; an empty text finds nothing. {"data":{nextpage,
 * list:[row]}}.</li>
 * <li>GET forum.php?mod=post&action=newthread&fid=: the new-thread form of a board, {"data":{formhash,
 * posttime, fromnofid, fid}}; an unknown board {"data":{"success":"0"}}.</li>
 * <li>POST forum.php?mod=post&action=newthread&topicsubmit=yes&fid=&uid=: form fid, uid, subject, message,
 * yuncityid, attachnew_android, and the position of the kind, &lt;p&gt;address and &lt;p&gt;mapapimark
 * ("lng,lat"; 0,0 is no position) where &lt;p&gt; is location (board of special 17), goodshop (14),
 * zmactivity (10), place (9) or strategy (18). A guide (18) also sends strategyintro, strategyaid (the
 * cover), locationtid and locationsubject (the place it is about, "0"/"" for none), and a message of
 * items "text^^^TEXT" and "image^^^AID" joined by "|||". Makes the thread of the board's kind in that
 * city, with its first post holding the listed attachments of the user (a guide's cover first); the
 * cover image is the guide's cover or else the first picture. Top level {"success":"1","tid"}; no
 * user, an unknown board or an empty subject {"success":"0"}.</li>
 * <li>GET forum.php?mod=post&action=edit&fid=&tid=&pid= (GonglueEditActivity): the edit form of a guide's
 * first post, for its author's session: {"data":{formhash, posttime, fromnofid, fid, subject,
 * strategyintro, yuncityid, strategyaddress, strategymapapimark, relatedlocation:{locationtid,
 * locationsubject}, imagecover:{aid, thumb}, message_array:[{type,value}], imagelist:[{aid,thumb}]}};
 * otherwise {"data":{"success":"0"}}.</li>
 * <li>POST forum.php?mod=post&action=edit&editsubmit=yes: the guide's new subject, strategyintro, message,
 * yuncityid, strategyaid, strategyaddress, strategymapapimark, locationtid, locationsubject and
 * attachnew_android (new pictures, then the kept ones); pictures the post held that are neither kept
 * nor the cover are dropped. Top level {"success":"1"}; not the author or an empty subject "0".</li>
 * <li>GET forum.php?mod=ajax&action=deleteattach&aids[]=&tid=&pid=&uid=: deletes the attachment if its
 * uploader asks; a guide whose cover it was has no cover then. {"success":"1"} or "0".</li>
 * </ul>
 */
public final class CreateCalls implements Endpoints {
	/** The kinds of thread that are places: shop, event, trip, place. */
	static final int[] PLACES = { 14, 10, 9, 17 };

	public void register(Router r) {
		r.get("/forum.php", "mod=alllocations", req -> {
			Lists.Page<Topic> p = Lists.page(Lists.select(req, PLACES), req.page());
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "nextpage", Json.s(p.nextpage),
					"list", Lists.rows(p.items, req))));
		});

		r.post("/search.php", "mod=threadname", req -> {
			String text = req.p("srchtxt", "").trim().toLowerCase(Locale.ROOT);
			List<Topic> found = new ArrayList<Topic>();
			if (!text.isEmpty()) {
				for (Topic t : Lists.select(req, PLACES)) {
					if (t.subject.toLowerCase(Locale.ROOT).contains(text)) {
						found.add(t);
					}
				}
			}
			Lists.Page<Topic> p = Lists.page(found, req.page());
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "nextpage", p.nextpage,
					"list", Lists.rows(p.items, req))));
		});

		r.get("/forum.php", "mod=post&action=newthread", req -> {
			Forum f = Store.get().forum(req.p("fid", ""));
			if (f == null) {
				return Reply.json(Json.data(Json.obj("success", "0")));
			}
			return Reply.json(Json.data(form(req, f.fid)));
		});

		r.post("/forum.php", "mod=post&action=newthread&topicsubmit=yes", req -> {
			Store s = Store.get();
			Forum f = s.forum(req.p("fid", ""));
			User u = req.uidOrSession();
			String subject = req.p("subject", "").trim();
			if (f == null || u == null || subject.isEmpty()) {
				return Reply.json(Json.obj("success", "0"));
			}
			Topic t = new Topic();
			t.tid = s.newTid();
			t.fid = f.fid;
			t.special = f.special;
			t.cityid = req.p("yuncityid", "");
			t.subject = subject;
			t.authorid = u.uid;
			t.dateline = Store.now();
			String prefix = prefix(f.special);
			t.address = req.p(prefix + "address", "");
			place(t, req.p(prefix + "mapapimark", ""));
			Post p = new Post();
			p.pid = s.newPid();
			p.tid = t.tid;
			p.first = true;
			p.authorid = u.uid;
			p.dateline = t.dateline;
			String message = req.p("message", "");
			if (f.special == 18) {
				String cover = req.p("strategyaid", "");
				PostCalls.bind(s, p, cover + "," + req.p("attachnew_android", ""));
				t.extra = Json.obj("coveraid", owned(s, p, cover) ? cover : "");
				guide(s, t, p, req, message);
			} else {
				PostCalls.bind(s, p, req.p("attachnew_android", ""));
				p.message = message;
				t.intro = message;
				JSONArray images = new JSONArray();
				for (Attachment a : s.attachmentsOf(p)) {
					images.put(a.path());
				}
				Json.put(t.extra, "images", images);
				if (!p.aids.isEmpty()) {
					t.image = s.attachments.get(p.aids.get(0)).path();
				}
			}
			s.topics.put(t.tid, t);
			s.posts.put(p.pid, p);
			return Reply.json(Json.obj("success", "1", "tid", Json.s(t.tid)));
		});

		r.get("/forum.php", "mod=post&action=edit", req -> {
			Store s = Store.get();
			Topic t = s.topic(req.i("tid", 0));
			Post p = s.post(req.i("pid", 0));
			User u = req.sessionUser();
			if (t == null || t.special != 18 || p == null || p.tid != t.tid || !p.first || u == null || u.uid != p.authorid) {
				return Reply.json(Json.data(Json.obj("success", "0")));
			}
			JSONObject d = form(req, t.fid);
			Json.put(d, "subject", t.subject);
			Json.put(d, "strategyintro", t.extra.optString("strategyintro"));
			Json.put(d, "yuncityid", t.cityid);
			Json.put(d, "strategyaddress", t.address);
			Json.put(d, "strategymapapimark", t.mapapimark());
			Json.put(d, "relatedlocation", Json.obj("locationtid", t.extra.optString("locationtid", "0"),
					"locationsubject", t.extra.optString("locationsubject")));
			Attachment cover = s.attachments.get(number(t.extra.optString("coveraid")));
			Json.put(d, "imagecover", cover == null ? Json.obj("aid", "", "thumb", "")
					: Json.obj("aid", Json.s(cover.aid), "thumb", cover.thumb()));
			JSONArray items = p.extra.optJSONArray("message_array");
			if (items == null) {
				items = new JSONArray();
				items.put(Json.obj("type", "text", "value", p.message));
			}
			Json.put(d, "message_array", items);
			JSONArray images = new JSONArray();
			for (Attachment a : s.attachmentsOf(p)) {
				images.put(Json.obj("aid", Json.s(a.aid), "thumb", a.thumb()));
			}
			Json.put(d, "imagelist", images);
			return Reply.json(Json.data(d));
		});

		r.post("/forum.php", "mod=post&action=edit&editsubmit=yes", req -> {
			Store s = Store.get();
			Topic t = s.topic(req.i("tid", 0));
			Post p = s.post(req.i("pid", 0));
			User u = req.sessionUser();
			String subject = req.p("subject", "").trim();
			if (t == null || t.special != 18 || p == null || p.tid != t.tid || !p.first || u == null || u.uid != p.authorid
					|| subject.isEmpty()) {
				return Reply.json(Json.obj("success", "0"));
			}
			t.subject = subject;
			if (!req.p("yuncityid", "").isEmpty()) {
				t.cityid = req.p("yuncityid");
			}
			t.address = req.p("strategyaddress", "");
			place(t, req.p("strategymapapimark", ""));
			List<Integer> old = new ArrayList<Integer>(p.aids);
			for (Attachment a : s.attachmentsOf(p)) {
				a.pid = 0;
			}
			p.aids.clear();
			String cover = req.p("strategyaid", "");
			PostCalls.bind(s, p, cover + "," + req.p("attachnew_android", ""));
			for (int aid : old) {
				if (!p.aids.contains(aid)) {
					s.attachments.remove(aid);
				}
			}
			if (owned(s, p, cover)) {
				Json.put(t.extra, "coveraid", cover);
			} else if (s.attachments.get(number(t.extra.optString("coveraid"))) == null) {
				Json.put(t.extra, "coveraid", "");
			}
			guide(s, t, p, req, req.p("message", ""));
			return Reply.json(Json.obj("success", "1"));
		});

		r.get("/forum.php", "mod=ajax&action=deleteattach", req -> {
			Store s = Store.get();
			Attachment a = s.attachments.get(req.i("aids[]", 0));
			User u = req.uidOrSession();
			if (a == null || u == null || a.uid != u.uid) {
				return Reply.json(Json.obj("success", "0"));
			}
			s.attachments.remove(a.aid);
			Post p = s.post(a.pid);
			if (p != null) {
				p.aids.remove(Integer.valueOf(a.aid));
				Topic t = s.topic(p.tid);
				if (t != null && t.extra.optString("coveraid").equals(Json.s(a.aid))) {
					Json.put(t.extra, "coveraid", "");
					t.image = "";
				}
			}
			return Reply.json(Json.obj("success", "1"));
		});
	}

	/** The hidden fields of a posting form. */
	private static JSONObject form(Req req, String fid) {
		return Json.obj("formhash", req.formhash(), "posttime", Json.s(Store.now()), "fromnofid", "0", "fid", fid);
	}

	/** The prefix of the address and position fields of a kind of thread. */
	static String prefix(int special) {
		switch (special) {
		case 14:
			return "goodshop";
		case 10:
			return "zmactivity";
		case 9:
			return "place";
		case 18:
			return "strategy";
		default:
			return "location";
		}
	}

	/** Sets a thread's position from "lng,lat"; none for "", a bad value or 0,0. */
	static void place(Topic t, String mark) {
		t.lng = Double.NaN;
		t.lat = Double.NaN;
		String[] p = mark.split(",");
		if (p.length == 2) {
			try {
				double lng = Double.parseDouble(p[0].trim()), lat = Double.parseDouble(p[1].trim());
				if (Lists.known(lng, lat)) {
					t.lng = lng;
					t.lat = lat;
				}
			} catch (NumberFormatException e) {
				// no position
			}
		}
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Whether aid (text) is one of the post's attachments. */
	private static boolean owned(Store s, Post p, String aid) {
		return p.aids.contains(number(aid));
	}

	/**
	 * A guide's fields from its form: intro, linked place, the message items (message_array) and the
	 * post's text; the cover picture becomes the thread's image.
	 */
	private static void guide(Store s, Topic t, Post p, Req req, String message) {
		t.intro = req.p("strategyintro", "");
		Json.put(t.extra, "strategyintro", t.intro);
		String ltid = req.p("locationtid", "0");
		Topic place = s.topic(number(ltid));
		Json.put(t.extra, "locationtid", ltid.isEmpty() ? "0" : ltid);
		Json.put(t.extra, "locationsubject", req.p("locationsubject", ""));
		Json.put(t.extra, "locationspecial", place == null ? "0" : Json.s(place.special));
		JSONArray items = new JSONArray();
		StringBuilder text = new StringBuilder();
		for (String item : message.isEmpty() ? new String[0] : message.split("\\|\\|\\|")) {
			int sep = item.indexOf("^^^");
			String type = sep < 0 ? "text" : item.substring(0, sep);
			String value = sep < 0 ? item : item.substring(sep + 3);
			items.put(Json.obj("type", type, "value", value));
			if (type.equals("text") && !value.trim().isEmpty()) {
				text.append(text.length() == 0 ? "" : "\n").append(value);
			}
		}
		Json.put(p.extra, "message_array", items);
		p.message = text.toString();
		Attachment cover = s.attachments.get(number(t.extra.optString("coveraid")));
		if (cover != null) {
			t.image = cover.path();
		}
	}
}
