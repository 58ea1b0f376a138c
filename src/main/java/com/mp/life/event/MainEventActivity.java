/*
 * Shows a paged list of events for the app's current city id, fetched as JSON from the forum
 * server, plus a popup of event types that opens a per-type list. onCreate wires the views and,
 * when MyApplication holds no position, requests a location fix with a 12-second fallback; the
 * activity itself is the Runnable that handler posts for that fallback. GetData fetches one page
 * off the UI thread and works out each event's distance from the stored position. Its
 * onPostExecute then either builds a new adapter (refresh) or appends to the existing one (load
 * more). A fixed-rate TimerTask polls the popup and messages handler2 so the arrow icon changes on
 * the UI thread. Location results go both to MyApplication statics and to the "myPositionInfo"
 * preferences, which run() reads back when no fix arrives in time.
 */
package com.mp.life.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.life.IndexLifeStaticCityActivity;
import com.mp.life.LifeQnCityListActivity;
import com.mp.life.LifeSearchActivity;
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainEventActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener, AMapLocationListener, Runnable{
	/**
	 * Used here for network checks and to build avatar URLs.
	 */
	private CommonUtil commonUtil=new CommonUtil(this);
	private JSONParser jp=new JSONParser(this);
	
	private DragListView index_life_listview;
	private RelativeLayout index_life_pro;
	private TextView index_life_refere;
	private ImageView index_life_search_btn;
	
	
	private TextView index_life_title;
	private TextView index_life_city;
	private TextView index_life_static_city;
	private LinearLayout index_life_select_layout;
	private View index_life_title_bottom;
	private ImageView index_life_select_icon;
	private Button index_life_back;
	
	/**
	 * Mode tags passed to GetData: DRAG_INDEX reloads page 1 and rebuilds the adapter, DRAG_MORE
	 * fetches the next page and appends.
	 */
	private int DRAG_INDEX=1;
	private int DRAG_MORE=2;
	/**
	 * Written from GetData's background thread; it holds the last page requested.
	 */
	private int page=1;
	/**
	 * Taken from the server on each load; 0 tells the list that no further page exists.
	 */
	private int nextpage=1;
	private List<Map<String,Object>> mapList=new ArrayList<Map<String,Object>>();
	/**
	 * Event types shown in the popup; it stays empty until a load succeeds, so the popup then has
	 * no items.
	 */
	private List<Map<String,String>> typeList=new ArrayList<Map<String,String>>();
	/**
	 * Static so onResume can patch one row's collected state through MyApplication.clickPosition.
	 */
	public static MainEventAdapter mainEventAdapter;
	
	
	private String uid="";
	private String username="";
	private String formhash="";
	
	private String typeid="0";
	
	private boolean flag = true;
	private PopupWindow pop;
	private Timer timer;
	
	private MyApplication myApplication;
	private LocationManagerProxy aMapLocManager=null;
	private Handler handler=new Handler();
	private String city="";
	/**
	 * Latitude (small) and longitude (big) of the last fix.
	 */
	private double small=0,big=0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life);
		myApplication=(MyApplication)getApplication();
		
		initAttr();
		
		// A mysmall of 0 counts as "no position known". In that case updates are requested from
		// the "lbs" provider (2000 ms, 10 m), and run() is scheduled 12000 ms later as a timeout.
		if(MyApplication.mysmall==0){

			aMapLocManager=LocationManagerProxy.getInstance(this);
			aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
			handler.postDelayed(this, 12000);
			
		}
		
		// Without network the spinner is hidden and the retry text is shown; tapping that text
		// retries the load.
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_INDEX).execute();
		}else{
			index_life_pro.setVisibility(View.GONE);
			index_life_refere.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	@SuppressWarnings("deprecation")
	private void initAttr(){
		// 用户信息
		SharedPreferences sp=getSharedPreferences("userinfo", MODE_PRIVATE);
		// Both stay empty strings when the "userinfo" preferences hold no login.
		uid=sp.getString("uid", "");
		username=sp.getString("username", "");
		
		index_life_listview=(DragListView)findViewById(R.id.index_life_listview);
		index_life_listview.setOnRefreshListener(this);
		index_life_pro=(RelativeLayout)findViewById(R.id.index_life_pro);
		index_life_refere=(TextView)findViewById(R.id.index_life_refere);
		index_life_search_btn=(ImageView)findViewById(R.id.index_life_search_btn);
		// The search button and static-city label are hidden, but their click listeners are still
		// attached below.
		index_life_search_btn.setVisibility(View.GONE);

		index_life_title=(TextView)findViewById(R.id.index_life_title);
		index_life_title_bottom=(View)findViewById(R.id.index_life_title_bottom);
		index_life_city=(TextView)findViewById(R.id.index_life_city);
		
		index_life_static_city=(TextView)findViewById(R.id.index_life_static_city);
		index_life_static_city.setVisibility(View.GONE);
		
		index_life_select_layout=(LinearLayout)findViewById(R.id.index_life_select_layout);
		index_life_select_icon=(ImageView)findViewById(R.id.index_life_select_icon);
		index_life_back=(Button)findViewById(R.id.index_life_back);
		index_life_back.setVisibility(View.VISIBLE);
		index_life_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		index_life_title.setText("活动");
		
		index_life_static_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainEventActivity.this,IndexLifeStaticCityActivity.class));
			}
		});
		
		// Opens the city list with from=index_life and finishes this activity.
		index_life_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MainEventActivity.this,LifeQnCityListActivity.class);
				intent.putExtra("from", "index_life");
				startActivity(intent);
				finish();
			}
		});
		
		index_life_select_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBoardPopup();
			}
		});
		
		index_life_search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MainEventActivity.this,LifeSearchActivity.class);
				startActivity(intent);
			}
		});
		
		index_life_refere.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(commonUtil.isNetworkAvailable()){
					index_life_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				}else{
					index_life_pro.setVisibility(View.GONE);
					index_life_refere.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Runs InputTask every 100 ms after a 100 ms delay; onDestroy cancels this timer.
		timer = new Timer();
		TimerTask task = new TimerTask(){
			public void run() {
			}
		};
		timer.schedule(task,100);
		// 定时根据弹窗状态切换下拉图标
		timer.scheduleAtFixedRate(new InputTask(), 100, 100);
	}
	
	/**
	 * Loads one page. Results go through loadedMapList and loadedTypeList so the outer fields are
	 * replaced only in onPostExecute, on the UI thread.
	 */
	class GetData extends AsyncTask<String,String,String>{
		private int index;
		private List<Map<String,Object>> loadedMapList;
		private List<Map<String,String>> loadedTypeList;
		public GetData(int index){
			this.index=index;
		}
		@Override
		protected String doInBackground(String... arg0) {
			// The page counter changes here: a refresh resets it to 1, load-more increments it. A
			// JSON failure undoes the increment, so a retry asks for the same page.
			if(index==DRAG_INDEX){
				page=1;
			}else{
				page++;
			}
			
			// These locals shadow the activity fields of the same names.
			List<Map<String,Object>> mapList=new ArrayList<Map<String,Object>>();
			List<Map<String,String>> typeList=new ArrayList<Map<String,String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			String GetDataUrl="http://forum.example/forum.php?mod=zmactivity&androidflag=1&cityid="+myApplication.getCityid()+"&page="+page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try{
				// A missing key or wrong type throws JSONException, which is caught below. Events
				// parsed before the failure are kept, and the type list stays partial or empty.
				JSONObject data=json.getJSONObject("data");
				/* get formhash and next page */
				formhash=data.getString("formhash");
				nextpage=data.getInt("nextpage");
				
				/* get event list */
				JSONArray display=data.getJSONArray("list");
				for (int i = 0; i < display.length(); i++) {
					JSONObject item = display.getJSONObject(i);
					
					Map<String, Object> map=new HashMap<String, Object>();
					map.put("tid", item.get("tid"));
					map.put("subject", item.get("subject"));
					map.put("city", item.get("city"));
					map.put("address", item.get("address"));
					map.put("intro", item.get("intro"));
					map.put("typeid", item.get("typeid"));
					map.put("type", item.get("type"));
					map.put("replies", item.get("replies"));
					map.put("liketimes", item.get("liketimes"));
					map.put("isliked", item.get("isliked"));
					map.put("iscollected", item.get("iscollected"));
					
					// mapapimark holds "lng,lat". Empty, "null" or "0" becomes "0,0" so the split
					// always yields two parts; "116.4,39.9" gives small=39.9 (lat) and big=116.4
					// (lng).
					String mapApiMark=item.get("mapapimark").toString();
					if(mapApiMark.equals("")||mapApiMark==null||mapApiMark.equals("null")||mapApiMark.equals("0")){
						mapApiMark="0,0";
					}
					String address_mark[]=mapApiMark.split(",");
					// 高德地图使用的是经度在前，纬度在后
					double small=Double.parseDouble(address_mark[1]);
					double big=Double.parseDouble(address_mark[0]);
					// 起点
				    LatLng p1 = new LatLng(MyApplication.mysmall,MyApplication.mybig);
				    // 终点
				    LatLng p2 = new LatLng(small,big);
				    // 直线距离
				    String cha=MyApplication.mysmall==0 ? "0" : (int)AMapUtils.calculateLineDistance(p1,p2)+"";
				    
				    // 把字符串分成两部分
				    String cha_part[]=cha.split("\\u002E");
				    // 整数部分（米）
				    if(Integer.parseInt(cha_part[0])>1000){
				    	// The metre count is divided as a double, so 1500 m gives 1.5km.
				    	double km=Integer.parseInt(cha_part[0])/1000.0;
					    map.put("distance",km+"km");
				    }else{
					    map.put("distance",cha_part[0]+"m");
				    }		    
					
					// The avatar URL is derived from authorid at the "middle" size.
					String authorImage=commonUtil.getImageUrl(item.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", item.get("authorid"));
					map.put("author", item.get("author"));
					
					map.put("image", "http://forum.example/"+item.get("image"));
					mapList.add(map);
				}
				/* get type info */	
				JSONArray types=data.getJSONArray("types");				
				// Each type becomes a pair of id and name strings, which is what showBoardPopup
				// reads.
				for (int i = 0; i < types.length(); i++) {
					JSONObject item = types.getJSONObject(i);
					Map<String, String> map=new HashMap<String, String>();
					map.put("id", item.get("id").toString());
					map.put("name", item.get("name").toString());
					typeList.add(map);
				}										
			}catch(JSONException e){
				e.printStackTrace();
				if(index!=DRAG_INDEX){
					page--;
				}
			}
			loadedMapList=mapList;
			loadedTypeList=typeList;
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The outer lists are replaced even after a failed request, so typeList can become
			// empty again.
			mapList=loadedMapList;
			typeList=loadedTypeList;
			
			// A refresh hides the spinner and retry text and binds a new adapter that carries
			// formhash. Passing true to onLoadMoreComplete when nextpage is 0 marks the end of the
			// list.
			if(index==DRAG_INDEX){
				index_life_pro.setVisibility(View.GONE);
				index_life_refere.setVisibility(View.GONE);
				mainEventAdapter=new MainEventAdapter(MainEventActivity.this, mapList, MainEventActivity.this, formhash);	
				index_life_listview.setAdapter(mainEventAdapter);
				index_life_listview.onRefreshComplete();
				if(nextpage==0){
					index_life_listview.onLoadMoreComplete(true);
				}else{
					index_life_listview.onLoadMoreComplete(false);
				}
			}else{
				// Appends to the adapter's own list, so load-more depends on an earlier refresh
				// having created mainEventAdapter.
				mainEventAdapter.mList.addAll(mapList);
				mainEventAdapter.notifyDataSetChanged();
				
				if(nextpage==0){
					index_life_listview.onLoadMoreComplete(true);
				}else{
					index_life_listview.onLoadMoreComplete(false);
				}
				
			}
		}
	}
	
	
	/**
	 * Runs on the Timer thread, which must not touch views, so it only sends what=1 (popup
	 * showing) or what=2 (not showing) to handler2. Before the first popup is created it does
	 * nothing.
	 */
	class InputTask extends TimerTask {
		public void run() {
			if (pop != null) {
				Message msg = Message.obtain();
				if (pop.isShowing()) {
					msg.what = 1;
				} else {
					msg.what = 2;
				}
				handler2.sendMessage(msg);
			}
		}
	}

	/**
	 * Created during field initialisation on the main thread, so its messages are handled on the
	 * UI thread.
	 */
	private Handler handler2 = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				index_life_select_icon.setImageResource(R.drawable.index_life_select_up);
				break;
			case 2:
				index_life_select_icon.setImageResource(R.drawable.index_life_select_down);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	
	@SuppressLint("ResourceAsColor") @SuppressWarnings("deprecation")
	private void showBoardPopup() {
		View view = LayoutInflater.from(this).inflate(R.layout.index_life_select_popup, null);
		
		DisplayMetrics metric= new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width=metric.widthPixels;  //屏幕宽度
		int heightPixels=metric.heightPixels;  //屏幕高度
		
		// The popup is half the screen wide and is offset left by a quarter width, 20 px up; on a
		// 1080 px screen it is 540 px wide and shifted 270 px left.
		pop = new PopupWindow(view, width/2, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// 需要设置一下此参数，点击外边可消失
		pop.setBackgroundDrawable(new BitmapDrawable());
		// 设置点击窗口外边窗口消失
		pop.setOutsideTouchable(true);
		// 设置此参数获得焦点，否则无法点击
		pop.setFocusable(true);
		pop.showAsDropDown(index_life_title_bottom, -width/4, -20);
		
		// Sets the up arrow at once rather than waiting up to 100 ms for InputTask.
		index_life_select_icon.setImageResource(R.drawable.index_life_select_up);
		
		LinearLayout index_life_select_popup_layout=(LinearLayout)view.findViewById(R.id.index_life_select_popup_layout);
		index_life_select_popup_layout.removeAllViews();
		   
		for(int i=0;i<typeList.size();i++){
			final String name=typeList.get(i).get("name");
			final String id=typeList.get(i).get("id");
			View pop_item=LayoutInflater.from(this).inflate(R.layout.index_life_select_popup_item, null);
			RelativeLayout layout=(RelativeLayout)pop_item.findViewById(R.id.select_popup_item_layout);
			TextView select_popup_item_text=(TextView)pop_item.findViewById(R.id.select_popup_item_text);
			// Only the first type gets the highlighted text and background colours.
			if(i==0){
				select_popup_item_text.setTextColor(getResources().getColor(R.color.index_life_selector_pop_text_color));
				select_popup_item_text.setBackgroundColor(getResources().getColor(R.color.index_life_selector_pop_text_bg));
			}
			select_popup_item_text.setText(name);
			select_popup_item_text.setTag(id);
			select_popup_item_text.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Opens MainEventByTypeActivity with typename and typeid extras, then closes
					// the popup. Without network the tap does nothing and the popup stays open.
					if(commonUtil.isNetworkAvailable()){
						Intent intent=new Intent(MainEventActivity.this,MainEventByTypeActivity.class);
						intent.putExtra("typename", name);
						intent.putExtra("typeid", id);
						startActivity(intent);
						pop.dismiss();
					}
				}
			});
			
			index_life_select_popup_layout.addView(pop_item);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		
		// Applies a collected state recorded in MyApplication to the row at clickPosition, which
		// must be a valid index of mList. Both markers are reset to -1 afterwards so the change is
		// applied once.
		if(mainEventAdapter!=null&&MyApplication.clickPosition!=-1){
			
			if(!MyApplication.clickIscollected.equals("-1")){
				Map<String,Object> map=mainEventAdapter.mList.get(MyApplication.clickPosition);
				map.put("iscollected", MyApplication.clickIscollected);
				mainEventAdapter.mList.set(MyApplication.clickPosition,map);
				mainEventAdapter.notifyDataSetChanged();
				MyApplication.clickIscollected="-1";
			}
			
			MyApplication.clickPosition=-1;
			MyApplication.clickIscollected="-1";
		}
		
		
	}

	@Override
	public void onRefresh() {
		// Without network no task starts.
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_MORE).execute();
		}
	}
	
	@Override
	public void onLocationChanged(Location arg0) {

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
	protected void onPause() {
		super.onPause();
		// Stopping location here drops a fix that has not arrived before pause; run() can still
		// fall back to the saved coordinates.
		stopLocation();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending timeout and stops the timer so neither fires after destroy.
		handler.removeCallbacks(this);
		if(timer!=null){
			timer.cancel();
		}
	}
	
	private void stopLocation(){
		// The null check lets onPause, the fix callback and run() all call this method; only the
		// first call releases the manager.
		if(aMapLocManager!=null){
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager=null;
	}

	/**
	 * Stays null until a fix arrives; run() treats null as a timeout.
	 */
	private AMapLocation aMapLocation;// 用于判断定位超时
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			aMapLocation = location;
			// 定位成功回调信息，设置相关消息
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				locBundle.getString("citycode");
				locBundle.getString("desc");
			}
			String s = "定位成功:(" + geoLng + "," + geoLat + ")";
			if(!"".equals(location.getCity())){
				index_life_city.setText(location.getCity().replace("市", ""));
			}else if(!"".equals(location.getProvince())){
				index_life_city.setText(location.getProvince().replace("市", ""));
			}
			
			SharedPreferences adres=getSharedPreferences("qn_address", MODE_PRIVATE);
			SharedPreferences.Editor adresEdit=adres.edit();
			adresEdit.putString("addrname", index_life_city.getText().toString());
			adresEdit.commit();
			
			small=geoLat;
			big=geoLng;
			city=index_life_city.getText().toString();
			
			MyApplication.mysmall=small;
			MyApplication.mybig=big;				
			SharedPreferences sp=getSharedPreferences("myPositionInfo", MODE_PRIVATE);
			SharedPreferences.Editor edit=sp.edit();
			//1.更新日期
			SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
			Date date=new Date(System.currentTimeMillis());
			edit.putString("date", sdf.format(date));
			//2.更新坐标
			edit.putString("small", small+"");
			edit.putString("big", big+"");
			edit.commit();
			// Stops after the first fix, so only one fix is stored per start.
			stopLocation();// 销毁掉定位
		}
	}
	
	/**
	 * Runs on the main thread 12 s after onCreate. Without a fix it loads the saved coordinates;
	 * if none were saved the "0" defaults keep mysmall at 0, so distances show "0m".
	 */
	public void run() {
		if(aMapLocation==null){
			SharedPreferences sp=getSharedPreferences("myPositionInfo", MODE_PRIVATE);
			// 定位超时，使用本地保存的坐标
			MyApplication.mysmall=Double.parseDouble(sp.getString("small", "0"));
			MyApplication.mybig=Double.parseDouble(sp.getString("big", "0"));
			stopLocation();// 销毁掉定位
		}
	}

}
