package com.mp.testing;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabHost.TabSpec run under Robolectric. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecReal {
}
