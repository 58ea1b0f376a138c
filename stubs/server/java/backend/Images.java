package backend;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Images: avatars at the paths CommonUtil.getImageUrl builds,
 * /ucenter/data/avatar/AAA/BB/CC/DD_avatar_{small|middle|big}.jpg (the uid zero-padded to 9 digits;
 * the default avatar for a user without one), and every other image by its relative path: seed
 * placeholders, uploads ({@link Store#putImage}), "X.thumb.jpg" thumbnails of X and the smileys.
 */
public final class Images implements Endpoints {
	private static final Pattern AVATAR = Pattern.compile("/ucenter/data/avatar/(\\d{3})/(\\d{2})/(\\d{2})/(\\d{2})_avatar_\\w+\\.jpg");

	public void register(Router r) {
		r.prefix("/ucenter/data/avatar/", req -> {
			Matcher m = AVATAR.matcher(req.path);
			if (!m.matches()) {
				return Reply.notFound();
			}
			int uid = Integer.parseInt(m.group(1) + m.group(2) + m.group(3) + m.group(4));
			return image(Store.get().avatar(uid));
		});
		r.prefix("/", req -> {
			byte[] b = Store.get().image(req.path);
			return b == null ? Reply.notFound() : image(b);
		});
	}

	/** An image answer, typed by its first bytes (uploads are JPEG, placeholders PNG). */
	static Reply image(byte[] b) {
		boolean jpeg = b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
		return Reply.bytes(b, jpeg ? "image/jpeg" : "image/png");
	}
}
