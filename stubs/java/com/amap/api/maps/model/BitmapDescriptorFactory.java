// Stand-in for the AMap map SDK's BitmapDescriptorFactory: makes marker icons.
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
	/** Hue of the default marker when none is given. */
	public static final float HUE_RED = 0.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0, hue);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, HUE_RED);
	}
}
