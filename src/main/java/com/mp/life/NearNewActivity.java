/*
 * Shows a paged list of places for the currently selected city, fetched as JSON from the forum
 * endpoint, with each place's straight-line distance from the user. onCreate may start a one-shot
 * AMap location request with a 12-second timeout, and it always starts a first page load. GetData
 * runs the request in the background and updates the adapter and the title shortcuts on the UI
 * thread. The fetch code, the location callback and the timeout share state: the position in
 * MyApplication.mysmall/mybig, the paging counters and formhash. A location fix saves the
 * position, stops location updates and reloads page 1, so each distance is recomputed from the new
 * point.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListView;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that run() can be posted to the handler as the location timeout.
 */
public class NearNewActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener,AMapLocationListener,Runnable{
	//定义
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private DragListView near_new_listview;
	private RelativeLayout near_new_pro;
	private TextView near_new_refere;
	/**
	 * These two constants are passed to GetData: DRAG_INDEX reloads from page 1 and replaces the
	 * adapter, and DRAG_MORE fetches the next page and appends it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * This is the last page requested. doInBackground changes it before the request and puts it
	 * back if the response cannot be parsed.
	 */
	private int page = 1;
	/**
	 * Holds the server's "nextpage" value. A value of 0 makes the list report that no more pages
	 * are left.
	 */
	private int nextpage = 1;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private List<Map<String, String>> typeList = new ArrayList<Map<String, String>>();
	private TextView near_new_title1,near_new_title2,near_new_title3,near_new_title4;
	private String uid = "";
    private String username = "";
    /**
     * Holds the token from the latest response. It is handed to each new NearAdapter.
     */
    private String formhash = ""; 
    /**
     * This static field is reassigned on every successful page-1 load, so it always refers to the
     * most recently built adapter.
     */
    public static NearAdapter indexLifeAdapter;
    private NearAdapter nearAdapter;
    private String from = "";
    private Button near_new_back;
    private TextView near_new_static_city;
    private RelativeLayout near_new_title_layout;
    private MyApplication myApplication;
    private String thisCityName = "郑州";
    private AMapLocation aMapLocation;
	private LocationManagerProxy aMapLocManager = null;
	private Handler handler = new Handler();
	private String city = "";
	/**
	 * Holds the latitude (small) and longitude (big) from the last location fix. Both are also
	 * copied into MyApplication.
	 */
	private double small = 0.0;
	private double big = 0.0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near_new);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		myApplication = (MyApplication)getApplication();
        this.initAttr();
        
        /**
         * 定位获取用户地理位置
         */
        if(MyApplication.mysmall == 0.0){
	        aMapLocManager = LocationManagerProxy.getInstance(this);
			// 第一个参数是定位provider，第二个参数是时间间隔（毫秒），第三个参数距离间隔单位是米，第四个参数是定位监听者
			aMapLocManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
			 // After 12 seconds run() falls back to the saved position if no fix has arrived.
			 handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位
        }
		
        // This load does not wait for the location request. If a fix arrives later,
        // onLocationChanged starts a second page-1 load.
        if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			near_new_pro.setVisibility(View.GONE);
			near_new_refere.setVisibility(View.VISIBLE);
		}
	}
	
	private void initAttr() {
		//获取用户信息
		SharedPreferences sp = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		from = getIntent().getStringExtra("from");
		near_new_listview = (DragListView) findViewById(R.id.near_new_listview);
		near_new_listview.setOnRefreshListener(this);
		near_new_pro = (RelativeLayout) findViewById(R.id.near_new_pro);
		near_new_refere = (TextView) findViewById(R.id.near_new_refere);
		near_new_title1 = (TextView) findViewById(R.id.near_new_title1);
		near_new_title2 = (TextView) findViewById(R.id.near_new_title2);
		near_new_title3 = (TextView) findViewById(R.id.near_new_title3);
		near_new_title4 = (TextView) findViewById(R.id.near_new_title4);
		near_new_back = (Button)findViewById(R.id.near_new_back);
		near_new_title_layout = (RelativeLayout)findViewById(R.id.near_new_title_layout);
		near_new_static_city = (TextView)findViewById(R.id.near_new_static_city);
		near_new_static_city.setText(myApplication.getCityName());
		// Remembers the city that is shown, so onResume can tell when another screen has changed
		// it.
		thisCityName = near_new_static_city.getText().toString();
		near_new_static_city.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(NearNewActivity.this, IndexLifeStaticCityActivity.class));
			}});
		
		// The tab host sets "tab", and in that case this screen hides its own title bar.
		if(getIntent().getStringExtra("tab")!=null){
			near_new_title_layout.setVisibility(View.GONE);
		}
		
		// The retry text is shown after an offline start or a failed load. Tapping it repeats the
		// page-1 load.
		near_new_refere.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (commonUtil.isNetworkAvailable()) {
					near_new_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				} else {
					near_new_pro.setVisibility(View.GONE);
					near_new_refere.setVisibility(View.VISIBLE);
				}
			}});
		
		near_new_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				NearNewActivity.this.finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}});
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	protected void onResume() {
		super.onResume();
		if(nearAdapter != null){
			// The two MyApplication fields carry a position in the list and its new collected
			// state back from another screen. The row is patched only when that state is not "-1",
			// and both fields are then reset to -1/"-1".
			if(MyApplication.clickPosition!=-1){
				if(!MyApplication.clickIscollected.equals("-1")){
					Map<String, Object> map = nearAdapter.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					nearAdapter.mList.set(MyApplication.clickPosition, map);
					nearAdapter.notifyDataSetChanged();
					MyApplication.clickIscollected = "-1";
				}
				
				MyApplication.clickPosition = -1;
				MyApplication.clickIscollected = "-1";
			}
		}
		
		SharedPreferences sp = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		// If the stored uid changed while this screen was away, the list is reloaded so that
		// per-user fields such as isliked and iscollected match the new user.
		if(!uid.equals(sp.getString("uid", ""))){
			uid = sp.getString("uid", "");
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_INDEX).execute();
			} else {
				near_new_pro.setVisibility(View.GONE);
				near_new_refere.setVisibility(View.VISIBLE);
			}
		}
		
		// If the application's city changed, for example through IndexLifeStaticCityActivity, the
		// label is updated and the list reloaded.
		if(!(thisCityName.equals(myApplication.getCityName()))){
			near_new_static_city.setText(myApplication.getCityName());
			thisCityName = near_new_static_city.getText().toString();
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_INDEX).execute();
			}
		}
		MobclickAgent.onResume(this);
	}


	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			// When offline, the refresh indicator is still closed so the list does not stay in its
			// refreshing state.
			near_new_listview.onRefreshComplete();
		}
	}


	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_MORE).execute();
		} else {
			near_new_listview.onLoadMoreComplete(false);
		}
	}

	class GetData extends AsyncTask<String, String, String> {
		private int index;
		private List<Map<String, Object>> mapList;
		private List<Map<String, String>> typeList;
		private boolean failed = false;
		public GetData(int index) {
			this.index = index;
		}
		protected String doInBackground(String... arg0) {
			// Keeps the old page so that a failed parse can restore it. For example, a failed
			// load-more from page 3 leaves page at 3 instead of 4.
			int lastPage = page;
			if (index == DRAG_INDEX) {
				page = 1;
			}else{
				page += 1;
			}
			mapList = new ArrayList<Map<String, Object>>();
			typeList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The page number and the application's city id choose which slice of places the
			// server returns.
			String GetDataUrl = "http://forum.example/forum.php?mod=place&cityid="+myApplication.getCityid()+"&androidflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try {
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
				JSONArray display = data.getJSONArray("list");
				// The user's position is the start point for every distance. It is (0,0) when no
				// position is known.
				LatLng start = new LatLng(MyApplication.mysmall,MyApplication.mybig);
				for (int i = 0; i < display.length(); i++) {
					// 得到 JSON 对象
					JSONObject c = display.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", c.get("tid"));
					map.put("subject", c.get("subject"));
					map.put("city", c.get("city"));
					map.put("address", c.get("address"));
					map.put("intro", c.get("intro"));
					map.put("typeid", c.get("typeid"));
					map.put("type", c.get("type"));
					map.put("replies", c.get("replies"));
					map.put("liketimes", c.get("liketimes"));
					map.put("isliked", c.get("isliked"));
					map.put("iscollected", c.get("iscollected"));
					map.put("special", c.get("special"));
					String a = c.get("mapapimark").toString();
					// A missing or empty mark becomes "0,0", so the split below always yields two
					// parts.
					if(a.equals("") || a == null || a.equals("null") || a.equals("0")){
						a="0,0";
					}
					String[] b = a.split(",");
					// The mark holds longitude first and latitude second, so b[1] is passed as the
					// latitude.
					double small = Double.parseDouble(b[1]);
					double big = Double.parseDouble(b[0]);

					LatLng end = new LatLng(small,big);
					// With no known position the distance is written as "0", which shows as "0m".
					// Otherwise the metres are truncated to an int, for example 1234.7 becomes
					// "1234".
					String ab = MyApplication.mysmall == 0.0 ? "0" : (int) AMapUtils.calculateLineDistance(start, end) + "";
					// The value is built from an int, so abc[0] holds the whole number and the
					// split leaves it unchanged.
					String[] abc = ab.split("\\u002E");
					int h = Integer.parseInt(abc[0]);
					if(h > 1000){
						// Divides as a double: 2500 shows "2.5km" and 1999 shows "1.999km".
						// Exactly 1000 stays "1000m".
						double d = h / 1000.0;
						map.put("distance",d+"km");
					}else{
						map.put("distance",abc[0]+"m");
					}
					String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					map.put("image", "http://forum.example/"+c.get("image"));
					mapList.add(map);
				}
				// Two fixed entries with id "0" always come first in typeList. They fill shortcuts
				// 1 and 2.
				Map<String, String> map1 = new HashMap<String, String>();
				map1.put("id", "0");
				map1.put("name", "最新");
				typeList.add(map1);
				
				Map<String, String> map2 = new HashMap<String, String>();
				map2.put("id", "0");
				map2.put("name", "附近");
				typeList.add(map2);
				
				JSONArray types = data.getJSONArray("types");
				
				// Starts at 1, so the server's first type is skipped. Its second type becomes
				// typeList index 2.
				for (int i = 1; i < types.length(); i++) {
					// 得到 JSON 对象
					JSONObject c = types.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", c.get("id").toString());
					map.put("name", c.get("name").toString());
					typeList.add(map);
				}
				
			} catch (JSONException e1) {
				// A parse error marks the task as failed and rolls back the page counter. Entries
				// parsed before the error are discarded together with the list.
				e1.printStackTrace();
				failed = true;
				page = lastPage;
			}
			return null;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A page-1 load rebuilds the shortcuts and replaces the adapter; a load-more only
			// appends. A failed load shows the retry text; entry 2 of typeList is read only
			// when the server sent a type after its first one.
			if (failed) {
				if (index == DRAG_INDEX) {
					near_new_pro.setVisibility(View.GONE);
					near_new_refere.setVisibility(View.VISIBLE);
					near_new_listview.onRefreshComplete();
				} else {
					near_new_listview.onLoadMoreComplete(false);
				}
				return;
			}
			if (index == DRAG_INDEX) {
				near_new_pro.setVisibility(View.GONE);
				near_new_refere.setVisibility(View.GONE);
				// On success typeList always holds at least the two fixed entries, so indices 0
				// and 1 are safe to read here.
				near_new_title1.setText(typeList.get(0).get("name"));
				near_new_title1.setTag(typeList.get(0).get("id"));
				near_new_title1.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(NearNewActivity.this, NearByTypeActivity.class);
						intent.putExtra("typeid", near_new_title1.getTag().toString());
						intent.putExtra("typename", near_new_title1.getText().toString());
						startActivity(intent);
					}});
				near_new_title2.setText(typeList.get(1).get("name"));
				near_new_title2.setTag(typeList.get(1).get("id"));
				near_new_title2.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(NearNewActivity.this, NearByTypeActivity.class);
						intent.putExtra("typeid", near_new_title2.getTag().toString());
						intent.putExtra("typename", near_new_title2.getText().toString());
						startActivity(intent);
					}});
				if (typeList.size() > 2) {
				near_new_title3.setText(typeList.get(2).get("name"));
				near_new_title3.setTag(typeList.get(2).get("id"));
				near_new_title3.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(NearNewActivity.this, NearByTypeActivity.class);
						intent.putExtra("typeid", near_new_title3.getTag().toString());
						intent.putExtra("typename", near_new_title3.getText().toString());
						startActivity(intent);
					}});
				}
				// The fourth shortcut passes the whole typeList, including the fixed entries, to
				// the type board as a JSON array string.
				near_new_title4.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						JSONArray list = new JSONArray();
						try {
							for (int i = 0; i < typeList.size(); i++) {
								list.put(i, new JSONObject(typeList.get(i)));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Intent intent = new Intent(NearNewActivity.this, IndexLifeTypeBoardActivity.class);
						intent.putExtra("boardname", "更多");
						intent.putExtra("subtypes", list.toString());
						intent.putExtra("from", "near");
						startActivity(intent);
					}});
				// A new adapter replaces the old one, so any rows appended by earlier load-more
				// calls are dropped.
				nearAdapter = new NearAdapter(NearNewActivity.this, mapList, NearNewActivity.this,formhash);
				indexLifeAdapter = nearAdapter;
				near_new_listview.setAdapter(indexLifeAdapter);
				near_new_listview.onRefreshComplete();
				if(nextpage == 0){
					near_new_listview.onLoadMoreComplete(true);
				}else{
					near_new_listview.onLoadMoreComplete(false);
				}
			}else{
				// A load-more adds its rows to the adapter's own list. This relies on a page-1
				// load having already created nearAdapter.
				nearAdapter.mList.addAll(mapList);
				nearAdapter.notifyDataSetChanged();
				if(nextpage == 0){
					near_new_listview.onLoadMoreComplete(true);
				}else{
					near_new_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop whenever the screen is paused, and nothing requests them again on
		// resume.
		stopLocation();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending timeout so that run() does not fire after the activity is gone.
		handler.removeCallbacks(this);
	}
	private void stopLocation() {
	  // 停止定位
	  if (aMapLocManager != null) {
	    aMapLocManager.removeUpdates(this);
	    aMapLocManager.destroy();
	  }
	  // The field is cleared after destroy, so later calls from onPause, run() or a second fix do
	  // nothing.
	  aMapLocManager = null;
	 }

	/**
	 * Only the AMapLocation overload below acts. These platform callbacks do nothing.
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
		if (location != null) {
			aMapLocation = location;
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				locBundle.getString("citycode");
				locBundle.getString("desc");
			}
			String str = ("定位成功:(" + geoLng + "," + geoLat + ")");
			small = geoLat; 
			big = geoLng;
			MyApplication.mysmall = small;
			MyApplication.mybig = big;
			// The fix is saved with the day's date in "myPositionInfo". That store is where run()
			// reads its fallback.
			SharedPreferences sp = this.getSharedPreferences("myPositionInfo", MODE_PRIVATE);
	        SharedPreferences.Editor edit = sp.edit();
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        	Date date=new Date(System.currentTimeMillis());
	        edit.putString("date", sdf.format(date));
	        edit.putString("small", small+"");
	        edit.putString("big", big+"");
	        edit.commit();
	      // 销毁定位
	      stopLocation();
	      if (commonUtil.isNetworkAvailable()) {
	    	  new GetData(DRAG_INDEX).execute();
	      }
	    }
		}

	@Override
	public void run() {
		// Runs only when no fix arrived within the timeout. It loads the saved coordinates, or 0.0
		// if none were saved, into MyApplication, but it does not reload the list.
		if (aMapLocation == null) {
			SharedPreferences sp = this.getSharedPreferences("myPositionInfo", MODE_PRIVATE);
				MyApplication.mysmall =  Double.parseDouble(sp.getString("small", "0.0"));
				MyApplication.mybig =  Double.parseDouble(sp.getString("big", "0.0"));
				stopLocation();
			}
		}
	}
