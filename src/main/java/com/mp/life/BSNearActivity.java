/*
 * Shows a paged, pull-to-refresh list of entries for the application's current city, each tagged
 * with its distance from the device. onCreate starts a one-off location request when no
 * coordinates are held in MyApplication, then runs GetData, which fetches a page in the
 * background, parses it into maps and hands them to an IndexLifeAdapter in onPostExecute. A
 * location fix stores the coordinates in shared state and preferences, stops locating and reloads
 * the first page so distances are recomputed. If no fix arrives within 12 seconds, run() falls
 * back to the saved position.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSNearActivity extends Activity implements
		DragListView.OnRefreshLoadingMoreListener, AMapLocationListener,Runnable {
	
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private DragListView bs_new_listview;
	private RelativeLayout bs_new_pro;
	private TextView bs_new_title;
	private TextView bs_new_refere;
	/**
	 * Mode codes passed to GetData: DRAG_INDEX reloads page 1 and replaces the adapter, DRAG_MORE
	 * fetches the next page and appends it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Last requested page; advanced in doInBackground and restored there when parsing fails.
	 */
	private int page = 1;
	/**
	 * Set from the server response; 0 makes the list report that no more pages exist.
	 */
	private int nextpage = 1;
	/**
	 * Static and replaced on every first-page load; onResume patches rows through it.
	 */
	public static IndexLifeAdapter indexLifeAdapter;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private List<Map<String, String>> typeList = new ArrayList<Map<String, String>>();
	private String uid="";
	private String username="";
	private String formhash="";
	private MyApplication myApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bs_new);
		
		myApplication = (MyApplication)this
				.getApplication();
		initAttr();
		// Location is requested only while the shared coordinate is exactly 0.0; the handler runs
		// this object's run() as a timeout.
		if(MyApplication.mysmall == 0.0){
			aMapLocManager = LocationManagerProxy.getInstance(this);
			aMapLocManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
			handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位
		}
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			bs_new_pro.setVisibility(View.GONE);
			bs_new_refere.setVisibility(View.VISIBLE);
		}
	}
	private void initAttr() {
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid=sp.getString("uid", "");
		username=sp.getString("username", "");
		bs_new_listview = (DragListView) findViewById(R.id.bs_new_listview);
		bs_new_listview.setOnRefreshListener(this);// 设置下拉刷新监听器
		bs_new_pro = (RelativeLayout) findViewById(R.id.bs_new_pro);
		bs_new_refere = (TextView)findViewById(R.id.bs_new_refere);

		// Tapping the retry text repeats the first-page load, or keeps the retry text visible if
		// still offline.
		bs_new_refere.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					bs_new_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				} else {
					bs_new_pro.setVisibility(View.GONE);
					bs_new_refere.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Applies a collected flag recorded in MyApplication for one row, then resets both values
		// to -1 so the change is applied only once.
		if (indexLifeAdapter != null && MyApplication.clickPosition != -1) {
			if (!MyApplication.clickIscollected.equals("-1")) {
				Map<String, Object> map = indexLifeAdapter.mList
						.get(MyApplication.clickPosition);
				map.put("iscollected", MyApplication.clickIscollected);
				indexLifeAdapter.mList.set(MyApplication.clickPosition, map);
				indexLifeAdapter.notifyDataSetChanged();
				MyApplication.clickIscollected = "-1";
			}
			MyApplication.clickPosition = -1;
			MyApplication.clickIscollected = "-1";
		}
	}
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			bs_new_listview.onRefreshComplete();
		}
	}
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_MORE).execute();
		} else {
			// Passing false keeps load-more available, so the user can try again later.
			bs_new_listview.onLoadMoreComplete(false);
		}
	}	
	class GetData extends AsyncTask<String, String, String> {
		private int index;
		/**
		 * Each task keeps its own result list, so a slow task cannot mix rows into another task's
		 * results.
		 */
		private List<Map<String, Object>> mapList;

		public GetData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {
			// On a failed parse the page is restored, so the next load-more asks for the same page
			// again; for example page 3 becomes 4, fails, and goes back to 3.
			int lastPage = page;
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			typeList = new ArrayList<Map<String,String>>();
			List<NameValuePair> params1 = new ArrayList<NameValuePair>(); // 向服务器传递的数据
			String GetDataUrl = "http://forum-host.example/forum.php?mod=goodshop&cityid="+myApplication.getCityid()+"&androidflag=1&page="+page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET",
					params1);
			try {
				// A missing key anywhere in the response throws JSONException and ends the task
				// with "error".
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
				JSONArray display = data.getJSONArray("list");
				// Distances are measured from the shared coordinates; while no fix or saved position
				// exists they are still 0.0, and every distance is "0m", which the list hides.
				LatLng start = new LatLng(MyApplication.mysmall, MyApplication.mybig);
				for (int i = 0; i < display.length(); i++) {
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
					String a=c.get("mapapimark").toString();
					// Empty, "null" and "0" marks become "0,0"; the second part is used as the
					// first LatLng value, so "116.4,39.9" gives LatLng(39.9, 116.4).
					if(a.equals("")||a==null||a.equals("null")||a.equals("0")){
						a="0,0";
					}
					String[] b=a.split(",");
					double small=Double.parseDouble(b[1]);
					double big=Double.parseDouble(b[0]);
					LatLng end = new LatLng(small, big);// 设置终点位置

					// While the shared coordinate is 0.0 the distance is "0" rather than computed.
					String ab = MyApplication.mysmall == 0.0 ? "0" : String.valueOf(AMapUtils
							.calculateLineDistance(start, end));
					// Splits on a literal dot, so abc[0] holds whole metres: "523.7" gives "523".
					String[] abc = ab.split("\\u002E");
					int h = (int) Float.parseFloat(ab);

					// The bound is exclusive, so exactly 1000 m shows as "1000m".
					if (h > 1000) {
						// Divided as double, so 1534 m shows as "1.534km".
						double d = h / 1000.0;
						map.put("distance",String.valueOf(d)+"km");

					} else {
						map.put("distance", String.valueOf(abc[0])+"m");
					}
					String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", c.get("authorid")); 
					map.put("author", c.get("author")); 
					map.put("image", "http://forum-host.example/"+ c.get("image"));
					mapList.add(map);
				}
				JSONArray types = data.getJSONArray("types");
				for (int i = 0; i < types.length(); i++) {
					JSONObject c = types.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", c.get("id").toString());
					map.put("name", c.get("name").toString());
					typeList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				page = lastPage;
				return "error";
			}
			// A null result means success; any non-null result is treated as a failure in
			// onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On failure, a first-page load shows the retry text and a load-more leaves more
			// loading available.
			if (result != null) {
				if (index == DRAG_INDEX) {
					bs_new_pro.setVisibility(View.GONE);
					bs_new_refere.setVisibility(View.VISIBLE);
					bs_new_listview.onRefreshComplete();
				} else {
					bs_new_listview.onLoadMoreComplete(false);
				}
				return;
			}
			if (index == DRAG_INDEX) {
				bs_new_pro.setVisibility(View.GONE);
				bs_new_refere.setVisibility(View.GONE);
				// A fresh adapter replaces the old list entirely, so earlier pages are dropped on
				// refresh.
				indexLifeAdapter = new IndexLifeAdapter(BSNearActivity.this,
						mapList, BSNearActivity.this,formhash);
				bs_new_listview.setAdapter(indexLifeAdapter);
				bs_new_listview.onRefreshComplete();// 刷新完成
				if(nextpage==0){
					bs_new_listview.onLoadMoreComplete(true);//更新完成 没有更多数据
				}else{
					bs_new_listview.onLoadMoreComplete(false);//更新完成 有更多数据
				}
				
			} else {
				// Append mode relies on a prior first-page load having created indexLifeAdapter.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				if(nextpage==0){
					bs_new_listview.onLoadMoreComplete(true);//更新完成 没有更多数据
				}else{
					bs_new_listview.onLoadMoreComplete(false);//更新完成 有更多数据
				}

			}
		}
	}
	
	/**
	 * Stays null until a fix arrives; run() checks it to decide whether the timeout applies.
	 */
	private AMapLocation aMapLocation;// 用于判断定位超时
	private LocationManagerProxy aMapLocManager = null;//定义了一个 LocationManagerProxy 对象，发起定位请求，返回定位结果
	@Override
	protected void onPause() {
		super.onPause();
		// Locating stops whenever the screen is paused, so a fix is not awaited in the background.
		stopLocation();//停止定位
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending timeout so run() does not fire after the activity is gone.
		handler.removeCallbacks(this);
	}
	
	
	private Handler handler = new Handler();
	
	/**
	 * 销毁定位
	 */
	private void stopLocation(){
		// Safe to call repeatedly (from a fix, the timeout or onPause), because the manager is
		// nulled after the first call.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}
	
	
	
	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	
	private String city = "";
	private double small=0.0;
	private double big=0.0;
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			aMapLocation = location;// 判断超时机制
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				String code = locBundle.getString("citycode");
				String desc = locBundle.getString("desc");
			}
			String s = "定位成功:(" + geoLng + "," + geoLat + ")";
			// Latitude goes to small/mysmall and longitude to big/mybig, matching the LatLng order
			// used in GetData.
			small = geoLat;
			big = geoLng;	
			MyApplication.mysmall=small;
			MyApplication.mybig=big;
			
			// The date and coordinates are saved as strings in "myPositionInfo", which run() reads
			// back on timeout.
			SharedPreferences sp = getSharedPreferences("myPositionInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			
			SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
			java.util.Date date=new java.util.Date(System.currentTimeMillis());
			edit.putString("date", sdf.format(date));
			edit.putString("small", small+"");
			edit.putString("big", big+"");
			edit.commit();
			// Stops after the first fix, then reloads page 1 so every row gets a real distance.
			stopLocation();//销毁掉定位
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_INDEX).execute();
			}
		}
	}
	@Override
	public void run() {
		// Only when no fix has arrived are the saved coordinates loaded; if none were ever saved
		// they default to "0.0", so distances stay at 0. The list is not reloaded here.
		if(aMapLocation == null){
			SharedPreferences sp = getSharedPreferences("myPositionInfo", Context.MODE_PRIVATE);
			MyApplication.mysmall = Double.parseDouble(sp.getString("small", "0.0"));
			MyApplication.mybig = Double.parseDouble(sp.getString("big", "0.0"));
			stopLocation();//销毁掉定位
		}
		
	}
}
