/*
 * Shows a paged list of nearby activities for the application's current city id, with each row's
 * straight-line distance from the stored location. GetNearData fetches one page in the background:
 * a DRAG_INDEX load resets to page 1 and installs a new IndexLifeAdapter, while a DRAG_MORE load
 * advances the page and appends to the existing adapter. The outer fields page, nextpage and
 * formhash are written on the background thread and read afterwards in onPostExecute. onResume
 * copies a collect state recorded in MyApplication.clickPosition and clickIscollected into the
 * matching row.
 */
package com.mp.life;

import android.app.Activity;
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainNearActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener{
	private TextView life_search_result_title;
	private Button life_search_result_back;
	private DragListView life_search_result_listview;
	private CommonUtil commonUtil = new CommonUtil(MainNearActivity.this);
	private JSONParser jp = new JSONParser(MainNearActivity.this);
	private IndexLifeAdapter indexLifeAdapter;
	private RelativeLayout life_search_result_pro;
	private RelativeLayout life_search_result_refere;
	/**
	 * Mode codes passed to GetNearData to select between reload and append.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * page is the last page requested; nextpage comes from the server, and 0 is reported to the
	 * list as the end of the data.
	 */
	private int page = 1;
	private int nextpage = 1;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private String formhash = "";
	private MyApplication myApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.life_search_result);
		myApplication = (MyApplication)getApplication();
		initAttr();
		// Without a network connection no task starts, so the progress layout stays visible until
		// the user pulls to refresh.
		if (commonUtil.isNetworkAvailable() == true) {
			new GetNearData(DRAG_INDEX).execute();
		}
	}
	
	private void initAttr() {
		life_search_result_title = (TextView)findViewById(R.id.life_search_result_title);
		life_search_result_title.setText("周边游");
		life_search_result_back = (Button)findViewById(R.id.life_search_result_back);
		life_search_result_pro = (RelativeLayout)findViewById(R.id.life_search_result_pro);
		life_search_result_refere = (RelativeLayout)findViewById(R.id.life_search_result_refere);
		life_search_result_listview = (DragListView)findViewById(R.id.life_search_result_listview);
		life_search_result_listview.setOnRefreshListener(this);
		//返回
		life_search_result_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//----------------------处理界面---------------------------------
		// -1代表没有更改
		if (indexLifeAdapter != null) {
			// clickPosition is used directly as an index into this adapter's list, so it must
			// refer to a row of the list currently shown.
			if (MyApplication.clickPosition != -1) {
				if (!MyApplication.clickIscollected.equals("-1")) {
					Map<String, Object> map = indexLifeAdapter.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					indexLifeAdapter.mList.set(MyApplication.clickPosition, map);
					indexLifeAdapter.notifyDataSetChanged();
					//清除标示
					MyApplication.clickIscollected = "-1";
				}
				// Both fields are cleared even when no state was recorded, so a stale position
				// cannot be applied on a later resume.
				MyApplication.clickPosition = -1;
				MyApplication.clickIscollected = "-1";
			}	
		}
		//--------------------------------------------------------------------------------------------------
		MobclickAgent.onResume(MainNearActivity.this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(MainNearActivity.this);
	}
	
	@Override
	public void onRefresh() {
		//下拉
		new GetNearData(DRAG_INDEX).execute();
	}
	
	@Override
	public void onLoadMore() {
		//上拉
		new GetNearData(DRAG_MORE).execute();
	}
	
	class GetNearData extends AsyncTask<String, String, String>{
		private int index;
		private List<Map<String, Object>> mapList;
		private boolean failed = false;
		public GetNearData(int index) {
			this.index = index;
		}
		@Override
		protected String doInBackground(String... args) {
			// The previous page is kept so a failed request can restore it: at page 3 a load-more
			// asks for 4, and a JSON failure sets page back to 3 so the next load-more asks for 4
			// again.
			int lastPage = page;
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			// This mapList shadows the activity field and is new for each task, so the rows of one
			// request never mix with another's.
			mapList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://forum.example/forum.php?mod=zmactivity&cityid=" + myApplication.getCityid() + "&androidflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try {
				JSONObject data = json.getJSONObject("data");
				// The newest formhash is handed to the adapter only when a reload builds a new
				// adapter.
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
				// 当前的经纬度(纬度,经度)
				double mysmall = MyApplication.mysmall;
				double mybig = MyApplication.mybig;
				// LatLng takes latitude first, so mysmall is used as the latitude and mybig as the
				// longitude.
				LatLng latLng0 = new LatLng(mysmall, mybig);
				JSONArray jsonArray = data.getJSONArray("list");
				Map<String, Object> map;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					map = new HashMap<String, Object>();
					map.put("tid", jsonObject.get("tid"));
					map.put("subject", jsonObject.get("subject"));
					map.put("city", jsonObject.get("city"));
					map.put("address", jsonObject.get("address"));
					map.put("intro", jsonObject.get("intro"));
					map.put("typeid", jsonObject.get("typeid"));
					map.put("type", jsonObject.get("type"));
					map.put("replies", jsonObject.get("replies"));
					map.put("liketimes", jsonObject.get("liketimes"));
					map.put("isliked", jsonObject.get("isliked"));
					map.put("iscollected", jsonObject.get("iscollected"));
					map.put("special", jsonObject.get("special"));
					
					String mapapimark = jsonObject.get("mapapimark").toString();
					// A mark that is empty, "null" or "0" becomes "0,0", so such rows measure
					// their distance to the point 0,0.
					if (mapapimark.equals("") || mapapimark == null || mapapimark.equals("null") || mapapimark.equals("0")) {
						mapapimark = "0,0";
					}
					// The mark is stored as "longitude,latitude": "116.4,39.9" gives a latitude of
					// 39.9 and a longitude of 116.4.
					String[] split = mapapimark.split(",");
					double small = Double.parseDouble(split[1]);
					double big = Double.parseDouble(split[0]);
					LatLng latLng = new LatLng(small, big);
					// The distance is a float in metres, turned into text such as "845.37".
					String lineDistance = AMapUtils.calculateLineDistance(latLng0, latLng) + "";
					// The regex escape is a literal dot, so distanceParts[0] is the whole-metre
					// part ("845"), which the ≤1000 m branch uses as "845m".
					String[] distanceParts = lineDistance.split("\\u002E");
					int metres = (int) Float.parseFloat(lineDistance);
					if (metres > 1000) {
						// Divides as a double so the fraction is kept: 2500 m gives
						// "2.5km" and 1999 m gives "1.999km", while exactly 1000 stays "1000m".
						double km = metres / 1000.0;
						map.put("distance", km + "km");
					}  else {
						map.put("distance", distanceParts[0] + "m");
					}
					// The avatar URL is built from authorid in the same way as for the users grid.
					String authorImage = commonUtil.getImageUrl(jsonObject.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", jsonObject.get("authorid"));
					map.put("author", jsonObject.get("author"));
					map.put("image", "http://forum.example/" + jsonObject.get("image"));
					mapList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				failed = true;
				page = lastPage;
			}
			// The result travels through the task's fields, so the returned value is always null.
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A failed reload keeps the rows already shown; a failed load-more asks for the same
			// page next time.
			if (failed && (index == DRAG_MORE || indexLifeAdapter != null)) {
				if (index == DRAG_INDEX) {
					life_search_result_listview.onRefreshComplete();
				} else {
					life_search_result_listview.onLoadMoreComplete(false);
				}
				return;
			}
			// A failed first load has no adapter yet and so passes the early return; it installs
			// an adapter over the empty list and shows the empty-result layout.
			if (index == DRAG_INDEX) {
				life_search_result_pro.setVisibility(View.GONE);
				//初始化适配器
				indexLifeAdapter = new IndexLifeAdapter(MainNearActivity.this, mapList, MainNearActivity.this, formhash);
				//适配器
				life_search_result_listview.setAdapter(indexLifeAdapter);;
				//刷新
				life_search_result_listview.onRefreshComplete();
				// nextpage 0 passes true to onLoadMoreComplete; any other value passes false.
				if (nextpage == 0) {
					life_search_result_listview.onLoadMoreComplete(true);
				} else {
					life_search_result_listview.onLoadMoreComplete(false);
				}
				if(indexLifeAdapter.mList.size() == 0){
					life_search_result_refere.setVisibility(View.VISIBLE);
				} else {
					life_search_result_refere.setVisibility(View.GONE);
				}
			} else {
				//加载
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				if (nextpage == 0) {
					life_search_result_listview.onLoadMoreComplete(true);
				} else {
					life_search_result_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
}
