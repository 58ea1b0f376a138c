/*
 * Shows a map centred on the user plus a list of nearby locations for the current city, so the
 * user can pick a location for a new card. onCreate connects the MapView and the listeners, then
 * starts GetAddressData if a network is available. GetAddressData fills mapList and formhash in
 * the background, and its onPostExecute binds the list, enables the search box tap and draws one
 * marker per location. Picking a row opens CreateCardTwoActivity with that location's tid and
 * subject and closes this screen. A non-empty search sends the text and formhash to
 * CreateCardSearchActivity. The MapView is given each lifecycle call of the activity.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.mp.maoguo.R;
import com.mp.map.AMapUtil;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as marker, info-window, load and info-window-adapter listener; apart from onMapLoaded
 * the callbacks return defaults, so the map keeps its built-in marker and info-window handling.
 */
public class CreateCardOneActivity extends Activity implements
		AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener,
		AMap.InfoWindowAdapter {
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * Filled only by GetAddressData, then shared by the list adapter and addMarkersToMap; each
	 * entry holds tid, subject, city, address, mapapimark and distance.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private MapView create_card_one_map;
	private RelativeLayout create_card_one_search;
	private ListView create_card_one_listview;
	private EditText create_card_one_search_edit;
	private Button create_card_one_back;
	/**
	 * Comes from the location response and is forwarded to the search screen.
	 */
	private String formhash = "";
	private String nextpage = "";
	private MyApplication myApplication;
	private AMap aMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_card_one);
		myApplication = (MyApplication)getApplication();
		// 地图
		create_card_one_map = (MapView) findViewById(R.id.create_card_one_map);
		// The MapView needs its saved state before getMap is called in init.
		create_card_one_map.onCreate(savedInstanceState);
		
		// Views and listeners are wired first, then the map, and only then the network load, since
		// its result uses both.
		initAttr();
		init();
		if (commonUtil.isNetworkAvailable()) {
			new GetAddressData().execute();
		}
	}

	private void initAttr() {
		create_card_one_back = (Button) findViewById(R.id.create_card_one_back);
		create_card_one_search = (RelativeLayout) findViewById(R.id.create_card_one_search);
		create_card_one_listview = (ListView) findViewById(R.id.create_card_one_listview);
		create_card_one_search_edit = (EditText) findViewById(R.id.create_card_one_search_edit);
		// Searching is started by the keyboard's search action, handled in EditGoSearch.
		create_card_one_search_edit.setOnEditorActionListener(new EditGoSearch());
		
		create_card_one_search_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				create_card_one_search_edit.setCursorVisible(true);
			}
		});
		// 返回
		create_card_one_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void init() {
		// The null check makes sure the listeners are registered only once.
		if (aMap == null) {
			aMap = create_card_one_map.getMap();
			setUpMap();
		}
	}

	private void setUpMap() {
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
	}
	
	/**
	 * Puts a blue default marker (hue 240) at the user's position, mysmall as latitude and mybig
	 * as longitude, then one marker per loaded location.
	 */
	private void addMarkersToMap() {
		// 添加标记
		aMap.addMarker(new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.position(new LatLng(MyApplication.mysmall, MyApplication.mybig))
				.title("我的位置")
				.icon(BitmapDescriptorFactory
						.defaultMarker(240.0f)));
		for (int i = 0; i < mapList.size(); i++) {
			String markstring = mapList.get(i).get("mapapimark").toString();
			// Empty, "null" or "0" values become "0,0", so such a location is placed at 0,0
			// instead of failing to parse.
			if (markstring.equals("") || markstring == null
					|| markstring.equals("null") || markstring.equals("0")) {
				markstring = "0,0";
			}
			// 格式为 "经度,纬度"
			String[] markpoint = markstring.split(",");
			double latitude = Double.parseDouble(markpoint[1]);
			double longitude = Double.parseDouble(markpoint[0]);
			LatLng ll = new LatLng(latitude, longitude);
			
			String markertitle = mapList.get(i).get("subject").toString();
			String markersnippet = mapList.get(i).get("address").toString();
			aMap.addMarker(new MarkerOptions()
					.anchor(0.5f, 0.5f).position(ll).title(markertitle)
					.snippet(markersnippet).icon(BitmapDescriptorFactory.fromResource(R.drawable.otherposition)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume, onPause, onSaveInstanceState and onDestroy are each passed on to the MapView,
		// which needs them to manage its own rendering state.
		create_card_one_map.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		create_card_one_map.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		create_card_one_map.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		create_card_one_map.onDestroy();
	}

	@Override
	public void onMapLoaded() {
		// Once tiles are loaded the camera moves to the user's position at zoom level 15.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					AMapUtil.convertToLatLng(new LatLonPoint(MyApplication.mysmall, MyApplication.mybig)), 15));
	}
	
	class Adapter extends BaseAdapter {
		private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		private LayoutInflater mInflater;

		/**
		 * Keeps the given list by reference, so it shows mapList exactly as GetAddressData left
		 * it.
		 */
		public Adapter(Context context, List<Map<String, Object>> mlist) {
			this.mList = mlist;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.create_one_card_item, null);
				holder.create_one_card_title = (TextView) convertView.findViewById(R.id.create_one_card_title);
				holder.create_one_card_address = (TextView) convertView.findViewById(R.id.create_one_card_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.create_one_card_title.setText(mList.get(position).get("subject").toString());
			holder.create_one_card_address.setText(mList.get(position).get("address").toString());
			
			// 条目点击事件
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Finishing here removes this screen from the back stack, so Back from the
					// next step skips the picker.
					Intent intent = new Intent(CreateCardOneActivity.this, CreateCardTwoActivity.class);
					intent.putExtra("tid", mList.get(position).get("tid").toString());
					intent.putExtra("title", mList.get(position).get("subject").toString());
					startActivity(intent);
					CreateCardOneActivity.this.finish();
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			public TextView create_one_card_title;
			public TextView create_one_card_address;
		}
	}

	class GetAddressData extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... location) {
			List<NameValuePair> getAddress = new ArrayList<NameValuePair>();
			// Asks for locations in the current city ordered by distance from the user's
			// coordinates; the GET sends no extra parameters.
			String url = "http://community.example/forum.php?mod=alllocations"
					+ "&cityid=" + myApplication.getCityid() + "&order=near" + "&longitude="
					+ MyApplication.mybig + "&latitude=" + MyApplication.mysmall + "&vicinity=1&androidflag=1";
			JSONObject result = jp.makeHttpRequest(url, "GET", getAddress);
			// On a JSONException the task returns "error", and entries parsed before the failure
			// stay in mapList; success returns null.
			try {
				JSONObject data = result.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				JSONArray array = data.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", obj.get("tid"));
					map.put("subject", obj.get("subject"));
					map.put("city", obj.get("city"));
					map.put("address", obj.get("address"));
					map.put("mapapimark", obj.get("mapapimark"));
					map.put("distance", obj.get("distance"));
					mapList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return "error";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// After an error the toast is shown, but the list and markers are still built from
			// whatever was loaded.
			if ("error".equals(s)) {
				Toast.makeText(CreateCardOneActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
			}
			Adapter adapter = new Adapter(CreateCardOneActivity.this, mapList);
			create_card_one_listview.setAdapter(adapter);
			// 搜索事件
			create_card_one_search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					create_card_one_search_edit.setCursorVisible(true);
					create_card_one_search_edit.setFocusable(true);
					CommonUtil.showSoftKeyBoard(create_card_one_search_edit);
				}
			});
			
			addMarkersToMap();
		}
	}

	@Override
	public void onInfoWindowClick(Marker arg0) {
		
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		return false;
	}

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		return null;
	}
	
	class EditGoSearch implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the search action is handled; text that is blank after trimming gets a prompt,
			// otherwise the untrimmed text is sent and the field is cleared. Returning true
			// consumes every editor action.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if (create_card_one_search_edit.getText().toString().trim().equals("")) {
					Toast.makeText(CreateCardOneActivity.this, "请输入内容进行搜索",Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(CreateCardOneActivity.this, CreateCardSearchActivity.class);
					intent.putExtra("formhash", formhash);
					intent.putExtra("searchText", create_card_one_search_edit.getText().toString());
					startActivity(intent);
					create_card_one_search_edit.setText("");
					create_card_one_search_edit.setCursorVisible(false);
				}
			}
			return true;
		}
	}

}
