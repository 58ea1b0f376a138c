/*
 * Stands in for LocalActivityManager so tab content activities can run under Robolectric.
 * startActivity builds each id's activity once, makes the manager's parent activity its parent,
 * drives it through create, start, postCreate and resume, and caches its controller by id.
 * Switching to another id pauses the current activity and resumes a cached one, while asking again
 * for the current id only hands back its window. The getters read the same map and currentId, so
 * they give null before the first startActivity or for an id never started.
 */
package com.mp.testing;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The real LocalActivityManager can't start an activity inside Robolectric on SDK 35: this one builds each
 * tab's activity with Robolectric, as a child of the group, and hands its window to the TabHost.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManagerReal {
	@RealObject
	private LocalActivityManager realObject;
	/**
	 * One controller per tab id; entries are never removed, so a tab's activity is built only on
	 * its first start.
	 */
	private final Map<String, ActivityController<? extends Activity>> controllers = new HashMap<>();
	/**
	 * Null until the first startActivity; afterwards always a key of controllers.
	 */
	private String currentId;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		// Only a switch to a different id pauses the running tab; asking for the same id again
		// leaves it resumed.
		if (currentId != null && !currentId.equals(id)) {
			controllers.get(currentId).pause();
		}
		ActivityController<? extends Activity> controller = controllers.get(id);
		if (controller == null) {
			// The activity class is loaded by the component's class name, so the intent must name
			// an explicit component.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			controller = Robolectric.buildActivity(type, intent);
			// Copies the manager's own mParent into the child, so the child reports the group
			// activity as its parent.
			Activity parent = ReflectionHelpers.getField(realObject, "mParent");
			ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", parent);
			controllers.put(id, controller);
			controller.create().start().postCreate(null).resume();
		} else if (!id.equals(currentId)) {
			controller.resume();
		}
		currentId = id;
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : controllers.get(currentId).get();
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = controllers.get(id);
		return controller == null ? null : controller.get();
	}
}
