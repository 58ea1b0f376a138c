package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import backend.Store.Attachment;
import backend.Store.Conversation;
import backend.Store.Forum;
import backend.Store.Notice;
import backend.Store.Pm;
import backend.Store.Post;
import backend.Store.Tag;
import backend.Store.Topic;
import backend.Store.User;

/**
 * The calls of the message centre and the personal pages (package com.mp.xiaoxi, MyMessageActivity
 * and MessageListActivity2): tags followed, threads of a tag, private messages, notices, a user's
 * profile with cards, the avatar, the profile form, and "my community".
 *
 * <ul>
 * <li>GET misc.php?mod=tag&op=mytag (IndexXiaoXiActivity): the session user's followed tags,
 * {"data":{formhash, list:[{tagid, tagname, isfollowed:"1"}]}}.</li>
 * <li>POST misc.php?mod=tag&op=follow|unfollow&id= (Followed), form formhash, tagid: the session user
 * follows or leaves the tag. {"data":{"result":"1"}}; no session or an unknown tag: result "0".</li>
 * <li>GET misc.php?mod=tag&id=&type=thread[&cityid=][&page=] (XiaoXiTagDetailActivity, and the
 * search screens with cityid): the tag's threads (of the city when cityid is sent), newest first,
 * or nearest first with order=near and a position; pages of 10. {"data":{formhash, nextpage (int,
 * 0 = last), isfollowed ("0"/"1"), curtagname, list:[the list row of {@link Lists#row}]}}.</li>
 * <li>GET home.php?mod=space&do=pm&filter=privatepm&page= (MyMessageActivity): the session user's
 * conversations, last message newest first, pages of 10; top level {"message":[{plid, isnew, pmnum,
 * lastdateline, authorid, message, msgtoid, lastauthor, tousername}]}, [] past the end.</li>
 * <li>GET home.php?mod=space&do=pm&subop=view&touid=&page= (MessageListActivity2): the conversation
 * with touid, pages of 10 numbered from the oldest, each oldest first; an empty page is the last
 * (newest) page. Top level {formhash, page (int), message:[{plid, dateline, pmid, authorid, message,
 * msgfrom, subject}]}; no conversation yet: page 1, []. The messages to the session user are read
 * from then on.</li>
 * <li>POST home.php?mod=spacecp&ac=pm&op=send (MessageListActivity2), form touid, message, plid,
 * subject: a message from the session user to touid, in their conversation (made when they have
 * none). Top level {"success":1}; no session, an unknown or own touid, or an empty message:
 * success 0.</li>
 * <li>GET home.php?mod=space&do=notice&page= (MyNoticeActivity): the session user's notices, newest
 * first, pages of 10. {"data":{"notice":[{id, type, note, noticelastpost, datelineapp, authorid,
 * author, new ("1"/"0"), tid, pid, special, otherusers:[], from_idtype, subject, notice_type}]}};
 * [] past the end.</li>
 * <li>GET home.php?mod=space&do=profile&uid=&page= (MyInfoActivity): {@link #profile}, which
 * {@link Accounts} hands the requests with a uid.</li>
 * <li>POST forum.php?mod=uploadphoto_android&uid= (MyInfoActivity; SettingVersionTwoActivity): the
 * body is the new avatar (JPEG) of the session user, else of uid. {"success":1}; an empty body
 * changes nothing (success 0).</li>
 * <li>GET home.php?mod=spacecp (MyInfoUpdateActivity): the session user's profile form,
 * {"data":{formhash, gender, graduateschool, company, position, bio}}.</li>
 * <li>POST home.php?mod=spacecp&ac=profile&op=base, form bio, gender, graduateschool, company,
 * position (each stored when sent): {"data":{"success":1}}; no session: success 0.</li>
 * <li>GET forum.php?mod=mycommunity&cityid=&longitude=&latitude= (MyCommunity): the community
 * threads of the city, nearest first. {"data":{formhash, list:[{tid, subject, mapapimark,
 * distance}]}}, distance in km ("0" when the position is unknown).</li>
 * <li>POST misc.php?mod=selectmycommunity&tid= (MyCommunityAdapter), form tid: the session user's
 * community. {"data":{"result":"1"}}, "0" for no session or a tid that is no community.</li>
 * <li>GET forum.php?mod=viewthread&tid=&page= of a community thread (MyCommunityDetailActivity) is
 * {@link ThreadCalls}' thread, whose place keys include the mycommunity ones.</li>
 * </ul>
 */
