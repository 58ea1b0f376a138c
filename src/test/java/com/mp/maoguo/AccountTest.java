/*
 * Covers login through the login screen and through the login dialog, registration through a
 * screen and through a dialog, and the screens that set the mother's status, the baby's birthday
 * and the due date. Each test works the views, lets `Backend.settle` run, and then checks toasts,
 * whether the screen is finishing, the intent it started, the "userinfo" preferences and the
 * server-side user of the session. `sessionUser` ties the app to the server: it reads cookie.txt
 * from the app's files, takes out the session cookie's value with a regular expression, and looks
 * it up in the `Store` while holding `Store.LOCK`. Tests that need a logged-in user call
 * `Backend.login` first.
 */
package com.mp.maoguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mp.life.IndexLifeComment;
import com.mp.life.IndexMainActivity;
import com.mp.testing.Backend;
import com.mp.utils.LoginUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The app's own "userinfo" preferences; an empty uid (the default here) means no login has
	 * been saved.
	 */
	private final SharedPreferences userinfo = RuntimeEnvironment.getApplication()
			.getSharedPreferences("userinfo", Context.MODE_PRIVATE);

	@Before
	public void backend() {
		Backend.start();
	}

	@Test
	public void logInWithNameAndPassword() {
		// A password of a single space gets the empty-field toast, so whitespace alone counts as
		// empty.
		Backend.login("小雨妈妈", " ");
		assertEquals("用户名和密码都不能为空", ShadowToast.getTextOfLatestToast());

		// A wrong password keeps the login screen open and saves no uid.
		LoginActivity wrong = Backend.login("小雨妈妈", "000000");
		assertEquals("用户名或密码错误！", ShadowToast.getTextOfLatestToast());
		assertFalse(wrong.isFinishing());
		assertEquals("", userinfo.getString("uid", ""));

		// The right password closes the screen and saves uid "1" and the name, and the server's
		// session now belongs to the same user.
		LoginActivity right = Backend.login("小雨妈妈", "123456");
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(right.isFinishing());
		assertEquals("1", userinfo.getString("uid", ""));
		assertEquals("小雨妈妈", userinfo.getString("username", ""));
		assertEquals("小雨妈妈", sessionUser().username);
	}

	@Test
	public void theLoginDialogGoesOnToTheScreenItsCallerNames() {
		// As MainEventDetailAdapter does when a reply is tapped without a login.
		Activity host = Backend.open(AboutUsActivity.class, null);
		// The third argument is the screen checked below as the one started once the dialog login
		// succeeds.
		new LoginUtil(host, host, IndexLifeComment.class).showLogin();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Button ok = (Button) dialog.findViewById(R.id.register);
		assertEquals("登录", ok.getText());
		// 0xffffffff is fully opaque white in ARGB.
		assertEquals(0xffffffff, ok.getCurrentTextColor());

		// An empty password gets this dialog's own toast wording, which differs from the login
		// screen's.
		loginInDialog(dialog, "小雨妈妈", "");
		assertEquals("用户名或密码不能为空!", ShadowToast.getTextOfLatestToast());
		loginInDialog(dialog, "小雨妈妈", "000000");
		assertEquals("用户名或密码错误！", ShadowToast.getTextOfLatestToast());
		// No failed attempt starts the follow-on screen.
		assertNull(shadowOf(host).getNextStartedActivity());

		loginInDialog(dialog, "小雨妈妈", "123456");
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		// `Backend.opened` confirms that the login request reached the server.
		assertTrue(Backend.opened("https://app-server.example/member.php?mod=logging&androidflag=1&action=login&loginsubmit=yes"));
		assertFalse(dialog.isShowing());
		// The started intent carries the new uid and name as string extras.
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(IndexLifeComment.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("uid"));
		assertEquals("小雨妈妈", next.getStringExtra("username"));
		assertEquals("1", userinfo.getString("uid", ""));
		assertEquals("小雨妈妈", sessionUser().username);
	}

	/**
	 * The button with id `register` is the dialog's login button, as its label checked above
	 * shows.
	 */
	private static void loginInDialog(AlertDialog dialog, String name, String pass) {
		((EditText) dialog.findViewById(R.id.uname)).setText(name);
		((EditText) dialog.findViewById(R.id.upass)).setText(pass);
		dialog.findViewById(R.id.register).performClick();
		Backend.settle();
	}

	@Test
	public void registerANewAccount() {
		// The register button on the login screen only starts an intent; that intent is then used
		// to open the registration screen.
		LoginActivity login = Backend.open(LoginActivity.class, null);
		login.findViewById(R.id.register2).performClick();
		Backend.settle();
		Intent form = shadowOf(login).getNextStartedActivity();
		RegisterActivity register = Backend.open(RegisterActivity.class, form);

		// Each rejection leaves the screen open, and the checks come in this order: an all-digit
		// name, mismatched passwords, a name already taken, an email already taken.
		fill(register, "12345", "secret1", "secret1", "new@example.com");
		assertEquals("用户名不能为纯数字组合！", ShadowToast.getTextOfLatestToast());
		fill(register, "新妈妈", "secret1", "secret2", "new@example.com");
		assertEquals("密码与确认密码不相同！", ShadowToast.getTextOfLatestToast());
		fill(register, "乐乐爸爸", "secret1", "secret1", "new@example.com");
		assertEquals("该用户名已被注册", ShadowToast.getTextOfLatestToast());
		fill(register, "新妈妈", "secret1", "secret1", "lele@example.com");
		assertEquals("该 Email 地址已被注册", ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());

		// Success closes the screen and saves the name, and the server's session user has the uid
		// that the preferences hold as a string.
		fill(register, "新妈妈", "secret1", "secret1", "new@example.com");
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.opened("https://community.example/member.php?mod=register"));
		assertEquals("新妈妈", userinfo.getString("username", ""));
		assertTrue(register.isFinishing());
		assertEquals("新妈妈", sessionUser().username);
		assertEquals(userinfo.getString("uid", ""), String.valueOf(sessionUser().uid));
	}

	@Test
	public void registerThroughTheLoginDialog() {
		Activity host = Backend.open(AboutUsActivity.class, null);
		new LoginUtil(host, host, IndexLifeComment.class).showLogin();
		// The `dologin` view in the login dialog replaces it with the registration dialog, which
		// then becomes the latest alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dologin).performClick();
		Backend.settle();
		AlertDialog register = ShadowAlertDialog.getLatestAlertDialog();

		fillDialog(register, "新妈妈", "secret1", "secret1", "new@example.com");
		// Without a life stage the form is rejected before its other fields are checked.
		assertEquals("请选择人生阶段！", ShadowToast.getTextOfLatestToast());
		register.findViewById(R.id.jieduan).performClick();
		AlertDialog stages = ShadowAlertDialog.getLatestAlertDialog();
		// Item 4 of the stage list only counts once the positive button confirms it; the field
		// then shows that stage's label.
		shadowOf(stages).clickOnItem(4);
		stages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.settle();
		assertEquals("准爸准妈", ((TextView) register.findViewById(R.id.jieduan)).getText().toString());

		// A two-character name breaks the length rule, while the three-character name used later
		// passes it.
		fillDialog(register, "新妈", "secret1", "secret1", "new@example.com");
		assertEquals("用户名只能在3-15个字符之间！", ShadowToast.getTextOfLatestToast());
		fillDialog(register, "小雨妈妈", "secret1", "secret1", "new@example.com");
		assertEquals("该用户名已被注册", ShadowToast.getTextOfLatestToast());
		fillDialog(register, "新妈妈", "secret1", "secret1", "xiaoyu@example.com");
		assertEquals("该 Email 地址已被注册", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host).getNextStartedActivity());

		// Success closes the dialog, starts the screen named to `LoginUtil`, and stores the chosen
		// stage in the user's `field1`.
		fillDialog(register, "新妈妈", "secret1", "secret1", "new@example.com");
		assertFalse(register.isShowing());
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(IndexLifeComment.class.getName(), next.getComponent().getClassName());
		assertEquals("新妈妈", next.getStringExtra("username"));
		assertEquals("新妈妈", userinfo.getString("username", ""));
		assertEquals("新妈妈", sessionUser().username);
		assertEquals("准爸准妈", sessionUser().field1);
		assertTrue(Backend.opened("https://forum.example/member.php?mod=register"));
	}

	private static void fillDialog(AlertDialog register, String name, String pass, String pass2, String email) {
		((EditText) register.findViewById(R.id.rname)).setText(name);
		((EditText) register.findViewById(R.id.rpass)).setText(pass);
		((EditText) register.findViewById(R.id.rpass2)).setText(pass2);
		((EditText) register.findViewById(R.id.remail)).setText(email);
		register.findViewById(R.id.do_register).performClick();
		Backend.settle();
	}

	/** Taps a date field and sets the date (month from 0) in the picker it opens. */
	private static void pickDate(View field, int year, int month, int day) {
		field.performClick();
		// The date field's click shows a `DatePickerDialog`, which becomes the latest dialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// For example, (2014, 2, 7) is shown as March 7 and saved as "20140307".
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Backend.settle();
	}

	@Test
	public void setTheMothersStatusAndTheBabysBirthday() {
		Backend.login("糖糖", "abc123");
		// As SettingActivity opens it, with the status the server gave.
		RegisterMoreMessage status = Backend.open(RegisterMoreMessage.class,
				new Intent().putExtra("state", "3"));
		TextView next = (TextView) status.findViewById(R.id.register_more_next);
		assertEquals("完成", next.getText().toString());
		// Choosing the has-a-baby option turns the button into next; tapping it saves momstatus
		// "1", closes the screen and starts the baby-details screen.
		status.findViewById(R.id.layout_wyxbb).performClick();
		assertEquals("下一步", next.getText().toString());
		next.performClick();
		Backend.settle();
		assertEquals("1", sessionUser().momstatus);
		assertTrue(status.isFinishing());
		Intent baby = shadowOf(status).getNextStartedActivity();
		assertEquals(RegisterBabyMessage.class.getName(), baby.getComponent().getClassName());

		RegisterBabyMessage details = Backend.open(RegisterBabyMessage.class, baby);
		View submit = details.findViewById(R.id.baby_message_submit);
		// Submit checks the birthday first and the gender second, and each gets its own toast.
		submit.performClick();
		assertEquals("请选择宝贝生日", ShadowToast.getTextOfLatestToast());
		pickDate(details.findViewById(R.id.baby_message_birthday), 2014, 2, 7);
		assertEquals("2014年3月7日", ((TextView) details.findViewById(R.id.baby_message_birthday)).getText().toString());
		submit.performClick();
		assertEquals("请选择宝贝性别", ShadowToast.getTextOfLatestToast());
		details.findViewById(R.id.baby_message_gender).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.baby_gender_girl).performClick();
		assertEquals("女孩", ((TextView) details.findViewById(R.id.baby_message_gender)).getText().toString());
		submit.performClick();
		Backend.settle();
		assertEquals("设置成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(details.isFinishing());
		// A girl is saved as gender "2", and the birthday as yyyyMMdd.
		assertEquals("2", sessionUser().babygender);
		assertEquals("20140307", sessionUser().babybirthday);
		assertEquals("1", sessionUser().momstatus);

		// Shown back on the old me page, which reads the status from the server.
		SettingActivity me = Backend.open(SettingActivity.class, null);
		// The settings screen reads status "1" back from the server and shows its label.
		assertEquals("我有小宝宝", ((TextView) me.findViewById(R.id.set_my_state_text)).getText().toString());
	}

	@Test
	public void setTheDueDate() {
		Backend.login("糖糖", "abc123");
		RegisterMoreMessage status = Backend.open(RegisterMoreMessage.class, new Intent().putExtra("state", "3"));
		// The planning-a-baby choice saves momstatus "2" and leads to the due-date screen instead.
		status.findViewById(R.id.layout_wyjhy).performClick();
		status.findViewById(R.id.register_more_next).performClick();
		Backend.settle();
		Intent due = shadowOf(status).getNextStartedActivity();
		assertEquals(RegisterGetBabyDayActivity.class.getName(), due.getComponent().getClassName());

		RegisterGetBabyDayActivity date = Backend.open(RegisterGetBabyDayActivity.class, due);
		View submit = date.findViewById(R.id.register_get_baby_date_submit);
		submit.performClick();
		assertEquals("请选择预产期", ShadowToast.getTextOfLatestToast());
		// Month 0 is January, so the due date is saved as "20150120".
		pickDate(date.findViewById(R.id.register_get_baby_date_time), 2015, 0, 20);
		submit.performClick();
		Backend.settle();
		assertTrue(date.isFinishing());
		assertEquals("2", sessionUser().momstatus);
		assertEquals("20150120", sessionUser().duedate);
	}

	@Test
	public void theStatusScreenWithoutAStatusAsksForAChoiceAndThenOpensTheHomeFeed() {
		Backend.login("糖糖", "abc123");
		// Opened with no intent, no status is preselected, so next only shows a toast until one is
		// chosen.
		RegisterMoreMessage status = Backend.open(RegisterMoreMessage.class, null);
		View next = status.findViewById(R.id.register_more_next);
		next.performClick();
		assertEquals("请选择您现在的状态", ShadowToast.getTextOfLatestToast());
		status.findViewById(R.id.layout_wdzgz).performClick();
		next.performClick();
		Backend.settle();
		// This choice saves momstatus "4" and goes on to the home feed instead of a details
		// screen.
		assertEquals("4", sessionUser().momstatus);
		assertEquals(IndexMainActivity.class.getName(),
				shadowOf(status).getNextStartedActivity().getComponent().getClassName());
	}

	/** The server's user of the session that the app keeps in cookie.txt. */
	static Store.User sessionUser() {
		// With no cookie file this is "", so the lookup gets an empty session id.
		String cookie = readCookie();
		synchronized (Store.LOCK) {
			// The pattern keeps only what follows the cookie's name up to the next semicolon; for
			// example, "a=1; NAME=xyz; b=2" with NAME as the cookie name yields "xyz". If the name
			// is absent the pattern does not match, and the whole cookie string is looked up.
			return Store.get().sessionUser(cookie.replaceFirst("^.*\\b" + Store.SESSION_COOKIE + "=([^;]*).*$", "$1"));
		}
	}

	static String readCookie() {
		// No cookie file means no session yet, so "" is returned; other read errors are rethrown
		// unchecked.
		try (InputStream in = RuntimeEnvironment.getApplication().openFileInput("cookie.txt")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// The trim drops trailing whitespace, such as a final newline.
			return out.toString("UTF-8").trim();
		} catch (java.io.FileNotFoundException e) {
			return "";
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Uses the registration screen's own field ids, which differ from the dialog's ids in
	 * `fillDialog`.
	 */
	private static void fill(RegisterActivity register, String name, String pass, String pass2, String email) {
		((EditText) register.findViewById(R.id.rname_activity)).setText(name);
		((EditText) register.findViewById(R.id.rpass_activity)).setText(pass);
		((EditText) register.findViewById(R.id.rpass2_activity)).setText(pass2);
		((EditText) register.findViewById(R.id.remail_activity)).setText(email);
		register.findViewById(R.id.do_register_activity).performClick();
		Backend.settle();
	}
}
