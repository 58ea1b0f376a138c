/*
 * Shows a pull-to-refresh list of activity posts for the current city, fetched page by page from
 * the forum server, with each row's distance from the user. Every load runs through the inner
 * GetData task: its background step builds the URL and parses rows and type tabs, and its UI step
 * either builds a new adapter for page one or appends to the current one. A location fix is
 * requested only when MyApplication holds no latitude; a fix is written to shared statics and
 * preferences and then reloads page one, while a delayed run() falls back to the saved position.
 * onResume reapplies collect changes made on other screens and reloads when the login or the city
 * changes.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.life.event.MainEventAdapter;
import com.mp.life.event.MainEventByTypeActivity;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListView;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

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

public class HDNewActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener,AMapLocationListener,Runnable{
	private DragListView hd_new_listview;
	private RelativeLayout hd_new_pro;
	private TextView hd_new_refere,hd_new_title1,hd_new_title2,hd_new_title3,hd_new_title4,hd_new_static_city;
	private RelativeLayout hd_new_title_layout;
	private Button hd_new_back;
	private CommonUtil commonUtil=new CommonUtil(this);
	private JSONParser jp=new JSONParser(this);
	/**
	 * Load modes for GetData: DRAG_INDEX resets to page 1 and rebuilds the adapter, DRAG_MORE
	 * moves to the next page and appends its rows.
	 */
	private int DRAG_INDEX=1;
	private int DRAG_MORE=2;
	/**
	 * page is the last page requested; nextpage is taken from each response, and 0 there marks the
	 * end of the list.
	 */
	private int page=1,nextpage=1;
	private List<Map<String,Object>> mapList=new ArrayList<Map<String,Object>>();
	private List<Map<String,String>> typeList=new ArrayList<Map<String,String>>();
	public static MainEventAdapter mainEventAdapter;
	// This screen's own adapter: the tab host runs two of these screens, and the static holds
	// whichever loaded last.
	private MainEventAdapter eventAdapter;
	/**
	 * formhash is refreshed by every successful load and handed to each new adapter; from comes
	 * from the launching intent, and "near" switches the request to nearby ordering.
	 */
	private String uid="",username="",formhash="",from="";
	private ImageView hd_new_search_btn;
	private MyApplication myApplication;
	/**
	 * Replaced in initAttr by the application's city name, then used in onResume to spot a city
	 * change.
	 */
	private String thisCityName="郑州";
	private AMapLocation aMapLocation;
	private LocationManagerProxy aMapLocManager=null;
	private Handler handler=new Handler();
	private String city="";
	/**
	 * Latitude (small) and longitude (big) of the latest fix, mirrored into MyApplication.mysmall
	 * and mybig.
	 */
	private double small=0.0,big=0.0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_new);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		
		myApplication=(MyApplication)HDNewActivity.this.getApplication();
		initAttr();
		// A latitude of 0.0 counts as no known position, so location is requested only then; 2000
		// and 10 are the update time and distance intervals.
		if(MyApplication.mysmall==0.0){
			aMapLocManager=LocationManagerProxy.getInstance(HDNewActivity.this);
			aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
			// If no fix has arrived when run() fires, it loads the position saved by an earlier
			// fix instead.
			handler.postDelayed(this, 12000);//设置超过12秒还没有定位到就停止定位  
		}
		
		// With no network the spinner is hidden and the tap-to-retry text is shown in its place.
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_INDEX).execute();
		}else{
			hd_new_pro.setVisibility(View.GONE);
			hd_new_refere.setVisibility(View.VISIBLE);

		}
	}
	private void initAttr() {
		SharedPreferences sp=getSharedPreferences("userinfo", MODE_PRIVATE);
		uid=sp.getString("uid","");
		username=sp.getString("username","");
		// The tab host passes "new" or "near"; other callers may pass nothing, which leaves from
		// null and the request without nearby ordering.
		from=getIntent().getStringExtra("from");

		hd_new_listview=(DragListView)findViewById(R.id.hd_new_listview);
		hd_new_listview.setOnRefreshListener(this);
		hd_new_pro=(RelativeLayout)findViewById(R.id.hd_new_pro);
		hd_new_refere=(TextView)findViewById(R.id.hd_new_refere);
		hd_new_title1=(TextView)findViewById(R.id.hd_new_title1);
		hd_new_title2=(TextView)findViewById(R.id.hd_new_title2);
		hd_new_title3=(TextView)findViewById(R.id.hd_new_title3);
		hd_new_title4=(TextView)findViewById(R.id.hd_new_title4);
		hd_new_back=(Button)findViewById(R.id.hd_new_back);
		hd_new_title_layout=(RelativeLayout)findViewById(R.id.hd_new_title_layout);
		hd_new_static_city=(TextView)findViewById(R.id.hd_new_static_city);
		hd_new_static_city.setText(myApplication.getCityName());
		// Read back from the view so the comparison in onResume uses exactly the name shown.
		thisCityName=hd_new_static_city.getText().toString();
		hd_new_static_city.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent cityintent   = new Intent(HDNewActivity.this , IndexLifeStaticCityActivity.class);
				startActivity(cityintent);
			}
		});
		// Any value of the "tab" extra hides the title row, since the tab host supplies its own
		// headers.
		if(getIntent().getStringExtra("tab")!=null){
			hd_new_title_layout.setVisibility(View.GONE);
		}
		// Retry for a failed or offline first load: shows the spinner again and reloads page one.
		hd_new_refere.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(commonUtil.isNetworkAvailable()){
					hd_new_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				}else{
					hd_new_pro.setVisibility(View.GONE);
					hd_new_refere.setVisibility(View.VISIBLE);
				}
			}
		});
		hd_new_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
	}
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	@Override
	protected void onResume() {
		super.onResume();
		//更新显示
		if(eventAdapter!=null){
			if(MyApplication.clickPosition!=-1){
				if(!MyApplication.clickIscollected.equals("-1")){
					Map<String,Object> map=eventAdapter.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					eventAdapter.mList.set(MyApplication.clickPosition, map);
					eventAdapter.notifyDataSetChanged();
					MyApplication.clickIscollected="-1";
				}
				MyApplication.clickPosition=-1;
				MyApplication.clickIscollected="-1";
			}
		}
		
		SharedPreferences sp=getSharedPreferences("userinfo", MODE_PRIVATE);
		// A different stored uid means the user logged in or out, so page one is reloaded to get
		// per-user fields such as isliked and iscollected.
		if(!uid.equals(sp.getString("uid",""))){
			uid=sp.getString("uid","");
			if(commonUtil.isNetworkAvailable()){
				new GetData(DRAG_INDEX).execute();
			}else{
				hd_new_pro.setVisibility(View.GONE);
				hd_new_refere.setVisibility(View.VISIBLE);
			}
		}


		// The city can be changed on IndexLifeStaticCityActivity; on return the label is updated
		// and page one reloaded for the new city.
		if(!thisCityName.equals(myApplication.getCityName())){
			hd_new_static_city.setText(myApplication.getCityName());
			thisCityName=hd_new_static_city.getText().toString();
			if(commonUtil.isNetworkAvailable()){
				new GetData(DRAG_INDEX).execute();
			}
		}
		
		
	}
	@Override
	public void onRefresh() {
		// Offline, the pull-to-refresh header is closed at once so the list is not left waiting.
		if(commonUtil.isNetworkAvailable())
			new GetData(DRAG_INDEX).execute();
		else
			hd_new_listview.onRefreshComplete();
	}
	
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_MORE).execute();
		}else{
			hd_new_listview.onLoadMoreComplete(false);
		}
	}
	/**
	 * Fetches one page off the UI thread and applies it on the UI thread; index picks between
	 * reloading page one and appending the next page.
	 */
	class GetData extends AsyncTask<String, String, String>{
		private int index;
		// Each load keeps its own lists, so another load cannot swap them while these are applied.
		private List<Map<String,Object>> mapList=new ArrayList<Map<String,Object>>();
		private List<Map<String,String>> typeList=new ArrayList<Map<String,String>>();
		private boolean failed=false;
		public GetData(int index) {
			this.index=index;
		}
		@Override
		protected String doInBackground(String... params) {
			// Kept so a failed parse can restore it; otherwise a failed load-more would skip a
			// page on the next try.
			int lastPage=page;
			if(index==DRAG_INDEX){
				page=1;
			}else{
				page++;
			}
			mapList=new ArrayList<Map<String,Object>>();
			typeList=new ArrayList<Map<String,String>>();
			List<NameValuePair> param = new ArrayList<NameValuePair>(); 
			// For the "near" screen the user's coordinates are added, longitude from mybig and
			// latitude from mysmall.
			String GetDataUrl="http://forum.example/forum.php?mod=zmactivity&cityid="+myApplication.getCityid()+"&androidflag=1&page="+page
					+("near".equals(from)?"&order=near&vicinity=1&longitude="+MyApplication.mybig+"&latitude="+MyApplication.mysmall:"");
			JSONObject json=jp.makeHttpRequest(GetDataUrl, "GET", param);
			try {
				JSONObject data=json.getJSONObject("data");
				formhash=data.getString("formhash");
				nextpage=data.getInt("nextpage");
				JSONArray display=data.getJSONArray("list");
				LatLng mylatlng=new LatLng(MyApplication.mysmall,MyApplication.mybig);
				for (int i = 0; i < display.length(); i++) {
					JSONObject object=display.getJSONObject(i);
					Map<String,Object> map=new HashMap<String,Object>();
					map.put("tid",object.get("tid"));
					map.put("subject",object.get("subject"));
					map.put("city",object.get("city"));
					map.put("address",object.get("address"));
					map.put("intro",object.get("intro"));
					map.put("typeid",object.get("typeid"));
					map.put("type",object.get("type"));
					map.put("replies",object.get("replies"));
					map.put("liketimes",object.get("liketimes"));
					map.put("isliked",object.get("isliked"));
					map.put("iscollected",object.get("iscollected"));
					map.put("special",object.get("special"));
					double small=0.0;
					double big=0.0;
					String mapApiMark=object.get("mapapimark").toString();
					// Empty, "null" and "0" marks are treated as the point 0,0.
					if(mapApiMark.equals("")||mapApiMark==null||mapApiMark.equals("null")||mapApiMark.equals("0")){
						mapApiMark="0,0";
					}
					// The mark is read as "longitude,latitude": for "113.6,34.7", big becomes
					// 113.6 and small 34.7, and LatLng takes latitude first.
					String[] mapApiMarkArray=mapApiMark.split(",");
					small=Double.parseDouble(mapApiMarkArray[1]);
					big=Double.parseDouble(mapApiMarkArray[0]);
					LatLng latLng=new LatLng(small,big);
					// Without a known position (latitude 0.0) every row gets "0", which is then
					// shown as "0m".
					String distanceAllString=MyApplication.mysmall==0.0 ? "0" : (long)AMapUtils.calculateLineDistance(mylatlng,latLng)+"";//计算两个坐标点之间的直线距离
					// The distance is in metres and keeps only its integer part. For
					// example, 1558.7 becomes 1558, which is shown as
					// "1.558km". Exactly 1000 stays "1000m".
					String[] distanceArray=distanceAllString.split("\\u002E");
					int distance=Integer.parseInt(distanceArray[0]);//1558
					if(distance>1000){
						double distanceKm=distance/1000.0;//1.558
						map.put("distance",distanceKm+"km");
					}else{
						map.put("distance",distanceArray[0]+"m");
					}
					String authorImage=commonUtil.getImageUrl(object.get("authorid").toString(),"middle");
					map.put("authorImage", authorImage);
					
					map.put("authorid",object.get("authorid"));
					map.put("author",object.get("author"));
					map.put("image", "http://forum.example/"+object.get("image"));
					mapList.add(map);
				}
				
				// Two fixed entries, both with id "0", lead the type list so the first two title
				// views always have a name; server types follow.
				Map<String,String> map=new HashMap<String,String>();
				map.put("id", "0");
				map.put("name", "最新");
				typeList.add(map);
				
				Map<String,String> map1=new HashMap<String,String>();
				map1.put("id", "0");
				map1.put("name", "附近");
				typeList.add(map1);
				JSONArray tp=data.getJSONArray("types");
				for (int i = 1; i < tp.length(); i++) {
					JSONObject object=tp.getJSONObject(i);
					Map<String,String> maps=new HashMap<String,String>();
					maps.put("id", object.get("id").toString());
					maps.put("name", object.get("name").toString());
					typeList.add(maps);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				failed=true;
				page=lastPage;
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On failure no list data changes; a page-one failure shows the retry text, and a
			// load-more failure only closes the footer.
			if(failed){
				if(index==DRAG_INDEX){
					hd_new_pro.setVisibility(View.GONE);
					hd_new_refere.setVisibility(View.VISIBLE);
					hd_new_listview.onRefreshComplete();
				}else{
					hd_new_listview.onLoadMoreComplete(false);
				}
				return;
			}
			// A page-one load sets up the title views from the type list and replaces the adapter,
			// dropping any rows loaded before.
			if(index==DRAG_INDEX){
				hd_new_pro.setVisibility(View.GONE);
				hd_new_refere.setVisibility(View.GONE);
				hd_new_title1.setText(typeList.get(0).get("name"));
				hd_new_title1.setTag(typeList.get(0).get("id"));
				hd_new_title1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(HDNewActivity.this, MainEventByTypeActivity.class);
						intent.putExtra("typeid", hd_new_title1.getTag().toString());
						intent.putExtra("typename", hd_new_title1.getText().toString());
						HDNewActivity.this.startActivity(intent);
					}
				});
				hd_new_title2.setText(typeList.get(1).get("name"));
				hd_new_title2.setTag(typeList.get(1).get("id"));
				hd_new_title2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(HDNewActivity.this, MainEventByTypeActivity.class);
						intent.putExtra("typeid", hd_new_title2.getTag().toString());
						intent.putExtra("typename", hd_new_title2.getText().toString());
						HDNewActivity.this.startActivity(intent);
					}
				});
				// The third title is filled only when the server sent at least one type after the
				// two fixed entries.
				if(typeList.size()>2){
				hd_new_title3.setText(typeList.get(2).get("name"));
				hd_new_title3.setTag(typeList.get(2).get("id"));
				hd_new_title3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(HDNewActivity.this, MainEventByTypeActivity.class);
						intent.putExtra("typeid", hd_new_title3.getTag().toString());
						intent.putExtra("typename", hd_new_title3.getText().toString());
						HDNewActivity.this.startActivity(intent);
					}
				});
				}
				// Sends the whole type list, including the two fixed entries, to the "more" board,
				// after turning the list into a JSON array.
				hd_new_title4.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						JSONArray jsonArray = null;
						try {
							 jsonArray =new JSONArray();
							 for (int i = 0; i < typeList.size(); i++) {
								 jsonArray.put(i, new JSONObject(typeList.get(i)));
							 }
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Intent intent=new Intent(HDNewActivity.this, IndexLifeTypeBoardActivity.class);
						intent.putExtra("boardname", "更多");
						intent.putExtra("subtypes", jsonArray.toString());
						intent.putExtra("from", "hd");
						HDNewActivity.this.startActivity(intent);
						
					}
				});
				eventAdapter=new MainEventAdapter(HDNewActivity.this,mapList,HDNewActivity.this,formhash);
				// The static copy is overwritten by whichever of this screen's instances loads
				// page one last.
				mainEventAdapter=eventAdapter;
				hd_new_listview.setAdapter(eventAdapter);
				hd_new_listview.onRefreshComplete();
				// true is passed when the server reports nextpage 0, that is, no further pages.
				if(nextpage==0){
					hd_new_listview.onLoadMoreComplete(true);
				}else{
					hd_new_listview.onLoadMoreComplete(false);
				}
			}else{
				// Appends to the adapter built by an earlier page-one load, so a load-more needs a
				// successful first load before it.
				eventAdapter.mList.addAll(mapList);
				eventAdapter.notifyDataSetChanged();
				if(nextpage==0){
					hd_new_listview.onLoadMoreComplete(true);
				}else{
					hd_new_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases location updates whenever the screen is hidden; a new request is made only in
		// onCreate.
		stopLocation();//停止定位 
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending fallback so run() cannot fire after the screen is gone.
		handler.removeCallbacks(this);
	}
	/**
	 * 方法必须重写
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	/**
	 * 方法必须重写
	 */
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	/**
	 * 方法必须重写
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	/**
	 * 方法必须重写
	 */
	@Override
	public void onLocationChanged(Location location) {
	}
	@Override
	public void onLocationChanged(AMapLocation location) {
		// On a fix the coordinates go to the shared statics and to "myPositionInfo" with today's
		// date as yyyyMMdd, updates stop, and page one is reloaded so distances use the fix.
		if (location != null) {
			aMapLocation=location;
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();
			String cityCode = "";
			String desc = "";
			if (locBundle != null) {
			      cityCode = locBundle.getString("citycode");
			      desc = locBundle.getString("desc");
			}
			String str = ("定位成功:(" + geoLng + "," + geoLat + ")");
			small=geoLat;
			big=geoLng;
			MyApplication.mysmall=small;
			MyApplication.mybig=big;
			SharedPreferences sp=getSharedPreferences("myPositionInfo", Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit=sp.edit();
			SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
			Date now=new Date(System.currentTimeMillis());
			edit.putString("date",sdf.format(now));
			edit.putString("small", small+"");
			edit.putString("big", big+"");
			edit.commit();
			stopLocation();//停止定位 
			if(commonUtil.isNetworkAvailable()){
				new GetData(DRAG_INDEX).execute();
			}
		}
	}
	
	/**
	 * Nulling the manager makes later calls, from onPause, a fix or run(), skip the removal.
	 */
	private void stopLocation(){
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}

	@Override
	public void run() {
		// aMapLocation stays null until the first fix; the saved strings default to "0.0", so with
		// nothing saved the position stays unknown.
		if(aMapLocation==null){
			SharedPreferences sp=getSharedPreferences("myPositionInfo", Activity.MODE_PRIVATE);
			MyApplication.mysmall=Double.parseDouble(sp.getString("small","0.0"));
			MyApplication.mybig=Double.parseDouble(sp.getString("big","0.0"));
			stopLocation();//停止定位 
		}
	}
	
	
	
	
	
}
