// Stand-in for the AMap location SDK's AMapLocation: a location fix with the names of the place
// it lies in, as Android's Geocoder gave them ("" where it gave none). Its extras hold the
// address under "desc".
package com.amap.api.location;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {
	private final String province;
	private final String city;
	private final String district;

	/** address is the Geocoder's answer for the fix, or null when it had none. */
	AMapLocation(Location location, Address address) {
		super(location);
		province = address != null ? text(address.getAdminArea()) : "";
		city = address != null ? text(address.getLocality()) : "";
		district = address != null ? text(address.getSubLocality()) : "";
		if (address != null && address.getMaxAddressLineIndex() >= 0) {
			if (getExtras() == null) {
				setExtras(new Bundle());
			}
			getExtras().putString("desc", address.getAddressLine(0));
		}
	}

	private static String text(String s) {
		return s != null ? s : "";
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
