package backend;

import java.nio.charset.StandardCharsets;

import backend.Store.Attachment;
import backend.Store.Post;
import backend.Store.Topic;
import backend.Store.User;

/**
 * Replies with pictures, as the card screens (CreateCardTwoActivity and IndexLifeCommentCard through
 * CardPostActivity/PhotoPostActivity), the guide editor and the guide's comment box send them.
 *
 * <ul>
 * <li>POST misc.php?mod=uploadandroid&formhash=: the body is the raw JPEG. The bytes are stored
 * under data/attachment/forum/; the answer is plain text, the path under that folder (the
 * "attachment" token of the next call); an empty body gets an empty answer.</li>
 * <li>POST misc.php?mod=swfupload&operation=upload&...&uid=&fid=: form filename, width, filesize,
 * attachment (the token). Makes an attachment record of the uploader (uid, else the session), not
 * yet bound to a post; top level {"aid": N}. A token that names no upload: {"error": ...}, no aid.</li>
 * <li>POST forum.php?mod=post&action=reply&fid=&tid=[&repquote=pid]&uid=: the reply form, top level
 * {formhash, posttime, noticeauthor, noticetrimstr, noticeauthormsg, reppost, reppid}; the notice
 * fields name the quoted post (repquote), "" without one. An unknown thread: {"success":"-1"}.</li>
 * <li>POST forum.php?mod=post&action=reply&...&replysubmit=yes&uid=&attachnew_android=aid,aid,: form
 * formhash, posttime, message, username (+ noticeauthor, reppid, reppost). Adds a reply of the user
 * (uid, else the session) to thread tid and binds the listed attachments that user uploaded and
 * that no post holds yet, in the order given. {"success":"1","tid","pid"}; an unknown thread or no
 * user: success "0".</li>
 * </ul>
 */
public final class PostCalls implements Endpoints {
	static final String FOLDER = "data/attachment/forum/";

	public void register(Router r) {
		r.post("/misc.php", "mod=uploadandroid", req -> {
			byte[] b = req.body();
			if (b.length == 0) {
				return Reply.text("");
			}
			String token = "upload/" + Store.md5(new String(b, StandardCharsets.ISO_8859_1)).substring(0, 16) + ".jpg";
			Store.get().putImage(FOLDER + token, b);
			return Reply.text(token);
		});

		r.post("/misc.php", "mod=swfupload&operation=upload", req -> {
			Store s = Store.get();
			String token = req.p("attachment", "");
			User u = req.uidOrSession();
			if (token.isEmpty() || s.image(FOLDER + token) == null || u == null) {
				return Reply.json(Json.obj("error", "upload_failed"));
			}
			Attachment a = new Attachment();
			a.aid = s.newAid();
			a.uid = u.uid;
			a.attachment = token;
			a.filename = req.p("filename", token);
			a.width = req.i("width", 0);
			a.filesize = req.i("filesize", 0);
			a.dateline = Store.now();
			s.attachments.put(a.aid, a);
			return Reply.json(Json.obj("aid", a.aid));
		});

		r.post("/forum.php", "mod=post&action=reply", req -> {
			Store s = Store.get();
			Topic t = s.topic(req.i("tid", 0));
			if (t == null) {
				return Reply.json(Json.obj("success", "-1"));
			}
			Post q = s.post(req.i("repquote", 0));
			String author = "", text = "", pid = "";
			if (q != null && q.tid == t.tid) {
				author = s.username(q.authorid);
				text = q.message.length() > 100 ? q.message.substring(0, 100) + " ..." : q.message;
				pid = Json.s(q.pid);
			}
			return Reply.json(Json.obj(
					"formhash", req.formhash(),
					"posttime", Json.s(Store.now()),
					"noticeauthor", author,
					"noticetrimstr", text,
					"noticeauthormsg", text,
					"reppost", pid,
					"reppid", pid));
		});

		r.post("/forum.php", "mod=post&action=reply&replysubmit=yes", req -> {
			Store s = Store.get();
			Topic t = s.topic(req.i("tid", 0));
			User u = req.uidOrSession();
			if (t == null || u == null) {
				return Reply.json(Json.obj("success", "0"));
			}
			Post p = new Post();
			p.pid = s.newPid();
			p.tid = t.tid;
			p.authorid = u.uid;
			p.message = req.p("message", "");
			p.dateline = Store.now();
			bind(s, p, req.p("attachnew_android", ""));
			s.posts.put(p.pid, p);
			return Reply.json(Json.obj("success", "1", "tid", Json.s(t.tid), "pid", Json.s(p.pid)));
		});
	}

	/**
	 * Binds to post p the attachments of a list "aid,aid," that p's author uploaded and that no post
	 * holds yet, in the order given.
	 */
	static void bind(Store s, Post p, String aids) {
		for (String id : aids.split(",")) {
			try {
				Attachment a = s.attachments.get(Integer.parseInt(id.trim()));
				if (a != null && a.uid == p.authorid && a.pid == 0 && !p.aids.contains(a.aid)) {
					a.tid = p.tid;
					a.pid = p.pid;
					p.aids.add(a.aid);
				}
			} catch (NumberFormatException e) {
				// an empty piece (the list ends with a comma)
			}
		}
	}
}
