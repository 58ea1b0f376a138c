package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import backend.Store.Attachment;
import backend.Store.Comment;
import backend.Store.Notice;
import backend.Store.Post;
import backend.Store.Tag;
import backend.Store.Topic;
import backend.Store.User;
import backend.Store.WishList;

/**
 * What the detail screens do to a thread and its posts: a floor with its comments, commenting,
 * deleting a comment, liking a post, deleting a post or the thread, reporting.
 *
 * <ul>
 * <li>GET forum.php?mod=misc&action=commentlist&tid=&pid=&page=[&noticeid=&noticetype=]
 * (CommentDetailActivity): {"data":{success "1", formhash, nextpage, fid, author, authorid, dateline,
 * message, likes, views, isliked (the post's, for the session user), count (its comments), special
 * and subject (of the thread), postlikers [{uid, username}], attachments [{attachment}], list: the
 * comments of page P, 10 a page, oldest first [{id, tid, pid, author, authorid, dateline, comment,
 * ruid ("0" for none), rusername}]}}; {"data":{"success":"-1"}} for a post that is not there. A
 * noticeid of the session user's is marked read.</li>
 * <li>GET forum.php?mod=misc&action=comment&tid=&pid=&ruid=: the comment form, {"data":{formhash}}.</li>
 * <li>POST forum.php?mod=post&action=reply&comment=yes&tid=&pid=&commentsubmit=yes: form formhash,
 * message, and ruid, rusername when the comment answers one commenter. Adds the session user's
 * comment to the post; {"data":{"success":"1"}}, or "0" without a session, for an unknown post or an
 * empty message.</li>
 * <li>POST forum.php?mod=misc&action=commentdelete&tid=&pid=&commentid=: form formhash,
 * postcommentdeletesubmit. Deletes the comment when the session user wrote it; {"data":{"success":"1"}}
 * or "0".</li>
 * <li>GET forum.php?mod=postlikecp&op=like|unlike&pid=&formhash=: the session user likes the post or
 * takes the like back; {"data":{"result":"1"}}, or "0" when nothing changed (no session, unknown
 * post, liked already or not liked).</li>
 * <li>GET forum.php?mod=threaddeletecp&op=delete: the delete form, top level {formhash}.
 * POST forum.php?mod=threaddeletecp&op=delete&tid=&formhash=&submitdelete=1: deletes the thread, its
 * posts and its places in wish lists and tags, when the session user started it;
 * {"data":{"success":"1"}} or "0". The thread view then answers success "-1".</li>
 * <li>POST forum.php?mod=post&action=edit&fid=&tid=&pid= (no editsubmit): the edit form of a post,
 * {"data":{formhash}}. POST forum.php?mod=post&action=edit&editsubmit=1: form formhash, tid, pid,
 * delete=1: deletes the post when the session user wrote it (a first post takes its thread along);
 * top level {formhash, success "1" or "0"}.</li>
 * <li>POST misc.php?mod=reportapp: form reportsubmit, rtype, rid, fid, message (the reason); stores
 * the report (with the session's uid, 0 for a guest); {"data":{"success":"1"}}.</li>
 * </ul>
 */
public final class DetailCalls implements Endpoints {

