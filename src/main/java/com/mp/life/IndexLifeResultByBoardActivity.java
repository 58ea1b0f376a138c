/*
 * Shows forum search results as a pull-to-refresh, load-more list in one of three modes, keyed by
 * the searchtype extra ("bestshop", "hd" or "zby"). Each mode has its own AsyncTask, page counters
 * and adapter. A task builds a GET URL, parses the JSON "data" object into row maps with a
 * computed distance, and in onPostExecute either replaces the list's adapter (DRAG_INDEX) or
 * appends to it (DRAG_MORE). The formhash field is shared: every response overwrites it and the
 * next request sends it back. onResume copies a row's changed "iscollected" flag from static
 * MyApplication fields and reloads when the stored uid changes.
 */
package com.mp.life;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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
import com.mp.utils.DragListView.OnRefreshLoadingMoreListener;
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
 * Acts as the DragListView's refresh and load-more listener, so pulling or scrolling to the end
 * starts the task that matches the current searchtype.
 */
public class IndexLifeResultByBoardActivity extends Activity implements OnRefreshLoadingMoreListener{
	private DragListView life_search_result_listview;
	
	private TextView life_search_result_title;
	
	private Button life_search_result_back,life_search_result_back_comment;
	
	private RelativeLayout life_search_result_pro;
	private CommonUtil commonUtil = new CommonUtil(this);
	
	private JSONParser jp=new JSONParser(this);
	
	/**
	 * Mode codes passed to each task: DRAG_INDEX restarts at page 1 and installs a new adapter,
	 * DRAG_MORE requests the next page and appends it to the existing adapter.
	 */
	private int DRAG_INDEX=1;
	private int DRAG_MORE=2;
	
	/**
	 * Page state for the "bestshop" task; page is the last page requested and nextpage is the
	 * response's "nextpage", where 0 makes onPostExecute pass true to onLoadMoreComplete.
	 */
	private int page=1;
	private int nextpage=1;
	
	/**
	 * Same page pair for the "hd" task, kept apart so paging one mode does not move the others.
	 */
	private int page2=1;
	private int nextpage2=1;
	
	/**
	 * Same page pair for the "zby" task.
	 */
	private int page3=1;
	private int nextpage3=1;
	
	/**
	 * One adapter per mode; onResume uses changeState to pick which one to patch, and DRAG_MORE
	 * loads append to the adapter of their own mode.
	 */
	private IndexLifeAdapter indexLifeAdapter,indexLifeAdapter2,indexLifeAdapter3;
	private List<Map<String,Object>> mapList=new ArrayList<Map<String,Object>>();
	private List<Map<String,Object>> mapList2=new ArrayList<Map<String,Object>>();
	private List<Map<String,Object>> mapList3=new ArrayList<Map<String,Object>>();
	
	private RelativeLayout life_search_result_refere;
	/**
	 * The formhash starts from the intent and is then replaced by the "formhash" of each parsed
	 * response, whichever task finished last.
	 */
	private String searchText="";
	private String formhash="";
	/**
	 * A non-empty typeid switches every task from the search URL to the tag URL, which ignores
	 * searchText, formhash and the special filters.
	 */
	private String typeid="";
	
	private LinearLayout life_search_title_layout;
	private TextView search_near_title1,search_near_title2,search_near_title3;
	/**
	 * 0, 1 or 2 for the bestshop, hd or zby adapter; read only by onResume to choose which
	 * adapter's row to update.
	 */
	private int changeState=0;

    /**
     * Filter values sent only by the bestshop search URL; initAttr overwrites these defaults from
     * the intent and the type menu changes them.
     */
    private String specialtype="0";
    private String specialid="0";
    private String searchmod="thread";
    private String searchtype="";
    
    private View result_menu_view;
    private LinearLayout result_menu_layout;
    private TextView result_menu;
    private ImageView result_menu_icon;
    private PopupWindow pop;
    
    private MyApplication myApplication;
    /**
     * The uid seen at the last load, compared in onResume with the one in the "userinfo"
     * preferences to detect a change of user.
     */
    private String uid="";

