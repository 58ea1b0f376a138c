/*
 * Shows a city's posts and ad rows in a pull-to-refresh list, paging through the server's
 * allthread feed. At start it requests a location fix and posts itself as a 12-second timeout. A
 * fix names the city, and GetCityData resolves that name to a city id and then starts GetData. The
 * timeout instead loads the last saved coordinates and starts GetData directly. GetData fetches a
 * page on a background thread, turns each item into a map, and either replaces the adapter or
 * appends to it; onResume applies what other screens changed: collect status, chosen city and
 * logged-in user.
 */
package com.mp.life;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.maoguo.LoginActivity;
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

/**
 * 生活列表页
 */
public class IndexMainActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener,AMapLocationListener,Runnable {
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 means the first press
	 * always shows it.
	 */
	private long m_exitTime = 0;
	private JSONParser jp = new JSONParser(this);
	/**
	 * Mode codes for GetData: DRAG_INDEX reloads page 1 and replaces the adapter, DRAG_MORE
	 * fetches the next page and appends to it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Current page, shared by all GetData tasks and changed in their doInBackground; a failed
	 * load-more steps it back.
	 */
	private int page = 1;
	/**
	 * 0 means the server has no further pages.
	 */
	private int nextpage = 1;
	private DragListView index_life_listview;
	private RelativeLayout index_life_pro;
	private TextView index_life_refere;	
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/**
	 * Login id as of the last check; onResume compares it with the stored one to notice a user
	 * change.
	 */
	private String uid = "";
	private String username = "";
	private String formhash = "";
	private TextView index_life_title;
	private View index_life_title_bottom;
	private TextView index_life_city;
	private TextView index_life_static_city;
	private LinearLayout index_life_select_layout;
	private View index_life_pop_position;
	private ImageView index_life_select_icon;//箭头图标 按钮
	private PopupWindow pop;
	private String typeid = "0";
	private ImageView index_life_type;
	private ImageView index_life_search_btn;
	/**
	 * Adapter of the shown list, replaced on each first-page load; onResume patches its rows and
	 * load-more appends to its list, so it has to exist before the first load-more.
	 */
	public static IndexLifeAdapterByAd indexLifeAdapter;
	private TextView index_life_nodata;
	private MyApplication myApplication;
	/**
	 * City shown after the last fix or city change; it stays empty until the first fix, so
	 * onResume does not reload for a city change before then.
	 */
	private String thisCityName = "";
	private RelativeLayout index_main_search;
	private RelativeLayout index_main_near;
	private RelativeLayout index_life_create_layout;
	private int y0;
	private int y1;
	private boolean flag = true;
	//获取当前位置
	private String city = "";//城市
	private double small = 0;//纬度
	private double big = 0;//经度
	private LocationManagerProxy aMapLocManager = null;
	/**
	 * Created with the activity on the main thread, so the posted timeout runs there and may touch
	 * views.
	 */
	private Handler handler = new Handler();
	private AMapLocation aMapLocation;// 用于判断定位超时
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life);
		overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
		myApplication = (MyApplication) getApplication();
		initAttr();
		getSharedPreferences("qn_address",0);
		
		// Fixes arrive at onLocationChanged(AMapLocation), which stops updates after the first
		// non-null one.
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// 第一个参数是定位provider，第二个参数时间最短是2000毫秒，第三个参数距离间隔单位是米，第四个参数是定位监听者
		aMapLocManager.requestLocationUpdates(
				"lbs", 2000, 10, this);
		// If a fix comes first, aMapLocation is set and run() does nothing; this callback is
		// removed only in onDestroy.
		handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位
		
	}
	
	/**
	 * Binds views and click handlers and reads the stored login; it must run after setContentView
	 * because every lookup is on the inflated layout.
	 */
	private void initAttr()
	{
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		uid = sp.getString("uid", "");
		username = sp.getString("username","");
		index_life_listview =(DragListView)findViewById(R.id.index_life_listview);
		index_life_listview.setOnRefreshListener(this);
		index_life_pro = (RelativeLayout)findViewById(R.id.index_life_pro);
		index_life_refere = (TextView)findViewById(R.id.index_life_refere);
		index_life_search_btn = (ImageView)findViewById(R.id.index_life_search_btn);
		index_life_title = (TextView)findViewById(R.id.index_life_title);
		index_life_title_bottom = (View)findViewById(R.id.index_life_title_bottom);
		index_life_city = (TextView)findViewById(R.id.index_life_city);
		index_life_static_city = (TextView)findViewById(R.id.index_life_static_city);
		index_life_select_layout = (LinearLayout)findViewById(R.id.index_life_select_layout);
		index_life_pop_position = (View)findViewById(R.id.index_life_pop_position);
		index_life_select_icon = (ImageView)findViewById(R.id.index_life_select_icon);
		index_life_type = (ImageView)findViewById(R.id.index_life_type);
		index_life_nodata = (TextView)findViewById(R.id.index_life_nodata);
		index_main_search = (RelativeLayout)findViewById(R.id.index_main_search);
		index_main_near = (RelativeLayout)findViewById(R.id.index_main_near);
		index_life_create_layout = (RelativeLayout)findViewById(R.id.index_life_create_layout);
		//点击创建名片按钮
		index_life_create_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The login is read again at click time rather than from the field, so a login
				// made since the last onResume counts.
				SharedPreferences sp = getSharedPreferences("userinfo", 0);
				String uid = sp.getString("uid", "");
				if(uid.equals(""))
				{
					startActivity(new Intent(IndexMainActivity.this,LoginActivity.class));
				}
				else{
					Intent intent = new Intent(IndexMainActivity.this,CreateCardOneActivity.class);
					startActivity(intent);
				}
				
			}
		});
		//点击打开左滑菜单
		index_life_type.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				startActivity(new Intent(IndexMainActivity.this,IndexLeftActivity.class));
			}
		});
		//点击城市切换
		index_life_static_city.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IndexMainActivity.this,IndexLifeStaticCityActivity.class));
			}
		});
		//点击城市切换
		index_life_city.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IndexMainActivity.this,IndexLifeStaticCityActivity.class));
			}
		});
		//切换类型
		index_life_select_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		index_life_search_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  Intent intent = new Intent(IndexMainActivity.this,LifeSearchActivity.class);
				   startActivity(intent);
			}
		});
		index_main_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  Intent intent = new Intent(IndexMainActivity.this,LifeSearchActivity.class);
				   startActivity(intent);
			}
		});
		index_main_near.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IndexMainActivity.this,SearchNearActivity.class);
				startActivity(intent);
			}
		});
		index_life_refere.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry: shows the spinner and reloads page 1 when online, otherwise leaves the
				// retry text visible.
				if(commonUtil.isNetworkAvailable())
				{
					index_life_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				}else{
					index_life_pro.setVisibility(View.GONE);
					index_life_refere.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@SuppressLint("ResourceAsColor") 
	private void showBoardPopup() {
		LayoutInflater mLayoutInflater = LayoutInflater.from(this);
		View popView = mLayoutInflater.inflate(R.layout.index_main_activity,null);

		DisplayMetrics metric = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(metric);   
		int width = metric.widthPixels;     // 屏幕宽度（像素）   
		int height = metric.heightPixels;   // 屏幕高度（像素）  
		pop = new PopupWindow(popView,  LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,false);

		// A background drawable is set so that touches outside and the back key can dismiss the
		// popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAsDropDown(index_life_pop_position, 0, 0);
		index_life_select_icon.setImageResource(R.drawable.index_life_select_up);
		LinearLayout index_main_pop_layout = (LinearLayout)popView.findViewById(R.id.index_main_pop_layout);
		LinearLayout index_main_hd = (LinearLayout)popView.findViewById(R.id.index_main_hd);
		LinearLayout index_main_bestshop = (LinearLayout)popView.findViewById(R.id.index_main_bestshop);
		LinearLayout index_main_zby = (LinearLayout)popView.findViewById(R.id.index_main_zby);
		RelativeLayout index_main_pop_layout_bg = (RelativeLayout)popView.findViewById(R.id.index_main_pop_layout_bg);
		
		Animation animation = AnimationUtils.loadAnimation(this,R.anim.alpha_none_have_pop);
		index_main_pop_layout_bg.startAnimation(animation);
		
		TextView index_main_hd_text = (TextView) popView.findViewById(R.id.index_main_hd_text);
		TextView index_main_bestshop_text = (TextView) popView.findViewById(R.id.index_main_bestshop_text);
		TextView index_main_zby_text = (TextView) popView.findViewById(R.id.index_main_zby_text);
		
		index_main_pop_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				index_life_select_icon.setImageResource(R.drawable.index_life_select_down);
				pop.dismiss();
			}
		});
		index_main_hd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IndexMainActivity.this,HuoDongTabActivity.class);
				// 方便在首页页面区分
				intent.putExtra("from", "new");
				startActivity(intent);
				pop.dismiss();
				index_life_select_icon.setImageResource(R.drawable.index_life_select_down);
			}
		});
		index_main_bestshop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IndexMainActivity.this,BestShopTabActivity.class);
				// 方便在首页页面区分
				intent.putExtra("from", "new");
				startActivity(intent);
				pop.dismiss();
				index_life_select_icon.setImageResource(R.drawable.index_life_select_down);
			}
		});
		index_main_zby.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IndexMainActivity.this,NearTabActivity.class);
				// 方便在首页页面区分
				intent.putExtra("from", "new");
				startActivity(intent);
				index_life_select_icon.setImageResource(R.drawable.index_life_select_down);
				pop.dismiss();
			}
		});
	}
	
	/**
	 * 双击退出程序
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A press more than 2000 ms after the last toast shows the toast again, a press within
			// 2000 ms finishes: presses at 0 and 1500 ms exit, presses at 0 and 2500 ms only show
			// the toast twice.
			if (System.currentTimeMillis() - m_exitTime > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				m_exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
		} else {
			// Other keys and back key-up events go to the default dispatch, while back key-down
			// returns true and is consumed.
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	//收藏之后返回时 更新列表中的收藏状态
	@Override
	protected void onResume() 
	{
		super.onResume();
		//更新收藏状态
		if(indexLifeAdapter != null && MyApplication.clickPosition != -1)
		{
			
			if(!MyApplication.clickIscollected.equals("-1"))
			{
				Map<String, Object> map = indexLifeAdapter.mList.get(MyApplication.clickPosition);
				map.put("iscollected", MyApplication.clickIscollected);
				indexLifeAdapter.mList.set(MyApplication.clickPosition, map);
				indexLifeAdapter.notifyDataSetChanged();
				MyApplication.clickIscollected = "-1";
			}
			// Both are reset even when no collect status came back, so a stale position is not
			// applied on a later resume.
			MyApplication.clickPosition = -1;
			MyApplication.clickIscollected = "-1";
		}
		
		
		//判断城市是否发生改变
		if(!thisCityName.equals("") && !thisCityName.equals(myApplication.getCityName()))
		{
			// Both labels follow the app's city name and page 1 is reloaded, fetched with the
			// app's current city id.
			index_life_static_city.setText(myApplication.getCityName());
			index_life_city.setText(myApplication.getCityName());
			//给存储城市名赋值
			thisCityName = index_life_static_city.getText().toString();
			if(commonUtil.isNetworkAvailable())
			{
				new GetData(DRAG_INDEX).execute();
			}
		}
		//登录用户改变之后 刷新页面
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		// A different stored uid, from a login, logout or switch, reloads page 1.
		if(!uid.equals(sp.getString("uid", "")))
		{
			uid = sp.getString("uid", "");
			username = sp.getString("username","");
			if(commonUtil.isNetworkAvailable())
			{
				new GetData(DRAG_INDEX).execute();
			}
		}
	}

	/**
	 * 下拉刷新页面
	 */
	@Override
	public void onRefresh() 
	{
		if(commonUtil.isNetworkAvailable())
		{
			new GetData(DRAG_INDEX).execute();
		}
	}

	/**
	 * 上拉加载更多页面
	 */
	@Override
	public void onLoadMore() 
	{
		if(commonUtil.isNetworkAvailable())
		{
			new GetData(DRAG_MORE).execute();
		}
	}
	/**
	 * 获取列表数据
	 */
	class GetData extends AsyncTask<String, String, String>
	{
		/**
		 * Mode of this task, DRAG_INDEX or DRAG_MORE.
		 */
		private int index;
		/**
		 * Results of this task, kept apart from the activity's fields of the same names;
		 * doInBackground fills them and onPostExecute reads them.
		 */
		private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		private String formhash = "";
		private int nextpage = 1;
		/**
		 * Set when parsing throws; a failed first-page load then shows the retry text instead of
		 * the no-data text.
		 */
		private boolean failed = false;

		public GetData(int index) {
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... arg0) 
		{
			// The page step runs on the worker thread before the request, so the URL carries the
			// new number: a load-more after page 2 asks for page 3.
			if(index ==DRAG_INDEX)
			{
				page = 1;
			}
			else
			{
				page++;
			}
			// A fresh list per run, so every row shown comes from this response.
			mapList = new ArrayList<Map<String,Object>>();
			//参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			//获取list的url
			String GetDataUrl = "http://forum.example/" + "forum.php?mod=allthread&vad=1"+"&cityid="+myApplication.getCityid()+"&androidflag=1&page="+page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			// On a JSONException the items parsed before the failing one stay in mapList, so a
			// refresh can show a partial page; a failure shows the retry text instead of the no-data text.
			try {
				//获取data数据
				JSONObject data = json.getJSONObject("data");
				//获取页面formhash
				formhash = data.getString("formhash");
				//nextpage
				nextpage = data.getInt("nextpage");
				//获取page下list的所有对象
				JSONArray display = data.getJSONArray("list");
				// The origin is the shared position: the fix, or the saved one after the timeout.
				LatLng ss=new LatLng(MyApplication.mysmall, MyApplication.mybig);
				//循环遍历所有数据
				for(int i =0;i<display.length();i++)
				{
					//逐个获取json数据
					JSONObject item = display.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					// Items whose adpost is "1" become ad rows, each carrying the whole
					// indexaddata list as adList, so two ad items in one page get the same ad set.
					if(item.getString("adpost").equals("1"))//广告帖子
					{
						map.put("adpost","1");
						map.put("image", "http://forum.example/"+item.get("image"));
						map.put("subject", item.get("subject"));
						map.put("itemid", item.get("itemid"));
						map.put("type", item.get("type"));
						map.put("intro", item.get("intro"));
						map.put("buttontext", item.get("buttontext"));
						// indexaddata is read from the page data, not from the item, and a missing
						// one throws and marks the whole task failed.
						JSONObject indexaddata = data.getJSONObject("indexaddata");
						JSONArray list = indexaddata.getJSONArray("list");
						List<Map<String, Object>> adList = new ArrayList<Map<String,Object>>();
						for(int j = 0;j<list.length();j++)
						{
							JSONObject adItem = list.getJSONObject(j);
							Map<String, Object> map2 = new HashMap<String,Object>();
							map2.put("adpost", "1");
							map2.put("image", "http://forum.example/"+adItem.get("image"));
							map2.put("subject", adItem.get("subject"));
							map2.put("itemid", adItem.get("itemid"));
							map2.put("type", adItem.get("type"));
							map2.put("intro", adItem.get("intro"));
							map2.put("buttontext", adItem.get("buttontext"));
							adList.add(map2);
						}
						map.put("adList", adList);
					}
					else
					{
						map.put("adpost","0");
						//不是广告帖子
						//帖子id
						map.put("tid", item.get("tid"));
						//帖子标题
						map.put("subject", item.get("subject"));
						//帖子城市
						map.put("city", item.get("city"));
						//帖子地址
						map.put("address", item.get("address"));
						//帖子简介
						map.put("intro", item.get("intro"));
						//回复帖子数量
						map.put("replies", item.get("replies"));
						//赞的次数
						map.put("liketimes", item.get("liketimes"));
						//是否赞
						map.put("isliked", item.get("isliked"));
						//是否收藏
						map.put("iscollected", item.get("iscollected"));
						//特殊帖子 1 话题帖子
						map.put("special", item.get("special"));
						//特殊帖子的话题名字
						map.put("specialname", item.get("specialname"));
						//地址信息
						String tdd = item.get("mapapimark").toString();
						// mapapimark holds "longitude,latitude"; empty, "null" or "0" fall back to
						// "0,0" so these cases still split into two parts.
						if(tdd.equals("")||tdd==null||tdd.equals("null")||tdd.equals("0"))
						{
							tdd = "0,0";
						}
						String[] dd = tdd.split(",");
						//纬度
						double small = Double.parseDouble(dd[1]);
						//经度
						double big = Double.parseDouble(dd[0]);
						// LatLng takes latitude first, so part 1 goes before part 0.
						LatLng mm=new LatLng(small, big);
						// Straight-line metres from the shared position to the post, as computed
						// by AMapUtils.
						String ab = (int) AMapUtils.calculateLineDistance(ss, mm)+"";
						// The distance is truncated to whole metres, so 1523.7 becomes
						// 1523 and the fraction is dropped before the km/m choice.
						String[] abc = ab.split("\\u002E");
						int ccc = Integer.parseInt(abc[0]);
						if(ccc>1000){
							// Dividing by 1000.0 keeps the fraction, so 1523 m shows as
							// "1.523km"; only distances over 1000 m reach this
							// branch.
							double ddd = ccc / 1000.0;
							map.put("distance", ddd + "km");
						}else{
							// Exactly 1000 m stays in this branch and shows as "1000m".
							map.put("distance", abc[0] + "m");
						}
						//获取头像的url 缩略图
						String authorImage = commonUtil.getImageUrl(item.get("authorid").toString(), "middle");
						map.put("authorImage", authorImage);
						map.put("authorid", item.get("authorid"));
						map.put("author", item.get("author"));
						map.put("image", "http://forum.example/"+item.get("image"));
					}
					mapList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				failed = true;
				if(index == DRAG_MORE)
				{
					// A failed load-more steps the page back, so the next pull asks for the same
					// page; a failed refresh leaves page at 1.
					page--;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			if(index == DRAG_INDEX)
			{
				// A first-page load with no items and no error shows the invite text with the city
				// name instead of the list.
				if(mapList.size() == 0 && !failed)
				{
					index_life_nodata.setVisibility(View.VISIBLE);
					index_life_listview.setVisibility(View.GONE);
					index_life_nodata.setText("你是"+myApplication.getCityName()+"第一批妈妈地图用户哦！点击底部开始分享好去处");
				}
				else
				{
					index_life_nodata.setVisibility(View.GONE);
					index_life_listview.setVisibility(View.VISIBLE);
				}
				index_life_pro.setVisibility(View.GONE);
				index_life_refere.setVisibility(failed ? View.VISIBLE : View.GONE);
				// Every first-page load builds a new adapter over this task's list and formhash
				// and anchors its popups to the same view.
				indexLifeAdapter = new IndexLifeAdapterByAd(IndexMainActivity.this, mapList, IndexMainActivity.this, formhash,index_life_pop_position);
				index_life_listview.setAdapter(indexLifeAdapter);
				index_life_listview.onRefreshComplete();
				// nextpage 0 tells the list there is nothing more to load, otherwise load-more
				// stays enabled; after a failure nextpage keeps its last parsed value or its
				// initial 1.
				if(nextpage ==0)
				{
					index_life_listview.onLoadMoreComplete(true);
				}
				else
				{
					index_life_listview.onLoadMoreComplete(false);
				}
			}
			else
			{
				// Load-more appends to the existing adapter's list instead of building a new
				// adapter, so earlier rows stay.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				if(nextpage ==0)
				{
					index_life_listview.onLoadMoreComplete(true);
				}
				else
				{
					index_life_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
	/**
	 * 获取城市id
	 */
	class GetCityData extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0) 
		{
			
			//参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			//获取城市的url
			String url = "http://forum.example/"+"community.php?mod=search&op=searchcity&searchkey="+arg0[0]+"&androidflag=1&cityonly=1";
			// Searches for the city by name with cityonly=1 and stores the id in data.cityinfo as
			// the app's city id; a parse failure leaves the previous id in place.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try 
			{
				//获取data数据
				String id = json.getJSONObject("data").getJSONObject("cityinfo").getString("id");
				//存储当前城市id 客户端全局变量
				myApplication.setCityid(id);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Runs whether or not the lookup succeeded, so the first page loads with whatever city
			// id the app then holds.
			if(commonUtil.isNetworkAvailable())
			{
				new GetData(DRAG_INDEX).execute();
			}
			else
			{
				index_life_pro.setVisibility(View.GONE);
				index_life_refere.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onPause() {
		// Location stops whenever the screen leaves the foreground; the 12-second timeout is not
		// removed here, so it can still run and load saved coordinates.
		super.onPause();
		stopLocation();
	}

	@Override
	protected void onDestroy() {
		// Removes the pending timeout so run() cannot fire after the activity is gone.
		handler.removeCallbacks(this);
		super.onDestroy();
	}
	
	//停止定位
	private void stopLocation() {
		// The null check and the reset make repeat calls, after a fix, on timeout or in onPause,
		// do nothing.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}
	
	/**
	 * Platform listener callbacks required by the interface; only the AMapLocation overload below
	 * acts on a fix.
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
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null) {
			// Setting this tells run() that a fix arrived, so the timeout does not fall back to
			// saved coordinates.
			aMapLocation = amapLocation;// 判断超时机制
			Double geoLat = amapLocation.getLatitude();//纬度
			Double geoLng = amapLocation.getLongitude();//经度
			String desc = "";
			Bundle locBundle = amapLocation.getExtras();
			if (locBundle != null) 
			{
				locBundle.getString("citycode");
				desc = locBundle.getString("desc");
			}
			String str = "定位成功:(" + geoLng + "," + geoLat + ")";
			// The city of the fix, without its "市"; a fix that names no city keeps the app's city.
			// GetCityData looks up that name.
			index_life_city.setText("".equals(amapLocation.getCity()) ? myApplication.getCityName() : amapLocation.getCity().replace("市", ""));
			if(commonUtil.isNetworkAvailable())//判断无网络情况 更新服务器数据
			{
				// Looks up the id of the shown city, and its onPostExecute then loads page 1;
				// offline, neither the lookup nor the load starts here.
				new GetCityData().execute(index_life_city.getText().toString());
			}
			
			myApplication.setCityName(index_life_city.getText().toString());
			//将拿到的地址和城市存入本地
			SharedPreferences adres = getSharedPreferences("qn_address", 0);
			SharedPreferences.Editor adresEdit = adres.edit();
			adresEdit.putString("addrname", index_life_city.getText().toString());
			adresEdit.commit();
			
			index_life_static_city.setText(myApplication.getCityName());
			//给存储城市名赋值
			thisCityName = index_life_static_city.getText().toString();
			
			small = geoLat; 
			big = geoLng; 
			city = index_life_city.getText().toString();
			// The shared position that GetData measures every post's distance from.
			MyApplication.mysmall = small;
			MyApplication.mybig = big;

			// The fix is saved with its day as yyyyMMdd and the address description, so the
			// timeout path can reuse the coordinates on a later launch.
			SharedPreferences sp = this.getSharedPreferences("myPositionInfo",0);
			SharedPreferences.Editor edit = sp.edit();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date(System.currentTimeMillis());
			edit.putString("date", sdf.format(date));
			edit.putString("small", small + "");
			edit.putString("big", big + "");
			edit.putString("addr", desc);
			edit.commit();
			// 不执行stop的话一直在后台执行
			stopLocation();
		}
	}
	
	@Override
	public void run() {
		//如果定位失败，那么取上一次的定位信息
		if(aMapLocation == null)
		{
			//读取固化在手机上的定位坐标
			SharedPreferences sp = this.getSharedPreferences("myPositionInfo",0);
			// Saved coordinates, or 0.0 when none were stored, become the shared position, so
			// distances are then measured from 0,0.
			MyApplication.mysmall = Double.parseDouble(sp.getString("small", "0.0"));
			MyApplication.mybig = Double.parseDouble(sp.getString("big", "0.0"));
			// 不执行stop的话一直在后台执行
			stopLocation();
			// No city lookup runs on this path, so the list loads with the app's existing city id.
			if(commonUtil.isNetworkAvailable())
			{
				new GetData(DRAG_INDEX).execute();
			}else
			{
				index_life_pro.setVisibility(View.GONE);
				index_life_refere.setVisibility(View.VISIBLE);
			}
		}
	}
}