	public void register(Router r) {
		r.get("/forum.php", "mod=misc&action=commentlist", req -> {
			Store s = Store.get();
			Post p = s.post(req.i("pid", 0));
			Topic t = p == null ? null : s.topic(p.tid);
			if (t == null) {
				return Reply.json(Json.data(Json.obj("success", "-1")));
			}
			int viewer = req.viewer();
			for (Notice n : s.notices) {
				if (Json.s(n.id).equals(req.p("noticeid")) && n.uid == viewer) {
					n.isnew = false;
				}
			}
			JSONArray likers = new JSONArray();
			for (int uid : p.likers) {
				likers.put(Json.obj("uid", Json.s(uid), "username", s.username(uid)));
			}
			JSONArray pictures = new JSONArray();
			for (Attachment a : s.attachmentsOf(p)) {
				pictures.put(Json.obj("aid", Json.s(a.aid), "attachment", a.attachment));
			}
			Lists.Page<Comment> page = Lists.page(p.comments, req.page());
			JSONArray list = new JSONArray();
			for (Comment c : page.items) {
				list.put(ThreadCalls.comment(s, c));
			}
			return Reply.json(Json.data(Json.obj(
					"success", "1",
					"formhash", req.formhash(),
					"nextpage", page.nextpage,
					"fid", t.fid,
					"author", s.username(p.authorid),
					"authorid", Json.s(p.authorid),
					"dateline", Store.format(p.dateline),
					"message", p.message,
					"likes", Json.s(p.likers.size()),
					"views", Json.s(p.views),
					"isliked", p.likers.contains(viewer) ? "1" : "0",
					"count", Json.s(p.comments.size()),
					"special", Json.s(t.special),
					"subject", t.subject,
					"postlikers", likers,
					"attachments", pictures,
					"list", list)));
		});

		r.get("/forum.php", "mod=misc&action=comment", req -> Reply.json(Json.data(Json.obj("formhash", req.formhash()))));

		r.post("/forum.php", "mod=post&action=reply&comment=yes&commentsubmit=yes", req -> {
			Store s = Store.get();
			User u = req.sessionUser();
			Post p = s.post(req.i("pid", 0));
			String message = req.p("message", "").trim();
			if (u == null || p == null || message.isEmpty()) {
				return Reply.json(Json.data(Json.obj("success", "0")));
			}
			Comment c = new Comment();
			c.id = s.newCommentId();
			c.pid = p.pid;
			c.tid = p.tid;
			c.authorid = u.uid;
			c.comment = message;
			c.ruid = req.i("ruid", 0);
			c.rusername = c.ruid == 0 ? "" : req.p("rusername", s.username(c.ruid));
			c.dateline = Store.now();
			p.comments.add(c);
			return Reply.json(Json.data(Json.obj("success", "1")));
		});

		r.post("/forum.php", "mod=misc&action=commentdelete", req -> {
			Store s = Store.get();
			User u = req.sessionUser();
			Post p = s.post(req.i("pid", 0));
			int id = req.i("commentid", 0);
			if (u != null && p != null) {
				for (Comment c : p.comments) {
					if (c.id == id && c.authorid == u.uid) {
						p.comments.remove(c);
						return Reply.json(Json.data(Json.obj("success", "1")));
					}
				}
			}
			return Reply.json(Json.data(Json.obj("success", "0")));
		});

		r.get("/forum.php", "mod=postlikecp", req -> {
			User u = req.sessionUser();
			Post p = Store.get().post(req.i("pid", 0));
			boolean changed = false;
			if (u != null && p != null) {
				changed = "unlike".equals(req.p("op")) ? p.likers.remove(u.uid) : p.likers.add(u.uid);
			}
			return Reply.json(Json.data(Json.obj("result", changed ? "1" : "0")));
		});

		r.get("/forum.php", "mod=threaddeletecp&op=delete", req -> Reply.json(Json.obj("formhash", req.formhash())));

		r.post("/forum.php", "mod=threaddeletecp&op=delete&submitdelete=1", req -> {
			Store s = Store.get();
			User u = req.sessionUser();
			Topic t = s.topic(req.i("tid", 0));
			if (u == null || t == null || t.authorid != u.uid) {
				return Reply.json(Json.data(Json.obj("success", "0")));
			}
			deleteThread(s, t);
			return Reply.json(Json.data(Json.obj("success", "1")));
		});

		r.post("/forum.php", "mod=post&action=edit", req -> Reply.json(Json.data(Json.obj("formhash", req.formhash()))));

		r.post("/forum.php", "mod=post&action=edit&editsubmit=1", req -> {
			Store s = Store.get();
			User u = req.sessionUser();
			Post p = s.post(req.i("pid", 0));
			boolean ok = u != null && p != null && p.authorid == u.uid && "1".equals(req.p("delete"));
			if (ok) {
				Topic t = s.topic(p.tid);
				if (p.first && t != null) {
					deleteThread(s, t);
				} else {
					deletePost(s, p);
				}
			}
			return Reply.json(Json.obj("formhash", req.formhash(), "success", ok ? "1" : "0"));
		});

		r.post("/misc.php", "mod=reportapp", req -> {
			Store.get().reports.add(Json.obj(
					"uid", Json.s(req.viewer()),
					"rtype", req.p("rtype", ""),
					"rid", req.p("rid", ""),
					"fid", req.p("fid", ""),
					"message", req.p("message", ""),
					"dateline", Json.s(Store.now())));
			return Reply.json(Json.data(Json.obj("success", "1")));
		});
	}

	/** Removes a post with its pictures. */
	static void deletePost(Store s, Post p) {
		for (int aid : p.aids) {
			s.attachments.remove(aid);
		}
		s.posts.remove(p.pid);
	}

	/** Removes a thread with its posts, and takes it out of every wish list and tag. */
	static void deleteThread(Store s, Topic t) {
		List<Post> posts = new ArrayList<Post>(s.postsOf(t.tid));
		for (Post p : posts) {
			deletePost(s, p);
		}
		for (WishList w : s.wishLists.values()) {
			w.tids.remove(Integer.valueOf(t.tid));
		}
		for (Tag g : s.tags) {
			g.tids.remove(Integer.valueOf(t.tid));
		}
		s.topics.remove(t.tid);
	}
}
