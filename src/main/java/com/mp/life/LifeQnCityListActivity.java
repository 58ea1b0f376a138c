/*
 * Lets the user pick a city, either from an expandable province-to-city list fetched from the
 * server or from their current location, and stores the chosen city id and name in MyApplication
 * before closing. onCreate starts LoadCityList and an AMap location request at the same time,
 * shows a progress dialog and posts this Runnable as a 12-second timeout. A location fix fills the
 * current-city bar and starts SearchCity, which looks up that city's id and only then makes the
 * bar clickable. onPause stops location updates, and onResume restarts them if no fix arrived and
 * the dialog is still up.
 */
package com.mp.life;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.mp.maoguo.IndexActivity;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.ExpandableAdapterByQn;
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

public class LifeQnCityListActivity extends Activity implements AMapLocationListener, Runnable{
	/**
	 * Cities grouped under their province or region; the adapter is built in
	 * LoadCityList.onPostExecute.
	 */
	private ExpandableListView expandableList;
	private Button citylist_back;
	/**
	 * One map per group with key "name", in the same order as groupArray, so a row position in
	 * city_listview is also a group position in expandableList.
	 */
	private List<Map<String, String>> cityMapList=new ArrayList<Map<String,String>>();
	/**
	 * Flat list of every city across all groups, keyed "cityname" and "cityid"; used to turn a
	 * clicked child's name back into its id.
	 */
	private List<Map<String, String>> cityMapList2=new ArrayList<Map<String,String>>();
	private ListView city_listview;
	private ProgressBar citylist_pro;
	private TextView city_list_mycity;
	private MyApplication myApplication;
	private JSONParser jParser = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	private List<String> groupArray;
	private List<List<String>> childArray;
	private ExpandableAdapterByQn expandableAdapter;
	private String from="";
	private LinearLayout city_list_mycity_layout;
	private JSONParser jp = new JSONParser(this);
	/**
	 * True between gestures; set false at the first ACTION_MOVE so that y0 records only where the
	 * drag started.
	 */
	private boolean flag=true;
	private int y0;
	private int y1;
	private LocationManagerProxy aMapLocManager = null; 
	/**
	 * Stays null until the first fix arrives; run() and onResume test it to tell whether locating
	 * is still pending.
	 */
	private AMapLocation aMapLocation; 
	private Handler handler = new Handler();
	private double small=0.0;
	private double big=0.0;
	/**
	 * The located city or province name with 市 removed; sent as the search key by SearchCity and
	 * saved as the city name.
	 */
	private String myCity="";
	private ProgressDialog pd;
	/**
	 * Expose the lists LoadCityList builds; both are null until its doInBackground has run.
	 */
	public List<String> getGroupArray() {
		return groupArray;
	}
	public List<List<String>> getChildArray() {
		return childArray;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citylist);
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		myApplication=(MyApplication) getApplication();
		initAttr();
		new LoadCityList().execute();
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// Requests updates from the "lbs" provider at most every 2000 ms or 10 m of movement; the
		// first non-null fix cancels them in onLocationChanged.
		aMapLocManager.requestLocationUpdates(
               "lbs", 2000, 10, this );
		pd=new ProgressDialog(this);
		pd.setMessage("定位中...");
		pd.setCanceledOnTouchOutside(false); 
		pd.show();
		// Timeout: after 12 s run() gives up if no fix has arrived yet.
		handler.postDelayed(this, 12000); 
	}
	private void initAttr(){
		expandableList = (ExpandableListView) findViewById(R.id.expandableList);
		citylist_back=(Button) findViewById(R.id.citylist_back);
		city_listview=(ListView) findViewById(R.id.city_listview);
		citylist_pro=(ProgressBar) findViewById(R.id.citylist_pro);
		city_list_mycity=(TextView) findViewById(R.id.city_list_mycity);
		city_list_mycity_layout=(LinearLayout) findViewById(R.id.city_list_mycity_layout);
		citylist_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		// 向下滑动时显示当前城市栏，向上滑动时隐藏
		expandableList.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				// Returns false in every case, so the list still scrolls and gets its child clicks
				// as usual.
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					if (flag) {
						//一开始移动的时候，获取当前的y坐标
						flag = false;
						y0 = (int) ev.getY();
					}
					break;
				// Compares the end point with the start point: y1 > y0 means the finger moved down
				// (for example 200 to 350), which shows the bar; an equal or smaller y1 hides it.
				// A tap with no MOVE reuses the y0 of the previous drag.
				case MotionEvent.ACTION_UP:
					flag = true;
					y1= (int) ev.getY();
					if (y0 < y1) {
						if(city_list_mycity_layout.getVisibility()==View.GONE){
							city_list_mycity_layout.setVisibility(View.VISIBLE);
							Animation anim =AnimationUtils.loadAnimation(LifeQnCityListActivity.this, R.anim.alpha_none_have);
	                        city_list_mycity_layout.startAnimation(anim);
                       }
					} else{
						if(city_list_mycity_layout.getVisibility()==View.VISIBLE){
							city_list_mycity_layout.setVisibility(View.GONE);
							Animation anim =AnimationUtils.loadAnimation(LifeQnCityListActivity.this, R.anim.alpha_have_none);
	                        city_list_mycity_layout.startAnimation(anim);
                       }
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}
	@Override
	protected void onDestroy() {
		// Drops the pending timeout so run() cannot touch the dialog after the activity is gone.
		handler.removeCallbacks(this);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		stopLocation();//销毁掉定位
	}
	@Override
	protected void onResume() {
		super.onResume();
		// 定位中被暂停时，回来后在原12秒内继续定位
		if (aMapLocManager == null && aMapLocation == null && pd.isShowing()) {
			aMapLocManager = LocationManagerProxy.getInstance(this);
			aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
		}
	}
	/**
	 * 销毁定位
	 */
	private void stopLocation(){
		if ( aMapLocManager != null ) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		// Set to null even if it was already null, so onResume and repeated calls see a single
		// "stopped" state.
		aMapLocManager = null;
	}
	 @Override
		public void onBackPressed() {
			super.onBackPressed();
			// from is compared with equals, so it must never be null; it starts as "".
			if(from.equals("index_life")){
				Intent intent=new Intent(LifeQnCityListActivity.this,IndexActivity.class);
				startActivity(intent);
			}
			overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
		}
	 /**
	  * Fetches the whole grouped city list. doInBackground fills groupArray, childArray,
	  * cityMapList and cityMapList2 in a single pass, and onPostExecute binds them to the two
	  * lists on the UI thread.
	  */
	 class LoadCityList extends AsyncTask<String, String, String> {

			@Override
			protected String doInBackground(String... args) {
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				String url="http://api.example/community.php?mod=search"+
						"&androidflag=1&cityall=1";
				JSONObject json = jParser.makeHttpRequest(url, "GET", param);
				groupArray = new ArrayList<String>();
		        childArray = new ArrayList<List<String>>();
				try {
					    // Each element of citylist holds a group "name" and a "city" array of
					    // objects with "name" and "id". If parsing fails partway, the groups added
					    // so far stay in the lists and are still shown.
					    JSONArray forum=json.getJSONArray("citylist");
					    for(int i=0;i<forum.length();i++){
					    	JSONObject jb=forum.getJSONObject(i);
					    	String name=jb.getString("name");
					    	groupArray.add(name);
					    	Map<String, String> map = new HashMap<String, String>();
							map.put("name", name);
							cityMapList.add(map);
							JSONArray sub=jb.getJSONArray("city");
							List<String> listTemp = new ArrayList<String>();
							for(int j=0;j<sub.length();j++){
								JSONObject subName=sub.getJSONObject(j);
								String cityname=subName.getString("name");
								String cityid=subName.getString("id");
								Map<String, String> map2 = new HashMap<String, String>();
								map2.put("cityname", cityname);
								map2.put("cityid", cityid);
								cityMapList2.add(map2);
								listTemp.add(cityname);
							}
							childArray.add(listTemp);
							}
					    return null;
	                    } catch (JSONException e) {
			            e.printStackTrace();
			    }
					return null;
			}
	     	
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				citylist_pro.setVisibility(View.GONE);
				expandableAdapter = new ExpandableAdapterByQn(LifeQnCityListActivity.this);
	            expandableList.setAdapter(expandableAdapter);
	            // Before any group is expanded, getCount equals the number of groups, so this loop
	            // opens every group once.
	            int count = expandableList.getCount();
	            for (int i = 0; i < count; i++) {
	                expandableList.expandGroup(i);
	            }
	            expandableList.setGroupIndicator(null);
				expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
						// The id is found by matching names in the flat list. If two cities share
						// a name the first match wins, and if none matches, an empty id is stored.
						String name=expandableAdapter.getChild(groupPosition, childPosition).toString();
						String thisid="";
						for(int i=0;i<cityMapList2.size();i++){
							if(cityMapList2.get(i).get("cityname").equals(name)){
								thisid=cityMapList2.get(i).get("cityid");
								break;
							}
						}
						// Removes every 市 character so the saved name matches the form used for a
						// located city.
						name=name.replace("市", "");
						myApplication.setCityid(thisid);
						myApplication.setCityName(name);
						finish();
						overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
						return false;
					}
				});
				SimpleAdapter sa=new SimpleAdapter(LifeQnCityListActivity.this, cityMapList, R.layout.citylist_item, new String[]{"name"}, 
						new int[]{R.id.citylist_item_text});
				city_listview.setAdapter(sa);
				city_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						// Jumps the expandable list to the group at the same index, which relies
						// on cityMapList and groupArray having the same order.
						expandableList.setSelectedGroup(position);
					}
				});
			}
	 }
	/**
	 * No-op; only the AMapLocation overload below handles fixes.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	@Override
	public void onLocationChanged(AMapLocation location) {
		if(location!= null){
			// A non-null value here makes run() skip the failure path when the timeout fires.
			this.aMapLocation = location;// 判断超时机制
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				String city_code = locBundle.getString("citycode");
				String desc = locBundle.getString("desc");
			}
			String str = ("定位成功:(" + geoLng + "," + geoLat  + ")");
			// Prefers the city name and falls back to the province. If both are empty, myCity
			// keeps its last value (initially ""), and SearchCity searches with that.
			if(!"".equals(location.getCity())){
				myCity=location.getCity().replace("市", "");
				city_list_mycity.setText(location.getCity());
			}
			else if(!"".equals(location.getProvince())){
				myCity=location.getProvince().replace("市", "");
				city_list_mycity.setText(location.getProvince());
			}
			// Stops after the first fix, so the lookup and the dialog dismissal happen once.
			stopLocation();
			pd.dismiss();
			new SearchCity().execute();
	    }
	}
	@Override
	public void run() {
		// Runs once after 12 s. It only reports failure when no fix was ever received; a later fix
		// still works but finds the dialog already dismissed.
		if (aMapLocation == null ) {
			pd.dismiss();
			Toast.makeText(this, "定位失败", Toast.LENGTH_SHORT).show();
			stopLocation();//销毁定位
		} 
	}
	/**
	 * Resolves myCity to a city id. The result is "" when the response is null or lacks
	 * data.cityinfo.id.
	 */
	class SearchCity extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			String addrid="";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			String url="http://api.example/community.php?mod=search"+
				"&op=searchcity&searchkey="+myCity+
				"&androidflag=1&cityonly=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", param);
			try {
				if (json != null) {
					JSONObject data=json.getJSONObject("data").getJSONObject("cityinfo");
					addrid=data.getString("id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return addrid;
		}
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			// The current-city bar gets its click handler only here, so clicks before this lookup
			// finishes do nothing. Clicking saves the looked-up id (possibly "") with the name.
			city_list_mycity.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					myCity=myCity.replace("市", "");
					myApplication.setCityid(result);
					myApplication.setCityName(myCity);
					finish();
					overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
				}
			});
		}
	}
}
