/*
 * Lets the user pick a place from nearby locations, shown both as a list and as map markers. On
 * create, if the network is up, GetAddressData loads locations for the current city into mapList;
 * onPostExecute then fills the list, adds markers and enables the search area. Tapping a row
 * returns that place's tid, title, address, mapapimark and special with result code 789 and
 * finishes. A search launches CreateGlAddressSearch with request 789, and onActivityResult relays
 * its place back in the same form. The "from" extra picks GonglueEditActivity or ExampleActivity
 * as the class of the returned intent.
 */
package com.mp.maoguo.creategl;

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

public class CreateGlAddress extends Activity implements AMap.OnMarkerClickListener,
AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener, AMap.InfoWindowAdapter{
	private MapView create_card_one_map;
	private AMap aMap;
	private Button create_card_one_back;
	private ListView create_card_one_listview;
	private EditText create_card_one_search_edit;
	private RelativeLayout create_card_one_search;
	private CommonUtil commonUtil=new CommonUtil(this);
	private JSONParser jp=new JSONParser(this);
	/**
	 * Rows with keys tid, subject, city, address, mapapimark, distance and special; filled on the
	 * background thread, then read by Adapter and addMarkersToMap after onPostExecute.
	 */
	private List<Map<String,Object>> mapList=new ArrayList<Map<String,Object>>();
	/**
	 * Taken from the last successful load and passed on to the search screen; stays empty until
	 * then.
	 */
	private String formhash = "";
	private String nextpage = "";
	/**
	 * "edit" makes returned intents target GonglueEditActivity; any other value targets
	 * ExampleActivity.
	 */
	private String from="";
	private MyApplication myApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_card_one);
		myApplication = (MyApplication) getApplication();
		create_card_one_map = (MapView) findViewById(R.id.create_card_one_map);
		// Must run before init(), which calls getMap() on this view.
		create_card_one_map.onCreate(savedInstanceState); // 此方法必须重写
		initAttr();
		init();
		// Without a network no request is made, so the list stays empty and no place markers
		// appear, though onMapLoaded still centres the map.
		if(commonUtil.isNetworkAvailable()){
			new GetAddressData().execute();
		}
	}
	private void initAttr(){
		// Keeps from non-null so the later equals("edit") checks are safe.
		if(getIntent().getStringExtra("from")!=null){
			from=getIntent().getStringExtra("from");
		}
		create_card_one_back=(Button) findViewById(R.id.create_card_one_back);
		create_card_one_search=(RelativeLayout) findViewById(R.id.create_card_one_search);
		create_card_one_listview=(ListView) findViewById(R.id.create_card_one_listview);
		create_card_one_search_edit=(EditText) findViewById(R.id.create_card_one_search_edit);
		create_card_one_search_edit.setOnEditorActionListener(new EditGoSearch());
		create_card_one_search_edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				create_card_one_search_edit.setCursorVisible(true);
				
			}
		});
		create_card_one_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		
	}
	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// Guard keeps the listeners from being registered twice.
		if (aMap == null) {
			aMap = create_card_one_map.getMap();
			setUpMap();
		}
	}
	
	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
		aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
		aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
		aMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
	}
	
	/**
	 * 在地图上添加marker
	 */
	private void addMarkersToMap() {
		// The user's own marker: MyApplication.mysmall is passed as latitude and
		// MyApplication.mybig as longitude.
		aMap.addMarker(new MarkerOptions()
		.anchor(0.5f, 0.5f)
		.position(
				new LatLng(MyApplication.mysmall,
						MyApplication.mybig))
		.title("我的位置").icon(BitmapDescriptorFactory.defaultMarker(240f)));
		for(int i=0;i<mapList.size();i++){
			String mapapimark=mapList.get(i).get("mapapimark").toString();
			// Empty, "null" or "0" values become "0,0" so the split below yields two parts; such
			// rows get a marker at 0,0.
			if(mapapimark.equals("")||mapapimark==null||mapapimark.equals("null")||mapapimark.equals("0")){
				mapapimark="0,0";
			}
			
			// mapapimark is stored longitude first; e.g. "120.15,30.28" gives LatLng(30.28,
			// 120.15).
			String mapapimarkStr[]=mapapimark.split(",");
			double small=Double.parseDouble(mapapimarkStr[1]);
			double big=Double.parseDouble(mapapimarkStr[0]);
			LatLng ll1=new LatLng(small, big);
			// Subject and address become the marker's title and snippet in its info window.
			String title=mapList.get(i).get("subject").toString();
			String snippet=mapList.get(i).get("address").toString();
			aMap.addMarker(new MarkerOptions()
	    	.anchor(0.5f, 0.5f)
	    	.position(ll1)
	    	.title(title)
	    	.snippet(snippet)
	    	.icon(BitmapDescriptorFactory.fromResource(R.drawable.otherposition)));
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only the search screen started with request 789 and returning data; its five
		// fields are relayed unchanged under result code 789, so the caller gets the same shape as
		// a row tap.
		if(requestCode==789&&data!=null){
			
			String tid=data.getStringExtra("tid").toString();
			String title=data.getStringExtra("title").toString();
			String address=data.getStringExtra("address").toString();
			String mapapimark=data.getStringExtra("mapapimark").toString();
			String special=data.getStringExtra("special").toString();
			Intent intent;
			if(from.equals("edit")){
				intent=new Intent(CreateGlAddress.this,GonglueEditActivity.class);	
			}else{
				intent=new Intent(CreateGlAddress.this,ExampleActivity.class);
			}
			
			intent.putExtra("tid",tid);
			intent.putExtra("title",title);
			intent.putExtra("address",address);
			intent.putExtra("mapapimark",mapapimark);
			intent.putExtra("special",special);
			setResult(789, intent);
			finish();
		}
	}
	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The map view is driven by the activity's lifecycle through these forwarded calls.
		create_card_one_map.onResume();
		
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		create_card_one_map.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		create_card_one_map.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		create_card_one_map.onDestroy();
	}
	
	/**
	 * 对marker标签点击响应事件
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves marker clicks to the map's default handling.
		return false;
	}

	/**
	 * 监听amap地图加载成功事件回调
	 */
	@Override
	public void onMapLoaded() {
		// Centres on the same position as the user's marker, at zoom level 15.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(new LatLonPoint(MyApplication.mysmall,
				MyApplication.mybig)), 15));
	}

	
	/**
	 * 监听点击infowindow窗口事件回调
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		
	}

	/**
	 * 监听自定义infowindow窗口的infocontents事件回调
	 */
	@Override
	public View getInfoContents(Marker marker) {
		// Both adapter methods return null, so markers use the map's standard info window.
		return null;
	}

	/**
	 * 监听自定义infowindow窗口的infowindow事件回调
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}
	
	
	/**
	 * Runs the request off the UI thread; doInBackground returns "error" on a JSON failure and
	 * null otherwise, and onPostExecute runs on the UI thread in both cases.
	 */
	class GetAddressData extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... args) {
			// 建立参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			// Asks for locations in the current city ordered by distance, sending mybig as
			// longitude and mysmall as latitude.
			String url = "http://app.example/forum.php?mod=alllocations&cityid="+myApplication.getCityid()+"&order=near&longitude="+MyApplication.mybig+"&latitude="
					+MyApplication.mysmall+"&vicinity=1&androidflag=1";
			
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try {
				// Expects a "data" object holding formhash, nextpage and a "list" array.
				JSONObject datajson=json.getJSONObject("data");
				formhash = datajson.getString("formhash");
				nextpage = datajson.getString("nextpage");
                JSONArray listarray=datajson.getJSONArray("list");
                for(int i=0;i<listarray.length();i++){
                	JSONObject dataobj =listarray.getJSONObject(i);  
                	// Raw JSON values are kept as Objects; Adapter and addMarkersToMap call
                	// toString() on them.
                	Map<String,Object> map = new HashMap<String,Object>();
                	map.put("tid", dataobj.get("tid"));
                	map.put("subject", dataobj.get("subject"));
					map.put("city", dataobj.get("city"));
					map.put("address", dataobj.get("address"));
					map.put("mapapimark", dataobj.get("mapapimark"));
					map.put("distance", dataobj.get("distance"));
					map.put("special", dataobj.get("special"));
					
					// Rows added before a parse error stay in mapList, so a partial list can still
					// appear.
					mapList.add(map);
                }
			}catch(JSONException e){
				e.printStackTrace();
				return "error";
			}
			
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// After the failure toast the adapter and markers are still built from whatever rows
			// were parsed.
			if("error".equals(result)){
				Toast.makeText(CreateGlAddress.this, "数据加载失败", Toast.LENGTH_SHORT).show();
			}
			Adapter adapter=new Adapter(CreateGlAddress.this, mapList);
			create_card_one_listview.setAdapter(adapter);
			// The search area only shows the keyboard once loading has finished.
			create_card_one_search.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					create_card_one_search_edit.setCursorVisible(true);
					create_card_one_search_edit.setFocusable(true);
					CommonUtil.showSoftKeyBoard(create_card_one_search_edit);
				}
			});
			// Markers are added only now, when mapList is complete.
			addMarkersToMap();
		}
		
	}
	class Adapter extends BaseAdapter {
		/**
		 * Replaced in the constructor by the caller's list, so it is the same object as mapList.
		 */
		private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		private LayoutInflater mInflater;

		public Adapter(Context ctx, List<Map<String, Object>> list) {
			this.mList = list;
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row already has a ViewHolder in its tag, so the lookups are done only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.create_one_card_item,
						null);	
				holder.create_one_card_title = (TextView) convertView
						.findViewById(R.id.create_one_card_title);
				holder.create_one_card_address= (TextView) convertView
						.findViewById(R.id.create_one_card_address);	
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.create_one_card_title
					.setText(mList.get(position).get("subject").toString());
			holder.create_one_card_address
					.setText(mList.get(position).get("address").toString());
			// Builds the same result intent as onActivityResult, sets result code 789 and closes
			// this screen.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent;
					if(from.equals("edit")){
						intent=new Intent(CreateGlAddress.this, GonglueEditActivity.class);	
					}else{
						intent=new Intent(CreateGlAddress.this, ExampleActivity.class);
					}
					
					intent.putExtra("tid", mList.get(position).get("tid").toString());
					intent.putExtra("title", mList.get(position).get("subject").toString());
					intent.putExtra("address", mList.get(position).get("address").toString());
					intent.putExtra("mapapimark", mList.get(position).get("mapapimark").toString());
					intent.putExtra("special", mList.get(position).get("special").toString());
					setResult(789, intent);
					finish();
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			public TextView create_one_card_title;
			public TextView create_one_card_address;
		}
	}
	
	class EditGoSearch implements TextView.OnEditorActionListener{
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the keyboard's search action starts a search; blank or whitespace-only text
			// just shows a toast.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if(create_card_one_search_edit.getText().toString().trim().equals("")){
					Toast.makeText(CreateGlAddress.this, "请输入内容进行搜索", Toast.LENGTH_SHORT).show();
					return true;
				}else{

					// Passes the formhash from the last load, which is empty if loading had not
					// completed.
					Intent intent=new Intent(CreateGlAddress.this,CreateGlAddressSearch.class);
					intent.putExtra("formhash", formhash);
					intent.putExtra("from", from);
					intent.putExtra("searchText", create_card_one_search_edit.getText().toString());
					// 启动activity
					startActivityForResult(intent, 789);
					// The field is cleared and the cursor hidden after the search screen is
					// launched.
					create_card_one_search_edit.setText("");
					create_card_one_search_edit.setCursorVisible(false);
				}
			}
			// Returns true for every action, so the editor event is always consumed.
			return true;
			
		}
	
	}

}