	/**
	 * Plays the entry animation, the mirror of the one used on every exit path, then reads the
	 * views and extras and starts the first load in initAttr.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.life_search_result);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		myApplication=(MyApplication)getApplication();
		initAttr();
	}
	/**
	 * Binds views and click handlers, copies the search parameters from the intent, and starts the
	 * first DRAG_INDEX load for the given searchtype when the network is available.
	 */
	private void initAttr(){
		// Read here before the first onResume, so the uid comparison there matches and no second
		// load starts on launch.
		uid=getSharedPreferences("userinfo",0).getString("uid", "");
		life_search_result_title=(TextView)findViewById(R.id.life_search_result_title);
		life_search_result_back=(Button)findViewById(R.id.life_search_result_back);
		life_search_result_back_comment=(Button)findViewById(R.id.life_search_result_back_comment);
		life_search_result_pro=(RelativeLayout)findViewById(R.id.life_search_result_pro);
		life_search_result_refere=(RelativeLayout)findViewById(R.id.life_search_result_refere);
		life_search_result_listview=(DragListView)findViewById(R.id.life_search_result_listview);
		// The activity receives onRefresh and onLoadMore from this list.
		life_search_result_listview.setOnRefreshListener(this);
		
		life_search_title_layout=(LinearLayout)findViewById(R.id.life_search_title_layout);
		// The three title tabs are hidden, but their click handlers below are still wired.
		life_search_title_layout.setVisibility(LinearLayout.GONE);
		search_near_title1=(TextView)findViewById(R.id.life_search_title1);
		search_near_title2=(TextView)findViewById(R.id.life_search_title2);
		search_near_title3=(TextView)findViewById(R.id.life_search_title3);
		
		result_menu_view=(View)findViewById(R.id.result_menu_view);
		result_menu_layout=(LinearLayout)findViewById(R.id.result_menu_layout);
		result_menu=(TextView)findViewById(R.id.result_menu);
		result_menu_icon=(ImageView)findViewById(R.id.result_menu_icon);
		
		// Both back buttons finish with the same exit animation as onBackPressed.
		life_search_result_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				IndexLifeResultByBoardActivity.this.finish();
				IndexLifeResultByBoardActivity.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		life_search_result_back_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				IndexLifeResultByBoardActivity.this.finish();
				IndexLifeResultByBoardActivity.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		// Each tab sets changeState, starts a fresh load of its mode if online, and highlights
		// itself while the other two take the unselected colours; the colours change even when
		// offline.
		search_near_title1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeState=0;
				if (commonUtil.isNetworkAvailable()) {
					
					new GetSearchResultByBestShop(DRAG_INDEX).execute();
				}
				search_near_title1.setTextColor(getResources().getColor(R.color.tab_xy_index_textbg));
				search_near_title2.setTextColor(getResources().getColor(R.color.search_near_board));
				search_near_title3.setTextColor(getResources().getColor(R.color.search_near_board));
				search_near_title1.setBackgroundColor(getResources().getColor(R.color.search_near_board));
				search_near_title2.setBackgroundColor(getResources().getColor(R.color.search_near_board_noselect));
				search_near_title3.setBackgroundColor(getResources().getColor(R.color.search_near_board_noselect));
			}
		});
		search_near_title2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeState=1;
				if (commonUtil.isNetworkAvailable()) {
					new GetSearchResultByHD(DRAG_INDEX).execute();
				}
				search_near_title2.setTextColor(getResources().getColor(R.color.tab_xy_index_textbg));
				search_near_title1.setTextColor(getResources().getColor(R.color.search_near_board));
				search_near_title3.setTextColor(getResources().getColor(R.color.search_near_board));
				search_near_title2.setBackgroundColor(getResources().getColor(R.color.search_near_board));
				search_near_title1.setBackgroundColor(getResources().getColor(R.color.search_near_board_noselect));
				search_near_title3.setBackgroundColor(getResources().getColor(R.color.search_near_board_noselect));
			}
		});
		search_near_title3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeState=2;
				if (commonUtil.isNetworkAvailable()) {
					new GetSearchResultByZBY(DRAG_INDEX).execute();
				}
				search_near_title3.setTextColor(getResources().getColor(R.color.tab_xy_index_textbg));
				search_near_title2.setTextColor(getResources().getColor(R.color.search_near_board));
				search_near_title1.setTextColor(getResources().getColor(R.color.search_near_board));
				search_near_title3.setBackgroundColor(getResources().getColor(R.color.search_near_board));
				search_near_title1.setBackgroundColor(getResources().getColor(R.color.search_near_board_noselect));
				search_near_title2.setBackgroundColor(getResources().getColor(R.color.search_near_board_noselect));
			}
		});
		
		// Tapping the menu bar opens the type popup below result_menu_view.
		result_menu_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showTypeMenu();
			}
		});

		// All search parameters come from the launching intent; specialtype, specialid and
		// searchmod replace their field defaults with whatever the intent holds.
		searchText=getIntent().getStringExtra("searchText");
		formhash=getIntent().getStringExtra("formhash");
		typeid=getIntent().getStringExtra("typeid");
		specialtype=getIntent().getStringExtra("specialtype");
		specialid=getIntent().getStringExtra("specialid");
		searchmod=getIntent().getStringExtra("searchmod");
		
		life_search_result_title.setText(getIntent().getStringExtra("searchtitle"));
		searchtype=getIntent().getStringExtra("searchtype");
		// changeState must match the mode being loaded so onResume later patches the right
		// adapter; any other searchtype keeps 0.
		if (searchtype.equals("hd")) {
			changeState=1;
		}else if(searchtype.equals("zby")){
			changeState=2;
		}
		// A searchtype other than the three known values starts no load, and the progress view
		// stays visible.
		if (commonUtil.isNetworkAvailable()) {
			if (searchtype.equals("bestshop")) {
				new GetSearchResultByBestShop(DRAG_INDEX).execute();
			}else if(searchtype.equals("hd")){
				new GetSearchResultByHD(DRAG_INDEX).execute();
			}else if(searchtype.equals("zby")){
				new GetSearchResultByZBY(DRAG_INDEX).execute();
			}
		}
	}
	
	/**
	 * Adds the exit animation after the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	/**
	 * Builds a full-size popup listing the categories; every item, including the background area,
	 * uses one reslutMenuClick handler, which dismisses the popup and switches on the clicked
	 * view's id.
	 */
	private void showTypeMenu(){
		View menuView = LayoutInflater.from(IndexLifeResultByBoardActivity.this).inflate(R.layout.life_search_result_pop, null);
		// The last argument false makes the popup unfocusable at creation; setFocusable(true)
		// below changes that before it is shown.
		pop = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		// A background drawable is set so that, together with setOutsideTouchable, touches outside
		// the content can dismiss the popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true); 
		pop.setFocusable(true);  
		pop.showAsDropDown(result_menu_view, 0, 0);
		// The arrow turns up while the popup is open; reslutMenuClick turns it back down when an
		// item is chosen.
		result_menu_icon.setImageResource(R.drawable.index_life_select_up);
		LinearLayout result_pop_quanbu=(LinearLayout)menuView.findViewById(R.id.result_pop_quanbu);
		LinearLayout result_pop_meishi=(LinearLayout)menuView.findViewById(R.id.result_pop_meishi);
		LinearLayout result_pop_gouwu=(LinearLayout)menuView.findViewById(R.id.result_pop_gouwu);
		LinearLayout result_pop_liren=(LinearLayout)menuView.findViewById(R.id.result_pop_liren);
		
		LinearLayout result_pop_xiuxian=(LinearLayout)menuView.findViewById(R.id.result_pop_xiuxian);
		LinearLayout result_pop_muying=(LinearLayout)menuView.findViewById(R.id.result_pop_muying);
		LinearLayout result_pop_huodong=(LinearLayout)menuView.findViewById(R.id.result_pop_huodong);
		LinearLayout result_pop_zhoubian=(LinearLayout)menuView.findViewById(R.id.result_pop_zhoubian);
		
		LinearLayout result_pop_youeryuan=(LinearLayout)menuView.findViewById(R.id.result_pop_youeryuan);
		LinearLayout result_pop_zaojiao=(LinearLayout)menuView.findViewById(R.id.result_pop_zaojiao);
		LinearLayout result_pop_peixun=(LinearLayout)menuView.findViewById(R.id.result_pop_peixun);
		
		// The background area also uses reslutMenuClick; its id matches no case, so a tap there
		// only dismisses the popup and resets the arrow.
		LinearLayout result_pop_bg=(LinearLayout)menuView.findViewById(R.id.result_pop_bg);
		
		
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
	 * Runs on return from another screen and does two things: it writes back a row's changed
	 * collection state, then reloads the list if the stored uid differs from the one last loaded.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Only the adapter of the current changeState is updated, because clickPosition is an
		// index into that adapter's list.
		if (changeState==0) {
			// clickPosition of -1 means no row is pending; a null adapter means that mode has not
			// loaded yet.
			if (indexLifeAdapter!=null&&MyApplication.clickPosition!=-1) {
				// clickIscollected of "-1" means the flag did not change, so the row is left as
				// is.
				if (!MyApplication.clickIscollected.equals("-1")) {
					Map<String,Object> map=indexLifeAdapter.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					indexLifeAdapter.mList.set(MyApplication.clickPosition, map);
					indexLifeAdapter.notifyDataSetChanged();
					MyApplication.clickIscollected="-1";
				}
				// Both statics are reset, so the same update is not applied on a later resume or
				// by another screen.
				MyApplication.clickPosition=-1;
				MyApplication.clickIscollected="-1";
			}
		}else if (changeState==1) {
			if (indexLifeAdapter2!=null&&MyApplication.clickPosition!=-1) {
				if (!MyApplication.clickIscollected.equals("-1")) {
					Map<String,Object> map=indexLifeAdapter2.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					indexLifeAdapter2.mList.set(MyApplication.clickPosition, map);
					indexLifeAdapter2.notifyDataSetChanged();
					MyApplication.clickIscollected="-1";
				}
				MyApplication.clickPosition=-1;
				MyApplication.clickIscollected="-1";
			}
		}else if (changeState==2) {
			if (indexLifeAdapter3!=null&&MyApplication.clickPosition!=-1) {
				if (!MyApplication.clickIscollected.equals("-1")) {
					Map<String,Object> map=indexLifeAdapter3.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					indexLifeAdapter3.mList.set(MyApplication.clickPosition, map);
					indexLifeAdapter3.notifyDataSetChanged();
					MyApplication.clickIscollected="-1";
				}
				MyApplication.clickPosition=-1;
				MyApplication.clickIscollected="-1";
			}
		}
		
		SharedPreferences sp=getSharedPreferences("userinfo",0);
		// A different uid, such as after logging in or out, starts a fresh DRAG_INDEX load so
		// per-user fields like iscollected and isliked are fetched again.
		if (!uid.equals(sp.getString("uid", ""))) {
			uid=sp.getString("uid", "");
			if (commonUtil.isNetworkAvailable()) {
				if (searchtype.equals("bestshop")) {
					new GetSearchResultByBestShop(DRAG_INDEX).execute();
				}else if(searchtype.equals("hd")){
					new GetSearchResultByHD(DRAG_INDEX).execute();
				}else if(searchtype.equals("zby")){
					new GetSearchResultByZBY(DRAG_INDEX).execute();
				}
			}
		}
		
		// Paired with MobclickAgent.onPause in onPause for Umeng session tracking.
		MobclickAgent.onResume(this);
	}

	/**
	 * Pull-to-refresh reloads page 1 of the mode named by searchtype and replaces the adapter.
	 */
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			if (searchtype.equals("bestshop")) {
				new GetSearchResultByBestShop(DRAG_INDEX).execute();
			}else if(searchtype.equals("hd")){
				new GetSearchResultByHD(DRAG_INDEX).execute();
			}else if(searchtype.equals("zby")){
				new GetSearchResultByZBY(DRAG_INDEX).execute();
			}
		}
	}

	/**
	 * Asks for the next page of the current mode; the task appends to that mode's adapter, so a
	 * DRAG_INDEX load of the same mode must have finished first.
	 */
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			if (searchtype.equals("bestshop")) {
				new GetSearchResultByBestShop(DRAG_MORE).execute();
			}else if(searchtype.equals("hd")){
				new GetSearchResultByHD(DRAG_MORE).execute();
			}else if(searchtype.equals("zby")){
				new GetSearchResultByZBY(DRAG_MORE).execute();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	/**
	 * Handles a category choice from the popup: sets the mode, the bestshop filters and the label,
	 * then reloads page 1 if online.
	 */
	class reslutMenuClick implements OnClickListener{
		@Override
		public void onClick(View view) {
			result_menu_icon.setImageResource(R.drawable.index_life_select_down);
			pop.dismiss();
			switch (view.getId()) {
				// "全部" resets the filters to specialtype 0, special 0 and mod=thread, the defaults
				// of the fields.
				case R.id.result_pop_quanbu:
					changeState=0;
					// Bestshop categories differ only in specialtype; all except "全部" send special
					// 14 with mod=forum.
					searchtype="bestshop";
					specialtype="0";
					specialid="0";
					searchmod="thread";
					result_menu.setText("全部");
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResultByBestShop(DRAG_INDEX).execute();
					}
					break;
				case R.id.result_pop_meishi:
					changeState=0;
					searchtype="bestshop";
					specialtype="1";
					specialid="14";
					searchmod="forum";
					result_menu.setText("美食");
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResultByBestShop(DRAG_INDEX).execute();
					}
					break;
				case R.id.result_pop_gouwu:
					changeState=0;
					searchtype="bestshop";
					specialtype="16";
					specialid="14";
					searchmod="forum";
					result_menu.setText("购物");
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResultByBestShop(DRAG_INDEX).execute();
					}
					break;
				case R.id.result_pop_liren:
					changeState=0;
					searchtype="bestshop";
					specialtype="117";
					specialid="14";
					searchmod="forum";
					result_menu.setText("丽人");
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResultByBestShop(DRAG_INDEX).execute();
					}
					break;
				case R.id.result_pop_xiuxian:
					changeState=0;
					searchtype="bestshop";
					specialtype="2";
					specialid="14";
					searchmod="forum";
					result_menu.setText("休闲");
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResultByBestShop(DRAG_INDEX).execute();
					}
					break;
				case R.id.result_pop_muying:
					changeState=0;
					searchtype="bestshop";
					specialtype="104";
					specialid="14";
					searchmod="forum";
					result_menu.setText("母婴亲子");
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResultByBestShop(DRAG_INDEX).execute();
					}
					break;
				// The hd task hard-codes mod=forum and special=10 in its URL, so the specialtype
				// and specialid set by earlier choices stay unchanged and are used again by the
				// next bestshop load.
				case R.id.result_pop_huodong:
					changeState=1;
					searchtype="hd";
					result_menu.setText("活动");
					searchmod="forum";
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResultByHD(DRAG_INDEX).execute();
					}
					break;
				// The zby task hard-codes special=9 and reads none of the bestshop filter fields.
				case R.id.result_pop_zhoubian:
					changeState=2;
					searchtype="zby";
					result_menu.setText("周边游");
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResultByZBY(DRAG_INDEX).execute();
					}
					break;
				case R.id.result_pop_youeryuan:
					changeState=0;
					searchtype="bestshop";
					specialtype="157";
					specialid="14";
					searchmod="forum";
					result_menu.setText("幼儿园");
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResultByBestShop(DRAG_INDEX).execute();
					}
					break;
				case R.id.result_pop_zaojiao:
					changeState=0;
					searchtype="bestshop";
					specialtype="129";
					specialid="14";
					searchmod="forum";
					result_menu.setText("早教");
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResultByBestShop(DRAG_INDEX).execute();
					}
					break;
				case R.id.result_pop_peixun:
					changeState=0;
					searchtype="bestshop";
					specialtype="130";
					specialid="14";
					searchmod="forum";
					result_menu.setText("培训");
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResultByBestShop(DRAG_INDEX).execute();
					}
					break;
				// Reached by the background area of the popup, which only dismisses it.
				default:
					break;
			}
		}
	}
	
	
	/**
	 * Loads one page of the bestshop mode: doInBackground requests and parses it into the task's
	 * own list, and onPostExecute on the UI thread installs or appends it; the activity field of
	 * the same name is not used.
	 */
	class GetSearchResultByBestShop extends AsyncTask<String, String, String>{
		private List<Map<String,Object>> mapList;
		
		/**
		 * DRAG_INDEX or DRAG_MORE, chosen by the caller and read in both phases.
		 */
		private int index;
		public GetSearchResultByBestShop(int index){
			this.index=index;
		}
		
		@Override  
	    protected String doInBackground(String... arg0) {
			// The page counter moves before the request and is not rolled back if the request or
			// parsing fails, so a failed load-more skips that page on the next try.
			if (index==DRAG_INDEX) {
				page=1;
			}else{
				page=page+1;
			}
			
			String text="";
			try {
				// searchText is URL-encoded as UTF-8 so spaces and non-ASCII search words survive
				// in the query string.
				text=URLEncoder.encode(searchText,"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// A new list for each run, so rows from earlier pages are never added twice.
			mapList=new ArrayList<Map<String,Object>>();
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			String url="";
			// Tag lookup by typeid takes priority over the text search.
			if (typeid!=null&&!typeid.equals("")) {
				url="http://forum-server.example/misc.php?mod=tag&id="+typeid+"&type=thread&androidflag=1&&cityid="+myApplication.getCityid()+"&page="+page;
			}else{
				// Sends searchmod, formhash, the city id from MyApplication and the special and
				// specialtype filters, plus the page just computed.
				url="http://forum-server.example/search.php?mod="+searchmod+"&srchtxt="+text+"&formhash="+formhash+"&searchsubmit=true&androidflag=1&cityid="+
			myApplication.getCityid()+"&special="+specialid+"&specialtype="+specialtype+"&page="+page;
			}
			
			// The request runs on the background thread; parsing below expects a top-level "data"
			// object.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try {
				// A JSONException anywhere below stops parsing; rows added so far stay in mapList
				// and onPostExecute still runs with them.
				JSONObject data=json.getJSONObject("data");
				
				// Overwrites the shared formhash so the next search request sends the one the
				// server just issued.
				formhash=data.getString("formhash");
				// A nextpage of 0 later makes onPostExecute pass true to onLoadMoreComplete.
				nextpage=data.getInt("nextpage");
				// The user's position from MyApplication, with mysmall passed as latitude and
				// mybig as longitude, is the origin for every row's distance.
				LatLng circle=new LatLng(MyApplication.mysmall, MyApplication.mybig);
				
				JSONArray json2 = data.getJSONArray("list");
				for(int i=0;i<json2.length();i++){
					JSONObject c = json2.getJSONObject(i);
					Map<String,Object> map=new HashMap<String,Object>();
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
					// mapapimark is "longitude,latitude"
					String a=c.get("mapapimark").toString();
					// Empty, "null" and "0" markers become "0,0" so the split and parse below
					// always have two numbers.
					if (a.equals("")||a==null||a.equals("null")||a.equals("0")) {
						a="0,0";
					}
					// b[1] is passed as latitude and b[0] as longitude, as LatLng expects.
					String[] b=a.split(",");
					double small=Double.parseDouble(b[1]);
					double big=Double.parseDouble(b[0]);
					LatLng markLatLng=new LatLng(small,big);
					// The distance is in whole metres, as a string, e.g. "1234".
					String ab=(int)AMapUtils.calculateLineDistance(circle, markLatLng)+"";
					// The regex escape stands for a literal dot; since ab is already an integer
					// string, abc[0] is the whole number.
					String[] abc=ab.split("\\u002E");
					int h=Integer.parseInt(abc[0]);
					// 2345 m shows "2.345km". Exactly 1000 m still shows "1000m".
					if (h>1000) {
						double d=h/1000.0;
						map.put("distance", d+"km");
					}else{
						map.put("distance", abc[0]+"m");
					}
					// The avatar URL is built by CommonUtil.getImageUrl from the author id at size
					// "middle".
					String authorImage=commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid",	c.get("authorid"));
					map.put("author", c.get("author"));
					// The server returns a relative image path, which is prefixed with the server
					// root here.
					map.put("image", "http://forum-server.example/"+c.get("image"));
					mapList.add(map);
				}
			} catch (JSONException e) {
				// Parse failures are only printed; the task still finishes and onPostExecute shows
				// what was parsed.
				e.printStackTrace();
			}
			// The result is unused; onPostExecute reads the task's list and the page fields
			// instead.
			return null;
	    }
		
		/**
		 * Runs on the UI thread, so it may touch the list view and adapters filled in by
		 * doInBackground.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A first-page load replaces the adapter, so the list shows only the new results.
			if (index==DRAG_INDEX) {
				// Hides the loading view that is visible until the first load completes.
				life_search_result_pro.setVisibility(RelativeLayout.GONE);
				
				// The adapter receives the activity and the formhash current at this moment.
				indexLifeAdapter=new IndexLifeAdapter(IndexLifeResultByBoardActivity.this, mapList, IndexLifeResultByBoardActivity.this, formhash);
				life_search_result_listview.setAdapter(indexLifeAdapter);
				life_search_result_listview.onRefreshComplete();
				// onLoadMoreComplete gets true when nextpage is 0, otherwise false, so the list
				// knows whether more pages exist.
				if (nextpage==0) {
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
				
				// An empty first page shows life_search_result_refere in place of the list.
				if (indexLifeAdapter.mList.size()==0) {
					life_search_result_refere.setVisibility(RelativeLayout.VISIBLE);
				}else{
					life_search_result_refere.setVisibility(RelativeLayout.GONE);
				}
				
			}else {
				// Appends to the adapter installed by the last DRAG_INDEX load of this mode.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				if (nextpage==0) {
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
	

	/**
	 * Same flow as the bestshop task for the "hd" mode, using page2, nextpage2 and
	 * indexLifeAdapter2, and also keeping each row's "typeid" and "type".
	 */
	class GetSearchResultByHD extends AsyncTask<String, String, String>{
		private List<Map<String,Object>> mapList2;
		
		private int index;
		public GetSearchResultByHD(int index){
			this.index=index;
		}
		
		/**
		 * Fixed mod=forum and special=10 replace the bestshop filter fields in the search URL.
		 */
		@Override  
	    protected String doInBackground(String... arg0) {
			if (index==DRAG_INDEX) {
				page2=1;
			}else{
				page2=page2+1;
			}
			
			String text="";
			try {
				text=URLEncoder.encode(searchText,"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			mapList2=new ArrayList<Map<String,Object>>();
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			String url="";
			if (typeid!=null&&!typeid.equals("")) {
				url="http://forum-server.example/misc.php?mod=tag&id="+typeid+"&type=thread&androidflag=1&cityid="+myApplication.getCityid()+"&page="+page2;
			}else{
				url="http://forum-server.example/search.php?mod=forum&srchtxt="+text+"&formhash="+formhash+"&searchsubmit=true&androidflag=1&cityid="+
						myApplication.getCityid()+"&special=10&page="+page2;
			}
			
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try {
				JSONObject data=json.getJSONObject("data");
				formhash=data.getString("formhash");
				// Stored in nextpage2 so hd paging is tracked apart from the other modes.
				nextpage2=data.getInt("nextpage");
				
				LatLng circle=new LatLng(MyApplication.mysmall, MyApplication.mybig);
				
				JSONArray json2 = data.getJSONArray("list");
				for(int i=0;i<json2.length();i++){
					JSONObject c = json2.getJSONObject(i);
					Map<String,Object> map=new HashMap<String,Object>();
					map.put("tid", c.get("tid"));
					map.put("subject", c.get("subject"));
					map.put("city", c.get("city"));
					map.put("address", c.get("address"));
					map.put("intro", c.get("intro"));
					// Only the hd and zby tasks copy "typeid" and "type" into each row.
					map.put("typeid", c.get("typeid"));
					map.put("type", c.get("type"));
					map.put("replies", c.get("replies"));
					map.put("liketimes", c.get("liketimes"));
					map.put("isliked", c.get("isliked"));
					map.put("iscollected", c.get("iscollected"));
					map.put("special", c.get("special"));
					// mapapimark is "longitude,latitude"
					String a=c.get("mapapimark").toString();
					if (a.equals("")||a==null||a.equals("null")||a.equals("0")) {
						a="0,0";
					}
					String[] b=a.split(",");
					double small=Double.parseDouble(b[1]);
					double big=Double.parseDouble(b[0]);
					LatLng markLatLng=new LatLng(small,big);
					// The same metre and kilometre formatting as the bestshop task, with the
					// user's position as origin.
					String ab=(int)AMapUtils.calculateLineDistance(circle, markLatLng)+"";
					String[] abc=ab.split("\\u002E");
					int h=Integer.parseInt(abc[0]);
					if (h>1000) {
						double d=h/1000.0;
						map.put("distance", d+"km");
					}else{
						map.put("distance", abc[0]+"m");
					}
					String authorImage=commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid",	c.get("authorid"));
					map.put("author", c.get("author"));
					map.put("image", "http://forum-server.example/"+c.get("image"));
					mapList2.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
	    }
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (index==DRAG_INDEX) {
				life_search_result_pro.setVisibility(RelativeLayout.GONE);
				
				// A first-page result replaces whatever adapter the list showed, including one
				// from another mode.
				indexLifeAdapter2=new IndexLifeAdapter(IndexLifeResultByBoardActivity.this, mapList2, IndexLifeResultByBoardActivity.this, formhash);
				life_search_result_listview.setAdapter(indexLifeAdapter2);
				life_search_result_listview.onRefreshComplete();
				if (nextpage2==0) {
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
				
				if (indexLifeAdapter2.mList.size()==0) {
					life_search_result_refere.setVisibility(RelativeLayout.VISIBLE);
				}else{
					life_search_result_refere.setVisibility(RelativeLayout.GONE);
				}
				
			}else {
				// Appends the next page to the hd adapter, which must come from an earlier
				// DRAG_INDEX load.
				indexLifeAdapter2.mList.addAll(mapList2);
				indexLifeAdapter2.notifyDataSetChanged();
				if (nextpage2==0) {
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
	
	/**
	 * Same flow for the "zby" mode with page3, nextpage3 and indexLifeAdapter3; it differs from
	 * the hd task only in sending special=9.
	 */
	class GetSearchResultByZBY extends AsyncTask<String, String, String>{
		private List<Map<String,Object>> mapList3;
		
		private int index;
		public GetSearchResultByZBY(int index){
			this.index=index;
		}
		
		@Override  
	    protected String doInBackground(String... arg0) {
			if (index==DRAG_INDEX) {
				page3=1;
			}else{
				page3=page3+1;
			}
			
			String text="";
			try {
				text=URLEncoder.encode(searchText,"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			mapList3=new ArrayList<Map<String,Object>>();
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			String url="";
			if (typeid!=null&&!typeid.equals("")) {
				url="http://forum-server.example/misc.php?mod=tag&id="+typeid+"&type=thread&androidflag=1&cityid="+myApplication.getCityid()+"&page="+page3;
			}else{
				// Fixed mod=forum and special=9 in the search URL; the tag URL for a non-empty
				// typeid is the same as in the other tasks.
				url="http://forum-server.example/search.php?mod=forum&srchtxt="+text+"&formhash="+formhash+"&searchsubmit=true&androidflag=1&cityid="+
						myApplication.getCityid()+"&special=9&page="+page3;
			}
			
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try {
				JSONObject data=json.getJSONObject("data");
				formhash=data.getString("formhash");
				nextpage3=data.getInt("nextpage");
				
				LatLng circle=new LatLng(MyApplication.mysmall, MyApplication.mybig);
				
				JSONArray json2 = data.getJSONArray("list");
				for(int i=0;i<json2.length();i++){
					JSONObject c = json2.getJSONObject(i);
					Map<String,Object> map=new HashMap<String,Object>();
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
					// mapapimark is "longitude,latitude"
					String a=c.get("mapapimark").toString();
					if (a.equals("")||a==null||a.equals("null")||a.equals("0")) {
						a="0,0";
					}
					String[] b=a.split(",");
					double small=Double.parseDouble(b[1]);
					double big=Double.parseDouble(b[0]);
					LatLng markLatLng=new LatLng(small,big);
					String ab=(int)AMapUtils.calculateLineDistance(circle, markLatLng)+"";
					String[] abc=ab.split("\\u002E");
					int h=Integer.parseInt(abc[0]);
					if (h>1000) {
						double d=h/1000.0;
						map.put("distance", d+"km");
					}else{
						map.put("distance", abc[0]+"m");
					}
					String authorImage=commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid",	c.get("authorid"));
					map.put("author", c.get("author"));
					map.put("image", "http://forum-server.example/"+c.get("image"));
					mapList3.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
	    }
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (index==DRAG_INDEX) {
				life_search_result_pro.setVisibility(RelativeLayout.GONE);
				
				// Setting this adapter makes onResume's changeState 2 branch patch rows of this
				// list.
				indexLifeAdapter3=new IndexLifeAdapter(IndexLifeResultByBoardActivity.this, mapList3, IndexLifeResultByBoardActivity.this, formhash);
				life_search_result_listview.setAdapter(indexLifeAdapter3);
				life_search_result_listview.onRefreshComplete();
				if (nextpage3==0) {
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
				
				if (indexLifeAdapter3.mList.size()==0) {
					life_search_result_refere.setVisibility(RelativeLayout.VISIBLE);
				}else{
					life_search_result_refere.setVisibility(RelativeLayout.GONE);
				}
				
			}else {
				indexLifeAdapter3.mList.addAll(mapList3);
				indexLifeAdapter3.notifyDataSetChanged();
				if (nextpage3==0) {
					life_search_result_listview.onLoadMoreComplete(true);
				}else{
					life_search_result_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

}
