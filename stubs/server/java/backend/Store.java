package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All data of the replacement backend, in memory, seeded from stubs/server/seed.json (system
 * property backend.seed overrides the path; it is read relative to the working directory, the
 * project root). Handlers read and change it while holding {@link #LOCK} (the router does that).
 *
 * <p>Each record has typed fields for what the list machinery and the account calls use, and an
 * {@code extra} object holding every other key its seed entry has (kind-specific fields such as a
 * shop's telephone or a guide's intro), so a job can seed and read more fields without editing
 * this class. Ids are ints where the forum counts them (uid, tid, pid, aid, ctid...), strings for
 * cities, areas and types.
 */
public final class Store {
	public static final Object LOCK = new Object();
	public static final String SESSION_COOKIE = "auth";
	public static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

	private static Store current;

	/** The store, loaded from the seed file on first use. */
	public static Store get() {
		synchronized (LOCK) {
			if (current == null) {
				current = load(seedFile());
			}
			return current;
		}
	}

	/** Drops every change and loads the seed again (sessions are dropped too). */
	public static Store reset() {
		synchronized (LOCK) {
			current = load(seedFile());
			return current;
		}
	}

	static File seedFile() {
		return new File(System.getProperty("backend.seed", "stubs/server/seed.json"));
	}

	// ---------------------------------------------------------------- records

	public static final class User {
		public int uid;
		public String username = "", password = "", email = "";
		public long regdate;
		/** "0" unknown, "1" male, "2" female. */
		public String gender = "0";
		public String bio = "", graduateschool = "", company = "", position = "";
		/** "0" not set, "1" 有宝宝, "2" 怀孕中, "3" 备孕中, "4" 待字闺中. */
		public String momstatus = "0";
		/** "0" none, "1" boy, "2" girl; dates yyyyMMdd or "0". */
		public String babygender = "0", babybirthday = "0", duedate = "0";
		/** The life stage chosen at registration (RegisterUtil sends it as field1). */
		public String field1 = "";
		/** tid of the user's community thread, 0 for none. */
		public int mycommunitytid;
		/** Relative image path of the "my page" background, "" for none. */
		public String spacebgimage = "";
		/** Uploaded avatar bytes, null for the default avatar. */
		public byte[] avatar;
		public JSONObject extra = new JSONObject();
	}

	/** An area of a city, or a district of an area (then districts is empty). */
	public static final class Area {
		public String id = "", name = "";
		public List<Area> districts = new ArrayList<Area>();
	}

	public static final class City {
		public String id = "", name = "", firstchar = "", group = "", icon = "";
		/** Listed among the opened cities. */
		public boolean open;
		public double lng, lat;
		public List<Area> areas = new ArrayList<Area>();

		public String mapapimark() {
			return lng + "," + lat;
		}
	}

	/** A board of the forum. special: 14 shop, 10 event, 9 trip, 17 place/card, 18 guide (0 other). */
	public static final class Forum {
		public String fid = "", name = "";
		public int special;
	}

	/** A category of one kind of thread (special), with its sub-categories (parent set on those). */
	public static final class Type {
		public String id = "", name = "";
		public int special;
		public Type parent;
		public List<Type> subtypes = new ArrayList<Type>();
	}

	/** A forum thread: a shop, event, trip, place (card thread), guide or community thread. */
	public static final class Topic {
		public int tid;
		public String fid = "";
		public int special;
		public String cityid = "", typeid = "0", subtypeid = "0", areaid = "0", distid = "0";
		public String subject = "", intro = "", address = "";
		/** Position; NaN when the thread has none. */
		public double lng = Double.NaN, lat = Double.NaN;
		public int authorid;
		/** Relative cover image path, "" for none. */
		public String image = "";
		public long dateline;
		public int views;
		/** Users who like the thread. */
		public Set<Integer> likers = new LinkedHashSet<Integer>();
		/** Events: start and end (unix seconds), 0 otherwise. */
		public long starttime, endtime;
		public JSONObject extra = new JSONObject();

		public boolean hasPlace() {
			return !Double.isNaN(lng) && !Double.isNaN(lat);
		}

		/** "lng,lat", or "" when the thread has no position. */
		public String mapapimark() {
			return hasPlace() ? lng + "," + lat : "";
		}
	}

	public static final class Comment {
		public int id, pid, tid, authorid, ruid;
		public String comment = "", rusername = "";
		public long dateline;
	}

	/** A post: the thread's first post (first=true) or a reply (a "card"). */
	public static final class Post {
		public int pid, tid, authorid;
		public boolean first;
		public String message = "";
		public long dateline;
		public int views;
		/** Attachment ids, in order. */
		public List<Integer> aids = new ArrayList<Integer>();
		public Set<Integer> likers = new LinkedHashSet<Integer>();
		public List<Comment> comments = new ArrayList<Comment>();
		public JSONObject extra = new JSONObject();
	}

	/** An uploaded or seeded image attached (or not yet, tid 0) to a post. */
	public static final class Attachment {
		public int aid, uid, tid, pid;
		/** Path under data/attachment/forum/. */
		public String attachment = "";
		public String filename = "";
		public int width, filesize;
		public long dateline;

		public String path() {
			return "data/attachment/forum/" + attachment;
		}

		public String thumb() {
			return path() + ".thumb.jpg";
		}
	}

	/** A wish list (the forum's "collection") of threads. */
	public static final class WishList {
		public int ctid, uid;
		public String name = "", desc = "", special = "14", priv = "0", cityid = "";
		/** Shown among the recommended lists of its city. */
		public boolean recommend;
		/** Thread ids, oldest first. */
		public List<Integer> tids = new ArrayList<Integer>();
		public long dateline;
	}

	public static final class Tag {
		public int id;
		public String name = "", cityid = "";
		/** Offered as a hot search keyword of its city. */
		public boolean hot;
		public List<Integer> tids = new ArrayList<Integer>();
		public Set<Integer> followers = new LinkedHashSet<Integer>();
	}

	/** A private conversation between two users. */
	public static final class Conversation {
		public int plid, uid1, uid2;
		public String subject = "";

		public int other(int uid) {
			return uid == uid1 ? uid2 : uid1;
		}
	}

	/** A private message; isnew while its receiver has not viewed it. */
	public static final class Pm {
		public int pmid, plid, authorid, touid;
		public String message = "";
		public long dateline;
		public boolean isnew;
	}

	/** A notice to uid (someone replied, liked, ...). */
	public static final class Notice {
		public int id, uid, authorid, tid, pid, special;
		public String type = "", note = "";
		public long dateline;
		public boolean isnew = true;
		public JSONObject extra = new JSONObject();
	}

	// ---------------------------------------------------------------- data

	public int version = 1;
	public final List<String> censor = new ArrayList<String>();
	public final List<String> bannedEmailDomains = new ArrayList<String>();
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final List<City> cities = new ArrayList<City>();
	public final List<Forum> forums = new ArrayList<Forum>();
	/** First-level categories of every kind. */
	public final List<Type> types = new ArrayList<Type>();
	public final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
	public final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	public final Map<Integer, Attachment> attachments = new LinkedHashMap<Integer, Attachment>();
	public final Map<Integer, WishList> wishLists = new LinkedHashMap<Integer, WishList>();
	public final List<Tag> tags = new ArrayList<Tag>();
	public final Map<Integer, Conversation> conversations = new LinkedHashMap<Integer, Conversation>();
	public final List<Pm> pms = new ArrayList<Pm>();
	public final List<Notice> notices = new ArrayList<Notice>();
	/** Home-feed ads: image, subject, itemid, type, intro, buttontext, plus cityid and position (row index in page 1). */
	public final List<JSONObject> ads = new ArrayList<JSONObject>();
	public final List<JSONObject> feedback = new ArrayList<JSONObject>();
	public final List<JSONObject> reports = new ArrayList<JSONObject>();

	/** Images uploaded or stored by calls, by relative path. */
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** Seed images: relative path to colour; drawn on first request. */
	private final Map<String, Integer> placeholders = new HashMap<String, Integer>();
	private final Map<String, byte[]> drawn = new HashMap<String, byte[]>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final SecureRandom random = new SecureRandom();
	private int nextUid, nextTid, nextPid, nextAid, nextCtid, nextTag, nextPlid, nextPmid, nextNotice, nextComment;

	// ---------------------------------------------------------------- time

	/** Now, in unix seconds. */
	public static long now() {
		return Instant.now().getEpochSecond();
	}

	/** Seed time: "yyyy-MM-dd HH:mm", "yyyy-MM-dd", or relative to now "+3d", "-2h", "-30m". */
	public static long time(String s) {
		s = s.trim();
		if (s.isEmpty()) {
			return 0;
		}
		char unit = s.charAt(s.length() - 1);
		if ((s.charAt(0) == '+' || s.charAt(0) == '-') && "dhm".indexOf(unit) >= 0) {
			long n = Long.parseLong(s.substring(s.charAt(0) == '+' ? 1 : 0, s.length() - 1));
			return now() + n * (unit == 'd' ? 86400 : unit == 'h' ? 3600 : 60);
		}
		if (s.length() == 10) {
			return LocalDate.parse(s).atStartOfDay(ZONE).toEpochSecond();
		}
		return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ZONE).toEpochSecond();
	}

	/** A time as the forum shows it: yyyy-MM-dd HH:mm. */
	public static String format(long seconds) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochSecond(seconds).atZone(ZONE));
	}

	// ---------------------------------------------------------------- lookups

	public User user(int uid) {
		return users.get(uid);
	}

	public User userByName(String name) {
		for (User u : users.values()) {
			if (u.username.equals(name)) {
				return u;
			}
		}
		return null;
	}

	public User userByEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	/** The name of a user, "" when there is none. */
	public String username(int uid) {
		User u = users.get(uid);
		return u == null ? "" : u.username;
	}

	public City city(String id) {
		for (City c : cities) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	/** A city by name, with or without the trailing 市. */
	public City cityByName(String name) {
		String n = name.trim().replace("市", "");
		for (City c : cities) {
			if (c.name.replace("市", "").equals(n)) {
				return c;
			}
		}
		return null;
	}

	/** The name of a city, "" when unknown. */
	public String cityName(String id) {
		City c = city(id);
		return c == null ? "" : c.name;
	}

	public Forum forum(String fid) {
		for (Forum f : forums) {
			if (f.fid.equals(fid)) {
				return f;
			}
		}
		return null;
	}

	/** The first board of a kind of thread, or null. */
	public Forum forumOf(int special) {
		for (Forum f : forums) {
			if (f.special == special) {
				return f;
			}
		}
		return null;
	}

	/** A category or sub-category by id, or null. */
	public Type type(String id) {
		for (Type t : types) {
			if (t.id.equals(id)) {
				return t;
			}
			for (Type s : t.subtypes) {
				if (s.id.equals(id)) {
					return s;
				}
			}
		}
		return null;
	}

	/** The first-level categories of one kind of thread. */
	public List<Type> typesOf(int special) {
		List<Type> l = new ArrayList<Type>();
		for (Type t : types) {
			if (t.special == special) {
				l.add(t);
			}
		}
		return l;
	}

	public Topic topic(int tid) {
		return topics.get(tid);
	}

	public Post post(int pid) {
		return posts.get(pid);
	}

	/** The posts of a thread, first post first, then replies oldest first. */
	public List<Post> postsOf(int tid) {
		List<Post> l = new ArrayList<Post>();
		for (Post p : posts.values()) {
			if (p.tid == tid) {
				l.add(p);
			}
		}
		l.sort((a, b) -> a.first != b.first ? (a.first ? -1 : 1) : Integer.compare(a.pid, b.pid));
		return l;
	}

	/** The first post of a thread, or null. */
	public Post firstPost(int tid) {
		for (Post p : posts.values()) {
			if (p.tid == tid && p.first) {
				return p;
			}
		}
		return null;
	}

	/** The replies (cards) of a thread, oldest first. */
	public List<Post> replies(int tid) {
		List<Post> l = postsOf(tid);
		if (!l.isEmpty() && l.get(0).first) {
			l.remove(0);
		}
		return l;
	}

	public List<Attachment> attachmentsOf(Post p) {
		List<Attachment> l = new ArrayList<Attachment>();
		for (int aid : p.aids) {
			Attachment a = attachments.get(aid);
			if (a != null) {
				l.add(a);
			}
		}
		return l;
	}

	public boolean isLiked(int uid, Topic t) {
		return uid != 0 && t.likers.contains(uid);
	}

	/** Whether the thread is in one of the user's wish lists. */
	public boolean isCollected(int uid, int tid) {
		for (WishList w : wishLists.values()) {
			if (w.uid == uid && w.tids.contains(tid)) {
				return true;
			}
		}
		return false;
	}

	public List<WishList> wishListsOf(int uid) {
		List<WishList> l = new ArrayList<WishList>();
		for (WishList w : wishLists.values()) {
			if (w.uid == uid) {
				l.add(w);
			}
		}
		return l;
	}

	/** A wish list's cover: the image of its newest thread that has one, else a default icon. */
	public String icon(WishList w) {
		for (int i = w.tids.size() - 1; i >= 0; i--) {
			Topic t = topics.get(w.tids.get(i));
			if (t != null && !t.image.isEmpty()) {
				return t.image;
			}
		}
		return "static/image/common/collection.png";
	}

	public Tag tag(int id) {
		for (Tag t : tags) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	/** The conversation of two users, or null. */
	public Conversation conversation(int a, int b) {
		for (Conversation c : conversations.values()) {
			if (c.uid1 == a && c.uid2 == b || c.uid1 == b && c.uid2 == a) {
				return c;
			}
		}
		return null;
	}

	/** The messages of a conversation, oldest first. */
	public List<Pm> pmsOf(int plid) {
		List<Pm> l = new ArrayList<Pm>();
		for (Pm p : pms) {
			if (p.plid == plid) {
				l.add(p);
			}
		}
		l.sort((a, b) -> a.dateline != b.dateline ? Long.compare(a.dateline, b.dateline) : Integer.compare(a.pmid, b.pmid));
		return l;
	}

	// ---------------------------------------------------------------- new ids

	public int newUid() {
		return ++nextUid;
	}

	public int newTid() {
		return ++nextTid;
	}

	public int newPid() {
		return ++nextPid;
	}

	public int newAid() {
		return ++nextAid;
	}

	public int newCtid() {
		return ++nextCtid;
	}

	public int newTagId() {
		return ++nextTag;
	}

	public int newPlid() {
		return ++nextPlid;
	}

	public int newPmid() {
		return ++nextPmid;
	}

	public int newNoticeId() {
		return ++nextNotice;
	}

	public int newCommentId() {
		return ++nextComment;
	}

	// ---------------------------------------------------------------- sessions

	/** Starts a session for the user; returns the cookie value. */
	public String login(User u) {
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		sessions.put(sb.toString(), u.uid);
		return sb.toString();
	}

	public User sessionUser(String token) {
		Integer uid = token == null ? null : sessions.get(token);
		return uid == null ? null : users.get(uid);
	}

	/** The form token of a session (or of a guest, token null): 8 hex digits that change with the session. */
	public static String formhash(String token) {
		return md5("formhash|" + (token == null ? "" : token)).substring(0, 8);
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : d) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- images

	/** Stores image bytes at a relative path (an upload, a new avatar background...). */
	public void putImage(String path, byte[] bytes) {
		images.put(strip(path), bytes);
		drawn.remove(strip(path));
	}

	/** Makes a path serve a plain placeholder image of a colour (0xRRGGBB). */
	public void placeholder(String path, int rgb) {
		placeholders.put(strip(path), rgb);
	}

	/**
	 * The bytes served at a relative path, or null. "X.thumb.jpg" serves X when it has no own
	 * thumbnail.
	 */
	public byte[] image(String path) {
		path = strip(path);
		byte[] b = images.get(path);
		if (b != null) {
			return b;
		}
		Integer rgb = placeholders.get(path);
		if (rgb != null) {
			b = drawn.get(path);
			if (b == null) {
				boolean small = path.startsWith("static/") || path.contains("avatar");
				b = small ? Png.solid(96, 96, rgb) : Png.solid(320, 240, rgb);
				drawn.put(path, b);
			}
			return b;
		}
		if (path.endsWith(".thumb.jpg")) {
			return image(path.substring(0, path.length() - ".thumb.jpg".length()));
		}
		if (path.startsWith("static/image/smiley/")) {
			return smiley();
		}
		return null;
	}

	private byte[] smiley;

	private byte[] smiley() {
		if (smiley == null) {
			smiley = Png.solid(24, 24, 0xffcc33);
		}
		return smiley;
	}

	private byte[] defaultAvatar;

	/** The avatar of a user: the uploaded one, else the default avatar. */
	public byte[] avatar(int uid) {
		User u = users.get(uid);
		if (u != null && u.avatar != null) {
			return u.avatar;
		}
		if (defaultAvatar == null) {
			defaultAvatar = Png.solid(120, 120, 0xb0b8c0);
		}
		return defaultAvatar;
	}

	private static String strip(String path) {
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	private static final int[] PALETTE = { 0xf4a6a6, 0xf6c58f, 0xf2e394, 0xa8d8a0, 0x9cd3d9, 0x9fb8e8, 0xc2a8e0, 0xe8a8c8 };

	/** Registers a placeholder for a path the seed refers to, unless the seed gave it a colour. */
	private void seedImage(String path) {
		path = strip(path);
		if (!path.isEmpty() && !path.equals("0") && !placeholders.containsKey(path)) {
			placeholders.put(path, PALETTE[Math.abs(path.hashCode() % PALETTE.length)]);
		}
	}

	// ---------------------------------------------------------------- seed

	static Store load(File file) {
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			Store s = new Store();
			s.read(seed);
			return s;
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the seed " + file.getAbsolutePath(), e);
		} catch (JSONException e) {
			throw new IllegalStateException("bad seed " + file.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	/** Reads one seed entry: known keys are taken out, the rest is the record's extra. */
	private static final class Entry {
		final JSONObject o;
		final JSONObject rest;

		Entry(JSONObject o) throws JSONException {
			this.o = o;
			this.rest = new JSONObject(o.toString());
		}

		String s(String k, String def) {
			rest.remove(k);
			return o.has(k) && !o.isNull(k) ? o.optString(k) : def;
		}

		int i(String k, int def) {
			rest.remove(k);
			return o.has(k) ? o.optInt(k, def) : def;
		}

		double d(String k, double def) {
			rest.remove(k);
			return o.has(k) ? o.optDouble(k, def) : def;
		}

		boolean b(String k) {
			rest.remove(k);
			return o.optBoolean(k, false);
		}

		long t(String k) {
			rest.remove(k);
			return o.has(k) ? time(o.optString(k)) : 0;
		}

		JSONArray a(String k) {
			rest.remove(k);
			JSONArray a = o.optJSONArray(k);
			return a == null ? new JSONArray() : a;
		}

		List<Integer> ints(String k) throws JSONException {
			List<Integer> l = new ArrayList<Integer>();
			JSONArray a = a(k);
			for (int i = 0; i < a.length(); i++) {
				l.add(a.getInt(i));
			}
			return l;
		}
	}

	private static List<Entry> entries(JSONObject seed, String key) throws JSONException {
		List<Entry> l = new ArrayList<Entry>();
		JSONArray a = seed.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(new Entry(a.getJSONObject(i)));
		}
		return l;
	}

	/** "lng,lat" into a topic or city. */
	private static double[] mark(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		String[] p = s.split(",");
		return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
	}

	private static Area area(JSONObject o) throws JSONException {
		Area a = new Area();
		a.id = o.getString("id");
		a.name = o.getString("name");
		JSONArray d = o.optJSONArray("districts");
		for (int i = 0; d != null && i < d.length(); i++) {
			a.districts.add(area(d.getJSONObject(i)));
		}
		return a;
	}

	private void read(JSONObject seed) throws JSONException {
		version = seed.optInt("version", 1);
		JSONArray a = seed.optJSONArray("censor");
		for (int i = 0; a != null && i < a.length(); i++) {
			censor.add(a.getString(i));
		}
		a = seed.optJSONArray("bannedEmailDomains");
		for (int i = 0; a != null && i < a.length(); i++) {
			bannedEmailDomains.add(a.getString(i).toLowerCase());
		}
		JSONObject im = seed.optJSONObject("images");
		if (im != null) {
			for (Iterator<String> it = im.keys(); it.hasNext();) {
				String k = it.next();
				placeholders.put(strip(k), Integer.parseInt(im.getString(k).replace("#", ""), 16));
			}
		}
		for (Entry e : entries(seed, "users")) {
			User u = new User();
			u.uid = e.i("uid", 0);
			u.username = e.s("username", "");
			u.password = e.s("password", "");
			u.email = e.s("email", "");
			u.regdate = e.t("regdate");
			u.gender = e.s("gender", "0");
			u.bio = e.s("bio", "");
			u.graduateschool = e.s("graduateschool", "");
			u.company = e.s("company", "");
			u.position = e.s("position", "");
			u.momstatus = e.s("momstatus", "0");
			u.babygender = e.s("babygender", "0");
			u.babybirthday = e.s("babybirthday", "0");
			u.duedate = e.s("duedate", "0");
			u.field1 = e.s("field1", "");
			u.mycommunitytid = e.i("mycommunitytid", 0);
			u.spacebgimage = e.s("spacebgimage", "");
			u.extra = e.rest;
			seedImage(u.spacebgimage);
			users.put(u.uid, u);
			nextUid = Math.max(nextUid, u.uid);
		}
		for (Entry e : entries(seed, "cities")) {
			City c = new City();
			c.id = e.s("id", "");
			c.name = e.s("name", "");
			c.firstchar = e.s("firstchar", "");
			c.group = e.s("group", c.firstchar);
			c.icon = e.s("icon", "");
			c.open = e.b("open");
			double[] m = mark(e.s("mapapimark", ""));
			if (m != null) {
				c.lng = m[0];
				c.lat = m[1];
			}
			JSONArray ar = e.a("areas");
			for (int i = 0; i < ar.length(); i++) {
				c.areas.add(area(ar.getJSONObject(i)));
			}
			seedImage(c.icon);
			cities.add(c);
		}
		for (Entry e : entries(seed, "forums")) {
			Forum f = new Forum();
			f.fid = e.s("fid", "");
			f.name = e.s("name", "");
			f.special = e.i("special", 0);
			forums.add(f);
		}
		for (Entry e : entries(seed, "types")) {
			Type t = new Type();
			t.id = e.s("id", "");
			t.name = e.s("name", "");
			t.special = e.i("special", 0);
			JSONArray st = e.a("subtypes");
			for (int i = 0; i < st.length(); i++) {
				JSONObject so = st.getJSONObject(i);
				Type s = new Type();
				s.id = so.getString("id");
				s.name = so.getString("name");
				s.special = t.special;
				s.parent = t;
				t.subtypes.add(s);
			}
			types.add(t);
		}
		for (Entry e : entries(seed, "attachments")) {
			Attachment at = new Attachment();
			at.aid = e.i("aid", 0);
			at.uid = e.i("uid", 0);
			at.attachment = e.s("attachment", "");
			at.filename = e.s("filename", at.attachment);
			at.width = e.i("width", 320);
			at.filesize = e.i("filesize", 0);
			at.dateline = e.t("dateline");
			seedImage(at.path());
			attachments.put(at.aid, at);
			nextAid = Math.max(nextAid, at.aid);
		}
		for (Entry e : entries(seed, "threads")) {
			Topic t = new Topic();
			t.tid = e.i("tid", 0);
			t.fid = e.s("fid", "");
			Forum f = forum(t.fid);
			t.special = e.i("special", f == null ? 0 : f.special);
			t.cityid = e.s("cityid", "");
			t.typeid = e.s("typeid", "0");
			t.subtypeid = e.s("subtypeid", "0");
			t.areaid = e.s("areaid", "0");
			t.distid = e.s("distid", "0");
			t.subject = e.s("subject", "");
			t.intro = e.s("intro", "");
			t.address = e.s("address", "");
			double[] m = mark(e.s("mapapimark", ""));
			if (m != null) {
				t.lng = m[0];
				t.lat = m[1];
			}
			t.authorid = e.i("authorid", 0);
			t.image = e.s("image", "");
			t.dateline = e.t("dateline");
			t.views = e.i("views", 0);
			t.likers.addAll(e.ints("likers"));
			t.starttime = e.t("starttime");
			t.endtime = e.t("endtime");
			JSONArray ps = e.a("posts");
			t.extra = e.rest;
			seedImage(t.image);
			JSONArray imgs = t.extra.optJSONArray("images");
			for (int i = 0; imgs != null && i < imgs.length(); i++) {
				seedImage(imgs.getString(i));
			}
			topics.put(t.tid, t);
			nextTid = Math.max(nextTid, t.tid);
			for (int i = 0; i < ps.length(); i++) {
				Entry pe = new Entry(ps.getJSONObject(i));
				Post p = new Post();
				p.pid = pe.i("pid", 0);
				p.tid = t.tid;
				p.first = i == 0;
				p.authorid = pe.i("authorid", t.authorid);
				p.message = pe.s("message", "");
				p.dateline = pe.o.has("dateline") ? pe.t("dateline") : t.dateline;
				p.views = pe.i("views", 0);
				p.aids.addAll(pe.ints("aids"));
				p.likers.addAll(pe.ints("likers"));
				JSONArray cs = pe.a("comments");
				for (int j = 0; j < cs.length(); j++) {
					Entry ce = new Entry(cs.getJSONObject(j));
					Comment c = new Comment();
					c.id = ce.i("id", 0);
					c.pid = p.pid;
					c.tid = t.tid;
					c.authorid = ce.i("authorid", 0);
					c.comment = ce.s("comment", "");
					c.ruid = ce.i("ruid", 0);
					c.rusername = c.ruid == 0 ? "" : username(c.ruid);
					c.dateline = ce.t("dateline");
					p.comments.add(c);
					nextComment = Math.max(nextComment, c.id);
				}
				p.extra = pe.rest;
				for (int aid : p.aids) {
					Attachment at = attachments.get(aid);
					if (at != null) {
						at.tid = t.tid;
						at.pid = p.pid;
					}
				}
				posts.put(p.pid, p);
				nextPid = Math.max(nextPid, p.pid);
			}
		}
		for (Entry e : entries(seed, "wishlists")) {
			WishList w = new WishList();
			w.ctid = e.i("ctid", 0);
			w.uid = e.i("uid", 0);
			w.name = e.s("name", "");
			w.desc = e.s("desc", "");
			w.special = e.s("special", "14");
			w.priv = e.s("private", "0");
			w.cityid = e.s("cityid", "");
			w.recommend = e.b("recommend");
			w.tids.addAll(e.ints("tids"));
			w.dateline = e.t("dateline");
			wishLists.put(w.ctid, w);
			nextCtid = Math.max(nextCtid, w.ctid);
		}
		seedImage("static/image/common/collection.png");
		for (Entry e : entries(seed, "tags")) {
			Tag t = new Tag();
			t.id = e.i("id", 0);
			t.name = e.s("name", "");
			t.cityid = e.s("cityid", "");
			t.hot = e.b("hot");
			t.tids.addAll(e.ints("tids"));
			t.followers.addAll(e.ints("followers"));
			tags.add(t);
			nextTag = Math.max(nextTag, t.id);
		}
		for (Entry e : entries(seed, "conversations")) {
			Conversation c = new Conversation();
			c.plid = e.i("plid", 0);
			c.uid1 = e.i("uid1", 0);
			c.uid2 = e.i("uid2", 0);
			c.subject = e.s("subject", "");
			conversations.put(c.plid, c);
			nextPlid = Math.max(nextPlid, c.plid);
			JSONArray ms = e.a("messages");
			for (int i = 0; i < ms.length(); i++) {
				Entry me = new Entry(ms.getJSONObject(i));
				Pm p = new Pm();
				p.pmid = me.i("pmid", 0);
				p.plid = c.plid;
				p.authorid = me.i("authorid", 0);
				p.touid = c.other(p.authorid);
				p.message = me.s("message", "");
				p.dateline = me.t("dateline");
				p.isnew = me.b("isnew");
				pms.add(p);
				nextPmid = Math.max(nextPmid, p.pmid);
			}
		}
		for (Entry e : entries(seed, "notices")) {
			Notice n = new Notice();
			n.id = e.i("id", 0);
			n.uid = e.i("uid", 0);
			n.type = e.s("type", "");
			n.note = e.s("note", "");
			n.authorid = e.i("authorid", 0);
			n.tid = e.i("tid", 0);
			n.pid = e.i("pid", 0);
			n.special = e.i("special", 0);
			n.dateline = e.t("dateline");
			n.isnew = !e.o.has("isnew") || e.b("isnew");
			n.extra = e.rest;
			notices.add(n);
			nextNotice = Math.max(nextNotice, n.id);
		}
		JSONArray ad = seed.optJSONArray("ads");
		for (int i = 0; ad != null && i < ad.length(); i++) {
			ads.add(ad.getJSONObject(i));
			seedImage(ad.getJSONObject(i).optString("image"));
		}
	}
}
