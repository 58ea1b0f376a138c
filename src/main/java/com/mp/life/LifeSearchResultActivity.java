/*
 * Shows search results in a pull-to-refresh, load-more list that can hold three result sets: a
 * general search, an activity search and a nearby-trip search. Each set has its own AsyncTask,
 * page counters, row list and adapter. onCreate reads the search text, formhash and typeid from
 * the intent and loads the general search. The category menu, the refresh and load-more callbacks
 * and onResume start later loads. changeState records which set is shown, so refresh and load-more
 * call the matching task, and onResume writes a collect state saved in MyApplication back into the
 * shown row.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DragListView calls onRefresh and onLoadMore here when the user pulls down or reaches the end of
 * the list.
 */
public class LifeSearchResultActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener{

	private TextView life_search_result_title;
	private Button life_search_result_back , life_search_result_back_comment;
	
	private RelativeLayout life_search_result_pro , life_search_result_refere;
	private TextView search_near_title1,search_near_title2,search_near_title3,life_search_title4;
	private DragListView life_search_result_listview;
	/**
	 * One adapter per result set: the general search, then the activity search, then the
	 * nearby-trip search. Each is replaced by a first-page load and appended to by later pages.
	 */
	private IndexLifeAdapter indexLifeAdapter , indexLifeAdapter2, indexLifeAdapter3;
	private MyApplication myApplication ;
	/**
	 * Mode passed to each task: DRAG_INDEX loads page 1 into a new adapter, and DRAG_MORE loads
	 * the next page and appends it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	private LinearLayout life_search_title_layout , result_menu_layout; 
	/**
	 * Current page and the server's nextpage value for the general search; nextpage 0 tells the
	 * list there is nothing more to load. The next two lines hold the same pair for the activity
	 * and nearby-trip searches.
	 */
	private int page = 1 , nextpage=1;
	private int page2 = 1 , nextpage2=1;
	private int page3 = 1 , nextpage3=1;
	
	/**
	 * Holds the rows parsed by the latest general-search task. Each run replaces it with a new
	 * list, which becomes the adapter's list on a first page and is copied into that list on later
	 * pages.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> mapList2 = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> mapList3 = new ArrayList<Map<String, Object>>();
	
	//搜索的内容和formhash
	private String searchText = "", formhash = "";
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * Tag id from the intent. When it is null or empty, the tasks use the text-search URL;
	 * otherwise they use a tag-listing URL that ignores the search text and the category fields.
	 */
	private String typeid = ""; 
	/**
	 * Set only when a first-page load finishes, so refresh and load-more keep using the previous
	 * result set until the new one has arrived.
	 */
	private int changeState = 0 ;//当前列表对应的适配器：0、1、2
	private View result_menu_view;
	private ImageView result_menu_icon;
	private TextView result_menu;
	/**
	 * Recreated on every showTypeMenu call and dismissed by the menu item handler.
	 */
	private PopupWindow pop;
	
