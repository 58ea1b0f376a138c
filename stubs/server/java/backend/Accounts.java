package backend;

import java.util.regex.Pattern;

import backend.Store.User;

/**
 * Log in and register (member.php), and the logged-in user's status profile.
 *
 * <ul>
 * <li>GET member.php?mod=logging&action=login: the login form, top level {formhash, referer, loginhash}.</li>
 * <li>POST member.php?mod=logging&action=login&loginsubmit=yes (over https): form username, password
 * (formhash, referer, loginhash not checked). {"success":1,"uid":"N"} with the session cookie, or
 * {"success":0}.</li>
 * <li>GET member.php?mod=register: the register form, top level {formhash, referer, regsubmit, username,
 * password, password2, email}; the last four are the NAMES of the fields the submit must use.</li>
 * <li>POST member.php?mod=register: those fields (and RegisterUtil's field1, the life stage).
 * {"success":1,"userinfo":{"uid","username"}} with the session cookie, or {"success":0,"uid":code}:
 * -1 name has characters a name can't hold, -2 name holds a censored word, -3 name taken, -4 bad
 * email, -5 email domain banned, -6 email taken; 0 for an empty name or password, or passwords that
 * differ (the app shows nothing for 0).</li>
 * <li>GET home.php?mod=space&do=profile (no uid): the session user's status, {"data":{momstatus,
 * momstatus_desc}}.</li>
 * </ul>
 */
public final class Accounts implements Endpoints {

	/** Names of the register form's fields, as the register form hands them out. */
	static final String NAME = "username", PASS = "password", PASS2 = "password2", EMAIL = "email";

	/** Labels of momstatus "1".."4" (the choices of RegisterMoreMessage). */
	static final String[] STATUS = { "", "我有小宝宝", "我已经怀孕", "我在备孕中", "我待字闺中" };

	private static final Pattern BAD_NAME = Pattern.compile(".*[\\s\\\\'\"<>&%*,;:#=+?/|].*");
	private static final Pattern EMAIL_FORMAT = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	public void register(Router r) {
		r.get("/member.php", "mod=logging&action=login", req -> Reply.json(Json.obj(
				"formhash", req.formhash(),
				"referer", "forum.php",
				"loginhash", "L" + Integer.toString((int) (Math.random() * 1e6), 36))));

		r.post("/member.php", "mod=logging&action=login&loginsubmit=yes", req -> {
			Store s = Store.get();
			User u = s.userByName(req.p("username", "").trim());
			if (u == null || !u.password.equals(req.p("password", ""))) {
				return Reply.json(Json.obj("success", 0));
			}
			return Reply.json(Json.obj("success", 1, "uid", Json.s(u.uid))).cookie(Store.SESSION_COOKIE, s.login(u));
		});

		r.get("/member.php", "mod=register", req -> Reply.json(Json.obj(
				"formhash", req.formhash(),
				"referer", "forum.php",
				"regsubmit", "yes",
				"username", NAME,
				"password", PASS,
				"password2", PASS2,
				"email", EMAIL)));

		r.post("/member.php", "mod=register", req -> {
			Store s = Store.get();
			String name = req.p(NAME, "").trim();
			String pass = req.p(PASS, "");
			String email = req.p(EMAIL, "").trim();
			int code = 1;
			if (name.isEmpty() || pass.isEmpty() || !pass.equals(req.p(PASS2, ""))) {
				code = 0;
			} else if (BAD_NAME.matcher(name).matches()) {
				code = -1;
			} else if (censored(s, name)) {
				code = -2;
			} else if (s.userByName(name) != null) {
				code = -3;
			} else if (!EMAIL_FORMAT.matcher(email).matches()) {
				code = -4;
			} else if (s.bannedEmailDomains.contains(email.substring(email.indexOf('@') + 1).toLowerCase())) {
				code = -5;
			} else if (s.userByEmail(email) != null) {
				code = -6;
			}
			if (code != 1) {
				return Reply.json(Json.obj("success", 0, "uid", code));
			}
			User u = new User();
			u.uid = s.newUid();
			u.username = name;
			u.password = pass;
			u.email = email;
			u.regdate = Store.now();
			u.field1 = req.p("field1", "");
			s.users.put(u.uid, u);
			return Reply.json(Json.obj("success", 1, "userinfo", Json.obj("uid", Json.s(u.uid), "username", u.username)))
					.cookie(Store.SESSION_COOKIE, s.login(u));
		});

		r.get("/home.php", "mod=space&do=profile", req -> {
			if (!req.p("uid", "").isEmpty()) {
				return MessageCalls.profile(req); // a user's page (MyInfoActivity)
			}
			User u = req.sessionUser();
			if (u == null) {
				return Reply.needLogin();
			}
			int st = u.momstatus.matches("[1-4]") ? Integer.parseInt(u.momstatus) : 0;
			return Reply.json(Json.data(Json.obj("momstatus", u.momstatus, "momstatus_desc", STATUS[st])));
		});
	}

	private static boolean censored(Store s, String name) {
		String n = name.toLowerCase();
		for (String w : s.censor) {
			if (n.contains(w.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
