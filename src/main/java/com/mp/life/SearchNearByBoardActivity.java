/*
 * Shows one of three nearby listings, chosen by the codes hd, bestshop and zby, in a
 * pull-to-refresh list ordered by distance from the device. The intent extra neartype picks which
 * AsyncTask loader runs first. Each loader sends a forum request with the city id, a page number
 * and the coordinates held in MyApplication. It turns the reply's list into row maps with a
 * computed distance, then installs or extends its own static adapter. A successful first-page load
 * records the list kind in neartype and changeState, so refresh, load-more, the retry text and
 * onResume all act on that list. When no latitude is held yet, an AMap location request runs for
 * up to 12 seconds, then either stores a fix and reloads or falls back to saved coordinates.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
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

public class SearchNearByBoardActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener ,AMapLocationListener,Runnable{
	
	private CommonUtil commonUtil = new CommonUtil(SearchNearByBoardActivity.this);
	private JSONParser jp = new JSONParser(SearchNearByBoardActivity.this);
	private DragListView search_near_listview;
	/**
	 * Mode passed to the loaders: DRAG_INDEX (1) reloads page one and replaces the adapter,
	 * DRAG_MORE (2) fetches the next page and appends it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Each loader keeps its own page and nextpage pair: page for GetData, page2 for GetData2,
	 * page3 for GetData3. Switching lists therefore leaves another list's paging as it was.
	 */
	private int page=1;
	private int nextpage=1;
	private int page2=1;
	private int nextpage2=1;
	private int page3=1;
	private int nextpage3=1;
	
	/**
	 * Last successful page of rows for each loader. It is replaced whole on every successful
	 * reply, so after a load-more it holds only the new page that was appended to the adapter.
	 */
	private List<Map<String, Object>> mapList =  new ArrayList<Map<String, Object>>() ;
	private List<Map<String, String>> typeList = new ArrayList<Map<String, String>>(); // 动态类型列表
	
	private List<Map<String, Object>> mapList2 =  new ArrayList<Map<String, Object>>() ;
	private List<Map<String, String>> typeList2 = new ArrayList<Map<String, String>>(); // 动态类型列表
	
	private List<Map<String, Object>> mapList3 =  new ArrayList<Map<String, Object>>() ;
	private List<Map<String, String>> typeList3 = new ArrayList<Map<String, String>>(); // 动态类型列表
	
	/**
	 * Read from the userinfo preferences in initAttr; onResume compares it with the stored value
	 * to detect a change of account.
	 */
	private String uid = "";
	private String username = "";
	/**
	 * Taken from each successful reply and handed to the adapter when a first-page load creates
	 * it.
	 */
	private String formhash = "";
	private String formhash2 = "";
	private String formhash3 = "";
	private RelativeLayout search_near_pro;
	private TextView search_near_refere;
	/**
	 * Static, one per loader, so they outlive this activity instance; onResume patches a row in
	 * whichever one matches changeState.
	 */
	public static IndexLifeAdapter indexLifeAdapter;
	private Button search_near_back;
	private TextView search_near_title1;
	private TextView search_near_title2;
	private TextView search_near_title3;
	private LinearLayout near_board;
	private LinearLayout search_near_select_layout;
	private MyApplication myApplication;
	private String typeid ="0";
	private TextView search_near_title;
	/**
	 * Which loader last completed a first-page load: 0 for GetData, 1 for GetData2, 2 for
	 * GetData3. onResume uses it to choose the adapter to patch.
	 */
	private int changeState = 0;
	public static IndexLifeAdapter indexLifeAdapter2;
	public static IndexLifeAdapter indexLifeAdapter3;
	/**
	 * goodtype and shoptype become the type and mod parameters of GetData2. initAttr overwrites
	 * these defaults from the intent, and the popup menu changes them later.
	 */
	private String goodtype ="0";
	private String shoptype = "allthread";
	/**
	 * Code of the list being shown: hd, bestshop or zby. onRefresh, onLoadMore and onResume
	 * dispatch on it, and any other value makes those calls start nothing.
	 */
	private String neartype="";
	
	
	
	private View result_menu_view;
	private LinearLayout result_menu_layout;
	private TextView result_menu;
	private ImageView result_menu_icon;
	/**
	 * Rebuilt on every showTypeMenu call; the menu handler dismisses the one shown last.
	 */
	private PopupWindow pop;
	//高德地图定位
		private LocationManagerProxy aMapLocManager = null;  
		/**
		 * Stays null until a fix arrives; run() checks it to decide whether the 12 second timeout
		 * should fall back to saved coordinates.
		 */
		private AMapLocation aMapLocation;   	
	    	/**
	    	 * Created while the activity is constructed on the main thread, so the posted run()
	    	 * executes on the UI thread.
	    	 */
	    	private Handler handler = new Handler();
		private String city="";
		/**
		 * small holds latitude and big holds longitude, matching the order they take in LatLng.
		 */
		private double small=0;
		private double big=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_near);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		myApplication = (MyApplication)this.getApplication();
		
		// initAttr starts the first load, so that request uses whatever coordinates MyApplication
		// already holds. A later fix triggers onRefresh again with the new ones.
		initAttr();
		
		// Location is requested only when MyApplication.mysmall is 0, meaning no latitude is held
		// yet. Updates are asked for every 2000 ms or 10 m, and run() is posted to fire after
		// 12000 ms as a timeout.
		if(MyApplication.mysmall ==0){
			aMapLocManager = LocationManagerProxy.getInstance(SearchNearByBoardActivity.this);  
			aMapLocManager.requestLocationUpdates( "lbs", 2000, 10, SearchNearByBoardActivity.this);		
			handler.postDelayed(SearchNearByBoardActivity.this, 12000);//设置超过12秒还没有定位到就停止定位  
		}
	}
	
	/**
	 * Binds the views and their click handlers, reads the user and the intent extras, and starts
	 * the first-page load for the requested list. It shows the retry text when offline.
	 */
	private void initAttr(){
		
		// The user id and name come from the userinfo preferences; an empty string means none is
		// stored.
		SharedPreferences sp = getSharedPreferences("userinfo", 0); 
        uid = sp.getString("uid", "");// 取用户ID
        username = sp.getString("username", "");// 取用户名
		
		
		search_near_listview = (DragListView)findViewById(R.id.search_near_listview);
		search_near_listview.setOnRefreshListener(this);
		search_near_pro = (RelativeLayout)findViewById(R.id.search_near_pro);
		search_near_refere = (TextView)findViewById(R.id.search_near_refere);
		search_near_title = (TextView)findViewById(R.id.search_near_title);
		
		search_near_select_layout = (LinearLayout)findViewById(R.id.search_near_select_layout);
		search_near_back = (Button)findViewById(R.id.search_near_back);
		search_near_back.setVisibility(View.VISIBLE);
		search_near_title1 = (TextView)findViewById(R.id.search_near_title1);
		search_near_title2 = (TextView)findViewById(R.id.search_near_title2);
		search_near_title3 = (TextView)findViewById(R.id.search_near_title3);
		
		near_board = (LinearLayout)findViewById(R.id.near_board);
		// The board layout stays hidden on this screen.
		near_board.setVisibility(View.GONE);
		
		result_menu_view = (View)findViewById(R.id.near_menu_view);
		result_menu_layout = (LinearLayout)findViewById(R.id.near_menu_layout);
		result_menu = (TextView)findViewById(R.id.near_menu);
		result_menu_icon = (ImageView)findViewById(R.id.near_menu_icon);
		
		
		search_near_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchNearByBoardActivity.this.finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		// The retry text reloads the list of neartype, as onRefresh does.
		search_near_refere.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					search_near_pro.setVisibility(View.VISIBLE);
					
						onRefresh();
					
					
				} else {
					search_near_pro.setVisibility(View.GONE);
					search_near_refere.setVisibility(View.VISIBLE);

				}

			}

		});

		search_near_title1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		search_near_title2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		search_near_title3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		// Tapping the menu bar opens the filter popup built in showTypeMenu.
		result_menu_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTypeMenu();
			}
		});
		
				// The intent supplies the initial goodtype, shoptype, neartype and title. A load
				// starts here only when neartype is hd, bestshop or zby.
				Intent intent  = getIntent();
				goodtype = intent.getStringExtra("goodtype");
				shoptype = intent.getStringExtra("shoptype");
				neartype = intent.getStringExtra("neartype");
				String neartitle = intent.getStringExtra("neartitle");
								
				search_near_title.setText("附近-"+neartitle);
				
				
				
				if (commonUtil.isNetworkAvailable()) {
					
					
					if(neartype.equals("bestshop")){
						new GetData2(DRAG_INDEX).execute();//附近店铺是请求bestshop
					}else if(neartype.equals("hd")){
						new GetData(DRAG_INDEX).execute();//附近的活动
					}else if(neartype.equals("zby")){
						new GetData3(DRAG_INDEX).execute();//附近去玩
					}
						
					
					
				} else {
					// Offline: the spinner is hidden and the retry text is shown, so the user can
					// try again through the same path as onRefresh.
					search_near_pro.setVisibility(View.GONE);
					search_near_refere.setVisibility(View.VISIBLE);

				}

			}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Copies a collected flag set on another screen back into the visible list.
		// MyApplication.clickPosition is the row index and clickIscollected the new value; -1 and
		// "-1" mean nothing is pending. For example, clickPosition 3 and clickIscollected "1" set
		// row 3's iscollected to "1" in the adapter chosen by changeState, then both markers are
		// reset.
		if(changeState==0){
			if(indexLifeAdapter!=null && MyApplication.clickPosition!=-1){
				
				
				if(!MyApplication.clickIscollected.equals("-1") ){
					Map<String, Object> map = indexLifeAdapter.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					indexLifeAdapter.mList.set(MyApplication.clickPosition, map);
					indexLifeAdapter.notifyDataSetChanged();
					
					MyApplication.clickIscollected="-1";
				}
				// Reset even when no flag was given, so the same click is not applied twice.
				MyApplication.clickPosition=-1;
				MyApplication.clickIscollected="-1";
				
			}
		}else if(changeState==1){
			if(indexLifeAdapter2!=null&& MyApplication.clickPosition!=-1){
				
				
				if(!MyApplication.clickIscollected.equals("-1") ){
					Map<String, Object> map = indexLifeAdapter2.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					indexLifeAdapter2.mList.set(MyApplication.clickPosition, map);
					indexLifeAdapter2.notifyDataSetChanged();
					
					MyApplication.clickIscollected="-1";
				}
				MyApplication.clickPosition=-1;
				MyApplication.clickIscollected="-1";
				
				
			}
		}else if(changeState==2){
			if(indexLifeAdapter3!=null&& MyApplication.clickPosition!=-1){
				
				
				if(!MyApplication.clickIscollected.equals("-1") ){
					Map<String, Object> map = indexLifeAdapter3.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					indexLifeAdapter3.mList.set(MyApplication.clickPosition, map);
					indexLifeAdapter3.notifyDataSetChanged();
					
					MyApplication.clickIscollected="-1";
				}
				MyApplication.clickPosition=-1;
				MyApplication.clickIscollected="-1";
				
			}
		}
		
		// A different uid in preferences means the user signed in or out, so the current list
		// reloads from page one with the new identity.
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		if (!uid.equals(sp.getString("uid", ""))) {
			uid = sp.getString("uid", "");
			
			if (commonUtil.isNetworkAvailable()) {
				
				
				if(neartype.equals("bestshop")){
					new GetData2(DRAG_INDEX).execute();//附近店铺是请求bestshop
				}else if(neartype.equals("hd")){
					new GetData(DRAG_INDEX).execute();//附近的活动
				}else if(neartype.equals("zby")){
					new GetData3(DRAG_INDEX).execute();//附近去玩
				}
					
				
			}
		}
		
		// Umeng analytics session tracking is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}
	
	
	// 浮动菜单
		private void showTypeMenu() {
			LayoutInflater factory = LayoutInflater.from(this);
			final View window = factory.inflate(R.layout.life_search_result_pop, null);
			pop = new PopupWindow(window, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, false);
			// 设置背景
			pop.setBackgroundDrawable(new BitmapDrawable());
			pop.setOutsideTouchable(true);
			pop.setFocusable(true);
			pop.showAsDropDown(result_menu_view, 0, 0);
			result_menu_icon.setImageResource(R.drawable.index_life_select_up);

			
			
			LinearLayout result_pop_quanbu = (LinearLayout)window.findViewById(R.id.result_pop_quanbu);
			LinearLayout result_pop_meishi = (LinearLayout)window.findViewById(R.id.result_pop_meishi);
			LinearLayout result_pop_gouwu = (LinearLayout)window.findViewById(R.id.result_pop_gouwu);
			LinearLayout result_pop_liren = (LinearLayout)window.findViewById(R.id.result_pop_liren);
			LinearLayout result_pop_xiuxian = (LinearLayout)window.findViewById(R.id.result_pop_xiuxian);
			LinearLayout result_pop_muying = (LinearLayout)window.findViewById(R.id.result_pop_muying);
			LinearLayout result_pop_huodong = (LinearLayout)window.findViewById(R.id.result_pop_huodong);
			LinearLayout result_pop_zhoubian = (LinearLayout)window.findViewById(R.id.result_pop_zhoubian);
			LinearLayout result_pop_youeryuan = (LinearLayout)window.findViewById(R.id.result_pop_youeryuan);
			LinearLayout result_pop_zaojiao = (LinearLayout)window.findViewById(R.id.result_pop_zaojiao);
			LinearLayout result_pop_peixun = (LinearLayout)window.findViewById(R.id.result_pop_peixun);
			
			LinearLayout result_pop_bg = (LinearLayout)window.findViewById(R.id.result_pop_bg);
			
			
			result_pop_quanbu.setOnClickListener(new reslutMenuClick());
			result_pop_meishi.setOnClickListener(new reslutMenuClick());
			result_pop_gouwu.setOnClickListener(new reslutMenuClick());
			result_pop_liren.setOnClickListener(new reslutMenuClick());
			result_pop_xiuxian.setOnClickListener(new reslutMenuClick());
			result_pop_muying.setOnClickListener(new reslutMenuClick());
			result_pop_huodong.setOnClickListener(new reslutMenuClick());
			result_pop_zhoubian.setOnClickListener(new reslutMenuClick());
			result_pop_youeryuan.setOnClickListener(new reslutMenuClick());
			result_pop_zaojiao.setOnClickListener(new reslutMenuClick());
			result_pop_peixun.setOnClickListener(new reslutMenuClick());
			
			// The background has no case in the handler, so tapping it only closes the menu and
			// flips the icon back.
			result_pop_bg.setOnClickListener(new reslutMenuClick());
			
		}
		
		// 浮动菜单点击事件
		class reslutMenuClick implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				result_menu_icon.setImageResource(R.drawable.index_life_select_down);
				pop.dismiss();

				// When offline the label still changes but no request is made, so the list keeps
				// its previous rows.
				switch (v.getId()) {

				case R.id.result_pop_quanbu:
					goodtype="0";
					shoptype="allthread";
					result_menu.setText("全部");
					
					if (commonUtil.isNetworkAvailable()) {
						new GetData2(DRAG_INDEX).execute();
					}
					break;
					
				case R.id.result_pop_meishi:
					goodtype="1";
					shoptype="goodshop";
					result_menu.setText("美食");
					
					if (commonUtil.isNetworkAvailable()) {
						new GetData2(DRAG_INDEX).execute();
					}
					break;
					
				case R.id.result_pop_gouwu:
					goodtype="16";
					shoptype="goodshop";
					result_menu.setText("购物");
					
					if (commonUtil.isNetworkAvailable()) {
						new GetData2(DRAG_INDEX).execute();
					}
					break;
					
				case R.id.result_pop_liren:
					goodtype="117";
					shoptype="goodshop";
					result_menu.setText("丽人");
					
					if (commonUtil.isNetworkAvailable()) {
						new GetData2(DRAG_INDEX).execute();
					}
					break;
					
				case R.id.result_pop_xiuxian:
					goodtype="2";
					shoptype="goodshop";
					result_menu.setText("休闲");
					
					if (commonUtil.isNetworkAvailable()) {
						new GetData2(DRAG_INDEX).execute();
					}
					break;
					
				case R.id.result_pop_muying:
					goodtype="104";
					shoptype="goodshop";
					result_menu.setText("母婴亲子");
					
					if (commonUtil.isNetworkAvailable()) {
						new GetData2(DRAG_INDEX).execute();
					}
					break;
					
				case R.id.result_pop_youeryuan:
					goodtype="157";
					shoptype="goodshop";
					result_menu.setText("幼儿园");
					
					if (commonUtil.isNetworkAvailable()) {
						new GetData2(DRAG_INDEX).execute();
					}
					break;
					
				case R.id.result_pop_zaojiao:
					goodtype="129";
					shoptype="goodshop";
					result_menu.setText("早教");
					
					if (commonUtil.isNetworkAvailable()) {
						new GetData2(DRAG_INDEX).execute();
					}
					break;
					
				case R.id.result_pop_peixun:
					goodtype="130";
					shoptype="goodshop";
					result_menu.setText("培训");
					
					if (commonUtil.isNetworkAvailable()) {
						new GetData2(DRAG_INDEX).execute();
					}
					break;
					
				case R.id.result_pop_huodong:
					
					result_menu.setText("活动");
					if (commonUtil.isNetworkAvailable()) {
						new GetData(DRAG_INDEX).execute();
					}
					break;
					
					
				case R.id.result_pop_zhoubian:
					
					result_menu.setText("周边游");
					if (commonUtil.isNetworkAvailable()) {
						new GetData3(DRAG_INDEX).execute();
					}
					break;
				}

			}

		}
		
		/**
		 * Loads the hd list (mod=zmactivity). doInBackground fetches and parses into the
		 * task-local rows, hash and next. onPostExecute copies them to the activity fields only on
		 * success, then replaces the adapter on a first-page load or appends to it on a load-more.
		 */
		class GetData extends AsyncTask<String, String, String>{
			private int index;
			private List<Map<String, Object>> rows;
			private String hash = "";
			private int next = 0;
			public GetData(int index){
				this.index = index;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The full-screen spinner appears only for a first-page load; a load-more relies
				// on the list footer.
				if(index == DRAG_INDEX){
					search_near_pro.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				// The page counter changes on the background thread before the request. A
				// load-more whose reply cannot be parsed steps it back.
				if(index ==DRAG_INDEX){
					page=1;
				}else{
					page++;
				}
				
				// rows belongs to this task, so a failed reply leaves mapList untouched. typeList
				// is rebuilt here on the background thread.
				rows = new ArrayList<Map<String, Object>>();
				typeList = new ArrayList<Map<String, String>>();
				
				
				List<NameValuePair> params_request = new ArrayList<NameValuePair>();
				// Coordinates go out as longitude=mybig and latitude=mysmall, with order=near so
				// the server sorts by distance.
				String GetDataUrl = "http://service.example/forum.php?mod=zmactivity&cityid="
						+ myApplication.getCityid() + "&androidflag=1&vicinity=1&page="+page+"&order=near"
								+"&longitude="+MyApplication.mybig
								+"&latitude="+MyApplication.mysmall;
				

				// The reply must hold data with formhash, nextpage, list and types. Any
				// JSONException aborts the whole page and returns "error", and nothing from the
				// partial parse is published.
				JSONObject json = jp.makeHttpRequest(
						GetDataUrl, "GET", params_request);
				try {
					JSONObject data = json.getJSONObject("data");
					
					hash = data.getString("formhash");
					next = data.getInt("nextpage");
					JSONArray display = data.getJSONArray("list");
					
					// The device position; LatLng takes latitude first, so mysmall goes first.
					LatLng start = new LatLng(MyApplication.mysmall,MyApplication.mybig); 
					
					for (int i = 0; i < display.length(); i++) {
						JSONObject c = display.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
												
						map.put("tid", c.get("tid"));
						map.put("subject", c.get("subject"));
						map.put("city", c.get("city")); 
						map.put("address", c.get("address")); 
						map.put("intro", c.get("intro")); 
						map.put("replies", c.get("replies"));
						map.put("liketimes", c.get("liketimes"));
						map.put("isliked", c.get("isliked"));
						map.put("iscollected", c.get("iscollected"));
						map.put("special", c.get("special"));
						
						// mapapimark is read as "longitude,latitude". An empty, "null" or "0"
						// value becomes "0,0" so the split yields two parts. For "120.1,30.2", big
						// is 120.1 and small is 30.2.
						String a =  c.get("mapapimark").toString();
						if(a.equals("")||a==null||a.equals("null")||a.equals("0")){
							a="0,0";
						}
						String[] b = a.split(","); 
						double small=Double.parseDouble(b[1]);
						double big = Double.parseDouble(b[0]);
						
						
						LatLng end = new LatLng(small,big); 
						
						// The distance in metres is truncated by the long cast, so 2560.8 becomes
						// "2560". The string has no dot, so the split below returns it whole and h
						// holds the same number.
						String ab = (long) AMapUtils.calculateLineDistance(start, end)+"";
								
						String[] abc =ab.split("\\u002E");
						int h = Integer.parseInt(abc[0]);
						
						
						// h = 2560 is shown as "2.56km".
						// Exactly 1000 stays in the metre branch and shows "1000m".
						if(h>1000){
							double d = h/1000.0;
							
							map.put("distance", d+"km");  
						}else{
							map.put("distance", abc[0]+"m");  
						}
						
						
						// Avatar URL built from the author id at the middle size.
						String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
						map.put("authorImage", authorImage);

						map.put("authorid", c.get("authorid")); 
						map.put("author", c.get("author"));
						
						// The reply gives a relative image path, so the service root is prefixed
						// to it.
						map.put("image", "http://service.example/"+ c.get("image"));
						rows.add(map);
					}
					
					// A reply without types also fails the whole page, because getJSONArray throws
					// when the key is missing.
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
					if(index !=DRAG_INDEX){
						page--;
					}
					return "error";
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
					// A non-null result means parsing failed and the spinner hides. A failed first
					// page shows the retry text and closes the refresh header, while a failed
					// load-more only closes the footer with false.
					if(result != null){
						search_near_pro.setVisibility(View.GONE);
						if(index == DRAG_INDEX){
							search_near_refere.setVisibility(View.VISIBLE);
							search_near_listview.onRefreshComplete();
						}else{
							search_near_listview.onLoadMoreComplete(false);
						}
						return;
					}
					// Published on the UI thread, and only after a successful parse.
					mapList = rows;
					formhash = hash;
					nextpage = next;
					if(index == DRAG_INDEX){
						// Recording changeState 0 and neartype hd makes later refresh, load-more
						// and onResume target this list, even when the user reached it from the
						// popup menu.
						changeState = 0;
						neartype = "hd";
						search_near_pro.setVisibility(View.GONE);
						search_near_refere.setVisibility(View.GONE);
						// A new adapter over mapList, carrying the reply's formhash, replaces
						// whichever list was shown.
						indexLifeAdapter = new IndexLifeAdapter(SearchNearByBoardActivity.this, mapList,SearchNearByBoardActivity.this, formhash);
						search_near_listview.setAdapter( indexLifeAdapter);
						search_near_listview.onRefreshComplete();
						// onLoadMoreComplete gets true when the server reports nextpage 0 and
						// false for any other value.
						if(nextpage == 0){
							search_near_listview.onLoadMoreComplete(true);
						}else{
							search_near_listview.onLoadMoreComplete(false);
						}
					}else{
						 // A load-more appends the new page to the adapter's own list, so it needs
						 // indexLifeAdapter from an earlier first-page load of this list.
						 indexLifeAdapter.mList.addAll(mapList);
						 indexLifeAdapter.notifyDataSetChanged();
						 if(nextpage == 0){
								search_near_listview.onLoadMoreComplete(true);
							}else{
								search_near_listview.onLoadMoreComplete(false);
							}
					}
			}
			
		}
		
		
		/**
		 * Same flow as GetData for the bestshop list, with its own page2, formhash2, mapList2 and
		 * indexLifeAdapter2. The request's mod and type come from shoptype and goodtype, so a
		 * filter change followed by a first-page load restarts paging under the new filter.
		 */
		class GetData2 extends AsyncTask<String, String, String>{
			private int index;
			private List<Map<String, Object>> rows;
			private String hash = "";
			private int next = 0;
			public GetData2(int index){
				this.index = index;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(index == DRAG_INDEX){
					search_near_pro.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				// The paging rule matches GetData, applied to page2: reset to 1 for a first page,
				// step up for a load-more, step back when parsing fails.
				if(index ==DRAG_INDEX){
					page2=1;
				}else{
					page2++;
				}
				
				rows = new ArrayList<Map<String, Object>>();
				typeList2 = new ArrayList<Map<String, String>>();
				
				
				List<NameValuePair> params_request = new ArrayList<NameValuePair>();
				// The menu sets shoptype to allthread for the all item and goodshop for the
				// others, with goodtype carrying the chosen category.
				String GetDataUrl = "http://service.example/forum.php?mod="+shoptype+"&type="+goodtype+"&androidflag=1&vicinity=1&cityid="
						+ myApplication.getCityid() + "&page="+page2+"&order=near"
								+"&longitude="+MyApplication.mybig
								+"&latitude="+MyApplication.mysmall;
				

				JSONObject json = jp.makeHttpRequest(
						GetDataUrl, "GET", params_request);
				try {
					JSONObject data = json.getJSONObject("data");
					
					hash = data.getString("formhash");
					next = data.getInt("nextpage");
					JSONArray display = data.getJSONArray("list");
					
					
					LatLng start = new LatLng(MyApplication.mysmall,MyApplication.mybig); 
					
					for (int i = 0; i < display.length(); i++) {
						JSONObject c = display.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						
																
						map.put("tid", c.get("tid"));
						map.put("subject", c.get("subject"));
						map.put("city", c.get("city")); 
						map.put("address", c.get("address")); 
						map.put("intro", c.get("intro")); 
						map.put("replies", c.get("replies"));
						map.put("liketimes", c.get("liketimes"));
						map.put("isliked", c.get("isliked"));
						map.put("iscollected", c.get("iscollected"));
						map.put("special", c.get("special"));
						
						String a =  c.get("mapapimark").toString();
						if(a.equals("")||a==null||a.equals("null")||a.equals("0")){
							a="0,0";
						}
						String[] b = a.split(","); 
						double small=Double.parseDouble(b[1]);
						double big = Double.parseDouble(b[0]);
						
						
						LatLng end = new LatLng(small,big); 
						
						String ab = (long) AMapUtils.calculateLineDistance(start, end)+"";
								
						String[] abc =ab.split("\\u002E");
						int h = Integer.parseInt(abc[0]);
						
						
						// The same rounding applies here: 999 shows "999m" and 1500 shows "1.5km".
						if(h>1000){
							double d = h/1000.0;
							
							map.put("distance", d+"km");  
						}else{
							map.put("distance", abc[0]+"m");  
						}
						
						
						String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
						map.put("authorImage", authorImage);

						map.put("authorid", c.get("authorid")); 
						map.put("author", c.get("author"));
						
						map.put("image", "http://service.example/"+ c.get("image"));
						rows.add(map);
					}
					
					JSONArray types = data.getJSONArray("types");
					for (int i = 0; i < types.length(); i++) {
						JSONObject c = types.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						
						map.put("id", c.get("id").toString());
						map.put("name", c.get("name").toString());
						
						
						typeList2.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(index !=DRAG_INDEX){
						page2--;
					}
					return "error";
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
					if(result != null){
						search_near_pro.setVisibility(View.GONE);
						if(index == DRAG_INDEX){
							search_near_refere.setVisibility(View.VISIBLE);
							search_near_listview.onRefreshComplete();
						}else{
							search_near_listview.onLoadMoreComplete(false);
						}
						return;
					}
					// Only a successful reply updates the bestshop fields.
					mapList2 = rows;
					formhash2 = hash;
					nextpage2 = next;
					if(index == DRAG_INDEX){
						// changeState 1 and neartype bestshop route later refresh, load-more and
						// onResume calls to this list.
						changeState = 1;
						neartype = "bestshop";
						search_near_pro.setVisibility(View.GONE);
						search_near_refere.setVisibility(View.GONE);
						indexLifeAdapter2 = new IndexLifeAdapter(SearchNearByBoardActivity.this, mapList2,SearchNearByBoardActivity.this, formhash2);
						search_near_listview.setAdapter( indexLifeAdapter2);
						search_near_listview.onRefreshComplete();
						if(nextpage2 == 0){
							search_near_listview.onLoadMoreComplete(true);
						}else{
							search_near_listview.onLoadMoreComplete(false);
						}
					}else{
						 // Appending needs indexLifeAdapter2 from an earlier first-page load of
						 // this list.
						 indexLifeAdapter2.mList.addAll(mapList2);
						 indexLifeAdapter2.notifyDataSetChanged();
						 if(nextpage2 == 0){
								search_near_listview.onLoadMoreComplete(true);
							}else{
								search_near_listview.onLoadMoreComplete(false);
							}
					}
			}
			
		}
		
		/**
		 * Same flow for the zby list (mod=place), using page3, formhash3, mapList3 and
		 * indexLifeAdapter3. It sends no category filter.
		 */
		class GetData3 extends AsyncTask<String, String, String>{
			private int index;
			private List<Map<String, Object>> rows;
			private String hash = "";
			private int next = 0;
			public GetData3(int index){
				this.index = index;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(index == DRAG_INDEX){
					search_near_pro.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				// The same paging rule, applied to page3.
				if(index ==DRAG_INDEX){
					page3=1;
				}else{
					page3++;
				}
				
				rows = new ArrayList<Map<String, Object>>();
				typeList3 = new ArrayList<Map<String, String>>();
				
				
				List<NameValuePair> params_request = new ArrayList<NameValuePair>();
				String GetDataUrl = "http://service.example/forum.php?mod=place&cityid="
						+ myApplication.getCityid() + "&androidflag=1&vicinity=1&page="+page3
								+"&longitude="+MyApplication.mybig
								+"&latitude="+MyApplication.mysmall
								+"&order=near";
				

				JSONObject json = jp.makeHttpRequest(
						GetDataUrl, "GET", params_request);
				try {
					JSONObject data = json.getJSONObject("data");
					
					hash = data.getString("formhash");
					next = data.getInt("nextpage");
					JSONArray display = data.getJSONArray("list");
					
					
					LatLng start = new LatLng(MyApplication.mysmall,MyApplication.mybig); 
					
					for (int i = 0; i < display.length(); i++) {
						JSONObject c = display.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						
																
						map.put("tid", c.get("tid"));
						map.put("subject", c.get("subject"));
						map.put("city", c.get("city")); 
						map.put("address", c.get("address")); 
						map.put("intro", c.get("intro")); 
						map.put("replies", c.get("replies"));
						map.put("liketimes", c.get("liketimes"));
						map.put("isliked", c.get("isliked"));
						map.put("iscollected", c.get("iscollected"));
						map.put("special", c.get("special"));
						
						// With the "0,0" fallback, the row's distance is measured to latitude 0,
						// longitude 0.
						String a =  c.get("mapapimark").toString();
						if(a.equals("")||a==null||a.equals("null")||a.equals("0")){
							a="0,0";
						}
						String[] b = a.split(","); 
						double small=Double.parseDouble(b[1]);
						double big = Double.parseDouble(b[0]);
						
						
						LatLng end = new LatLng(small,big); 
						
						String ab = (long) AMapUtils.calculateLineDistance(start, end)+"";
								
						String[] abc =ab.split("\\u002E");
						int h = Integer.parseInt(abc[0]);
						
						
						if(h>1000){
							double d = h/1000.0;
							
							map.put("distance", d+"km");  
						}else{
							map.put("distance", abc[0]+"m");  
						}
						
						
						String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
						map.put("authorImage", authorImage);

						map.put("authorid", c.get("authorid")); 
						map.put("author", c.get("author"));
						
						map.put("image", "http://service.example/"+ c.get("image"));
						rows.add(map);
					}
					
					JSONArray types = data.getJSONArray("types");
					for (int i = 0; i < types.length(); i++) {
						JSONObject c = types.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						
						map.put("id", c.get("id").toString());
						map.put("name", c.get("name").toString());
						
						
						typeList3.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(index !=DRAG_INDEX){
						page3--;
					}
					return "error";
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
					if(result != null){
						search_near_pro.setVisibility(View.GONE);
						if(index == DRAG_INDEX){
							search_near_refere.setVisibility(View.VISIBLE);
							search_near_listview.onRefreshComplete();
						}else{
							search_near_listview.onLoadMoreComplete(false);
						}
						return;
					}
					mapList3 = rows;
					formhash3 = hash;
					nextpage3 = next;
					if(index == DRAG_INDEX){
						// changeState 2 and neartype zby route later calls to this list.
						changeState = 2;
						neartype = "zby";
						search_near_pro.setVisibility(View.GONE);
						search_near_refere.setVisibility(View.GONE);
						indexLifeAdapter3 = new IndexLifeAdapter(SearchNearByBoardActivity.this, mapList3,SearchNearByBoardActivity.this, formhash3);
						search_near_listview.setAdapter( indexLifeAdapter3);
						search_near_listview.onRefreshComplete();
						if(nextpage3 == 0){
							search_near_listview.onLoadMoreComplete(true);
						}else{
							search_near_listview.onLoadMoreComplete(false);
						}
					}else{
						 // Appending needs indexLifeAdapter3 from an earlier first-page load of
						 // this list.
						 indexLifeAdapter3.mList.addAll(mapList3);
						 indexLifeAdapter3.notifyDataSetChanged();
						 if(nextpage3 == 0){
								search_near_listview.onLoadMoreComplete(true);
							}else{
								search_near_listview.onLoadMoreComplete(false);
							}
					}
			}
			
		}
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			
			if(neartype.equals("bestshop")){
				new GetData2(DRAG_INDEX).execute();//附近店铺是请求bestshop
			}else if(neartype.equals("hd")){
				new GetData(DRAG_INDEX).execute();//附近的活动
			}else if(neartype.equals("zby")){
				new GetData3(DRAG_INDEX).execute();//附近去玩
			}
				
			
		}
	}
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			
			if(neartype.equals("bestshop")){
				new GetData2(DRAG_MORE).execute();//附近店铺是请求bestshop
			}else if(neartype.equals("hd")){
				new GetData(DRAG_MORE).execute();//附近的活动
			}else if(neartype.equals("zby")){
				new GetData3(DRAG_MORE).execute();//附近去玩
			}
				
			
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		stopLocation();
		MobclickAgent.onPause(this);
	}
            
	/**
	 * Unregisters and destroys the proxy, then nulls it, so later calls from onPause, the fix
	 * handler or run() skip it.
	 */
	private void stopLocation(){
		if(aMapLocManager!=null){
			aMapLocManager.removeUpdates(this);  
			aMapLocManager.destroy();  
		}
		aMapLocManager = null;			 		
	}
	
	
	/**
	 * These Location and provider callbacks only satisfy the listener interface and do nothing;
	 * fixes arrive through the AMapLocation overload.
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
	
	/**
	 * Handles a fix. Latitude goes to small and mysmall, longitude to big and mybig, and both are
	 * saved to myPositionInfo with today's date as yyyyMMdd. The current list then reloads with
	 * the new coordinates and updates stop, so only the first fix is used.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		  if(location != null){
			  aMapLocation = location;
		    	Double geoLat = location.getLatitude();
		    	Double geoLng = location.getLongitude();
		    	String cityCode = "";
		    	String desc = "";
		    	Bundle locBundle = location.getExtras();
		    	if(locBundle != null){
		    		cityCode = locBundle.getString("citycode");
		    		desc = locBundle.getString("desc");	    			
		    	}
		    	
		    	String str = ("定位成功:(" + geoLng + "," + geoLat + ")");
		    	small = geoLat;
		    	big = geoLng;
		    	MyApplication.mysmall = small;
		   		MyApplication.mybig = big;		
		    	 
		    		//存储本地
		    		SharedPreferences sp = getSharedPreferences("myPositionInfo", 0); 
		    		SharedPreferences.Editor edit = sp.edit();
		    		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
		    		Date date = new Date(System.currentTimeMillis());
		    		edit.putString("date", sdf2.format(date));
		    		edit.putString("small", small+"");
		    		edit.putString("big", big+"");
		    		// commit writes synchronously, so run() or a later launch reads these values
		    		// back from myPositionInfo.
		    		edit.commit();
		    		// onRefresh runs before stopLocation, and the reload reads the statics just
		    		// set above.
		    		onRefresh();
		    		
		    		stopLocation();
		    	
		    
		  }
	}

	/**
	 * Timeout posted from onCreate. If no fix arrived within 12 seconds, the last saved
	 * coordinates are loaded into MyApplication, with 0.0 when none were saved, and location
	 * stops. It does not start a reload itself.
	 */
	@Override
	public void run() {
		if(aMapLocation == null){
			SharedPreferences sp = getSharedPreferences("myPositionInfo", 0); 
			MyApplication.mysmall = Double.parseDouble(sp.getString("small", "0.0"));
			MyApplication.mybig= Double.parseDouble(sp.getString("big", "0.0"));
			
			stopLocation();
		}
	}
}
