// Stand-in for the AMap map SDK's BitmapDescriptor: a marker icon, either a drawable resource or
// the default marker in a hue. The MapView turns it into a picture with its own resources.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
	private final int resourceId;
	private final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}

	/** The drawable resource of the icon, or 0 for the default marker. */
	public int getResourceId() {
		return resourceId;
	}

	/** The hue (0-360) of the default marker. */
	public float getHue() {
		return hue;
	}
}
