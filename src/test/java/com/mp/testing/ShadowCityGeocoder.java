package com.mp.testing;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of Geocoder (register with @Config(shadows = ShadowCityGeocoder.class)): every
 * position lies in the province and city set here, for every Geocoder instance (Robolectric's own
 * shadow answers only the instance it was told about).
 */
@Implements(Geocoder.class)
public class ShadowCityGeocoder {
	public static String province = "";
	public static String city = "";

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		Address a = new Address(Locale.CHINA);
		a.setLatitude(latitude);
		a.setLongitude(longitude);
		a.setAdminArea(province);
		a.setLocality(city);
		return Collections.singletonList(a);
	}
}
