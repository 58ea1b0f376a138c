// Stand-in for the AMap location SDK's AMapLocationListener: an Android LocationListener that
// also receives the fixes of a LocationManagerProxy, with their place names.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
