/*
 * Shows the paged thread list for the cityid passed in the intent, titled with the cityname extra.
 * Every fetch goes through GetData. A DRAG_INDEX task loads page 1 and builds a new
 * IndexLifeAdapterByAd, while a DRAG_MORE task advances page and appends to that adapter, so a
 * first load must succeed before appending works. The tasks write the shared page, nextpage and
 * formhash fields in the background, and onPostExecute reads them on the UI thread. onResume
 * applies a pending collect change to the static adapter and reloads when the stored uid has
 * changed.
 */
package com.mp.life;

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
import com.mp.maoguo.R;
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

public class IndexExploreMainActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener  {

	private DragListView index_explore_main_listview;
	private RelativeLayout index_explore_main_pro;
	private TextView index_explore_main_refere;
	private TextView index_explore_main_title;
	private Button index_explore_main_back;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * DRAG_INDEX means reload from page 1 and replace the adapter; DRAG_MORE means fetch the next
	 * page and append it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * page is the last page requested; nextpage is copied from the response, and 0 there is taken
	 * as the end of paging.
	 */
	private int page = 1;
	private int nextpage = 1;
	private List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>();
	private String uid = "";
	private String formhash = "";
	private String cityid = "";
	/**
	 * Static so that onResume can patch the last clicked row after returning to this screen; each
	 * successful first-page load replaces it.
	 */
	public static IndexLifeAdapterByAd indexLifeAdapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_explore_main);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		
		initAttr();
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_INDEX).execute();
		}
	}
	private void initAttr() {
		cityid = getIntent().getStringExtra("cityid");
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);  
		// uid is remembered so onResume can detect a change of user. On the first resume after
		// onCreate it still matches, so no second fetch starts.
		uid = sp.getString("uid", "");
		index_explore_main_listview = (DragListView)findViewById(R.id.index_explore_main_listview);
		index_explore_main_listview.setOnRefreshListener(this);
		index_explore_main_pro = (RelativeLayout)findViewById(R.id.index_explore_main_pro);
		index_explore_main_refere = (TextView)findViewById(R.id.index_explore_main_refere);
		index_explore_main_title = (TextView)findViewById(R.id.index_explore_main_title);
		index_explore_main_back = (Button)findViewById(R.id.index_explore_main_back);
		index_explore_main_back.setVisibility(View.VISIBLE);
		index_explore_main_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
		index_explore_main_title.setText(getIntent().getStringExtra("cityname"));
		// Tapping the refresh text retries page 1 with the progress view shown; when offline it
		// hides the progress and keeps the text visible.
		index_explore_main_refere.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(commonUtil.isNetworkAvailable()){
					index_explore_main_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				}else{
					index_explore_main_pro.setVisibility(View.GONE);
					index_explore_main_refere.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// MyApplication.clickPosition and clickIscollected carry one row's new collect state, with
		// -1 and "-1" meaning nothing is pending. The row's iscollected is updated and both values
		// are reset, so the change is applied only once.
		if(indexLifeAdapter!=null&&MyApplication.clickPosition!=-1){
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
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);  
		// A different stored uid triggers a reload of page 1, so the list is fetched again for the
		// new user.
		if(!uid.equals(sp.getString("uid", ""))){
			uid = sp.getString("uid", "");
			if(commonUtil.isNetworkAvailable()){
				new GetData(DRAG_INDEX).execute();
			}
		}
	}
	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_INDEX).execute();
		}
	}
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			// With no adapter attached yet, a load-more gesture is treated as a first load,
			// because appending needs indexLifeAdapter.
			new GetData(index_explore_main_listview.getAdapter()==null?DRAG_INDEX:DRAG_MORE).execute();
		}
	}
	
	class GetData extends AsyncTask<String, String ,String>{
		private int index;
		/**
		 * Each task builds its own list in doInBackground, shadowing the activity's field, so
		 * overlapping tasks do not write into the same list.
		 */
		private List<Map<String,Object>> mapList;
		public GetData(int i){
			this.index = i;
		}
		@Override
		protected String doInBackground(String... params) {
			
			// page changes on the background thread before the URL is built: from page 2, a load
			// more requests page 3.
			if(index==DRAG_INDEX){
				page = 1;
			}else{
				page++;
			}
			mapList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			String GetDataUrl = "http://lifemap.example/forum.php?mod=allthread&vad=1&cityid="+cityid+"&androidflag=1&page="+page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", param);
			try {
				JSONObject data = json.getJSONObject("data");
				// formhash and nextpage are shared fields that onPostExecute reads when it builds
				// the adapter or closes paging.
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
				JSONArray list = data.getJSONArray("list");
				LatLng latLng1 = new LatLng(MyApplication.mysmall,MyApplication.mybig);
				for(int i=0;i<list.length();i++){
					JSONObject l = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					// An adpost of "1" marks an ad row. It carries its own fields plus adList,
					// built from the response-level indexaddata list, so every ad row on the page
					// gets the same entries.
					if(l.getString("adpost").equals("1")){
						map.put("adpost", "1");
						map.put("image", "http://lifemap.example/"+l.get("image"));
						map.put("subject", l.get("subject"));
						map.put("itemid", l.get("itemid"));
						map.put("type", l.get("type"));
						map.put("intro", l.get("intro"));
						map.put("buttontext", l.get("buttontext"));
						
						JSONObject indexaddata = data.getJSONObject("indexaddata");
						JSONArray list2 = indexaddata.getJSONArray("list");
						List<Map<String, Object>> adList = new ArrayList<Map<String,Object>>();
						for(int j=0;j<list2.length();j++){
							JSONObject adt = list2.getJSONObject(j);
							Map<String, Object> adMap = new HashMap<String, Object>();
							adMap.put("adpost", "1");
							adMap.put("image", "http://lifemap.example/"+adt.get("image"));
							adMap.put("subject", adt.get("subject"));
							adMap.put("itemid", adt.get("itemid"));
							adMap.put("type", adt.get("type"));
							adMap.put("intro", adt.get("intro"));
							adMap.put("buttontext", adt.get("buttontext"));
							adList.add(adMap);
						}
						map.put("adList", adList);
					}else{
						map.put("adpost", "0");
						map.put("tid", l.get("tid"));
						map.put("subject", l.get("subject"));
						map.put("city", l.get("city"));
						map.put("address", l.get("address"));
						map.put("intro", l.get("intro"));
						map.put("replies", l.get("replies"));
						map.put("liketimes", l.get("liketimes"));
						map.put("isliked", l.get("isliked"));
						map.put("iscollected", l.get("iscollected"));
						map.put("special", l.get("special"));
						map.put("specialname", l.get("specialname"));
						String mapapimark = l.get("mapapimark").toString();
						// Empty or "null" marks fall back to "0,0", which gives a distance to
						// latitude 0, longitude 0.
						if(mapapimark.equals("")||mapapimark==null||mapapimark.equals("null")){
							mapapimark = "0,0";
						}
						// mapapimark holds "longitude,latitude"
						String [] xy = mapapimark.split(",");
						double x = Double.parseDouble(xy[1]);
						double y = Double.parseDouble(xy[0]);
						LatLng latLng2 = new LatLng(x, y);
						String distance = new StringBuilder().append((long) AMapUtils.calculateLineDistance(latLng1,latLng2)).toString();
						// This follows the same rule as the city list: the text before the dot is
						// whole metres, and 2500 m shows as 2.5km.
						String [] dis = distance.split("\\u002E");
						int intdis = Integer.parseInt(dis[0]);
						if(intdis>1000){
							double kmdis = intdis/1000.0;
							map.put("distance", new StringBuilder().append(kmdis).append("km").toString());
						}else{
							map.put("distance", new StringBuilder().append(dis[0]).append("m").toString());
						}
						// The avatar URL is built by CommonUtil from authorid, with "middle" as
						// the size argument.
						String authorImage = commonUtil.getImageUrl(l.get("authorid").toString(), "middle");
						map.put("authorImage", authorImage);
						map.put("authorid", l.get("authorid"));
						map.put("author", l.get("author"));
						map.put("image", "http://lifemap.example/"+l.get("image"));
					}
					mapList.add(map);
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A failed next page restores page, so the following load more requests the same
				// page again: page 3 fails, page drops back to 2, and the retry asks for 3.
				if(index==DRAG_MORE){
					page--;
				}
				return "error";
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A non-null result means the JSON handling failed. A first-page failure hides the
			// progress and shows the refresh text, and every failure calls onLoadMoreComplete with
			// false.
			if(result!=null){
				if(index==DRAG_INDEX){
					index_explore_main_pro.setVisibility(View.GONE);
					index_explore_main_refere.setVisibility(View.VISIBLE);
					index_explore_main_listview.onRefreshComplete();
				}
				index_explore_main_listview.onLoadMoreComplete(false);
				return;
			}
			if(index==DRAG_INDEX){
				index_explore_main_pro.setVisibility(View.GONE);
				index_explore_main_refere.setVisibility(View.GONE);
				// The new adapter also receives formhash and the list view. onLoadMoreComplete
				// gets true only when nextpage is 0, and false otherwise.
				indexLifeAdapter = new IndexLifeAdapterByAd(IndexExploreMainActivity.this,mapList,IndexExploreMainActivity.this,formhash,index_explore_main_listview);
				index_explore_main_listview.setAdapter(indexLifeAdapter);
				index_explore_main_listview.onRefreshComplete();
				if(nextpage==0){
					index_explore_main_listview.onLoadMoreComplete(true);
				}else{
					index_explore_main_listview.onLoadMoreComplete(false);
				}
				
			}else{
				// Appends this page's rows to the adapter's mList and redraws, using the same
				// nextpage rule as a first load.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				if(nextpage==0){
					index_explore_main_listview.onLoadMoreComplete(true);
				}else{
					index_explore_main_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

}
