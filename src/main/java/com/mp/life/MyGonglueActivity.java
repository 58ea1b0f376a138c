/*
 * Shows a paged, pull-to-refresh list of the gonglue posts for the uid passed in the intent.
 * initAttr reads that uid and starts a first GetData load. onRefresh reloads page 1 and onLoadMore
 * asks for the next page, and each only runs when the network is available. GetData turns each
 * JSON item into a row map with a computed distance and avatar URL on a background thread, then
 * onPostExecute either replaces the adapter's list or appends to it. The page, nextpage and
 * formhash fields are shared between the tasks and the activity, and onResume applies a collect
 * state left in MyApplication's static fields.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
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
import com.mp.utils.DragListViewFooterGone;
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

//我的攻略
public class MyGonglueActivity extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener{
	private Button my_gonglue_back;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private IndexLifeAdapter indexLifeAdapter;
	private List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>(); // 存储数据
	private DragListViewFooterGone my_gonglue_listview;
	/**
	 * Mode flags passed to GetData. DRAG_INDEX reloads from page 1 and replaces the list, while
	 * DRAG_MORE fetches the next page and appends to it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	private TextView my_gonglue_nodata;
	private RelativeLayout my_gonglue_pro;//loading缓冲屏
	private MyApplication myApplication;
	private String uid = "";
	/**
	 * The page last requested. GetData sets it to 1 or increments it, and steps it back when a
	 * load-more response fails to parse.
	 */
	private int page = 1;
	/**
	 * The server's nextpage value from the latest response; 0 tells the list that there are no
	 * more pages.
	 */
	private int nextpage = 1;
	/**
	 * Taken from the latest response, but handed to the adapter only when the adapter is first
	 * created.
	 */
	private String formhash = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_gonglue);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		myApplication = (MyApplication)getApplication();
		
		initAttr();
	}
	
	//初始化
	private void initAttr(){
		//获取传过来的uid
		Intent intent=getIntent();
		// If the extra is missing, uid is null, and string concatenation puts the text null into
		// the request URL.
		uid=intent.getStringExtra("uid");
		my_gonglue_pro=(RelativeLayout)findViewById(R.id.my_gonglue_pro);
		my_gonglue_back = (Button)findViewById(R.id.my_gonglue_back);
		my_gonglue_nodata = (TextView)findViewById(R.id.my_gonglue_nodata);
		my_gonglue_listview = (DragListViewFooterGone)findViewById(R.id.my_gonglue_listview);
		my_gonglue_listview.setOnRefreshListener(this); //初始化组件
		my_gonglue_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
	    });
		
		//如果有网络，则提取数据
		if(commonUtil.isNetworkAvailable()){
			 new GetData(DRAG_INDEX).execute();
	    }
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first, when there is no adapter yet and nothing
		// happens.
		if(indexLifeAdapter!=null){
			if(MyApplication.clickPosition != -1){
				// A clickIscollected of "-1" means no change. Any other value replaces the
				// iscollected entry of the row at clickPosition, so that row redraws with the new
				// state.
				if(!MyApplication.clickIscollected.equals("-1")){
					Map<String,Object> map = indexLifeAdapter.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					indexLifeAdapter.mList.set(MyApplication.clickPosition, map);
					indexLifeAdapter.notifyDataSetChanged();
					MyApplication.clickIscollected = "-1";
				}
				// Both markers are reset so that the same change is not applied again on a later
				// resume.
				MyApplication.clickPosition = -1;
				MyApplication.clickIscollected = "-1";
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
			new GetData(DRAG_MORE).execute();
        }
	}
	
	//获取数据
	class GetData extends AsyncTask<String, String, String>{
		private int index;
		/**
		 * Shadows the activity's mapList; doInBackground fills this one and onPostExecute reads
		 * it.
		 */
		private List<Map<String, Object>> mapList;
		
		public GetData(int index){
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... args) {
			// Runs on the background thread before the request. A reload resets page to 1 and a
			// load-more advances it, for example from 2 to 3.
			if(index == DRAG_INDEX){
				 page = 1;
			}else{
				 page++;
			}
			
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = "http://app.example/home.php?mod=space&uid="+uid+"&do=threadstrategy&view=me&from=space&androidflag=1&page="+page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try {
				// A missing key or a wrong type throws JSONException, which ends the loop. Rows
				// added before that point stay in the list unless this is a load-more.
				JSONObject data = json.getJSONObject("data");
				nextpage = data.getInt("nextpage");
				formhash = data.getString("formhash");
				JSONArray list = data.getJSONArray("list");
				// mysmall is used as the latitude and mybig as the longitude.
				LatLng A = new LatLng (MyApplication.mysmall,MyApplication.mybig); //当前用户所在位置
				LatLng B = null;
				for(int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("tid", obj.get("tid"));
					map.put("subject", obj.get("subject"));
					map.put("city", obj.get("city"));
					map.put("address", obj.get("address"));
					map.put("intro", obj.get("intro"));
					map.put("typeid", obj.get("typeid"));
					map.put("type", obj.get("type"));
					map.put("replies", obj.get("replies"));
					map.put("liketimes", obj.get("liketimes"));
					map.put("isliked", obj.get("isliked"));
					map.put("iscollected", obj.get("iscollected"));
					map.put("special", obj.get("special"));
					
					//计算距离
					String mapapimark = obj.get("mapapimark").toString();
					// Empty, "null" and "0" marks are treated as "0,0", so the split below yields
					// two parts for them.
					if(mapapimark.equals("") || mapapimark==null || mapapimark.equals("null")|| mapapimark.equals("0") ){
						mapapimark = "0,0";
					}
					// The mark is read as longitude then latitude, so "116.4,39.9" becomes
					// LatLng(39.9, 116.4).
					String[] mapmark = mapapimark.split(",");
					double small = Double.parseDouble(mapmark[1]);
					double big = Double.parseDouble(mapmark[0]);
					B = new LatLng (small,big); 
					float dis = AMapUtils.calculateLineDistance(A,B);
					// The float distance in metres is truncated to an int, so 523.7 becomes 523
					// and the string has no fractional part.
					String s = (int) dis+"";
					String dd[] = s.split("\\u002E");
					String distance = dd[0];  
					int d = Integer.parseInt(distance);
					if(d>1000){
						// Divided as a double, so 1534 becomes "1.534km". Exactly
						// 1000 stays "1000m".
						double dnew = d/1000.0;
						map.put("distance", dnew+"km");
					}else{
						// Below the km branch, the truncated metres are shown with an m suffix, so
						// 523.7 gives "523m".
						map.put("distance", dd[0]+"m");
					}
					//计算距离结束
					
					String authorImage = commonUtil.getImageUrl(obj.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", obj.get("authorid"));
					map.put("author", obj.get("author"));
					// The image path from the response is prefixed with the site root to form a
					// full URL.
					map.put("image", "http://app.example/"+obj.get("image"));
					
					mapList.add(map);
				}
			} catch (JSONException e) {
                e.printStackTrace();
				// A failed load-more undoes its page increment and drops its partial rows, so the
				// next load-more asks for the same page again.
				if (index == DRAG_MORE) {
					page--;
					mapList.clear();
				}
			}
			return null;
		}
		
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// A reload replaces the adapter's list with the new rows, or on the first load creates
			// the adapter with this response's formhash.
			if(index==DRAG_INDEX){
				my_gonglue_pro.setVisibility(View.GONE);
				// An empty reload shows the no-data text in place of the list.
				if (mapList.size() == 0) {
					my_gonglue_nodata.setVisibility(View.VISIBLE);
					my_gonglue_listview.setVisibility(View.GONE);
				} else {
					my_gonglue_nodata.setVisibility(View.GONE);
					my_gonglue_listview.setVisibility(View.VISIBLE);
				}
				if(indexLifeAdapter!=null){
					indexLifeAdapter.mList = mapList;
					indexLifeAdapter.notifyDataSetChanged();
				}else{
					indexLifeAdapter = new IndexLifeAdapter(MyGonglueActivity.this,mapList,MyGonglueActivity.this,formhash);
					my_gonglue_listview.setAdapter(indexLifeAdapter);
				}
				
				my_gonglue_listview.onRefreshComplete();
				// A nextpage of 0 is passed to onLoadMoreComplete as true, which marks the end of
				// the pages.
				if (nextpage==0) {
					my_gonglue_listview.onLoadMoreComplete(true);
				} else {
					my_gonglue_listview.onLoadMoreComplete(false);
				}
			}else{
				// Load-more needs the adapter created by an earlier reload, because it appends to
				// that adapter's list.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				if (nextpage == 0) {
					my_gonglue_listview.onLoadMoreComplete(true);
				} else {
					my_gonglue_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
}
