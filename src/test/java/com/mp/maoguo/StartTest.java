/*
 * Checks the launch path and the shell under Robolectric. `launch` starts the splash
 * `MainActivity` from a launcher intent, advances the main looper 2 s and returns the intent the
 * splash started. The first test reuses it for a first and a later launch in the same test.
 * `started` reads the next activity a given activity started, and `createFromPopup` chains it
 * after the shell's centre popup. The last test writes a "uid" into the "userinfo" preferences
 * between calls, which turns the login screen into the create screens.
 */
package com.mp.maoguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.mp.life.CreateCardOneActivity;
import com.mp.life.CreateShopActivity;
import com.mp.life.IndexExploreActivity;
import com.mp.life.IndexLeftActivity;
import com.mp.life.IndexMainActivity;
import com.mp.maoguo.creategl.ExampleActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the app as the launcher does and lets the 2 s splash pass; returns what it opened. */
	static Intent launch() {
		// The explicit class name plus MAIN and LAUNCHER gives `MainActivity` the same intent a
		// home-screen tap would.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		MainActivity splash = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Nothing may start while the splash is up; the next screen is posted with a delay rather
		// than started in `setup()`.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		// Runs every main-looper task due within the next two seconds, including the delayed start
		// of the next screen.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		// `getNextStartedActivity` takes the intent off the shadow's queue, so a second call would
		// not see it again.
		return shadowOf(splash).getNextStartedActivity();
	}

	/**
	 * Each call consumes one started intent of that activity, so two calls read two different
	 * starts in order.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theFirstLaunchShowsTheIntroAndLaterLaunchesGoStraightToTheShell() {
		// In a fresh test environment the first launch goes to the intro, `WelcomeFirst`.
		Intent first = launch();
		assertEquals(WelcomeFirst.class.getName(), first.getComponent().getClassName());

		WelcomeFirst intro = Robolectric.buildActivity(WelcomeFirst.class, first).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.vp);
		// The intro has three pages; moving to the last one and idling lets the page change run
		// before its button is clicked.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		intro.findViewById(R.id.id_welcome).performClick();
		assertEquals(IndexActivity.class.getName(), started(intro));
		assertTrue(intro.isFinishing());

		// A second intro built from the same intent checks that the close button also leads to the
		// shell.
		WelcomeFirst closed = Robolectric.buildActivity(WelcomeFirst.class, first).setup().get();
		closed.findViewById(R.id.welcome_close).performClick();
		assertEquals(IndexActivity.class.getName(), started(closed));

		// After the steps above, a later launch in the same test skips the intro and opens
		// `IndexActivity` directly.
		assertEquals(IndexActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void theShellHasFiveTabsAndAsksForALoginOnTheLastOne() {
		IndexActivity shell = Robolectric.buildActivity(IndexActivity.class).setup().get();
		TabHost tabs = shell.getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		// The centre tab has an empty title; it is the create button, not a screen.
		String[] titles = { "精选", "发现", "", "探索", "我的" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tv_title)).getText());
		}
		// Tab 0's content runs as a child activity, read back through the `LocalActivityManager`.
		assertTrue(shell.getLocalActivityManager().getCurrentActivity() instanceof IndexMainActivity);

		tabs.setCurrentTab(1);
		assertTrue(shell.getLocalActivityManager().getCurrentActivity() instanceof IndexLeftActivity);
		tabs.setCurrentTab(3);
		assertTrue(shell.getLocalActivityManager().getCurrentActivity() instanceof IndexExploreActivity);

		tabs.setCurrentTab(4);
		// The "我的" tab starts `LoginActivity` instead of showing itself, and the tab stays on 3,
		// the one shown before.
		assertEquals(LoginActivity.class.getName(), started(shell));
		assertEquals(3, tabs.getCurrentTab());

		// The first back press only shows the exit hint; a second one finishes the shell.
		shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(shell.isFinishing());
		shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shell.isFinishing());
	}

	/**
	 * Builds a fresh shell each call, so every entry is tried from the same starting state.
	 */
	private static String createFromPopup(int entry) {
		IndexActivity shell = Robolectric.buildActivity(IndexActivity.class).setup().get();
		shell.findViewById(R.id.index_bottom_center).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(entry).performClick();
		// Choosing an entry must dismiss the popup before the next screen starts.
		assertFalse(popup.isShowing());
		return started(shell);
	}

	@Test
	public void theCentreButtonOpensTheCreateScreensOnlyAfterALogin() {
		// Without a stored "uid" the card and guide entries both lead to the login screen.
		assertEquals(LoginActivity.class.getName(), createFromPopup(R.id.create_card));
		assertEquals(LoginActivity.class.getName(), createFromPopup(R.id.create_gonglue));

		// `commit()` writes synchronously, so the next shell already finds "uid" set to "1" and
		// opens the create screens.
		RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.putString("uid", "1").commit();
		assertEquals(CreateCardOneActivity.class.getName(), createFromPopup(R.id.create_card));
		assertEquals(CreateShopActivity.class.getName(), createFromPopup(R.id.create_shop));
		assertEquals(ExampleActivity.class.getName(), createFromPopup(R.id.create_gonglue));
	}
}