public final class MessageCalls implements Endpoints {

	public void register(Router r) {
		r.get("/misc.php", "mod=tag&op=mytag", req -> {
			User u = req.sessionUser();
			if (u == null) {
				return Reply.needLogin();
			}
			JSONArray list = new JSONArray();
			for (Tag t : Store.get().tags) {
				if (t.followers.contains(u.uid)) {
					list.put(Json.obj("tagid", Json.s(t.id), "tagname", t.name, "isfollowed", "1"));
				}
			}
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "list", list)));
		});

		r.post("/misc.php", "mod=tag&op=follow", req -> follow(req, true));
		r.post("/misc.php", "mod=tag&op=unfollow", req -> follow(req, false));

		r.any("/misc.php", "mod=tag&id&type=thread", req -> {
			Store s = Store.get();
			Tag tag = s.tag(req.i("id", 0));
			List<Topic> l = new ArrayList<Topic>();
			if (tag != null) {
				List<Topic> all = new ArrayList<Topic>();
				for (int tid : tag.tids) {
					if (s.topic(tid) != null) {
						all.add(s.topic(tid));
					}
				}
				l = Lists.filter(all, req.p("cityid"), null, "", "", "", "");
			}
			double lng = req.d("longitude"), lat = req.d("latitude");
			if ("near".equals(req.p("order")) && Lists.known(lng, lat)) {
				Lists.sortNear(l, lng, lat);
			} else {
				Lists.sortNewest(l);
			}
			Lists.Page<Topic> p = Lists.page(l, req.page());
			return Reply.json(Json.data(Json.obj(
					"formhash", req.formhash(),
					"nextpage", p.nextpage,
					"isfollowed", tag != null && tag.followers.contains(req.viewer()) ? "1" : "0",
					"curtagname", tag == null ? "" : tag.name,
					"list", Lists.rows(p.items, req))));
		});

		r.get("/home.php", "mod=space&do=pm&filter=privatepm", req -> {
			Store s = Store.get();
			User u = req.sessionUser();
			List<Conversation> mine = new ArrayList<Conversation>();
			if (u != null) {
				for (Conversation c : s.conversations.values()) {
					if ((c.uid1 == u.uid || c.uid2 == u.uid) && !s.pmsOf(c.plid).isEmpty()) {
						mine.add(c);
					}
				}
			}
			mine.sort((a, b) -> Long.compare(last(s, b).dateline, last(s, a).dateline));
			JSONArray list = new JSONArray();
			for (Conversation c : Lists.page(mine, req.page()).items) {
				List<Pm> pms = s.pmsOf(c.plid);
				Pm last = pms.get(pms.size() - 1);
				boolean isnew = false;
				for (Pm p : pms) {
					isnew |= p.isnew && p.touid == u.uid;
				}
				list.put(Json.obj(
						"plid", Json.s(c.plid),
						"isnew", isnew ? "1" : "0",
						"pmnum", Json.s(pms.size()),
						"lastdateline", Json.s(last.dateline),
						"authorid", Json.s(last.authorid),
						"message", last.message,
						"msgtoid", Json.s(c.other(u.uid)),
						"lastauthor", s.username(last.authorid),
						"tousername", s.username(c.other(u.uid))));
			}
			return Reply.json(Json.obj("message", list));
		});

		r.get("/home.php", "mod=space&do=pm&subop=view", req -> {
			Store s = Store.get();
			User u = req.sessionUser();
			if (u == null) {
				return Reply.needLogin();
			}
			Conversation c = s.conversation(u.uid, req.i("touid", 0));
			List<Pm> pms = c == null ? new ArrayList<Pm>() : s.pmsOf(c.plid);
			int pages = Math.max(1, (pms.size() + Lists.PAGE_SIZE - 1) / Lists.PAGE_SIZE);
			int page = req.p("page", "").isEmpty() ? pages : Math.min(req.page(), pages);
			JSONArray list = new JSONArray();
			for (Pm p : Lists.page(pms, page).items) {
				list.put(Json.obj(
						"plid", Json.s(p.plid),
						"dateline", Json.s(p.dateline),
						"pmid", Json.s(p.pmid),
						"authorid", Json.s(p.authorid),
						"message", p.message,
						"msgfrom", s.username(p.authorid),
						"subject", c.subject));
			}
			for (Pm p : pms) {
				if (p.touid == u.uid) {
					p.isnew = false;
				}
			}
			return Reply.json(Json.obj("formhash", req.formhash(), "page", page, "message", list));
		});

		r.post("/home.php", "mod=spacecp&ac=pm&op=send", req -> {
			Store s = Store.get();
			User u = req.sessionUser();
			User to = s.user(req.i("touid", 0));
			String text = req.p("message", "").trim();
			if (u == null || to == null || to.uid == u.uid || text.isEmpty()) {
				return Reply.json(Json.obj("success", 0));
			}
			Conversation c = s.conversation(u.uid, to.uid);
			if (c == null) {
				c = new Conversation();
				c.plid = s.newPlid();
				c.uid1 = u.uid;
				c.uid2 = to.uid;
				c.subject = text.length() > 80 ? text.substring(0, 80) : text;
				s.conversations.put(c.plid, c);
			}
			Pm p = new Pm();
			p.pmid = s.newPmid();
			p.plid = c.plid;
			p.authorid = u.uid;
			p.touid = to.uid;
			p.message = text;
			p.dateline = Store.now();
			p.isnew = true;
			s.pms.add(p);
			return Reply.json(Json.obj("success", 1));
		});

		r.get("/home.php", "mod=space&do=notice", req -> {
			Store s = Store.get();
			User u = req.sessionUser();
			List<Notice> mine = new ArrayList<Notice>();
			for (Notice n : s.notices) {
				if (u != null && n.uid == u.uid) {
					mine.add(n);
				}
			}
			mine.sort((a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.id, a.id));
			JSONArray list = new JSONArray();
			for (Notice n : Lists.page(mine, req.page()).items) {
				Topic t = s.topic(n.tid);
				list.put(Json.obj(
						"id", Json.s(n.id),
						"type", n.type,
						"note", n.note,
						"noticelastpost", Json.s(n.dateline),
						"datelineapp", Store.format(n.dateline),
						"authorid", Json.s(n.authorid),
						"author", s.username(n.authorid),
						"new", n.isnew ? "1" : "0",
						"tid", Json.s(n.tid),
						"pid", Json.s(n.pid),
						"special", Json.s(n.special),
						"otherusers", new JSONArray(),
						"from_idtype", n.extra.optString("from_idtype", n.type),
						"subject", n.extra.optString("subject", t == null ? "" : t.subject),
						"notice_type", n.extra.optString("notice_type", "")));
			}
			return Reply.json(Json.data(Json.obj("notice", list)));
		});

		r.any("/forum.php", "mod=uploadphoto_android", req -> {
			User u = req.sessionUser();
			if (u == null) {
				u = req.uidOrSession();
			}
			if (u == null || req.body().length == 0) {
				return Reply.json(Json.obj("success", 0));
			}
			u.avatar = req.body();
			return Reply.json(Json.obj("success", 1));
		});

		r.get("/home.php", "mod=spacecp", req -> {
			User u = req.sessionUser();
			if (u == null) {
				return Reply.needLogin();
			}
			return Reply.json(Json.data(Json.obj(
					"formhash", req.formhash(),
					"gender", u.gender,
					"graduateschool", u.graduateschool,
					"company", u.company,
					"position", u.position,
					"bio", u.bio)));
		});

		r.post("/home.php", "mod=spacecp&ac=profile&op=base", req -> {
			User u = req.sessionUser();
			if (u == null) {
				return Reply.json(Json.data(Json.obj("success", 0)));
			}
			u.bio = req.f("bio") != null ? req.f("bio") : u.bio;
			u.gender = req.f("gender") != null ? req.f("gender") : u.gender;
			u.graduateschool = req.f("graduateschool") != null ? req.f("graduateschool") : u.graduateschool;
			u.company = req.f("company") != null ? req.f("company") : u.company;
			u.position = req.f("position") != null ? req.f("position") : u.position;
			return Reply.json(Json.data(Json.obj("success", 1)));
		});

		r.get("/forum.php", "mod=mycommunity", req -> {
			double lng = req.d("longitude"), lat = req.d("latitude");
			JSONArray list = new JSONArray();
			for (Topic t : Lists.select(req, 0)) {
				boolean known = Lists.known(lng, lat) && t.hasPlace();
				list.put(Json.obj(
						"tid", Json.s(t.tid),
						"subject", t.subject,
						"mapapimark", t.mapapimark(),
						"distance", known ? Json.s(Lists.meters(t, lng, lat) / 1000) : "0"));
			}
			return Reply.json(Json.data(Json.obj("formhash", req.formhash(), "list", list)));
		});

		r.post("/misc.php", "mod=selectmycommunity", req -> {
			User u = req.sessionUser();
			Topic t = Store.get().topic(req.i("tid", 0));
			if (u == null || t == null || !isCommunity(t)) {
				return Reply.json(Json.data(Json.obj("result", "0")));
			}
			u.mycommunitytid = t.tid;
			return Reply.json(Json.data(Json.obj("result", "1")));
		});
	}

	/** Follow (or leave) the tag of form tagid, else of query id, as the session user. */
	private static Reply follow(Req req, boolean on) {
		User u = req.sessionUser();
		Tag t = Store.get().tag(req.i("tagid", req.i("id", 0)));
		if (u == null || t == null) {
			return Reply.json(Json.data(Json.obj("result", "0")));
		}
		if (on) {
			t.followers.add(u.uid);
		} else {
			t.followers.remove(u.uid);
		}
		return Reply.json(Json.data(Json.obj("result", "1")));
	}

	private static Pm last(Store s, Conversation c) {
		List<Pm> l = s.pmsOf(c.plid);
		return l.get(l.size() - 1);
	}

	/** A community thread: a thread of a board of no special kind (the "小区" board). */
	static boolean isCommunity(Topic t) {
		Forum f = Store.get().forum(t.fid);
		return f != null && f.special == 0;
	}

	/**
	 * The profile page of the user of the uid parameter: {"data":{formhash, myInfo:[{title, value}]
	 * (the last value is the registration line), postlist:{nextpage ("0" = last), count, list:[cards,
	 * newest first, pages of 10: {pid, fid, tid, author, authorid, dateline, image (first
	 * attachment's path, "0" for none), message, views, likes, isliked}]}}}. The cards are the
	 * user's replies.
	 */
	static Reply profile(Req req) {
		Store s = Store.get();
		User u = req.uidOrSession();
		List<Post> cards = new ArrayList<Post>();
		for (Post p : s.posts.values()) {
			if (u != null && p.authorid == u.uid && !p.first) {
				cards.add(p);
			}
		}
		cards.sort((a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.pid, a.pid));
		Lists.Page<Post> page = Lists.page(cards, req.page());
		JSONArray list = new JSONArray();
		for (Post p : page.items) {
			Topic t = s.topic(p.tid);
			List<Attachment> at = s.attachmentsOf(p);
			list.put(Json.obj(
					"pid", Json.s(p.pid),
					"fid", t == null ? "" : t.fid,
					"tid", Json.s(p.tid),
					"author", s.username(p.authorid),
					"authorid", Json.s(p.authorid),
					"dateline", Store.format(p.dateline),
					"image", at.isEmpty() ? "0" : at.get(0).path(),
					"message", p.message,
					"views", Json.s(p.views),
					"likes", Json.s(p.likers.size()),
					"isliked", p.likers.contains(req.viewer()) ? "1" : "0"));
		}
		JSONArray info = new JSONArray();
		if (u != null) {
			info.put(Json.obj("title", "注册时间", "value", "注册时间：" + Store.format(u.regdate)));
		}
		return Reply.json(Json.data(Json.obj(
				"formhash", req.formhash(),
				"myInfo", info,
				"postlist", Json.obj("nextpage", Json.s(page.nextpage), "count", Json.s(cards.size()), "list", list))));
	}
}
