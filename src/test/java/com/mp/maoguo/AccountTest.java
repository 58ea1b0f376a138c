package com.mp.maoguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.mp.testing.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final SharedPreferences userinfo = RuntimeEnvironment.getApplication()
			.getSharedPreferences("userinfo", Context.MODE_PRIVATE);

	@Before
	public void backend() {
		Backend.start();
	}

	@Test
	public void logInWithNameAndPassword() {
		LoginActivity wrong = Backend.login("小雨妈妈", "000000");
		assertEquals("用户名或密码错误！", ShadowToast.getTextOfLatestToast());
		assertFalse(wrong.isFinishing());
		assertEquals("", userinfo.getString("uid", ""));

		LoginActivity right = Backend.login("小雨妈妈", "123456");
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(right.isFinishing());
		assertEquals("1", userinfo.getString("uid", ""));
		assertEquals("小雨妈妈", userinfo.getString("username", ""));
	}

	@Test
	public void registerANewAccount() {
		LoginActivity login = Backend.open(LoginActivity.class, null);
		login.findViewById(R.id.register2).performClick();
		Backend.settle();
		Intent form = shadowOf(login).getNextStartedActivity();
		RegisterActivity register = Backend.open(RegisterActivity.class, form);

		fill(register, "乐乐爸爸", "secret1", "secret1", "new@example.com");
		assertEquals("该用户名已被注册", ShadowToast.getTextOfLatestToast());

		fill(register, "新妈妈", "secret1", "secret1", "new@example.com");
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals("新妈妈", userinfo.getString("username", ""));
		synchronized (Store.LOCK) {
			assertTrue(Store.get().userByName("新妈妈") != null);
		}
	}

	private static void fill(RegisterActivity register, String name, String pass, String pass2, String email) {
		((EditText) register.findViewById(R.id.rname_activity)).setText(name);
		((EditText) register.findViewById(R.id.rpass_activity)).setText(pass);
		((EditText) register.findViewById(R.id.rpass2_activity)).setText(pass2);
		((EditText) register.findViewById(R.id.remail_activity)).setText(email);
		register.findViewById(R.id.do_register_activity).performClick();
		Backend.settle();
	}
}
