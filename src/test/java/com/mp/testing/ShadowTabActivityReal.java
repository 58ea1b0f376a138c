package com.mp.testing;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Lets the real TabActivity run under Robolectric. */
@Implements(TabActivity.class)
public class ShadowTabActivityReal extends ShadowActivityGroupReal {
}
