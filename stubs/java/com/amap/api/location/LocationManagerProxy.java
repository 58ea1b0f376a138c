// Stand-in for the AMap location SDK's LocationManagerProxy. It asks Android's LocationManager
// for fixes ("lbs", the SDK's network positioning, is Android's network provider) and hands each
// to the listener on the main looper as an AMapLocation named through Android's Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerProxy {
	private final Context context;
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, LocationListener> requests = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Hands the provider's last known fix to the listener, when there is one, and then every new
	 * fix, at most every minTime ms and minDistance metres, until removeUpdates or destroy.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		String androidProvider = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		final LocationListener relay = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				deliver(listener, this, location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}
		};
		requests.put(listener, relay);
		final Location last = locationManager.getLastKnownLocation(androidProvider);
		if (last != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliver(listener, relay, last);
				}
			});
		}
		locationManager.requestLocationUpdates(androidProvider, minTime, minDistance, relay,
				Looper.getMainLooper());
	}

	// Runs on the main looper; a fix for a request removed in the meantime is dropped.
	private void deliver(AMapLocationListener listener, LocationListener request, Location location) {
		if (requests.get(listener) == request) {
			listener.onLocationChanged(new AMapLocation(location, address(location)));
		}
	}

	private Address address(Location location) {
		try {
			List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				return addresses.get(0);
			}
		} catch (IOException e) {
			// No geocoder service or no network: the fix goes on without place names.
		}
		return null;
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener relay = requests.remove(listener);
		if (relay != null) {
			locationManager.removeUpdates(relay);
		}
	}

	/** Ends every request of this proxy. */
	public void destroy() {
		for (LocationListener relay : requests.values()) {
			locationManager.removeUpdates(relay);
		}
		requests.clear();
	}
}
