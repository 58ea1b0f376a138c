/*
 * Shows two markers on an AMap: the user's position from MyApplication's static mysmall and mybig,
 * and a destination parsed from the "small" and "big" extras. The camera is centred between them
 * at zoom 13. The "juli" extra is only displayed as text. The activity's lifecycle callbacks are
 * forwarded to the MapView, as the map SDK requires.
 */
package com.mp.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.mp.maoguo.R;
import com.mp.utils.MyApplication;

/**
 * 从我的位置（MyApplication.mysmall/mybig）到目的地的路线：地图上标出起点和终点，显示距离。
 * extras：big 经度，small 纬度，juli 距离文字。
 */
public class RouteActivity extends Activity {
	private MapView mapView;
	private AMap aMap;
	private Button route_back;
	private TextView autotextview_roadsearch_start, autotextview_roadsearch_goals;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_activity);

		String big = getIntent().getStringExtra("big");
		String small = getIntent().getStringExtra("small");
		String juli = getIntent().getStringExtra("juli");

		route_back = (Button) findViewById(R.id.route_back);
		autotextview_roadsearch_start = (TextView) findViewById(R.id.autotextview_roadsearch_start);
		autotextview_roadsearch_goals = (TextView) findViewById(R.id.autotextview_roadsearch_goals);
		autotextview_roadsearch_start.setText("起点：我的位置");
		autotextview_roadsearch_goals.setText("终点：目的地  距离" + juli);
		route_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mapView = (MapView) findViewById(R.id.map);
		// Must receive the saved state before getMap is used.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();

		// Throws if an extra is missing or not numeric. "small" is used as latitude and "big" as
		// longitude, since LatLng takes latitude first.
		double endSmall = Double.parseDouble(small);
		double endBig = Double.parseDouble(big);
		LatLng start = new LatLng(MyApplication.mysmall, MyApplication.mybig);
		LatLng end = new LatLng(endSmall, endBig);
		// The anchor 0.5, 0.5 centres each icon on its point. The start marker uses the default
		// marker tinted to hue 240.
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(start).title("我的位置")
				.icon(BitmapDescriptorFactory.defaultMarker(240.0f)));
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(end).title("目的地").snippet(juli)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.otherposition)));
		// 以两点的中点为中心
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				(MyApplication.mysmall + endSmall) / 2, (MyApplication.mybig + endBig) / 2), 13));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarded so the map pauses and resumes with the activity.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
