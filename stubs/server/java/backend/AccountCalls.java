package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.Store.Notice;
import backend.Store.User;

/**
 * The calls of the account jobs besides log in and register (those are in {@link Accounts}): the
 * mother's status form, feedback, the unread-notice count of the shell's red dot, and the APK that
 * UpdateService downloads.
 *
 * <ul>
 * <li>GET home.php?mod=spacecp&ac=momstatus (RegisterMoreMessage): the session's form token,
 * {"data":{"formhash"}}.</li>
 * <li>POST home.php?mod=spacecp&ac=momstatus (RegisterMoreMessage, RegisterBabyMessage,
 * RegisterGetBabyDayActivity): form momstatus, babygender, babybirthday, duedate; each one sent is
 * stored on the session user (momstatus stays when absent). {"data":{"result":"1"}}.</li>
 * <li>POST misc.php?mod=about&do=feedback&action=submit (FeedBackActivity): form content, contact;
 * stored in the feedback list with the session's uid (0 for a guest). The app reads no answer.</li>
 * <li>GET /api/appxq/myprompt.php?op=get (IndexActivity, SettingVersionTwoActivity,
 * SettingActivity): the session user's unread notices, {"data":{"count":N}}.</li>
 * <li>GET /androidAPK/momditu/momditu.apk (UpdateService, CommonUtil.SERVER_APK): the new version's
 * package, a small zip made here.</li>
 * </ul>
 */
public final class AccountCalls implements Endpoints {

	public void register(Router r) {
		r.get("/home.php", "mod=spacecp&ac=momstatus", req -> {
			if (req.sessionUser() == null) {
				return Reply.needLogin();
			}
			return Reply.json(Json.data(Json.obj("formhash", req.formhash())));
		});

		r.post("/home.php", "mod=spacecp&ac=momstatus", req -> {
			User u = req.sessionUser();
			if (u == null) {
				return Reply.needLogin();
			}
			if (req.f("momstatus") != null) {
				u.momstatus = req.f("momstatus");
			}
			if (req.f("babygender") != null) {
				u.babygender = req.f("babygender");
			}
			if (req.f("babybirthday") != null) {
				u.babybirthday = req.f("babybirthday");
			}
			if (req.f("duedate") != null) {
				u.duedate = req.f("duedate");
			}
			return Reply.json(Json.data(Json.obj("result", "1")));
		});

		r.post("/misc.php", "mod=about&do=feedback&action=submit", req -> {
			Store.get().feedback.add(Json.obj(
					"uid", req.viewer(),
					"content", req.p("content", ""),
					"contact", req.p("contact", ""),
					"dateline", Store.now()));
			return Reply.json(Json.obj("success", 1));
		});

		r.get("/api/appxq/myprompt.php", "op=get", req -> {
			User u = req.sessionUser();
			if (u == null) {
				return Reply.needLogin();
			}
			int count = 0;
			for (Notice n : Store.get().notices) {
				if (n.uid == u.uid && n.isnew) {
					count++;
				}
			}
			return Reply.json(Json.data(Json.obj("count", count)));
		});

		r.get("/androidAPK/momditu/momditu.apk", "", req -> Reply.bytes(apk(Store.get().version),
				"application/vnd.android.package-archive"));
	}

	/** A package of the given version: a zip holding a manifest and the version number. */
	static byte[] apk(int version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write("Manifest-Version: 1.0\r\nCreated-By: backend\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("assets/version.txt"));
			zip.write(String.valueOf(version).getBytes(StandardCharsets.US_ASCII));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}
}
