/*
 * Shows a pull-to-refresh list of nearby listings, sorted by distance from the device, on one
 * screen that switches among three server feeds. Each feed has its own AsyncTask (GetData,
 * GetData2, GetData3) with its own page counter, next-page flag, list, formhash and static
 * adapter. A first-page load installs a new adapter and sets changeState, and later refresh,
 * load-more and resume calls use changeState to pick the same feed. Coordinates come from the
 * static MyApplication.mysmall and mybig fields. The AMap location callback fills them with
 * latitude and longitude, or the 12-second timeout fills them from cached preferences. A popup
 * menu picks the category for GetData2 or switches to the other two feeds, and four header labels
 * open other screens.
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

/**
 * Acts as its own list listener, location listener and timeout Runnable, so the list view, the
 * location proxy and the handler all call back into this instance.
 */
public class SearchNearActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener,AMapLocationListener,Runnable{
			
	private CommonUtil commonUtil = new CommonUtil(SearchNearActivity.this);//通用工具类
	private JSONParser jp = new JSONParser(SearchNearActivity.this);
	
	private DragListView search_near_listview;
	private RelativeLayout search_near_pro;//加载
	private TextView search_near_refere;//加载失败或数据为空
	private TextView search_near_title;//标题
	private LinearLayout search_near_select_layout;
	private Button search_near_back;
	private TextView search_near_title1;
	private TextView search_near_title2;
	private TextView search_near_title3;
	private TextView search_near_title4;//标题
	
	/**
	 * DRAG_INDEX and DRAG_MORE are the two modes every loading task takes: load page 1 into a new
	 * adapter, or append the next page to the current adapter.
	 */
	private int DRAG_INDEX = 1;//进入页面标识
	private int DRAG_MORE = 2;//下拉加载标示
	private int page = 1;//页码
	/**
	 * nextpage, nextpage2 and nextpage3 hold the server's nextpage value for each feed; 0 tells
	 * the list view there is nothing more to load.
	 */
	private int nextpage = 1;//是否有下一页
	private int page2 = 1;//页码
	private int nextpage2 = 1;//是否有下一页
	private int page3 = 1;//页码
	private int nextpage3 = 1;//是否有下一页
	/**
	 * Each task replaces its list field with a fresh list on every request, so these lists only
	 * hold the latest page; the adapter's own mList is where pages accumulate.
	 */
	private List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>();
	private List<Map<String,String>> typeList = new ArrayList<Map<String,String>>();
	private List<Map<String,Object>> mapList2 = new ArrayList<Map<String,Object>>();
	private List<Map<String,String>> typeList2 = new ArrayList<Map<String,String>>();
	private List<Map<String,Object>> mapList3 = new ArrayList<Map<String,Object>>();
	private List<Map<String,String>> typeList3 = new ArrayList<Map<String,String>>();
	/**
	 * The three adapters are static and each is recreated whenever its feed loads page 1; onResume
	 * patches the one that matches changeState.
	 */
	public static IndexLifeAdapter indexLifeAdapter;
	public static IndexLifeAdapter indexLifeAdapter2;
	public static IndexLifeAdapter indexLifeAdapter3;
	private String uid="";
	private String username = "";
	private String formhash="";
	private String formhash2="";
	private String formhash3="";
	private String typeid = "0";
	/**
	 * changeState records which feed the list shows: 0 for GetData, 1 for GetData2, 2 for
	 * GetData3. It starts at 1 because onCreate loads GetData2 first.
	 */
	private int changeState=1;
	
