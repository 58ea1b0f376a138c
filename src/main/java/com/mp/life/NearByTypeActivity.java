/*
 * Shows a paged list of places for one category, taken from the "typeid" and "typename" extras,
 * with menus to narrow it by subtype or district. Each load runs a GetData task that builds a GET
 * URL from the name, city id, stored coordinates and page. The task then parses the reply into
 * list rows plus two menu lists for the popups. A reload replaces the adapter while a load-more
 * appends to it, and both tell DragListView whether the server returned nextpage 0. Resuming
 * copies a changed collected flag from MyApplication into its row and reloads if the stored uid
 * changed.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * The list calls onRefresh and onLoadMore through this interface. Each starts a GetData task, or
 * ends the list's pending state at once when offline.
 */
public class NearByTypeActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener{
	
	/**
	 * The load modes are static; the views, adapter, paging, type and subtype below belong to one
	 * instance, so a finished screen is not kept and another one's loads never reach them.
	 */
	public static int DRAG_INDEX = 1;
	public static int DRAG_MORE = 2;
	/**
	 * Both helpers are built with this activity as their context, before onCreate runs.
	 */
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	public DragListView index_life_listview;
	public IndexLifeAdapter indexLifeAdapter;
	/**
	 * page is the last page requested. nextpage holds the value from the latest parsed reply and
	 * is only ever compared with 0.
	 */
	public int page = 1;
	public int nextpage = 1;
	/**
	 * Replaced by a new list at the start of every GetData task, so it holds only the rows of the
	 * latest load; after a load-more that is just that page.
	 */
	public List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	public TextView index_life_type_one;
	public TextView index_life_type_two;
	public TextView index_life_type_three;
	public RelativeLayout index_life_pro;
	public TextView index_life_type_tilte;
	public TextView index_life_refere;
	private MyApplication myApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_type);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		myApplication = (MyApplication)getApplication();
		initAttr();
	}
	
	private void initAttr(){
		SharedPreferences sp = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		// Reading the uid here means the first onResume, which follows onCreate, finds it
		// unchanged and does not start a second load.
		uid = sp.getString("uid", "");
		typeid = getIntent().getStringExtra("typeid");
		typename = getIntent().getStringExtra("typename");
		index_life_type_back = (Button)findViewById(R.id.index_life_type_back);
		index_life_type_tilte = (TextView)findViewById(R.id.index_life_type_tilte);
		index_life_type_one = (TextView)findViewById(R.id.index_life_type_one);
		index_life_type_two = (TextView)findViewById(R.id.index_life_type_two);
		index_life_type_three = (TextView)findViewById(R.id.index_life_type_three);
		index_life_listview = (DragListView)findViewById(R.id.index_life_type_listview);
		index_life_listview.setOnRefreshListener(this);
		index_life_pro = (RelativeLayout)findViewById(R.id.index_life_type_pro);
		index_life_refere = (TextView)findViewById(R.id.index_life_type_refere);
		index_life_type_tilte.setText(typename);
		// The title's tag gets a fixed string, while the first header view both shows the category
		// name and holds it as its tag.
		index_life_type_tilte.setTag("全城");
		index_life_type_one.setText(typename);
		index_life_type_one.setTag(typename);
		index_life_type_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		index_life_type_one.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The static type records which menu the popup shows: "first" for categories,
				// "city" for districts. Both lists come from the latest load and are empty before
				// one has been parsed.
				type = "first";
				showFirstPopup(firstList);
			}
		});
		index_life_type_two.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type = "city";
				showFirstPopup(cityList);
			}
		});
		index_life_type_three.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		index_life_refere.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry shows the progress view and reloads from page 1. Offline, it leaves the
				// retry view showing.
				if (commonUtil.isNetworkAvailable()) {
					index_life_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				}else{
					index_life_pro.setVisibility(View.GONE);
					index_life_refere.setVisibility(View.VISIBLE);
				}
			}
		});
		// The first load starts here. Without a network only the retry view shows and the list
		// stays empty.
		if (commonUtil.isNetworkAvailable()) {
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
	protected void onResume() {
		super.onResume();
		// A row is updated only when a list exists and a position was recorded. For example,
		// clickPosition 3 with clickIscollected "1" sets row 3's iscollected to "1" and redraws
		// the list. Both globals are then reset to -1 and "-1", so the change is applied once.
		if (indexLifeAdapter!=null&&MyApplication.clickPosition!=-1) {
			if (!MyApplication.clickIscollected.equals("-1")) {
				Map<String, Object> map = indexLifeAdapter.mList.get(MyApplication.clickPosition);
				map.put("iscollected", MyApplication.clickIscollected);
				indexLifeAdapter.mList.set(MyApplication.clickPosition, map);
				indexLifeAdapter.notifyDataSetChanged();
				MyApplication.clickIscollected = "-1";
			}
			MyApplication.clickPosition = -1;
			MyApplication.clickIscollected = "-1";
		}
		SharedPreferences sp = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		// A uid different from the one last read triggers a full reload. This matters because the
		// rows carry per-user fields such as isliked and iscollected.
		if (!uid.equals(sp.getString("uid", ""))) {
			uid = sp.getString("uid", "");
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_INDEX).execute();
			}else{
				index_life_pro.setVisibility(View.GONE);
				index_life_refere.setVisibility(View.VISIBLE);
			}
		}
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onRefresh() {
		// Offline, onRefreshComplete is called at once and no request is made.
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		}else{
			index_life_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		// Offline, onLoadMoreComplete(false) is called and page is not advanced.
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_MORE).execute();
		}else{
			index_life_listview.onLoadMoreComplete(false);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode 0 is Activity.RESULT_CANCELED, so cancelled results and results without data
		// are ignored. super.onActivityResult runs only for results that pass this check.
		if (resultCode!=0&&data!=null) {
			// A 1122 result sets the title and subtypeid from its extras and reloads from page 1.
			// The typename field is untouched, so the URL branch stays the same and only the
			// default branch sends the new subtype.
			if (requestCode==1122) {
				index_life_type_tilte.setText(data.getStringExtra("typename").toString());
				subtypeid = data.getStringExtra("typeid").toString();
				if (commonUtil.isNetworkAvailable()) {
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
	 * type is static, so every instance of this screen shares it. The header clicks set it right
	 * before a popup opens.
	 */
	public static String type = "first";
	/**
	 * subtypeid starts at "0" and changes only through the 1122 result.
	 */
	public String subtypeid = "0";
	public static String areaid = "0";
	public String typeid = "0";
	public static String subareaid = "0";
	public String typename = "";
	public static String areaname = "";
	public static String GetDataUrl = "";
	public static boolean area = true;
	public static boolean first = true;
	private List<Map<String, Object>> firstList = new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> cityList = new ArrayList<Map<String,Object>>();
	/**
	 * Replaced by each showFirstPopup call; the outer-layout click dismisses whichever popup was
	 * shown last.
	 */
	public PopupWindow pop;
	private Button index_life_type_back;
	/**
	 * Taken from the latest successful reply and handed to each new adapter on reload.
	 */
	private String formhash = "";
	private String uid = "";
	
	/**
	 * The popup is as large as the screen and is always anchored under the first header view,
	 * whichever view opened it. Touching its outer layout dismisses it. The list inside is sized
	 * to half the screen, for example 540 by 960 pixels on a 1080 by 1920 display.
	 */
	private void showFirstPopup(List<Map<String, Object>> showList) {  
		View view = LayoutInflater.from(this).inflate(R.layout.index_life_first_popup,
				null); 
		 DisplayMetrics metric = new DisplayMetrics();  
	     getWindowManager().getDefaultDisplay().getMetrics(metric);
	     int width = metric.widthPixels; 
	     int height = metric.heightPixels;
		pop = new PopupWindow(view,width,height,false); 
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		// Focus is turned on after construction but before showAsDropDown, so the shown popup is
		// focusable.
		pop.setFocusable(true);
		pop.showAsDropDown(index_life_type_one, 0, 0); 
		ListView listview = (ListView)view.findViewById(R.id.index_life_first_popup_listview);
		RelativeLayout index_life_first_popup_layout = (RelativeLayout)view.findViewById(R.id.index_life_first_popup_layout);
		index_life_first_popup_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// The list's existing layout params are changed in place, with no setLayoutParams call,
		// before the adapter is set.
		ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.width = width/2;
        params.height = height/2;
        IndexLifeTypePopupAdapter adapter = new IndexLifeTypePopupAdapter(this, this, showList,index_life_type_three);
		listview.setAdapter(adapter);
	}
	
	/**
	 * Runs one load. doInBackground changes page, fetches and parses off the UI thread, and
	 * onPostExecute applies the result on it. index is DRAG_INDEX for a reload or DRAG_MORE for
	 * the next page. failed is set when parsing throws, and rows is the list this task filled.
	 */
	class GetData extends AsyncTask<String, String, String> {
        private int index;
        private boolean failed = false;
        private List<Map<String, Object>> rows;

        public GetData(int index){
            this.index = index;
        }

        @Override
        protected String doInBackground(String... args) {
        	// A reload resets page to 1, and each load-more advances it by one. This screen's
        	// counter is what later requests build on.
        	int lastPage = page;
        	if (index==DRAG_INDEX) {
				page = 1;
			}else{
				page++;
			}
        	// Fresh lists per task mean a reload never keeps older rows. rows keeps this task's
        	// list even if a later task replaces mapList before onPostExecute runs.
        	mapList = new ArrayList<Map<String, Object>>();
        	rows = mapList;
        	firstList = new ArrayList<Map<String,Object>>();
        	cityList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			
			// The URL depends on the literal type name. "最新" orders by dateline, "附近" adds
			// vicinity=1, and any other name filters by typeid and subtypeid. All three send the stored
			// longitude and latitude.
			if (typename.equals("最新")) {
				GetDataUrl = "http://places.example/forum.php?mod=place&cityid="+myApplication.getCityid()+
						"&orderby=dateline&order=near&longitude="+MyApplication.mybig+"&latitude="+MyApplication.mysmall+
						"&androidflag=1&page="+page;
			}else if(typename.equals("附近")){
				GetDataUrl = "http://places.example/forum.php?mod=place&cityid="+myApplication.getCityid()+
						"&androidflag=1&page="+page+"&order=near&vicinity=1&vicinity=1&longitude="+MyApplication.mybig+"&latitude="+MyApplication.mysmall;
			}else{
				GetDataUrl = "http://places.example/forum.php?mod=place&cityid="+myApplication.getCityid()+
						"&androidflag=1&type="+typeid+"&subtype="+subtypeid+"&page="+page+"&order=near&longitude="+MyApplication.mybig+"&latitude="+MyApplication.mysmall;	 
			}
			// All query values are in the URL, so the parameter list stays empty.
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", param);
			try {
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
				JSONArray display = data.getJSONArray("list");
				// Each list entry becomes a row map of its fields. authorImage is built by
				// commonUtil from authorid at "middle" size, and image is the returned path
				// appended to the site root.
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
					map.put("distance", c.get("distance"));
					String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					map.put("image", "http://places.example/"+c.get("image"));
					rows.add(map);
				}
				// Categories become first-level "menu" entries, each with its subtypes under
				// "secondList" as subid, subname and subtype "menu". Districts below get the same
				// shape, marked "area".
				JSONArray types = data.getJSONArray("types");
				for (int i = 0; i < types.length(); i++) {
					JSONObject c = types.getJSONObject(i);
					Map<String, Object> first = new HashMap<String, Object>();
					first.put("id", c.getString("id"));
					first.put("name", c.getString("name"));
					first.put("type", "menu");
					JSONArray subtype = c.getJSONArray("subtype");
					List<Map<String, Object>> secondList = new ArrayList<Map<String,Object>>();
					for (int j = 0; j < subtype.length(); j++) {
						JSONObject d = subtype.getJSONObject(j);
						Map<String, Object> second = new HashMap<String, Object>();
						second.put("subid", d.getString("id"));
						second.put("subname", d.getString("name"));
						second.put("subtype", "menu");
						secondList.add(second);
					}
					first.put("secondList", secondList);
					firstList.add(first);
				}
				JSONArray districts = data.getJSONArray("districts");
				for (int i = 0; i < districts.length(); i++) {
					JSONObject c = districts.getJSONObject(i);
					Map<String, Object> first = new HashMap<String, Object>();
					first.put("id", c.getString("id"));
					first.put("name", c.getString("name"));
					first.put("type", "area");
					JSONArray district = c.getJSONArray("district");
					List<Map<String, Object>> secondList = new ArrayList<Map<String,Object>>();
					for (int j = 0; j < district.length(); j++) {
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
				failed = true;
				page = lastPage;
			}
            return null;
        }

        @Override
        protected void onPostExecute(String strings) {
            super.onPostExecute(strings);
            // A failed reload shows the retry view and ends the pull. A failed load-more only ends
            // the load-more, leaving the rows already shown.
            if (failed) {
            	index_life_pro.setVisibility(View.GONE);
            	if (index == DRAG_INDEX) {
            		index_life_refere.setVisibility(View.VISIBLE);
            		index_life_listview.onRefreshComplete();
            	} else {
            		index_life_listview.onLoadMoreComplete(false);
            	}
            	return;
            }
            // A reload builds a new adapter over this task's rows with the latest formhash, so
            // rows from earlier pages are no longer shown.
            if (index == DRAG_INDEX) {
            	index_life_pro.setVisibility(View.GONE);
        		index_life_refere.setVisibility(View.GONE);
				indexLifeAdapter = new IndexLifeAdapter(NearByTypeActivity.this,rows,NearByTypeActivity.this,formhash);
				index_life_listview.setAdapter(indexLifeAdapter);
				index_life_listview.onRefreshComplete();// 手动刷新完成
				if (nextpage==0) {
					index_life_listview.onLoadMoreComplete(true);// 加载更多完成
				}else{
					index_life_listview.onLoadMoreComplete(false);// 加载更多完成
				}
            } else {
            	// Appending relies on indexLifeAdapter from an earlier successful reload.
            	indexLifeAdapter.mList.addAll(rows);
            	indexLifeAdapter.notifyDataSetChanged();
            	if (nextpage==0) {
            		index_life_listview.onLoadMoreComplete(true);// 加载更多完成
				}else{
					index_life_listview.onLoadMoreComplete(false);// 加载更多完成
				}
            }
        }

    }
}
