package com.mp.testing;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run under Robolectric, so tabs whose content is an Intent start their activity. */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
}
