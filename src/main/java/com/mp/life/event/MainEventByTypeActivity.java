/*
 * Shows a paged list of events for one event type or the "最新"/"附近" feeds, with filter popups above
 * the list. Loading goes through the inner GetData task: it builds a request URL from the shared
 * static filter fields and location, parses the JSON into row maps plus type and district menus,
 * and then either installs a new MainEventAdapter or appends rows to the existing one. The
 * DragListView's refresh and load-more callbacks, the retry label, onResume and onActivityResult
 * all start GetData. Most view and filter state is public static, so it stays shared at process
 * level and is not tied to one instance of the activity.
 */
package com.mp.life.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListView;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainEventByTypeActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener{

	private MyApplication myApplication;
	private JSONParser jp = new JSONParser(this);
	public static DragListView index_life_listview;
	public static RelativeLayout index_life_pro;
	public static TextView index_life_refere;
	private Button index_life_type_back;
	public static TextView index_life_type_tilte;
	public static TextView index_life_type_one;
	public static TextView index_life_type_two;
	public static TextView index_life_type_three;
	/**
	 * Mode codes passed to GetData: DRAG_INDEX reloads page 1 and replaces the adapter, and
	 * DRAG_MORE fetches the next page and appends to it.
	 */
	public static int DRAG_INDEX = 1;
	public static int DRAG_MORE = 2;
	/**
	 * page is the page last requested. nextpage holds the server's "nextpage" value, and 0 there
	 * makes GetData pass true to onLoadMoreComplete.
	 */
	public static int page = 1;
	public static int nextpage = 1;
	/**
	 * Replaced by a fresh list on every GetData run. For a first-page load this same list becomes
	 * the adapter's data.
	 */
	public static List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/**
	 * Menus from the last successful response: firstList is built from "types" and cityList from
	 * "districts". The two header tabs show them in showFirstPopup.
	 */
	private List<Map<String, Object>> firstList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> cityList = new ArrayList<Map<String, Object>>();
	/**
	 * Taken from each response's "data.formhash" and passed to a new adapter only on a first-page
	 * load.
	 */
	private String formhash = "";
	private CommonUtil commonUtil = new CommonUtil(this);
	public static MainEventAdapter mainEventAdapter;
	public static String type = "first";
	public static String subtypeid = "0";
	public static String areaid = "0";
	public static String typeid = "0";
	public static String subareaid = "0";
	public static String typename = "";
	public static String areaname = "";
	public static String GetDataUrl = "";
	public static PopupWindow pop;
	/**
	 * initAttr resets area and areaid each time the activity is created. The other static filters
	 * keep values from earlier instances.
	 */
	public static boolean area = true;
	public static boolean first = true;
	private String uid = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApplication = (MyApplication)getApplication();
		setContentView(R.layout.index_life_type);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}
	/**
	 * Reads the logged-in uid and the intent's typeid/typename, binds the views, wires the click
	 * handlers, and starts the first load when the network is available. Without a network it
	 * shows the retry label.
	 */
	private void initAttr() {
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", ""); 
		typeid = this.getIntent().getStringExtra("typeid");
		typename = this.getIntent().getStringExtra("typename");
		area = true;
		areaid = "0";
		index_life_type_back = (Button)this.findViewById(R.id.index_life_type_back);
		index_life_type_tilte = (TextView)this.findViewById(R.id.index_life_type_tilte);
		index_life_type_one = (TextView)this.findViewById(R.id.index_life_type_one);
		index_life_type_two = (TextView)this.findViewById(R.id.index_life_type_two);
		index_life_type_three = (TextView)this.findViewById(R.id.index_life_type_three);
		index_life_listview = (DragListView)this.findViewById(R.id.index_life_type_listview);
		index_life_listview.setOnRefreshListener(this);
		index_life_pro = (RelativeLayout)this.findViewById(R.id.index_life_type_pro);
		index_life_refere = (TextView)this.findViewById(R.id.index_life_type_refere);
		index_life_type_tilte.setText(typename);
		// The title's tag starts as "全城", while its text shows the type name.
		index_life_type_tilte.setTag("全城");
		index_life_type_one.setText(typename);
		index_life_type_one.setTag(typename);
		
		index_life_type_back.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		index_life_type_one.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				type = "first";
				showFirstPopup(firstList);
			}
		});
		
		index_life_type_two.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				type = "city";
				showFirstPopup(cityList);
			}
		});
		
		index_life_type_three.setText("所有活动");
		// The tag, not the text, is the time filter. GetData reads it as gwhen, and "future" is
		// the starting value.
		index_life_type_three.setTag("future");
		index_life_type_three.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				type = "three";
				showThreePopup();
			}
		});
		
		// The retry label runs the same first-page load as startup and shows the progress overlay
		// first.
		index_life_refere.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				if(commonUtil.isNetworkAvailable()){
					index_life_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				}else{
					index_life_pro.setVisibility(View.GONE);
					index_life_refere.setVisibility(View.VISIBLE);
				}
			}
		});
		
		//如果有网络加载数据，没有提示
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_INDEX).execute();
		}else{
			index_life_pro.setVisibility(View.GONE);
			index_life_refere.setVisibility(View.VISIBLE);
		}
	}
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	/**
	 * Two things happen here. It copies a collected state recorded in MyApplication back into the
	 * visible row, and it reloads the list if the stored uid changed while the activity was away.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(mainEventAdapter != null){
			// A position of -1 means nothing is pending. The row is patched only when the position
			// is set and clickIscollected is not "-1". Both values are reset to -1 afterwards, so
			// the same change is not applied twice.
			if(MyApplication.clickPosition != -1){
				if(!MyApplication.clickIscollected.equals("-1")){
					Map<String, Object> map = mainEventAdapter.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					mainEventAdapter.mList.set(MyApplication.clickPosition, map);
					mainEventAdapter.notifyDataSetChanged();
					MyApplication.clickIscollected = "-1";
				}
				MyApplication.clickPosition = -1;
			    MyApplication.clickIscollected = "-1";
			}
		}
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// A login or logout elsewhere changes the "uid" preference. Reloading page 1 lets the
		// server-side flags (isliked, iscollected) match the current user.
		if(!uid.equals(sp.getString("uid", ""))){
			uid = sp.getString("uid", ""); 
			if(commonUtil.isNetworkAvailable()){
				new GetData(DRAG_INDEX).execute();
			}else{
				index_life_pro.setVisibility(View.GONE);
				index_life_refere.setVisibility(View.VISIBLE);
			}
		}
	    MobclickAgent.onResume(this);
	}
	/**
	 * Background loader for one page. It returns null on success and "error" when the JSON is
	 * missing expected keys, and onPostExecute branches on that result.
	 */
	class GetData extends AsyncTask<String, String, String> {
		private int index;
		/**
		 * Read on the UI thread when the task is built, so the request uses the time filter chosen
		 * before the task started.
		 */
		private Object gwhen;
		/**
		 * These shadow the activity's menu lists, so a half-parsed response never replaces them.
		 * They are copied to the activity only after a successful parse.
		 */
		private List<Map<String, Object>> firstList;
		private List<Map<String, Object>> cityList;
		public GetData(int index){
			this.index = index;
			this.gwhen = index_life_type_three.getTag();
		}
		@Override
		protected String doInBackground(String... arg0) {
			// A first-page load resets page to 1. Load-more advances it before the URL is built,
			// for example from 1 to 2.
			if(index == DRAG_INDEX){
				page = 1;
			}else{
				page = page + 1;
			}
			mapList = new ArrayList<Map<String, Object>>();
			firstList = new ArrayList<Map<String, Object>>();
			cityList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Three URL shapes are possible. "最新" sorts by dateline and "附近" adds vicinity=1; both
			// omit gwhen when it is "future". Any other type name filters by typeid and always
			// sends gwhen. All three send mybig as longitude and mysmall as latitude.
			if(typename.equals("最新")){
				GetDataUrl ="http://app-server.example/forum.php?mod=zmactivity&cityid="
						+myApplication.getCityid()+ "&orderby=dateline&order=near&longitude="+MyApplication.mybig+"&latitude="+MyApplication.mysmall+"&androidflag=1&page="+
						page+("future".equals(gwhen)?"":"&gwhen="+gwhen);
			}else if(typename.equals("附近")){
				GetDataUrl ="http://app-server.example/forum.php?mod=zmactivity&cityid="
						+myApplication.getCityid()+ "&order=near&vicinity=1&longitude="+MyApplication.mybig+"&latitude="+MyApplication.mysmall+"&androidflag=1&page="+
						page+("future".equals(gwhen)?"":"&gwhen="+gwhen);
			}else{
				GetDataUrl ="http://app-server.example/forum.php?mod=zmactivity&cityid="
						+myApplication.getCityid()+ "&androidflag=1&type="+typeid+"&page="+
						page + "&gwhen="+gwhen+"&order="+"near"+"&longitude="+MyApplication.mybig+"&latitude="+MyApplication.mysmall;
			}
			JSONObject json = jp.makeHttpRequest(GetDataUrl,"GET", params);
			try {
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
				// The user's position for distance calculation, built as LatLng(mysmall, mybig)
				// with the same argument order used for each event below.
				LatLng start =  new LatLng(MyApplication.mysmall, MyApplication.mybig);
				JSONArray display = data.getJSONArray("list");
				for(int i=0;i<display.length();i++){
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
					//计算出距离
					String a = c.get("mapapimark").toString();
					// An empty, "null" or "0" mark becomes "0,0" so the split below always yields
					// two numbers.
					if(a.equals("")||a==null||a.equals("null")||a.equals("0")){
						a = "0"+","+"0";
					}
					// The mark is read as "big,small": b[0] is the longitude-like part and b[1]
					// the latitude-like part, matching how the start point is built.
					String[] b = a.split(",");
				    double small = Double.parseDouble(b[1]);
					double big = Double.parseDouble(b[0]);
				    LatLng end = new LatLng(small, big);
				    // The distance is truncated to whole metres, so the string has no decimal
				    // point and abc[0] is the full number.
				    String ab = (long) AMapUtils.calculateLineDistance(start, end)+"";
				    String[] abc = ab.split("\\u002E");
				    int h = Integer.parseInt(abc[0]);
				    // Only values above 1000 switch to kilometres. For example, 2500 gives
				    // "2.5km", while 1000 gives "1000m" and 800 gives "800m".
				    if(h>1000){
				    	double d = h / 1000.0;
				    	map.put("distance", d+"km");
				    }else{
				    	map.put("distance",abc[0]+"m");
				    }
				    String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
				    map.put("authorImage", authorImage);
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					map.put("image", "http://app-server.example/"+c.get("image"));
					mapList.add(map);
				}
				// Event types become first-level menu entries with an empty secondList, marked
				// "menu".
				JSONArray types = data.getJSONArray("types");
				for (int i=0;i<types.length();i++) {  
					JSONObject c = types.getJSONObject(i);
					Map<String, Object> first = new HashMap<String, Object>();
					first.put("id", c.getString("id"));
					first.put("name", c.getString("name"));
					first.put("type", "menu");
					List<Map<String, Object>> secondList = new ArrayList<Map<String, Object>>();
					first.put("secondList", secondList);
					firstList.add(first);
				}
				// Each district becomes a first-level "area" entry. Its nested "district" array
				// becomes the secondList, whose sub-areas use the keys subid, subname and subtype.
				JSONArray districts = data.getJSONArray("districts");
				for (int i=0;i<districts.length();i++) {  
					JSONObject c = districts.getJSONObject(i);
					Map<String, Object> first = new HashMap<String, Object>();
					first.put("id", c.getString("id"));
					first.put("name", c.getString("name"));
					first.put("type", "area");
					JSONArray district = c.getJSONArray("district");//二级别集合列表
					List<Map<String, Object>> secondList = new ArrayList<Map<String, Object>>();
					for(int j=0;j<district.length();j++){
						JSONObject d = district.getJSONObject(j);
						Map<String, Object> second = new HashMap<String, Object>();
						second.put("subid", d.getString("id"));
						second.put("subname", d.getString("name"));
						second.put("subtype", "area");
						secondList.add(second);
					}
					first.put("secondList", secondList);
					cityList.add(first);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A failed load-more undoes the page increment, so the next attempt asks for the
				// same page again. A first-page failure leaves page at 1.
				if(index != DRAG_INDEX){
					page = page - 1;
				}
				return "error";
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On error the existing rows stay. The retry label appears only after a first-page
			// failure when the list has no adapter yet.
			if(result != null){
				index_life_pro.setVisibility(View.GONE);
				if(index == DRAG_INDEX){
					index_life_listview.onRefreshComplete();
					if(index_life_listview.getAdapter() == null){
						index_life_refere.setVisibility(View.VISIBLE);
					}
				}else{
					index_life_listview.onLoadMoreComplete(false);
				}
				return;
			}
			// The menus are replaced only after a successful parse, so a failed load keeps the
			// previous popup contents.
			MainEventByTypeActivity.this.firstList = firstList;
			MainEventByTypeActivity.this.cityList = cityList;
			if(index == DRAG_INDEX){
				index_life_pro.setVisibility(View.GONE);
				index_life_refere.setVisibility(View.GONE);
				// A first-page load always builds a new adapter around the fresh mapList. This
				// drops earlier pages and any patched row state.
				mainEventAdapter = new MainEventAdapter(MainEventByTypeActivity.this, mapList, MainEventByTypeActivity.this, formhash);
				index_life_listview.setAdapter(mainEventAdapter);
				index_life_listview.onRefreshComplete();
				if(nextpage == 0){
					index_life_listview.onLoadMoreComplete(true);
				}else{
					index_life_listview.onLoadMoreComplete(false);
				}
			}else{
				// Load-more appends the new page to the adapter's list. This needs a first-page
				// load to have created mainEventAdapter already.
				mainEventAdapter.mList.addAll(mapList);
				mainEventAdapter.notifyDataSetChanged();
				if(nextpage == 0){
					index_life_listview.onLoadMoreComplete(true);
				}else{
					index_life_listview.onLoadMoreComplete(false);
				}
			} 
		}
	}
	/**
	 * Pull-to-refresh and load-more do nothing when offline and do not show the retry label.
	 */
	@Override
	public void onRefresh() {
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
	//获取选择之后返回的值
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 0 (cancelled) or missing data is ignored.
		if(resultCode == 0 || data == null){
		}else{
			// For request 1122 the returned name becomes the title, the returned id is kept in
			// subtypeid, and page 1 is reloaded.
			if (requestCode == 1122) {
				String a = data.getStringExtra("typename").toString();
				index_life_type_tilte.setText(a);
				subtypeid = data.getStringExtra("typeid").toString();
				if(commonUtil.isNetworkAvailable()){
					index_life_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				}else{
					index_life_pro.setVisibility(View.GONE);
					index_life_refere.setVisibility(View.VISIBLE);
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Shows a screen-sized popup below the first tab, listing either the type or the district
	 * menu. The popup is kept in the static pop field.
	 */
	private void showFirstPopup(final List<Map<String,Object>> showList){
		View view = LayoutInflater.from(this).inflate(R.layout.index_life_first_popup, null);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;  //控件宽度
		int height = metric.heightPixels;  //控件高度
		pop = new PopupWindow(view, width, height, false);
		// Setting a background drawable lets the outside-touch and focus settings dismiss the
		// popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAsDropDown(index_life_type_one, 0, 0);
		ListView listview = (ListView)view.findViewById(R.id.index_life_first_popup_listview);
		RelativeLayout index_life_first_popup_layout = (RelativeLayout)view.findViewById(R.id.index_life_first_popup_layout);
		// Tapping the popup's surrounding layout closes it. The list itself is resized to half the
		// screen's width and height.
		index_life_first_popup_layout.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});
		ViewGroup.LayoutParams params = listview.getLayoutParams();
		params.width = width/2;
		params.height = height/2;
		// The time-filter tab is passed to the popup adapter together with the list to show.
		MainEventTypePopupAdapter adapter = new MainEventTypePopupAdapter(this,this,showList,index_life_type_three);
		listview.setAdapter(adapter);
	}
	/**
	 * Time filter popup with three choices. Each one updates the third tab's text and tag, closes
	 * the popup, and starts a MainEventByTypeGetData run tagged "three".
	 */
	private void showThreePopup() {
		View view = LayoutInflater.from(this).inflate(R.layout.index_life_three_popup, null);
		// -1 and -2 are the platform values for MATCH_PARENT width and WRAP_CONTENT height.
		final PopupWindow threepop = new PopupWindow(view, -1, -2, false);
		threepop.setBackgroundDrawable(new BitmapDrawable());
		threepop.setOutsideTouchable(true);
		threepop.setFocusable(true);
		threepop.showAsDropDown(index_life_type_one, 0, 0);
		TextView three_popup_all = (TextView)view.findViewById(R.id.three_popup_all);
		TextView three_popup_week = (TextView)view.findViewById(R.id.three_popup_week);
		TextView three_popup_last = (TextView)view.findViewById(R.id.three_popup_last);
		three_popup_all.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				index_life_type_three.setText("所有活动");
				// The tags "future", "week" and "last" are the values GetData later sends as
				// gwhen.
				index_life_type_three.setTag("future");
				threepop.dismiss();
				new MainEventByTypeGetData(DRAG_INDEX,MainEventByTypeActivity.this,MainEventByTypeActivity.this,"three").execute();
			}
		});
		three_popup_week.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				index_life_type_three.setText("一周内活动");
				index_life_type_three.setTag("week");
				threepop.dismiss();
				new MainEventByTypeGetData(DRAG_INDEX,MainEventByTypeActivity.this,MainEventByTypeActivity.this,"three").execute();
			}
		});
		three_popup_last.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				index_life_type_three.setText("往期活动");
				index_life_type_three.setTag("last");
				threepop.dismiss();
				new MainEventByTypeGetData(DRAG_INDEX,MainEventByTypeActivity.this,MainEventByTypeActivity.this,"three").execute();
			}
		});
	}
}
