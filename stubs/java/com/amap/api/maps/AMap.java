// Stand-in for the AMap map SDK's AMap: the map controller of a MapView. It keeps the markers,
// the camera and the listeners; the MapView draws the markers and reports taps to the listeners.
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		/** Returns true when it handled the tap; false lets the map open the marker's info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		/** The whole info window, or null to use getInfoContents inside the default frame. */
		View getInfoWindow(Marker marker);

		/** The contents of the default frame, or null for the default title and snippet. */
		View getInfoContents(Marker marker);
	}

	private final MapView mapView;
	final List<Marker> markers = new ArrayList<Marker>();
	LatLng target = new LatLng(0, 0);
	float zoom = 10;
	OnMapLoadedListener mapLoadedListener;
	OnMarkerClickListener markerClickListener;
	OnInfoWindowClickListener infoWindowClickListener;
	InfoWindowAdapter infoWindowAdapter;

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		mapView.invalidate();
		return marker;
	}

	/** Removes every marker and the open info window. */
	public void clear() {
		markers.clear();
		mapView.hideInfoWindow();
		mapView.invalidate();
	}

	/** Moves the camera at once (there is nothing to animate in this stand-in). */
	public void animateCamera(CameraUpdate update) {
		target = update.target;
		zoom = update.zoom;
		mapView.requestLayout();
		mapView.invalidate();
	}
}
