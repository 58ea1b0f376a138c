/*
 * Shows a paged list of recommended collections for the city held in MyApplication, with
 * pull-to-refresh and load-more. Startup, onRefresh and onLoadMore each start a GetData task,
 * tagged DRAG_INDEX for page 1 or DRAG_MORE for the next page. The task fetches and parses JSON
 * into its own rows list in the background. Then onPostExecute, on the UI thread, either replaces
 * the adapter's data or appends to it. It also tells the list whether more pages remain, based on
 * the server's nextpage value.
 */
package com.mp.life;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewFooterGone;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;
import com.mp.xinyuandan.XyAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BangdanActivity extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener {

	private DragListViewFooterGone bangdan_listview;
	private CommonUtil commonUtil = new CommonUtil(this);
	private MyApplication myApplication;
	private JSONParser jp = new JSONParser(this);
	private RelativeLayout bangdan_pro;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private XyAdapter xyFindAdapter;
	private Button bangdan_back;
	/**
	 * DRAG_INDEX marks a first-page load or refresh, and DRAG_MORE marks appending the following
	 * page.
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2;
	/**
	 * The last page number requested: reset to 1 by a refresh and raised by one for each
	 * load-more.
	 */
	private int page = 1;
	private TextView bangdan_nodata;
	/**
	 * The nextpage value from the last finished response, where 0 means the server reports no
	 * further page.
	 */
	private int nextpage = 1;
	/**
	 * Overwritten with the formhash of each successfully read response.
	 */
	private String formhash = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bangdan);
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		myApplication=(MyApplication)this.getApplication();   
		initAttr();
	}

	private void initAttr() {
		bangdan_pro = (RelativeLayout) findViewById(R.id.bangdan_pro);
		bangdan_back = (Button) findViewById(R.id.bangdan_back);
		bangdan_nodata = (TextView) findViewById(R.id.bangdan_nodata);
		bangdan_listview = (DragListViewFooterGone) findViewById(R.id.bangdan_listview);
		bangdan_listview.setOnRefreshListener(this);
		bangdan_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_INDEX).execute();
		}
	}
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
	}
	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_INDEX).execute();
		}else{
			// Even offline, the refresh is ended so the list leaves its refreshing state.
			bangdan_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_MORE).execute();
		}else{
			bangdan_listview.onLoadMoreComplete(false);
		}
	}

	class GetData extends AsyncTask<String, String, String> {

		private int index;
		private int reqPage;
		/**
		 * Starts as the current nextpage, so a response that fails to parse leaves nextpage
		 * unchanged in onPostExecute.
		 */
		private int rowsNextpage = nextpage;
		private List<Map<String, Object>> rows;
		/**
		 * Runs on the calling UI thread, so page is updated before any background work, and
		 * reqPage keeps this task's value; e.g. with page 3 a load-more sets page and reqPage to
		 * 4, while a refresh sets both to 1.
		 */
		public GetData(int index){
			this.index = index;
			if(index == DRAG_INDEX){
				page = 1;
			}else{
				page += 1;
			}
			reqPage = page;
		}
		@Override
		protected String doInBackground(String... params) {
			
			// A fresh list per task; on a JSONException, any entries added before the failure are
			// kept and still shown.
			rows = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			String GetDataUrl = "http://forum-site.example/forum.php?mod=collection&op=recommend&cityid=" + myApplication.getCityid() + "&androidflag=1&page=" + reqPage;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params1);
			try {
				// A missing key anywhere in data or an entry throws JSONException, which is caught
				// below.
				JSONObject data = json.getJSONObject("data");
				rowsNextpage = data.getInt("nextpage");
				formhash = data.getString("formhash");
				JSONArray list = data.getJSONArray("list");
				int num = list.length();
				if (num > 0) {
					for (int i = 0; i < num; i++) {
						JSONObject c = list.getJSONObject(i);
						String ctid = c.getString("ctid");
						String name = c.getString("name");
						// The icon URL is the site base with the entry's relative image path
						// appended.
						String icon = "http://forum-site.example/"
								+ c.getString("image");
						String threadnum = c.getString("threadnum");
						String uid = c.getString("uid");
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ctid", ctid);
						map.put("name", name);
						map.put("icon", icon);
						map.put("threadnum", threadnum);
						map.put("uid", uid);
						rows.add(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// mapList now refers to this task's rows list itself, not a copy.
			mapList = rows;
			nextpage = rowsNextpage;
			if(index == DRAG_INDEX){
				bangdan_pro.setVisibility(RelativeLayout.GONE);
				if (mapList.size() == 0) {
					bangdan_nodata.setVisibility(View.VISIBLE);
					bangdan_listview.setVisibility(View.GONE);
				}else{
					bangdan_nodata.setVisibility(View.GONE);
					bangdan_listview.setVisibility(View.VISIBLE);
				}
				if (xyFindAdapter != null){
					// On refresh the adapter is handed the new rows list, replacing the old data
					// rather than merging into it.
					xyFindAdapter.mList = mapList;
					xyFindAdapter.notifyDataSetChanged();
				}else{
					xyFindAdapter = new XyAdapter(BangdanActivity.this, BangdanActivity.this, mapList);
					bangdan_listview.setAdapter(xyFindAdapter);
				}
				bangdan_listview.onRefreshComplete();
				// onLoadMoreComplete gets true only when nextpage is 0, meaning no further page,
				// and false otherwise.
				if(nextpage ==0){
					bangdan_listview.onLoadMoreComplete(true);
				}else{
					bangdan_listview.onLoadMoreComplete(false);
				}
			}else{
				// Appends into the adapter's current list, so an earlier DRAG_INDEX result must
				// already have created xyFindAdapter.
				xyFindAdapter.mList.addAll(mapList);
				xyFindAdapter.notifyDataSetChanged();
				if(nextpage ==0){
					bangdan_listview.onLoadMoreComplete(true);
				}else{
					bangdan_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

}