	/**
	 * These three values go into the general-search URL as specialtype, special and mod. The type
	 * menu overwrites them before reloading, and the starting values match the 全部 choice.
	 */
	private String specialtype = "0";//搜索的特殊分类
	private String specialid = "0";  //搜索的特殊ID
	private String searchmod = "thread";//搜索的类别
	/**
	 * User id read at startup; onResume compares it with the stored value to detect a login
	 * change.
	 */
	private String uid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.life_search_result);
		// Slide-in animation; the two back buttons and onBackPressed play the reverse pair.
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		myApplication = (MyApplication) this.getApplication();
		initAttr();
		// The first load runs only when the network is available; only a task's onPostExecute
		// hides the progress view.
		if(this.commonUtil.isNetworkAvailable()){
			new GetSearchResultByBestShop(DRAG_INDEX).execute();
		}
	}
	
	/**
	 * Reads the saved uid and the intent extras, binds the views and wires the click handlers. It
	 * must run before any task starts, because the tasks read searchText, formhash and typeid and
	 * update these views.
	 */
	private void initAttr(){
		SharedPreferences sp = getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		// Each task passes searchText to URLEncoder.encode, which needs a non-null string.
		searchText = this.getIntent().getStringExtra("text");
		formhash = this.getIntent().getStringExtra("formhash");
		typeid = this.getIntent().getStringExtra("typeid");
		life_search_result_title = (TextView) this.findViewById(R.id.life_search_result_title);
		life_search_result_back = (Button) this.findViewById(R.id.life_search_result_back);
		life_search_result_back_comment = (Button) this.findViewById(R.id.life_search_result_back_comment);
		life_search_result_pro = (RelativeLayout) this.findViewById(R.id.life_search_result_pro);
		life_search_result_refere = (RelativeLayout) this.findViewById(R.id.life_search_result_refere);
		life_search_result_listview = (DragListView) this.findViewById(R.id.life_search_result_listview);	
		life_search_result_listview.setOnRefreshListener(this);
		
		life_search_title_layout = (LinearLayout) this.findViewById(R.id.life_search_title_layout);
		life_search_title_layout.setVisibility(View.VISIBLE);
		search_near_title1 = (TextView) this.findViewById(R.id.life_search_title1);
		search_near_title2 = (TextView) this.findViewById(R.id.life_search_title2);
		search_near_title3 = (TextView) this.findViewById(R.id.life_search_title3);
		life_search_title4 = (TextView) this.findViewById(R.id.life_search_title4);
		
		result_menu_view = this.findViewById(R.id.result_menu_view);
		result_menu_layout = (LinearLayout) this.findViewById(R.id.result_menu_layout);
		result_menu = (TextView) this.findViewById(R.id.result_menu);
		result_menu_icon = (ImageView) this.findViewById(R.id.result_menu_icon);
		
		life_search_result_title.setText(this.searchText);
		life_search_result_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				LifeSearchResultActivity.this.overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		life_search_result_back_comment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				LifeSearchResultActivity.this.overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		
		//点击美食
		search_near_title1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the board result screen for one category instead of filtering this list.
				// The three title handlers differ only in specialtype and searchtitle; all send
				// specialid 14, forum mode and an empty typeid.
				Intent intent = new Intent(LifeSearchResultActivity.this , IndexLifeResultByBoardActivity.class);
				intent.putExtra("searchText", searchText);
				intent.putExtra("formhash", formhash);
				intent.putExtra("typeid", "");
				intent.putExtra("specialtype", "1");//1代表美食
				intent.putExtra("specialid", "14");
				intent.putExtra("searchmod", "forum");
				intent.putExtra("searchtitle", "美食");
				intent.putExtra("searchtype", "bestshop");
				startActivity(intent);
			}
		});
		//购物
		search_near_title2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LifeSearchResultActivity.this , IndexLifeResultByBoardActivity.class);
				intent.putExtra("searchText", searchText);
				intent.putExtra("formhash", formhash);
				intent.putExtra("typeid", "");
				intent.putExtra("specialtype", "16");//16代表购物
				intent.putExtra("specialid", "14");
				intent.putExtra("searchmod", "forum");
				intent.putExtra("searchtitle", "购物");
				intent.putExtra("searchtype", "bestshop");
				startActivity(intent);
			}
		});
		//丽人
		search_near_title3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LifeSearchResultActivity.this , IndexLifeResultByBoardActivity.class);
				intent.putExtra("searchText", searchText);
				intent.putExtra("formhash", formhash);
				intent.putExtra("typeid", "");
				intent.putExtra("specialtype", "117");//117代表丽人
				intent.putExtra("specialid", "14");
				intent.putExtra("searchmod", "forum");
				intent.putExtra("searchtitle", "丽人");
				intent.putExtra("searchtype", "bestshop");
				startActivity(intent);
			}
		});
		
		life_search_title4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the board list screen with only the search text and formhash, without a
				// category.
				Intent intent = new Intent(LifeSearchResultActivity.this , LifeResultBoardListActivity.class);
				intent.putExtra("searchText", searchText);
				intent.putExtra("formhash", formhash);
				startActivity(intent);
			}
		});
		
		// The menu bar opens the category popup, and the chosen item reloads this list.
		result_menu_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTypeMenu();
			}
		});

	}//结束initAttr()
	
	/**
	 * Plays the slide-back animation after the default back handling finishes the activity.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}
	
	/**
	 * Builds a new full-screen popup below result_menu_view on each call and turns the arrow icon
	 * up. Every item, including the background area, gets a listener that dismisses the popup.
	 */
	private void showTypeMenu() {
		View view = LayoutInflater.from(this).inflate(R.layout.life_search_result_pop, null);
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, false);
		// The popup is given a background drawable so that touches outside it can dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAsDropDown(result_menu_view, 0, 0);
		result_menu_icon.setImageResource(R.drawable.index_life_select_up);
		
		LinearLayout result_pop_quanbu = (LinearLayout) view.findViewById(R.id.result_pop_quanbu);
		LinearLayout result_pop_meishi = (LinearLayout) view.findViewById(R.id.result_pop_meishi);
		LinearLayout result_pop_gouwu = (LinearLayout) view.findViewById(R.id.result_pop_gouwu);
		LinearLayout result_pop_liren = (LinearLayout) view.findViewById(R.id.result_pop_liren);
		LinearLayout result_pop_xiuxian = (LinearLayout) view.findViewById(R.id.result_pop_xiuxian);
		LinearLayout result_pop_muying = (LinearLayout) view.findViewById(R.id.result_pop_muying);
		LinearLayout result_pop_huodong = (LinearLayout) view.findViewById(R.id.result_pop_huodong);
		LinearLayout result_pop_zhoubian = (LinearLayout) view.findViewById(R.id.result_pop_zhoubian);
		LinearLayout result_pop_youeryuan = (LinearLayout) view.findViewById(R.id.result_pop_youeryuan);
		LinearLayout result_pop_zaojiao = (LinearLayout) view.findViewById(R.id.result_pop_zaojiao);
		LinearLayout result_pop_peixun = (LinearLayout) view.findViewById(R.id.result_pop_peixun);
		LinearLayout result_pop_bg = (LinearLayout) view.findViewById(R.id.result_pop_bg);
	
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
	 * Handles every popup item. It resets the arrow and dismisses the popup, then either sets the
	 * general-search category fields and reloads page 1, or runs the activity or nearby-trip task.
	 * The intent built at the top is started only by the 丽人 case.
	 */
	class reslutMenuClick implements View.OnClickListener {
		public void onClick(View v) {
			result_menu_icon.setImageResource(R.drawable.index_life_select_down);
			pop.dismiss();
			Intent intent = new Intent(LifeSearchResultActivity.this , IndexLifeResultByBoardActivity.class);
			switch (v.getId()) {
			case R.id.result_pop_quanbu:
				// 全部 restores the starting values, so the URL becomes a thread search with no
				// category.
				specialtype = "0";
				specialid = "0";
				searchmod = "thread";
				result_menu.setText("全部");
				if(commonUtil.isNetworkAvailable()){
					new GetSearchResultByBestShop(DRAG_INDEX).execute();
				}
				break;
			case R.id.result_pop_meishi:
				// Each category case stores its code in specialtype with specialid 14 and forum
				// mode, then reloads. GetSearchResultByBestShop reads these fields when it builds
				// its URL.
				specialtype = "1";
				specialid = "14";
				searchmod = "forum";
				result_menu.setText("美食");
				if(commonUtil.isNetworkAvailable()){
					new GetSearchResultByBestShop(DRAG_INDEX).execute();
				}
				break;
			case R.id.result_pop_gouwu:
				specialtype = "16";
				specialid = "14";
				searchmod = "forum";
				result_menu.setText("购物");
				if(commonUtil.isNetworkAvailable()){
					new GetSearchResultByBestShop(DRAG_INDEX).execute();
				}
				break;
			case R.id.result_pop_liren:
				specialtype = "117";
				specialid = "14";
				searchmod = "forum";
				result_menu.setText("丽人");
				// This case also opens the board result screen with category extras, then reloads
				// this list behind it.
				intent.putExtra("searchText", searchText);
				intent.putExtra("formhash", formhash);
				intent.putExtra("typeid", "");
				intent.putExtra("specialtype", "117");//117代表丽人
				intent.putExtra("specialid", "14");
				intent.putExtra("searchmod", "searchmod");
				intent.putExtra("searchtitle", "丽人");
				intent.putExtra("searchtype", "bestshop");
				startActivity(intent);
				if(commonUtil.isNetworkAvailable()){
					new GetSearchResultByBestShop(DRAG_INDEX).execute();
				}
				break;
			case R.id.result_pop_xiuxian:
				specialtype = "2";
				specialid = "14";
				searchmod = "forum";
				result_menu.setText("休闲");
				if(commonUtil.isNetworkAvailable()){
					new GetSearchResultByBestShop(DRAG_INDEX).execute();
				}
				break;
			case R.id.result_pop_muying:
				specialtype = "104";
				specialid = "14";
				searchmod = "forum";
				result_menu.setText("母婴亲子");
				if(commonUtil.isNetworkAvailable()){
					new GetSearchResultByBestShop(DRAG_INDEX).execute();
				}
				break;
			case R.id.result_pop_youeryuan:
				specialtype = "157";
				specialid = "14";
				searchmod = "forum";
				result_menu.setText("幼儿园");
				if(commonUtil.isNetworkAvailable()){
					new GetSearchResultByBestShop(DRAG_INDEX).execute();
				}
				break;
			case R.id.result_pop_zaojiao:
				specialtype = "129";
				specialid = "14";
				searchmod = "forum";
				result_menu.setText("早教");
				if(commonUtil.isNetworkAvailable()){
					new GetSearchResultByBestShop(DRAG_INDEX).execute();
				}
				break;
			case R.id.result_pop_peixun:
				specialtype = "130";
				specialid = "14";
				searchmod = "forum";
				result_menu.setText("培训");
				if(commonUtil.isNetworkAvailable()){
					new GetSearchResultByBestShop(DRAG_INDEX).execute();
				}
				break;
			case R.id.result_pop_huodong:
				// 活动 and 周边游 leave the category fields unchanged and run the other two tasks.
				// Those tasks' onPostExecute sets changeState to 1 or 2.
				result_menu.setText("活动");
				if(commonUtil.isNetworkAvailable()){
					new GetSearchResultByHD(DRAG_INDEX).execute();
				}
				break;
			case R.id.result_pop_zhoubian:
				result_menu.setText("周边游");
				if(commonUtil.isNetworkAvailable()){
					new GetSearchResultByZBY(DRAG_INDEX).execute();
				}
				break;

			// result_pop_bg has no case here, so a tap on it only closes the menu and resets the
			// arrow.
			default:
				break;
			}
		}
	}
	
	/**
	 * On return from a detail screen, MyApplication.clickPosition holds the tapped row index and
	 * clickIscollected holds its new collect state; -1 and "-1" mean there is nothing to apply.
	 * The row is updated in the adapter that changeState selects, and both markers are reset so
	 * the update is applied once.
	 */
	protected void onResume() {
		super.onResume();
		if(changeState == 0){
			if(this.indexLifeAdapter != null){
				if(myApplication.clickPosition != -1){
					if(!myApplication.clickIscollected.equals("-1")){
						// The stored index is a position in the adapter currently shown, which is
						// why changeState chooses the branch.
						Map<String, Object> map = indexLifeAdapter.mList.get(myApplication.clickPosition);
						map.put("iscollected", myApplication.clickIscollected);
						indexLifeAdapter.mList.set(myApplication.clickPosition, map);
						indexLifeAdapter.notifyDataSetChanged();
						myApplication.clickIscollected = "-1";
					}
					// Cleared even when the collect state did not change, so a later resume does
					// not reuse an old position.
					myApplication.clickPosition = -1;
					myApplication.clickIscollected = "-1";
				}
			}
		}else if(changeState == 1){
			if(this.indexLifeAdapter2 != null){
				if(myApplication.clickPosition != -1){
					if(!myApplication.clickIscollected.equals("-1")){
						Map<String, Object> map = indexLifeAdapter2.mList.get(myApplication.clickPosition);
						map.put("iscollected", myApplication.clickIscollected);
						indexLifeAdapter2.mList.set(myApplication.clickPosition, map);
						indexLifeAdapter2.notifyDataSetChanged();
						myApplication.clickIscollected = "-1";
					}
					myApplication.clickPosition = -1;
					myApplication.clickIscollected = "-1";
				}
			}
		}else if(changeState == 2){
			if(this.indexLifeAdapter3 != null){
				if(myApplication.clickPosition != -1){
					if(!myApplication.clickIscollected.equals("-1")){
						Map<String, Object> map = indexLifeAdapter3.mList.get(myApplication.clickPosition);
						map.put("iscollected", myApplication.clickIscollected);
						indexLifeAdapter3.mList.set(myApplication.clickPosition, map);
						indexLifeAdapter3.notifyDataSetChanged();
						myApplication.clickIscollected = "-1";
					}
					myApplication.clickPosition = -1;
					myApplication.clickIscollected = "-1";
				}
			}
		}
		//登录用户变化后重新加载列表
		SharedPreferences sp = getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		// Example: after the user logs in as someone else, the stored uid differs from the cached
		// one, so the cache is updated and page 1 is reloaded. The reload is always the general
		// search, whatever changeState is.
		if(!uid.equals(sp.getString("uid", ""))){
			uid = sp.getString("uid", "");
			if(this.commonUtil.isNetworkAvailable()){
				new GetSearchResultByBestShop(DRAG_INDEX).execute();
			}
		}
		
		// Pairs with MobclickAgent.onPause in onPause for Umeng session tracking.
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Fetches one page of the general search, or of the tag listing when typeid is set, and shows
	 * it. The constructor's index chooses between a first-page load and an append.
	 */
	class GetSearchResultByBestShop extends AsyncTask<String, String, String>{
		private int index ;
		public GetSearchResultByBestShop(int index){
			this.index = index;
		}
		
		protected String doInBackground(String... params) {
			// The counter changes on the background thread before the request is made. DRAG_INDEX
			// resets it to 1 and any other index advances it, so two load-more tasks in a row ask
			// for pages 2 and 3.
			if(index == DRAG_INDEX){
				page = 1;
			}else{
				page = page + 1;
			}
			String searchtext = "";
			try {
				searchtext = URLEncoder.encode(searchText,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// A new list on each run means an append adds only this page's rows. onPostExecute
			// reads the field after the run.
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			String url = "";
			// The text search uses searchmod, specialid and specialtype from the menu. The tag
			// listing uses typeid and leaves out the search text and formhash.
			if(typeid == null || typeid.equals("")){
				url = "http://forum.example/search.php?mod="+ searchmod +"&srchtxt="+searchtext+"&formhash=" + formhash + "&searchsubmit=true&androidflag=1&cityid="+myApplication.getCityid() + "&special=" + specialid + "&specialtype=" + specialtype + "&page="+page;
			}else{
				url = "http://forum.example/misc.php?mod=tag&id="+ typeid +"&type=thread&androidflag=1&cityid="+myApplication.getCityid() + "&page=" + page;
			}
			// The parameter list is empty because every value is already in the URL query.
			JSONObject json = jp.makeHttpRequest(url, "GET", param);
			try {
				// A missing key stops parsing. Rows added before the JSONException stay in
				// mapList, and nextpage keeps its old value if the exception came before it was
				// read.
				JSONObject rs = json.getJSONObject("data");
				nextpage = rs.getInt("nextpage");
				//自己当前位置
				LatLng myLaLn = new LatLng(myApplication.mysmall,myApplication.mybig);
				JSONArray jsonArray = rs.getJSONArray("list");
				for(int i = 0 ;i<jsonArray.length() ; i++){
					JSONObject rs2 = jsonArray.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					// Values are copied as raw JSON objects, so a JSON null reaches the adapter as
					// JSONObject.NULL.
					map.put("tid", rs2.get("tid"));
					map.put("subject", rs2.get("subject"));
					map.put("city", rs2.get("city"));
					map.put("address", rs2.get("address"));
					map.put("intro", rs2.get("intro"));
					map.put("replies", rs2.get("replies"));
					map.put("liketimes", rs2.get("liketimes"));
					map.put("isliked", rs2.get("isliked"));
					map.put("iscollected", rs2.get("iscollected"));
					map.put("special", rs2.get("special"));
					
					//目标位置
					String mapApiMarkString = rs2.get("mapapimark").toString();
					// An empty, "null" or "0" mark becomes "0,0", so the split below gives two
					// parts in these cases. The mark is read as longitude first, then latitude.
					if(mapApiMarkString.equals("") || mapApiMarkString == null || mapApiMarkString.equals("null") || mapApiMarkString.equals("0")){
						mapApiMarkString = "0,0";
					}
					String[] mapapimark = mapApiMarkString.split(",");
					//目标纬度
					double otherLat = Double.parseDouble(mapapimark[1]);
					//目标经度
					double otherLng = Double.parseDouble(mapapimark[0]);
					LatLng otherLaLn = new LatLng(otherLat,otherLng);
					//计算两者间距离
					String ab = (int) AMapUtils.calculateLineDistance(myLaLn, otherLaLn)+"";
					String[] abc = ab.split("\\u002E");
					int ac = Integer.parseInt(abc[0]);
					if(ac > 1000){
						double aaa = ac / 1000.0;
						map.put("distance", aaa + "km");
					}else{
						map.put("distance", abc[0] + "m");
					}
					
					// CommonUtil derives the avatar URL from authorid, while the post image path
					// from the server is appended to the site root.
					String middleImage = commonUtil.getImageUrl(rs2.get("authorid").toString(), "middle");
					map.put("authorImage", middleImage);
					map.put("authorid", rs2.get("authorid"));
					map.put("author", rs2.get("author"));
					map.put("image", "http://forum.example/" + rs2.get("image"));
					mapList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * Runs on the UI thread. A first-page load hides the progress view, wraps mapList in a new
		 * adapter, sets changeState to 0, ends the refresh and shows the empty view when no rows
		 * came back. A load-more appends the rows to the existing adapter.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(index == DRAG_INDEX){
				life_search_result_pro.setVisibility(View.GONE);
				indexLifeAdapter = new IndexLifeAdapter(LifeSearchResultActivity.this, mapList , LifeSearchResultActivity.this , formhash);
				changeState = 0;
				life_search_result_listview.setAdapter(indexLifeAdapter);
				life_search_result_listview.onRefreshComplete();
				// nextpage 0 tells DragListView that there are no more pages; any other value
				// keeps load-more enabled.
				if(nextpage == 0){
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
				if(indexLifeAdapter.mList.size() == 0){
					life_search_result_refere.setVisibility(View.VISIBLE);
				}else{
					life_search_result_refere.setVisibility(View.GONE);
				}
			}else{
				// Appending to mList and then notifying redraws the list with the new page below
				// the rows already shown.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				if(nextpage == 0){
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
			}
		}	
	}

	@Override
	public void onRefresh() {
		if(this.commonUtil.isNetworkAvailable()){
			if(changeState == 1){
				new GetSearchResultByHD(DRAG_INDEX).execute();
			}else if(changeState == 2){
				new GetSearchResultByZBY(DRAG_INDEX).execute();
			}else{
				new GetSearchResultByBestShop(DRAG_INDEX).execute();
			}
		}
	}

	@Override
	public void onLoadMore() {
		if(this.commonUtil.isNetworkAvailable()){
			if(changeState == 1){
				new GetSearchResultByHD(DRAG_MORE).execute();
			}else if(changeState == 2){
				new GetSearchResultByZBY(DRAG_MORE).execute();
			}else{
				new GetSearchResultByBestShop(DRAG_MORE).execute();
			}
		}
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Same flow as GetSearchResultByBestShop, but for the activity search. It uses page2,
	 * nextpage2, mapList2 and indexLifeAdapter2 with a fixed special=10 forum search, and it also
	 * keeps each row's typeid and type.
	 */
	class GetSearchResultByHD extends AsyncTask<String, String, String>{
		private int index ;
		public GetSearchResultByHD(int index){
			this.index = index;
		}
		
		protected String doInBackground(String... params) {
			if(index == DRAG_INDEX){
				page2 = 1;
			}else{
				page2 = page2 + 1;
			}
			String searchtext = "";
			try {
				searchtext = URLEncoder.encode(searchText,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mapList2 = new ArrayList<Map<String, Object>>();
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			String url = "";
			if(typeid == null || typeid.equals("")){
				url = "http://forum.example/search.php?mod=forum&srchtxt="+searchtext+"&formhash=" + formhash + "&searchsubmit=true&androidflag=1&cityid="+myApplication.getCityid() + "&special=10&page="+page2;
			}else{
				url = "http://forum.example/misc.php?mod=tag&id="+ typeid +"&type=thread&androidflag=1&cityid="+myApplication.getCityid()+ "&page=" + page2;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", param);
			try {
				JSONObject rs = json.getJSONObject("data");
				// Unlike the general search, this task replaces formhash with the value from the
				// response. Later URLs, the title handlers and the next adapter all use the new
				// value.
				formhash = rs.getString("formhash");
				nextpage2 = rs.getInt("nextpage");
				//自己当前位置
				LatLng myLaLn = new LatLng(myApplication.mysmall,myApplication.mybig);
				JSONArray jsonArray = rs.getJSONArray("list");
				for(int i = 0 ;i<jsonArray.length() ; i++){
					JSONObject rs2 = jsonArray.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", rs2.get("tid"));
					map.put("subject", rs2.get("subject"));
					map.put("city", rs2.get("city"));
					map.put("address", rs2.get("address"));
					map.put("intro", rs2.get("intro"));
					// Only the activity and nearby-trip tasks store typeid and type.
					map.put("typeid", rs2.get("typeid"));
					map.put("type", rs2.get("type"));
					map.put("replies", rs2.get("replies"));
					map.put("liketimes", rs2.get("liketimes"));
					map.put("isliked", rs2.get("isliked"));
					map.put("iscollected", rs2.get("iscollected"));
					map.put("special", rs2.get("special"));
					
					//目标位置
					String mapApiMarkString = rs2.get("mapapimark").toString();
					if(mapApiMarkString.equals("") || mapApiMarkString == null || mapApiMarkString.equals("null") || mapApiMarkString.equals("0")){
						mapApiMarkString = "0,0";
					}
					String[] mapapimark = mapApiMarkString.split(",");
					//目标纬度
					double otherLat = Double.parseDouble(mapapimark[1]);
					//目标经度
					double otherLng = Double.parseDouble(mapapimark[0]);
					LatLng otherLaLn = new LatLng(otherLat,otherLng);
					//计算两者间距离
					String ab = (int) AMapUtils.calculateLineDistance(myLaLn, otherLaLn)+"";
					String[] abc = ab.split("\\u002E");
					int ac = Integer.parseInt(abc[0]);
					if(ac > 1000){
						double aaa = ac / 1000.0;
						map.put("distance", aaa + "km");
					}else{
						map.put("distance", abc[0] + "m");
					}
					
					String middleImage = commonUtil.getImageUrl(rs2.get("authorid").toString(), "middle");
					map.put("authorImage", middleImage);
					map.put("authorid", rs2.get("authorid"));
					map.put("author", rs2.get("author"));
					map.put("image", "http://forum.example/" + rs2.get("image"));
					mapList2.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A first-page load sets changeState to 1, so later refresh and load-more stay on this
			// task.
			if(index == DRAG_INDEX){
				life_search_result_pro.setVisibility(View.GONE);
				indexLifeAdapter2 = new IndexLifeAdapter(LifeSearchResultActivity.this, mapList2 , LifeSearchResultActivity.this , formhash);
				changeState = 1;
				life_search_result_listview.setAdapter(indexLifeAdapter2);
				life_search_result_listview.onRefreshComplete();
				if(nextpage2 == 0){
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
				if(indexLifeAdapter2.mList.size() == 0){
					life_search_result_refere.setVisibility(View.VISIBLE);
				}else{
					life_search_result_refere.setVisibility(View.GONE);
				}
			}else{
				indexLifeAdapter2.mList.addAll(mapList2);
				indexLifeAdapter2.notifyDataSetChanged();
				if(nextpage2 == 0){
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
			}
		}	
	}
	
	/**
	 * Nearby-trip version of the same flow, using page3, nextpage3, mapList3 and indexLifeAdapter3
	 * with a fixed special=9.
	 */
	class GetSearchResultByZBY extends AsyncTask<String, String, String>{
		private int index ;
		public GetSearchResultByZBY(int index){
			this.index = index;
		}
		
		protected String doInBackground(String... params) {
			if(index == DRAG_INDEX){
				page3 = 1;
			}else{
				page3 = page3 + 1;
			}
			String searchtext = "";
			try {
				searchtext = URLEncoder.encode(searchText,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mapList3 = new ArrayList<Map<String, Object>>();
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			String url = "";
			if(typeid == null || typeid.equals("")){
				url = "http://forum.example/search.php?mod=forum&srchtxt="+searchtext+"&formhash=" + formhash + "&searchsubmit=true&androidflag=1&cityid="+myApplication.getCityid() + "&special=9&page="+page3;
			}else{
				url = "http://forum.example/misc.php?mod=tag&id="+ typeid +"&type=thread&androidflag=1&cityid="+myApplication.getCityid()+ "&page=" + page3;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", param);
			try {
				JSONObject rs = json.getJSONObject("data");
				// This task also replaces the shared formhash with the value from the response.
				formhash = rs.getString("formhash");
				nextpage3 = rs.getInt("nextpage");
				//自己当前位置
				LatLng myLaLn = new LatLng(myApplication.mysmall,myApplication.mybig);
				JSONArray jsonArray = rs.getJSONArray("list");
				for(int i = 0 ;i<jsonArray.length() ; i++){
					JSONObject rs2 = jsonArray.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", rs2.get("tid"));
					map.put("subject", rs2.get("subject"));
					map.put("city", rs2.get("city"));
					map.put("address", rs2.get("address"));
					map.put("intro", rs2.get("intro"));
					map.put("typeid", rs2.get("typeid"));
					map.put("type", rs2.get("type"));
					map.put("replies", rs2.get("replies"));
					map.put("liketimes", rs2.get("liketimes"));
					map.put("isliked", rs2.get("isliked"));
					map.put("iscollected", rs2.get("iscollected"));
					map.put("special", rs2.get("special"));
					
					//目标位置
					String mapApiMarkString = rs2.get("mapapimark").toString();
					// Example: "113.2,23.1" gives longitude 113.2 and latitude 23.1, and a missing
					// mark gives 0,0.
					if(mapApiMarkString.equals("") || mapApiMarkString == null || mapApiMarkString.equals("null") || mapApiMarkString.equals("0")){
						mapApiMarkString = "0,0";
					}
					String[] mapapimark = mapApiMarkString.split(",");
					//目标纬度
					double otherLat = Double.parseDouble(mapapimark[1]);
					//目标经度
					double otherLng = Double.parseDouble(mapapimark[0]);
					LatLng otherLaLn = new LatLng(otherLat,otherLng);
					//计算两者间距离
					String ab = (int) AMapUtils.calculateLineDistance(myLaLn, otherLaLn)+"";
					String[] abc = ab.split("\\u002E");
					int ac = Integer.parseInt(abc[0]);
					if(ac > 1000){
						double aaa = ac / 1000.0;
						map.put("distance", aaa + "km");
					}else{
						map.put("distance", abc[0] + "m");
					}
					
					String middleImage = commonUtil.getImageUrl(rs2.get("authorid").toString(), "middle");
					map.put("authorImage", middleImage);
					map.put("authorid", rs2.get("authorid"));
					map.put("author", rs2.get("author"));
					map.put("image", "http://forum.example/" + rs2.get("image"));
					mapList3.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A first-page load sets changeState to 2; a load-more appends to indexLifeAdapter3
			// and sets the load-more state from nextpage3.
			if(index == DRAG_INDEX){
				life_search_result_pro.setVisibility(View.GONE);
				indexLifeAdapter3 = new IndexLifeAdapter(LifeSearchResultActivity.this, mapList3 , LifeSearchResultActivity.this , formhash);
				changeState = 2;
				life_search_result_listview.setAdapter(indexLifeAdapter3);
				life_search_result_listview.onRefreshComplete();
				if(nextpage3 == 0){
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
				if(indexLifeAdapter3.mList.size() == 0){
					life_search_result_refere.setVisibility(View.VISIBLE);
				}else{
					life_search_result_refere.setVisibility(View.GONE);
				}
			}else{
				indexLifeAdapter3.mList.addAll(mapList3);
				indexLifeAdapter3.notifyDataSetChanged();
				if(nextpage3 == 0){
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
			}
		}	
	}
}
