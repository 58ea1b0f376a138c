package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Store.Attachment;
import backend.Store.Comment;
import backend.Store.Forum;
import backend.Store.Notice;
import backend.Store.Post;
import backend.Store.Topic;

/**
 * One thread with its posts, as the detail screens read it (IndexLifeDetailActivity,
 * NearDetailActivity, FromMyCardDetailActivity, GonglueDetailActivity, MainEventDetailActivity).
 *
 * <p>GET forum.php?mod=viewthread&tid=N&page=P[&noticeid=&noticetype=]: top level (no "data"):
 * <ul>
 * <li>success "1", or "-1" for a thread that is not (or no longer) there, with nothing else;</li>
 * <li>nextpage (int, 0 = last), board (the board's name), fid, iscollected (the session user's),
 * likes and liketimes (the thread's likes), replies (its replies, the "cards"), subject, formhash;</li>
 * <li>the place of the thread under each prefix a detail screen reads, goodshop (shop), place
 * (trip), location (place), zmactivity (event), mycommunity (a community, MyCommunityDetailActivity):
 * &lt;p&gt;image (cover), &lt;p&gt;city,
 * &lt;p&gt;address, &lt;p&gt;mapapimark ("lng,lat" or ""), &lt;p&gt;name, &lt;p&gt;telephone,
 * &lt;p&gt;businesshours, &lt;p&gt;message (the first post), &lt;p&gt;imgcount and
 * &lt;p&gt;imglistapp [{thumb}] (its pictures);</li>
 * <li>a guide's strategyimage, strategyintro, strategycity, strategyaddress, strategymapapimark and
 * the place it is about, locationtid, locationsubject ("" for none) and locationspecial;</li>
 * <li>details: page 1 holds the first post and then the first 10 replies, page P the replies
 * (oldest first) 10(P-1)+1 to 10P: {pid, tid, fid, author, authorid, dateline, message, isliked, likes, views,
 * commentcount, commentlist [{id, tid, pid, author, authorid, dateline, comment, ruid, rusername}],
 * attachments [{aid, attachment, thumb}], message_array (a guide's first post: its text and picture
 * items [{type, value}]; [] on every other post)}.</li>
 * </ul>
 * A noticeid of the session user's is marked read. (Written for the events screen's zmactivity
 * keys and the other detail screens' keys together.)
 */
public final class ThreadCalls implements Endpoints {
	/** The prefixes under which the detail screens read the place of a thread. */
	static final String[] PLACE_KEYS = { "goodshop", "place", "location", "zmactivity", "mycommunity" };

	public void register(Router r) {
		r.get("/forum.php", "mod=viewthread", req -> {
			Store s = Store.get();
			Topic t = s.topic(req.i("tid", 0));
			if (t == null) {
				return Reply.json(Json.obj("success", "-1"));
			}
			int viewer = req.viewer();
			for (Notice n : s.notices) {
				if (Json.s(n.id).equals(req.p("noticeid")) && n.uid == viewer) {
					n.isnew = false;
				}
			}
			Lists.Page<Post> page = Lists.page(s.replies(t.tid), req.page());
			Forum f = s.forum(t.fid);
			JSONObject o = Json.obj(
					"success", "1",
					"nextpage", page.nextpage,
					"board", f == null ? "" : f.name,
					"fid", t.fid,
					"iscollected", s.isCollected(viewer, t.tid) ? "1" : "0",
					"likes", Json.s(t.likers.size()),
					"liketimes", Json.s(t.likers.size()),
					"replies", Json.s(s.replies(t.tid).size()),
					"subject", t.subject,
					"formhash", req.formhash());
			Post first = s.firstPost(t.tid);
			JSONArray images = images(t);
			for (String k : PLACE_KEYS) {
				Json.put(o, k + "image", t.image);
				Json.put(o, k + "city", s.cityName(t.cityid));
				Json.put(o, k + "address", t.address);
				Json.put(o, k + "mapapimark", t.mapapimark());
				Json.put(o, k + "name", t.subject);
				Json.put(o, k + "telephone", t.extra.optString("telephone"));
				Json.put(o, k + "businesshours", t.extra.optString("businesshours"));
				Json.put(o, k + "message", first == null ? "" : first.message);
				Json.put(o, k + "imgcount", Json.s(images.length()));
				Json.put(o, k + "imglistapp", images);
			}
			Json.put(o, "strategyimage", t.image);
			Json.put(o, "strategyintro", t.extra.optString("strategyintro"));
			Json.put(o, "strategycity", s.cityName(t.cityid));
			Json.put(o, "strategyaddress", t.address);
			Json.put(o, "strategymapapimark", t.mapapimark());
			Json.put(o, "locationtid", t.extra.optString("locationtid", "0"));
			Json.put(o, "locationsubject", t.extra.optString("locationsubject"));
			Json.put(o, "locationspecial", t.extra.optString("locationspecial"));
			JSONArray details = new JSONArray();
			if (page.page == 1 && first != null) {
				details.put(post(s, t, first, viewer));
			}
			for (Post p : page.items) {
				details.put(post(s, t, p, viewer));
			}
			Json.put(o, "details", details);
			return Reply.json(o);
		});
	}

	/** The pictures of a thread's place: its seeded images, else its cover. */
	static JSONArray images(Topic t) {
		JSONArray a = new JSONArray();
		JSONArray seeded = t.extra.optJSONArray("images");
		if (seeded != null && seeded.length() > 0) {
			for (int i = 0; i < seeded.length(); i++) {
				a.put(Json.obj("thumb", seeded.optString(i)));
			}
		} else if (!t.image.isEmpty()) {
			a.put(Json.obj("thumb", t.image));
		}
		return a;
	}

	/** A post as details[] holds it. */
	static JSONObject post(Store s, Topic t, Post p, int viewer) {
		JSONArray comments = new JSONArray();
		for (Comment c : p.comments) {
			comments.put(comment(s, c));
		}
		JSONArray attachments = new JSONArray();
		for (Attachment a : s.attachmentsOf(p)) {
			attachments.put(Json.obj("aid", Json.s(a.aid), "attachment", a.attachment, "thumb", a.thumb()));
		}
		JSONArray items = p.first ? p.extra.optJSONArray("message_array") : null;
		return Json.obj(
				"pid", Json.s(p.pid),
				"tid", Json.s(t.tid),
				"fid", t.fid,
				"author", s.username(p.authorid),
				"authorid", Json.s(p.authorid),
				"dateline", Store.format(p.dateline),
				"message", p.message,
				"isliked", p.likers.contains(viewer) ? "1" : "0",
				"likes", Json.s(p.likers.size()),
				"views", Json.s(p.views),
				"commentcount", Json.s(p.comments.size()),
				"commentlist", comments,
				"attachments", attachments,
				"message_array", items == null ? new JSONArray() : items);
	}

	/** A comment on a post, as the comment lists hold it. */
	static JSONObject comment(Store s, Comment c) {
		return Json.obj(
				"id", Json.s(c.id),
				"tid", Json.s(c.tid),
				"pid", Json.s(c.pid),
				"author", s.username(c.authorid),
				"authorid", Json.s(c.authorid),
				"dateline", Store.format(c.dateline),
				"comment", c.comment,
				"ruid", Json.s(c.ruid),
				"rusername", c.rusername);
	}
}