	private LinearLayout result_menu_layout;
	private TextView result_menu;
	private ImageView result_menu_icon;
	private View result_menu_view;
	private PopupWindow pop;
	/**
	 * goodtype and shoptype are the values GetData2 sends as type and mod; they start at "0" and
	 * "allthread" and only the popup menu changes them.
	 */
	private String goodtype = "0";
	private String shoptype = "allthread";
	private MyApplication myApplication;
	/**
	 * Stays null until a fix arrives, which is how the timeout in run() knows that no location
	 * came in.
	 */
	private AMapLocation aMapLocation;// 用于判断定位超时
	private LocationManagerProxy aMapLocManager = null;
	// 地图和定位
	private Handler handler = new Handler();
	private String city ="";
	/**
	 * small and big hold the latest fix as latitude and longitude before it is copied to
	 * MyApplication.mysmall and mybig.
	 */
	private double small = 0;
	private double big = 0;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.search_near);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left); 
		myApplication = (MyApplication)getApplication();
		
		initAttr();//初始化数据
		
		// A mysmall of 0 is taken as no position yet, so location is requested only then;
		// otherwise the coordinates already held are reused.
		if(MyApplication.mysmall == 0){//防止重复定位
			aMapLocManager = LocationManagerProxy.getInstance(SearchNearActivity.this);
			// Asks the "lbs" provider for updates at most every 2000 ms or 10 m; the first fix in
			// onLocationChanged stops them again.
			aMapLocManager.requestLocationUpdates("lbs", 2000, 10,SearchNearActivity.this);
			// Posts this activity's run() to fire after 12000 ms, which falls back to cached
			// coordinates if no fix has arrived.
			handler.postDelayed(SearchNearActivity.this, 12000);//设置超过12秒还没有定位到就停止定位
		}
		// The first list loads at once with whatever coordinates MyApplication holds; if a fix
		// arrives later, onLocationChanged reloads the current feed.
		if (commonUtil.isNetworkAvailable()) {//获取数据
			new GetData2(DRAG_INDEX).execute();//加载新数据
		}else{
			search_near_pro.setVisibility(View.GONE);
			search_near_refere.setVisibility(View.VISIBLE);
		}
	}

	//初始化数据
	private void initAttr(){

		// uid is kept so onResume can notice that a different user is signed in and reload the
		// list.
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		uid=sp.getString("uid", "");
		username = sp.getString("username","");
		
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
		search_near_title4 = (TextView)findViewById(R.id.search_near_title4);
		
		result_menu_view = (View)findViewById(R.id.near_menu_view);
		result_menu_layout = (LinearLayout)findViewById(R.id.near_menu_layout);
		result_menu = (TextView)findViewById(R.id.near_menu);
		result_menu_icon = (ImageView)findViewById(R.id.near_menu_icon);
		//返回
		
		
		search_near_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		// The retry text appears when a load fails or no network is found; tapping it only starts
		// a load if the network is available now.
		search_near_refere.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (commonUtil.isNetworkAvailable()){//判断网络情况
					search_near_pro.setVisibility(View.VISIBLE);
					// Retrying reloads the first list, through GetData2, and shows the progress view while it runs.
					new GetData2(DRAG_INDEX).execute();//加载新数据
				}else{
					search_near_pro.setVisibility(View.GONE);
					search_near_refere.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Header labels 1 to 3 open the board screen preset to one category, passing the same
		// goodtype and shoptype pair the popup menu uses for that category, plus a title.
		search_near_title1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SearchNearActivity.this, 
        				SearchNearByBoardActivity.class);
				intent.putExtra("goodtype", "1");
				intent.putExtra("shoptype", "goodshop");
				intent.putExtra("neartype", "bestshop");
				intent.putExtra("neartitle", "美食");
				startActivity(intent);
			}
		});
		search_near_title2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SearchNearActivity.this, 
        				SearchNearByBoardActivity.class);
				intent.putExtra("goodtype", "16");
				intent.putExtra("shoptype", "goodshop");
				intent.putExtra("neartype", "bestshop");
				intent.putExtra("neartitle", "购物");
				startActivity(intent);
			}
		});
		search_near_title3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SearchNearActivity.this, 
        				SearchNearByBoardActivity.class);
				intent.putExtra("goodtype", "117");
				intent.putExtra("shoptype", "goodshop");
				intent.putExtra("neartype", "bestshop");
				intent.putExtra("neartitle", "丽人");
				startActivity(intent);
			}
		});
		// The fourth label opens the board list screen with no extras.
		search_near_title4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SearchNearActivity.this, 
        				SearchNearByBoardListActivity.class);
				startActivity(intent);
			}
		});
		
		// The menu bar opens the category popup, anchored under near_menu_view.
		result_menu_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				showTypeMenu();
			}
		});
	}
	/**
	 * Plays the same exit animation as the on-screen back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right); 
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A detail screen leaves a changed collected state in MyApplication.clickPosition and
		// clickIscollected, and this writes it into the adapter of the feed now shown. A
		// clickPosition of -1 or a clickIscollected of "-1" means there is nothing to apply.
		if (changeState==0) {
			if (indexLifeAdapter!=null) {
				if (MyApplication.clickPosition != -1) {
					if (!MyApplication.clickIscollected.equals("-1")) {
						// The row map is changed in place and set back at the same index before
						// the adapter redraws; clickPosition must be a valid index in that
						// adapter's list.
						Map<String,Object> map = indexLifeAdapter.mList.get(MyApplication.clickPosition);
						map.put("iscollected", MyApplication.clickIscollected);
						indexLifeAdapter.mList.set(MyApplication.clickPosition, map);
						indexLifeAdapter.notifyDataSetChanged();
						
						MyApplication.clickIscollected = "-1";
					}
					// Both markers are reset whether or not a value was applied, so a later resume
					// cannot apply the same change twice.
					MyApplication.clickPosition = -1 ;
					MyApplication.clickIscollected = "-1";
				}
			}
		}else if (changeState==1) {
			if (indexLifeAdapter2!=null) {
				if (MyApplication.clickPosition != -1) {
					if (!MyApplication.clickIscollected.equals("-1")) {
						Map<String,Object> map = indexLifeAdapter2.mList.get(MyApplication.clickPosition);
						map.put("iscollected", MyApplication.clickIscollected);
						indexLifeAdapter2.mList.set(MyApplication.clickPosition, map);
						indexLifeAdapter2.notifyDataSetChanged();
						
						MyApplication.clickIscollected = "-1";
					}
					MyApplication.clickPosition = -1 ;
					MyApplication.clickIscollected = "-1";
				}
			}
		}else if (changeState==2) {
			if (indexLifeAdapter3!=null) {
				if (MyApplication.clickPosition != -1) {
					if (!MyApplication.clickIscollected.equals("-1")) {
						Map<String,Object> map = indexLifeAdapter3.mList.get(MyApplication.clickPosition);
						map.put("iscollected", MyApplication.clickIscollected);
						indexLifeAdapter3.mList.set(MyApplication.clickPosition, map);
						indexLifeAdapter3.notifyDataSetChanged();
						
						MyApplication.clickIscollected = "-1";
					}
					MyApplication.clickPosition = -1 ;
					MyApplication.clickIscollected = "-1";
				}
			}
		}
		
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		// A different uid in preferences means the user signed in or out, so the list is reloaded.
		// This always reloads through GetData2, whichever feed was shown before.
		if(!uid.equals(sp.getString("uid", ""))){
			uid=sp.getString("uid", "");
			if (commonUtil.isNetworkAvailable()) {//获取数据
				new GetData2(DRAG_INDEX).execute();//加载新数据
			}else{
				search_near_pro.setVisibility(View.GONE);
				search_near_refere.setVisibility(View.VISIBLE);
			}
		}
		
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Builds a new popup each time it is opened; the field pop keeps the latest one so the click
	 * handler can dismiss it.
	 */
	private void showTypeMenu(){
		LayoutInflater lif = LayoutInflater.from(SearchNearActivity.this);  
		View view  =  lif.inflate(R.layout.life_search_result_pop, null);
		// -1 for width and height is MATCH_PARENT, so the popup fills the space below the anchor.
		pop = new PopupWindow(view,-1,-1, false);
		// A background drawable together with outside-touchable and focusable lets a touch outside
		// the popup or the back key close it.
		pop.setBackgroundDrawable( new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		
		pop.showAsDropDown(this.result_menu_view, 0, 0); // 设置菜单显示的位置
		result_menu_icon.setImageResource(R.drawable.index_life_select_up);
		LinearLayout result_pop_quanbu = (LinearLayout)view.findViewById(R.id.result_pop_quanbu);
		LinearLayout result_pop_meishi = (LinearLayout)view.findViewById(R.id.result_pop_meishi);
		LinearLayout result_pop_gouwu = (LinearLayout)view.findViewById(R.id.result_pop_gouwu);
		LinearLayout result_pop_liren = (LinearLayout)view.findViewById(R.id.result_pop_liren);
		LinearLayout result_pop_xiuxian = (LinearLayout)view.findViewById(R.id.result_pop_xiuxian);
		LinearLayout result_pop_muying = (LinearLayout)view.findViewById(R.id.result_pop_muying);
		LinearLayout result_pop_huodong = (LinearLayout)view.findViewById(R.id.result_pop_huodong);
		LinearLayout result_pop_zhoubian = (LinearLayout)view.findViewById(R.id.result_pop_zhoubian);
		LinearLayout result_pop_youeryuan = (LinearLayout)view.findViewById(R.id.result_pop_youeryuan);
		LinearLayout result_pop_zaojiao = (LinearLayout)view.findViewById(R.id.result_pop_zaojiao);
		LinearLayout result_pop_peixun = (LinearLayout)view.findViewById(R.id.result_pop_peixun);		
		LinearLayout result_pop_bg = (LinearLayout)view.findViewById(R.id.result_pop_bg);
		
		// Every option shares one handler class, which tells them apart by view id; result_pop_bg
		// has no case of its own, so tapping the backdrop only closes the menu.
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
		result_pop_bg.setOnClickListener(new reslutMenuClick());
	}

	/**
	 * Pull-to-refresh reloads page 1 of the feed that changeState names; with no network, no task
	 * starts.
	 */
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {//判断网络情况
			if (changeState==0) {
				new GetData(DRAG_INDEX).execute();//向服务器提交信息
			}else if (changeState==2) {
				new GetData3(DRAG_INDEX).execute();//向服务器提交信息
			}else{
				new GetData2(DRAG_INDEX).execute();//向服务器提交信息
			}
		}
	}

	/**
	 * Load-more asks for the next page of the same feed; the page counter is advanced inside the
	 * task, not here.
	 */
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {//判断网络情况
			if (changeState==0) {
				new GetData(DRAG_MORE).execute();//向服务器提交信息
			}else if (changeState==2) {
				new GetData3(DRAG_MORE).execute();//向服务器提交信息
			}else{
				new GetData2(DRAG_MORE).execute();//向服务器提交信息
			}
		}
	}

	/**
	 * GetData loads the zmactivity feed using page, nextpage, mapList and formhash, and it owns
	 * indexLifeAdapter (changeState 0).
	 */
	class GetData extends AsyncTask<String, String, String>{
		
		private int index;
		
		public GetData(int index){
			this.index = index;
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			search_near_pro.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			
			// Page 1 on a first load; otherwise the counter moves forward before the request and
			// moves back if parsing fails, so a retried load-more asks for the same page.
			if (index==DRAG_INDEX) {
				page=1;
			}else{
				page++;
			}
			mapList = new ArrayList<Map<String,Object>>();
			typeList = new ArrayList<Map<String,String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = "http://app.example/forum.php?mod=zmactivity" +
										  "&cityid="+myApplication.getCityid()+
										  "&androidflag=1"+
										  "&vicinity=1"+
										  "&page="+page+
										  "&order=near&longitude="+MyApplication.mybig+"&latitude="+
										  MyApplication.mysmall;
			// Every argument travels in the query string, so params stays empty; the page and
			// coordinates are read at the moment the task runs.
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try{
				// A missing key in data or in any list row throws JSONException, which fails the
				// whole page.
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
				JSONArray display = data.getJSONArray("list");
				// start is the user's position, with latitude from mysmall and longitude from
				// mybig, in the same order as the LatLng built for each row.
				LatLng start = new LatLng(MyApplication.mysmall, MyApplication.mybig);
				for(int i = 0; i < display.length(); i++){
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
					// mapapimark holds "longitude,latitude"; an empty, "null" or "0" value becomes
					// "0,0" so the split below always yields two parts.
					String a= c.get("mapapimark").toString();
					if(a.equals("") || a ==null || a.equals("null") || a.equals("0")){
						a = "0,0";
					}
					String[] b = a.split(",");//o号为经度 1号位纬度
					double small = Double.parseDouble(b[1]);//纬度
					double big = Double.parseDouble(b[0]);//经度
					LatLng end = new LatLng(small,big);
					// calculateLineDistance gives metres as a float; casting to long drops the
					// fraction, so 523.8 m becomes the string "523".
					String ab = String.valueOf((long) AMapUtils.calculateLineDistance(start, end));
					// The pattern matches a literal dot, and a long's string has none, so abc[0]
					// is always the whole metre count.
					String[] abc = ab.split("\\u002E");
					int h = Integer.parseInt(abc[0]);
					// Above 1000 m kilometres are shown, for example 1234 gives "1.234km". Exactly
					// 1000 stays "1000m".
					if(h>1000){
						double d = h/1000.0;
						map.put("distance",new StringBuilder(String.valueOf(d)).append("km").toString());
					}else{
						map.put("distance",new StringBuilder(String.valueOf(abc[0])).append("m").toString());
					}
					// The avatar address is built from authorid by CommonUtil at the "middle"
					// size.
					String authorImage= commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					// The server returns a relative image path, which is stored as a full address
					// by prefixing the server root.
					map.put("image", "http://app.example/"+c.get("image"));
					mapList.add(map);
				}
				// types is read after list, so a response without types fails the whole page even
				// though its rows were already parsed.
				JSONArray types = data.getJSONArray("types");
				for(int i = 0; i < types.length(); i++){
					JSONObject c = types.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id",c.get("id").toString());
					map.put("name", c.get("name").toString());
					typeList.add(map);
				}
			}catch(JSONException e){
				// Only JSON errors are caught; the task then reports "error", and onPostExecute
				// leaves the current adapter untouched.
				e.printStackTrace();
				if (index!=DRAG_INDEX) {
					page--;
				}
				return "error";
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread after doInBackground and reads the fields that doInBackground
		 * filled.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On error the list view's pending refresh or load-more state is closed so it can be
			// pulled again; this feed leaves the retry text hidden.
			if ("error".equals(result)) {
				search_near_pro.setVisibility(View.GONE);
				if (index==DRAG_INDEX) {
					search_near_listview.onRefreshComplete();
				}else{
					search_near_listview.onLoadMoreComplete(false);
				}
				return;
			}
			if (index==DRAG_INDEX) {
				search_near_pro.setVisibility(View.GONE);
				search_near_refere.setVisibility(View.GONE);
				
				// A first-page load replaces the adapter with one over the new list and this
				// response's formhash, and makes feed 0 current.
				indexLifeAdapter = new IndexLifeAdapter
						(SearchNearActivity.this, 
						mapList, SearchNearActivity.this, formhash);
				search_near_listview.setAdapter(indexLifeAdapter);//设置Adapter
				changeState = 0;
				
				search_near_listview.onRefreshComplete(); // 当刷新完毕后调用(将列表恢复原始状态)
				// A nextpage of 0 turns off further load-more; any other value keeps it on.
				if (nextpage == 0) {// 没有更多的时候
					search_near_listview.onLoadMoreComplete(true);
				}else{// 还有更多的时候
					search_near_listview.onLoadMoreComplete(false);
				}
			}else{
				// Load-more appends the new rows to the adapter's list, so indexLifeAdapter must
				// already exist from a first-page load.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged(); // 通知有数据更新
				if (nextpage == 0) {// 没有更多的时候
					search_near_listview.onLoadMoreComplete(true);
				}else{// 还有更多的时候
					search_near_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
	
	/**
	 * GetData2 loads the category feed chosen by shoptype and goodtype and owns indexLifeAdapter2
	 * (changeState 1); onCreate, the retry tap, a user change and most menu entries all start it.
	 */
	class GetData2 extends AsyncTask<String, String, String>{
		
		private int index;
		/**
		 * list2 holds this task's own list, so onPostExecute uses the rows it fetched even if a
		 * newer GetData2 has since replaced mapList2.
		 */
		private List<Map<String,Object>> list2;
		
		public GetData2(int index){
			this.index = index;
			
		}

		/**
		 * Unlike GetData and GetData3, this task does not show the loading view here; the retry
		 * tap shows it itself before starting this task.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			
			if (index==DRAG_INDEX) {
				page2=1;
			}else{
				page2++;
			}
			
			mapList2 = list2 = new ArrayList<Map<String,Object>>();
			typeList2 = new ArrayList<Map<String,String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			// mod takes shoptype and type takes goodtype, so one menu choice sets both the
			// endpoint mode and the category.
			String GetDataUrl = "http://app.example/forum.php?mod="+shoptype+"&type=" +goodtype+
					  "&androidflag=1"+
					  "&vicinity=1"+
					  "&cityid="+myApplication.getCityid()+
					  "&page="+page2+
					  "&order=near&longitude="+MyApplication.mybig+"&latitude="+
					  MyApplication.mysmall;
		
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try{
				JSONObject data = json.getJSONObject("data");
				formhash2 = data.getString("formhash");
				nextpage2 = data.getInt("nextpage");
				JSONArray display = data.getJSONArray("list");
				LatLng start = new LatLng(MyApplication.mysmall, MyApplication.mybig);
				for(int i = 0; i < display.length(); i++){	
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
					String a= c.get("mapapimark").toString();
					if(a.equals("") || a ==null || a.equals("null") || a.equals("0")){
						a = "0,0";
					}
					String[] b = a.split(",");//o号为经度 1号位纬度
					double small = Double.parseDouble(b[1]);//纬度
					double big = Double.parseDouble(b[0]);//经度
					LatLng end = new LatLng(small,big);
					String ab = String.valueOf((long) AMapUtils.calculateLineDistance(start, end));
					String[] abc = ab.split("\\u002E");
					int h = Integer.parseInt(abc[0]);
					// Same distance formatting as in GetData: 999 gives "999m" and 2500 gives
					// "2.5km".
					if(h>1000){
						double d = h/1000.0;
						map.put("distance",new StringBuilder(String.valueOf(d)).append("km").toString());
					}else{
						map.put("distance",new StringBuilder(String.valueOf(abc[0])).append("m").toString());
					}
					String authorImage= commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					map.put("image", "http://app.example/"+c.get("image"));
					list2.add(map);
				}
				JSONArray types = data.getJSONArray("types");
				for(int i = 0; i < types.length(); i++){
					JSONObject c = types.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id",c.get("id").toString());
					map.put("name", c.get("name").toString());
					typeList2.add(map);
				}
			}catch(JSONException e){
				e.printStackTrace();
				if (index!=DRAG_INDEX) {
					page2--;
				}
				return "error";
			}
			return null;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("error".equals(result)) {
				search_near_pro.setVisibility(View.GONE);
				// Only this feed shows the retry text when its first page fails, and the retry tap
				// reloads this same feed.
				if (index==DRAG_INDEX) {
					search_near_refere.setVisibility(View.VISIBLE);
					search_near_listview.onRefreshComplete();
				}else{
					search_near_listview.onLoadMoreComplete(false);
				}
				return;
			}
			// On success the loading view and the retry text are both hidden, and feed 1 becomes
			// current.
			if (index==DRAG_INDEX) {
				search_near_pro.setVisibility(View.GONE);
				search_near_refere.setVisibility(View.GONE);
				
				indexLifeAdapter2 = new IndexLifeAdapter
						(SearchNearActivity.this, 
						list2, SearchNearActivity.this, formhash2);
				search_near_listview.setAdapter(indexLifeAdapter2);//设置Adapter
				changeState = 1;
				
				search_near_listview.onRefreshComplete(); // 当刷新完毕后调用(将列表恢复原始状态)
				if (nextpage2 == 0) {// 没有更多的时候
					search_near_listview.onLoadMoreComplete(true);
				}else{// 还有更多的时候
					search_near_listview.onLoadMoreComplete(false);
				}
			}else{
				// Appends to indexLifeAdapter2, which must already exist from a first-page load.
				indexLifeAdapter2.mList.addAll(list2);
				indexLifeAdapter2.notifyDataSetChanged(); // 通知有数据更新
				if (nextpage2 == 0) {// 没有更多的时候
					search_near_listview.onLoadMoreComplete(true);
				}else{// 还有更多的时候
					search_near_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
	
	/**
	 * GetData3 loads the place feed, reached from the popup's zhoubian entry, and owns
	 * indexLifeAdapter3 (changeState 2).
	 */
	class GetData3 extends AsyncTask<String, String, String>{
		
		private int index;
		
		public GetData3(int index){
			this.index = index;
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			search_near_pro.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			
			if (index==DRAG_INDEX) {
				page3=1;
			}else{
				page3++;
			}
			mapList3 = new ArrayList<Map<String,Object>>();
			typeList3 = new ArrayList<Map<String,String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Same query as GetData apart from mod; order comes last here, which does not change
			// the query's meaning.
			String GetDataUrl = "http://app.example/forum.php?mod=place" +
										  "&cityid="+myApplication.getCityid()+
										  "&androidflag=1"+
										  "&vicinity=1"+
										  "&page="+page3+
										  "&longitude="+MyApplication.mybig+"&latitude="+
										  MyApplication.mysmall+
										  "&order=near";
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try{
				JSONObject data = json.getJSONObject("data");
				formhash3 = data.getString("formhash");
				nextpage3 = data.getInt("nextpage");
				JSONArray display = data.getJSONArray("list");
				LatLng start = new LatLng(MyApplication.mysmall, MyApplication.mybig);
				for(int i = 0; i < display.length(); i++){	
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
					String a= c.get("mapapimark").toString();
					if(a.equals("") || a ==null || a.equals("null") || a.equals("0")){
						a = "0,0";
					}
					String[] b = a.split(",");//o号为经度 1号位纬度
					double small = Double.parseDouble(b[1]);//纬度
					double big = Double.parseDouble(b[0]);//经度
					LatLng end = new LatLng(small,big);
					String ab = String.valueOf((long) AMapUtils.calculateLineDistance(start, end));
					String[] abc = ab.split("\\u002E");
					int h = Integer.parseInt(abc[0]);
					if(h>1000){
						double d = h/1000.0;
						map.put("distance",new StringBuilder(String.valueOf(d)).append("km").toString());
					}else{
						map.put("distance",new StringBuilder(String.valueOf(abc[0])).append("m").toString());
					}
					String authorImage= commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					map.put("image", "http://app.example/"+c.get("image"));
					mapList3.add(map);
				}
				JSONArray types = data.getJSONArray("types");
				for(int i = 0; i < types.length(); i++){
					JSONObject c = types.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id",c.get("id").toString());
					map.put("name", c.get("name").toString());
					typeList3.add(map);
				}
			}catch(JSONException e){
				e.printStackTrace();
				if (index!=DRAG_INDEX) {
					page3--;
				}
				return "error";
			}
			return null;
		}
		
		/**
		 * Mirrors GetData.onPostExecute with page3, nextpage3 and indexLifeAdapter3; a failed
		 * first page hides the loading view without showing the retry text.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("error".equals(result)) {
				search_near_pro.setVisibility(View.GONE);
				if (index==DRAG_INDEX) {
					search_near_listview.onRefreshComplete();
				}else{
					search_near_listview.onLoadMoreComplete(false);
				}
				return;
			}
			if (index==DRAG_INDEX) {
				search_near_pro.setVisibility(View.GONE);
				search_near_refere.setVisibility(View.GONE);
				
				indexLifeAdapter3 = new IndexLifeAdapter
						(SearchNearActivity.this, 
						mapList3, SearchNearActivity.this, formhash3);
				search_near_listview.setAdapter(indexLifeAdapter3);//设置Adapter
				changeState = 2;
				
				search_near_listview.onRefreshComplete(); // 当刷新完毕后调用(将列表恢复原始状态)
				if (nextpage3 == 0) {// 没有更多的时候
					search_near_listview.onLoadMoreComplete(true);
				}else{// 还有更多的时候
					search_near_listview.onLoadMoreComplete(false);
				}
			}else{
				indexLifeAdapter3.mList.addAll(mapList3);
				indexLifeAdapter3.notifyDataSetChanged(); // 通知有数据更新
				if (nextpage3 == 0) {// 没有更多的时候
					search_near_listview.onLoadMoreComplete(true);
				}else{// 还有更多的时候
					search_near_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
	
	/**
	 * Handles every popup option: it closes the popup, resets the arrow icon, sets the menu label
	 * and starts a first-page load of the chosen feed.
	 */
	class reslutMenuClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			result_menu_icon.setImageResource(R.drawable.index_life_select_down);
			pop.dismiss();
			
			// The huodong and zhoubian options switch feeds without touching goodtype or shoptype,
			// so a later GetData2 reload, such as after a user change, still uses the last
			// category chosen.
			switch (v.getId()) {
				case R.id.result_pop_quanbu:
					goodtype = "0";
					shoptype = "allthread";
					result_menu.setText("全部");
					if (commonUtil.isNetworkAvailable()) {//判断网络情况
						new GetData2(DRAG_INDEX).execute();//向服务器提交信息
					}
			
					break;
				case R.id.result_pop_meishi:
					goodtype = "1";
					shoptype = "goodshop";
					result_menu.setText("美食");
					if (commonUtil.isNetworkAvailable()) {//判断网络情况
						new GetData2(DRAG_INDEX).execute();//向服务器提交信息
					}
			
					break;
				case R.id.result_pop_gouwu:
					goodtype = "16";
					shoptype = "goodshop";
					result_menu.setText("购物");
					if (commonUtil.isNetworkAvailable()) {//判断网络情况
						new GetData2(DRAG_INDEX).execute();//向服务器提交信息
					}
			
					break;
				case R.id.result_pop_liren:
					goodtype = "117";
					shoptype = "goodshop";
					result_menu.setText("丽人");
					if (commonUtil.isNetworkAvailable()) {//判断网络情况
						new GetData2(DRAG_INDEX).execute();//向服务器提交信息
					}
			
					break;
				case R.id.result_pop_xiuxian:
					goodtype = "2";
					shoptype = "goodshop";
					result_menu.setText("休闲");
					if (commonUtil.isNetworkAvailable()) {//判断网络情况
						new GetData2(DRAG_INDEX).execute();//向服务器提交信息
					}
			
					break;
				case R.id.result_pop_muying:
					goodtype = "104";
					shoptype = "goodshop";
					result_menu.setText("母婴亲子");
					if (commonUtil.isNetworkAvailable()) {//判断网络情况
						new GetData2(DRAG_INDEX).execute();//向服务器提交信息
					}
					
					break;
				case R.id.result_pop_youeryuan:
					goodtype = "157";
					shoptype = "goodshop";
					result_menu.setText("幼儿园");
					if (commonUtil.isNetworkAvailable()) {//判断网络情况
						new GetData2(DRAG_INDEX).execute();//向服务器提交信息
					}
			
					break;
				case R.id.result_pop_zaojiao:
					goodtype = "129";
					shoptype = "goodshop";
					result_menu.setText("早教");
					if (commonUtil.isNetworkAvailable()) {//判断网络情况
						new GetData2(DRAG_INDEX).execute();//向服务器提交信息
					}
			
					break;
				case R.id.result_pop_peixun:
					goodtype = "130";
					shoptype = "goodshop";
					result_menu.setText("培训");
					if (commonUtil.isNetworkAvailable()) {//判断网络情况
						new GetData2(DRAG_INDEX).execute();//向服务器提交信息
					}
			
					break;
				// Switches to the GetData feed; changeState becomes 0 only after its first page
				// loads.
				case R.id.result_pop_huodong:
					result_menu.setText("活动");
					if (commonUtil.isNetworkAvailable()) {//判断网络情况
						new GetData(DRAG_INDEX).execute();//向服务器提交信息
					}
			
					break;
				case R.id.result_pop_zhoubian:
					result_menu.setText("周边游");
					if (commonUtil.isNetworkAvailable()) {//判断网络情况
						new GetData3(DRAG_INDEX).execute();//向服务器提交信息
					}
			
					break;
				// result_pop_bg and any other view end up here and only close the popup.
				default:
					break;
			}	
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop whenever the screen leaves the foreground, so a fix that has not
		// arrived by then is never received.
		stopLocation();
		MobclickAgent.onPause(this);
	}
	/**
	 * 销毁定位
	 */
	private void stopLocation() {
		// Can be called more than once: onPause, the first fix and the timeout all call it, and
		// each call sets aMapLocManager to null so later calls do nothing.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(SearchNearActivity.this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}
	/**
	 * The plain Android location callbacks are empty; only the AMapLocation overload below acts on
	 * a fix.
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
	 * The first non-null fix is stored in memory and in the myPositionInfo preferences; then
	 * updates stop and the current feed reloads around the new position.
	 */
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
			String str = "定位成功:(" + geoLng + "," + geoLat + ")";
			
			// small takes latitude and big takes longitude, matching the order in which the
			// loading tasks read them.
			small = geoLat;
			big = geoLng;
			MyApplication.mysmall = small;
			MyApplication.mybig = big;
			// The cache holds the day in yyyyMMdd form and both coordinates as strings; run()
			// reads the coordinates back when a later request times out.
			SharedPreferences sp = getSharedPreferences("myPositionInfo",MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date(System.currentTimeMillis());
			edit.putString("date",sdf.format(date));
			edit.putString("small",new StringBuilder(String.valueOf(small)).toString());
			edit.putString("big",new StringBuilder(String.valueOf(big)).toString());
			edit.commit();
			// Stopping before the reload means only the first fix triggers a reload.
			stopLocation();
			// onRefresh needs a network; without one, the list keeps its earlier content.
			onRefresh();
		}
	}
	/**
	 * Runs 12000 ms after onCreate requested location, and does nothing if a fix came in first.
	 */
	@Override
	public void run() {
		if (aMapLocation == null) {//超过12秒还没有定位就获取缓存数据使用
			SharedPreferences sp = getSharedPreferences("myPositionInfo",
					MODE_PRIVATE);
			// Missing keys default to "0.0", so with no cache both coordinates become 0; lists
			// already requested are not reloaded with these values.
			MyApplication.mysmall = Double.parseDouble(sp.getString("small","0.0"));
			MyApplication.mybig = Double.parseDouble(sp.getString("big","0.0"));
			// Ends the pending location request so that no fix arrives after the fallback.
			stopLocation();
		}
	}
}
