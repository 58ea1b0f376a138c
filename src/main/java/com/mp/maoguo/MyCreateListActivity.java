/*
 * Shows a paged list of places shared by one user: the uid passed in the intent, or else the
 * signed-in user's uid from the "userinfo" preferences. Every initial load, pull-to-refresh or
 * load-more starts a GetSearchResult task, which fetches one page of JSON off the UI thread and
 * turns each entry into a map with a distance from the point held in MyApplication.mysmall and
 * mybig. On the UI thread the task then either replaces or appends to the adapter's list. The
 * fields page, nextpage and formhash carry state between tasks, and a nextpage of 0 turns off
 * load-more. onResume patches one row's collected flag from values left in MyApplication.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.life.IndexLifeAdapter2;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListView;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我(我分享的生活)
 * 
 */
public class MyCreateListActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener{
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private Button my_create_list_back;
	private RelativeLayout my_create_list_pro;
	private RelativeLayout my_create_list_refere;
	private TextView my_create_list_title;
	
	private DragListView my_create_list_listview;
	private IndexLifeAdapter2 indexLifeAdapter;
	/**
	 * These two values tell a task whether to restart from page 1 and replace the list, or to
	 * fetch the next page and append it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * page is the last page requested; nextpage comes from each response, and onPostExecute treats
	 * 0 as "no further pages".
	 */
	private int page = 1;
	private int nextpage = 1;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private String uid = "";
	/**
	 * Overwritten by every successful fetch, but handed to the adapter only when the adapter is
	 * first built.
	 */
	private String formhash = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_create_list);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		// Without a network no task runs, so the progress view stays visible until a refresh
		// succeeds.
		if(commonUtil.isNetworkAvailable()){
			new GetSearchResult(DRAG_INDEX).execute();
		}
	}
	private void initAttr(){
		// An intent uid takes priority; otherwise the stored uid is used, which is an empty string
		// when none was saved.
		if(getIntent().getStringExtra("uid")!=null){
			uid = getIntent().getStringExtra("uid");
		}else{
			SharedPreferences spuserinfo = getSharedPreferences("userinfo", 0);
			uid = spuserinfo.getString("uid", "");
		}
		my_create_list_back = (Button) findViewById(R.id.my_create_list_back);
		my_create_list_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				MyCreateListActivity.this.finish();
				MyCreateListActivity.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				
			}

		});
		my_create_list_pro = (RelativeLayout) findViewById(R.id.my_create_list_pro);
		my_create_list_refere = (RelativeLayout) findViewById(R.id.my_create_list_refere);
		my_create_list_listview = (DragListView) findViewById(R.id.my_create_list_listview);
		my_create_list_listview.setOnRefreshListener(this);
		my_create_list_title = (TextView) findViewById(R.id.my_create_list_title);
		SharedPreferences spuserinfo = getSharedPreferences("userinfo", 0);
		// A uid equal to the stored one, whether it came from the intent or from the preferences,
		// gets the "my" title; any other uid gets the "TA" title.
		if(uid.equals(spuserinfo.getString("uid", ""))){
			my_create_list_title.setText("我分享的好去处");
		}else{
			my_create_list_title.setText("TA分享的好去处");
		}
	}
	
	public void onBackPressed() {
	     super.onBackPressed();
	     overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Another screen leaves the clicked row position and its new iscollected value in
		// MyApplication, with -1 and "-1" meaning nothing pending. Both are reset afterwards so a
		// later resume does not apply them again.
		if(indexLifeAdapter!=null && MyApplication.clickPosition!=-1){
			if(!MyApplication.clickIscollected.equals("-1")){
				Map<String, Object> map = indexLifeAdapter.mList.get(MyApplication.clickPosition);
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
		new GetSearchResult(DRAG_INDEX).execute();
	}
	@Override
	public void onLoadMore() {
		new GetSearchResult(DRAG_MORE).execute();
	}
	
	
	class GetSearchResult extends AsyncTask<String, String, String> {
		private int index;
		private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		public GetSearchResult(int index){
			this.index=index;
		}
		protected String doInBackground(String... arg0) {
			// page is saved so that a failed parse can restore it; e.g. on page 3 a load-more
			// moves to 4, and a failure sets it back to 3 so the next attempt asks for page 4
			// again.
			int lastPage = page;
			if(index == DRAG_INDEX){
				page=1;
			}else{
				page = page + 1;
			}
			// A fresh list per run means only this request's rows reach onPostExecute.
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://site.example/home.php?mod=space&uid="+uid+"&do=thread&view=me&from=space&androidflag=1&page="+page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try {
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
				LatLng start = new LatLng(MyApplication.mysmall,MyApplication.mybig);
				JSONArray display = data.getJSONArray("list");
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
					map.put("specialname", c.get("specialname"));
					// mapapimark is split on a comma, with the second part used as latitude and
					// the first as longitude; empty, "0" or "null" become "0,0".
					String a = c.get("mapapimark").toString();
					if (a == null || a.equals("") || a.equals("0")
							|| a.equals("null")) {
						a = "0,0";
					}
					String[] b = a.split(",");
					double small = Double.parseDouble(b[1]);
					double big = Double.parseDouble(b[0]);
					LatLng end = new LatLng(small,big);
					// The distance is cast to whole metres before formatting; e.g. 2345.7 becomes
					// "2345" and shows as "2.345km", 800.2 shows as "800m", and exactly 1000 stays
					// "1000m" because only values above 1000 switch to km.
					String ab = String.valueOf((int) AMapUtils.calculateLineDistance(start, end));
					String[] abc = ab.split("\\u002E");
					int h= Integer.parseInt(abc[0]);
					if(h>1000){
						double d = h / 1000.0;
						map.put("distance", d + "km");
					}else{
						map.put("distance", abc[0] + "m");
					}
					String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					map.put("image", "http://site.example/"+ c.get("image"));
					mapList.add(map);
				}
			} catch (JSONException e) {
				// Rows parsed before the failure are discarded so that no partial page is shown.
				e.printStackTrace();
				mapList.clear();
				page = lastPage;
				return "error";
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Once an adapter exists, an error only stops the refresh and load-more indicators and
			// keeps the rows already shown. With no adapter yet, control falls through to the
			// refresh branch, which builds the adapter over the empty list and shows the
			// empty-state view.
			if ("error".equals(result) && indexLifeAdapter != null) {
				if (index == DRAG_INDEX) {
					my_create_list_listview.onRefreshComplete();
				}
				my_create_list_listview.onLoadMoreComplete(nextpage==0);
				return;
			}
			if (index == DRAG_INDEX) {
				my_create_list_pro.setVisibility(View.GONE);
					// A refresh reuses the adapter and swaps in the new list; the adapter is
					// created only on the first successful refresh.
					if (indexLifeAdapter != null) {
						indexLifeAdapter.mList = mapList;
						indexLifeAdapter.notifyDataSetChanged();
					} else {
						indexLifeAdapter = new IndexLifeAdapter2(MyCreateListActivity.this, mapList,MyCreateListActivity.this,formhash,my_create_list_refere);
						my_create_list_listview.setAdapter(indexLifeAdapter);
					}
					my_create_list_listview.onRefreshComplete();
					if(nextpage==0){
						my_create_list_listview.onLoadMoreComplete(true);
						// 禁止DragListView加载更多的那个view
					}else{
						my_create_list_listview.onLoadMoreComplete(false);
						// 还是显示DragListView加载更多的那个view
					}
					// my_create_list_refere is the empty-state view, shown only when the refreshed
					// list has no rows.
					if(indexLifeAdapter.mList.size()==0){
						my_create_list_refere.setVisibility(View.VISIBLE);
					}else{
						my_create_list_refere.setVisibility(View.GONE);
					}
					
					
			} else {
				// Load-more appends this page's rows to whatever the adapter already holds.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				if(nextpage==0){
					my_create_list_listview.onLoadMoreComplete(true);// 禁止DragListView加载更多的那个view
				}else{
					my_create_list_listview.onLoadMoreComplete(false);// 还是显示DragListView加载更多的那个view
				}
			}

		}

	}
}
