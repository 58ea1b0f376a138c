/*
 * Tests how pictures inside message HTML are fetched through the replacement backend and drawn
 * into the text, and how tapping an attached picture opens ImagePagerActivity at that picture.
 * NATIVE graphics mode makes the decoded bitmaps carry real widths, which widths() reads through
 * each URLDrawable's inner drawable. Backend.start runs before each test, so the store holds only
 * its seed data plus what the test adds.
 */
package com.mp.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.maoguo.MessageListActivity2;
import com.mp.maoguo.MyMessageActivity;
import com.mp.maoguo.R;
import com.mp.photoview.ImagePagerActivity;
import com.mp.testing.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Store;

/** Pictures inside a message's HTML: smileys and attached photos are fetched into the text, and a tap opens the pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlPicturesTest {
	/**
	 * Resets the store and installs the in-line AsyncTask executor before anything opens.
	 */
	@Before
	public void setUp() {
		Backend.start();
	}

	/**
	 * Without unwrapping, header rows would shift every index the test uses.
	 */
	private static Adapter rows(ListView list) {
		Adapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The pictures of a text, as the image getter left them: the fetched bitmap's width, or 0. */
	private static List<Integer> widths(TextView view) {
		List<Integer> l = new ArrayList<Integer>();
		Spanned text = (Spanned) view.getText();
		// Spans come back in text order, so the list lines up with the img tags.
		for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
			URLDrawable d = (URLDrawable) span.getDrawable();
			// 0 marks a picture whose fetch has not delivered a bitmap yet.
			l.add(d.drawable instanceof BitmapDrawable && ((BitmapDrawable) d.drawable).getBitmap() != null
					? ((BitmapDrawable) d.drawable).getBitmap().getWidth() : 0);
		}
		return l;
	}

	@Test
	public void aSmileyAndAPhotoInAPrivateMessageAreFetched() {
		// a message written on the web site, with a smiley and a photo of the forum
		synchronized (Store.LOCK) {
			// The store is changed under Store.LOCK because the backend answers requests from its
			// own threads.
			Store s = Store.get();
			Store.Pm p = new Store.Pm();
			// A private message from user 2 to user 1 in conversation 1, holding one smiley and
			// one forum photo.
			p.pmid = s.newPmid();
			p.plid = 1;
			p.authorid = 2;
			p.touid = 1;
			p.message = "看<img src=\"static/image/smiley/default/smile.gif\" border=\"0\" />这张<img src=\"data/attachment/forum/201405/10/card1.jpg\" />";
			p.dateline = Store.now();
			s.pms.add(p);
		}
		Backend.login("小雨妈妈", "123456");
		MyMessageActivity inbox = Backend.open(MyMessageActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyMessageActivity.class));
		ListView conversations = (ListView) inbox.findViewById(R.id.my_message_listview);
		// getView binds the row with the app's own click listener; the click records a started
		// intent, which Backend.open then runs.
		rows(conversations).getView(0, null, conversations).performClick();
		MessageListActivity2 talk = Backend.open(MessageListActivity2.class, shadowOf(inbox).getNextStartedActivity());
		ListView messages = (ListView) talk.findViewById(R.id.messageListView);
		// The last row of the conversation is the one checked.
		TextView say = (TextView) rows(messages).getView(rows(messages).getCount() - 1, null, messages).findViewById(R.id.yousay);
		// The fetches run once the row is bound; settling delivers their bitmaps into the
		// drawables.
		Backend.settle();
		// Html.fromHtml puts U+FFFC where each img tag stood, so only the surrounding text is left
		// readable.
		assertEquals("看\uFFFC这张\uFFFC", say.getText().toString());
		// the smiley at 50 px, the photo's thumbnail as the server has it
		assertEquals(Arrays.asList(50, 320), widths(say));
	}

	@Test
	public void aTapOnAnAttachedPictureOpensThePicturesAtIt() {
		// A bare Activity hosts the image getter and tag handler, with no app screen involved.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		TextView view = new TextView(screen);
		// Maps each aid to its attachment path; the getter and the tag handler share it to resolve
		// the attachment URLs in the HTML.
		List<Map<String, String>> aids = new ArrayList<Map<String, String>>();
		for (String[] a : new String[][] { { "1", "data/attachment/forum/201405/10/card1.jpg" },
				{ "2", "data/attachment/forum/201405/11/card2.jpg" } }) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("aid", a[0]);
			m.put("atta", a[1]);
			aids.add(m);
		}
		view.setText(Html.fromHtml("公园<img src=\"forum.php?mod=attachment&aid=1\" />湖边<img src=\"forum.php?mod=attachment&aid=2\" />",
				new URLImageGetter(screen, view, aids), new MTagHandler(screen, aids)));
		Backend.settle();
		// Both attachment URLs were resolved through aids and fetched as 320 px thumbnails.
		assertEquals(Arrays.asList(320, 320), widths(view));

		Spanned text = (Spanned) view.getText();
		ClickableSpan[] taps = text.getSpans(0, text.length(), ClickableSpan.class);
		// One tap span per picture.
		assertEquals(2, taps.length);
		// Tapping the second picture must open the pager at index 1.
		taps[1].onClick(view);
		Intent pictures = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pictures.getComponent().getClassName());
		assertEquals(1, pictures.getIntExtra("image_index", -1));
		// The pager gets every picture of the text in order, each as its attachment path with
		// .thumb.jpg appended, not just the one tapped.
		assertEquals(Arrays.asList("http://app-server.example/data/attachment/forum/201405/10/card1.jpg.thumb.jpg",
				"http://app-server.example/data/attachment/forum/201405/11/card2.jpg.thumb.jpg"),
				Arrays.asList(pictures.getStringArrayExtra("image_urls")));
		ImagePagerActivity pager = Backend.open(ImagePagerActivity.class, pictures);
		// The indicator shows index + 1 over the count: index 1 of 2 pictures gives 2/2.
		assertEquals("2/2", ((TextView) pager.findViewById(R.id.indicator)).getText().toString());
	}
}
