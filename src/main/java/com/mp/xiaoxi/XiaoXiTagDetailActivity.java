/*
 * Shows the threads under one tag in a pull-to-refresh list, with the tag name and a follow label
 * above it. onCreate reads the tag id from the "tagid" extra and then runs GetData for page 1 when
 * the network is up, or shows the retry text when it is not. GetData fetches a page in the
 * background, turns data.list into maps, and on the UI thread either replaces the list (refresh)
 * or appends to the adapter's list (load more). DragListView calls onRefresh and onLoadMore, which
 * start new GetData tasks. Those tasks share the activity fields page, nextpage, formhash,
 * isfollowed and detail_title.
 */
package com.mp.xiaoxi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.life.IndexLifeAdapter;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListView;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName:XiaoXiTagDetailActivity
 */
public class XiaoXiTagDetailActivity extends Activity implements
		DragListView.OnRefreshLoadingMoreListener{

	private CommonUtil commonUtil=new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * These tell GetData whether to reload from page 1 or fetch the next page.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * page is changed inside doInBackground on a worker thread. nextpage holds the server's
	 * nextpage, where 0 means no more pages.
	 */
	private int page = 1;
	private int nextpage = 1;
	private DragListView xiaoxi_tag_detail_listview;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private List<Map<String, String>> typeList = new ArrayList<Map<String, String>>();
	private String uid = "", username = "";
	private IndexLifeAdapter indexLifeAdapter;
	private String formhash="",tagid="0";
	private RelativeLayout xiaoxi_tag_detail_pro;
	private TextView xiaoxi_tag_detail_refere,xiaoxi_tag_detail_title,xiaoxi_tag_detail_followed;
	private LinearLayout xiaoxi_tag_detail_back;
	private String detail_title="",isfollowed="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiaoxi_tag_detail);
		initAttr();
		if(commonUtil.isNetworkAvailable()){
			GetData getData = new GetData(DRAG_INDEX);
			getData.execute();
		}else{
			xiaoxi_tag_detail_pro.setVisibility(View.GONE);
			xiaoxi_tag_detail_refere.setVisibility(View.VISIBLE);
		}
	}
	
	private void initAttr() {
		tagid=getIntent().getStringExtra("tagid");
		SharedPreferences sp = getSharedPreferences("userinfo",Activity.MODE_PRIVATE);
		uid=sp.getString("uid","");
		username=sp.getString("username","");
		
		xiaoxi_tag_detail_listview = (DragListView) findViewById(R.id.xiaoxi_tag_detail_listview);
		xiaoxi_tag_detail_listview.setOnRefreshListener(this);
		xiaoxi_tag_detail_pro = (RelativeLayout) this
				.findViewById(R.id.xiaoxi_tag_detail_pro);
		xiaoxi_tag_detail_refere = (TextView) this
				.findViewById(R.id.xiaoxi_tag_detail_refere);
		xiaoxi_tag_detail_title = (TextView) this
				.findViewById(R.id.xiaoxi_tag_detail_title);
		xiaoxi_tag_detail_followed = (TextView) this
				.findViewById(R.id.xiaoxi_tag_detail_followed);
		
		xiaoxi_tag_detail_back= (LinearLayout) this
				.findViewById(R.id.xiaoxi_tag_detail_back);
		xiaoxi_tag_detail_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// The retry text shows the progress view again and reloads page 1, or stays visible while
		// offline.
		xiaoxi_tag_detail_refere.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(commonUtil.isNetworkAvailable()){
					xiaoxi_tag_detail_pro.setVisibility(View.VISIBLE);
					GetData getData = new GetData(DRAG_INDEX);
					getData.execute();
				}else{
					xiaoxi_tag_detail_pro.setVisibility(View.GONE);
					xiaoxi_tag_detail_refere.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Runs one page request. The index given at construction decides both the page number and how
	 * onPostExecute merges rows.
	 */
	class GetData extends AsyncTask<String, String, String> {
		private int index;
		private List<Map<String, Object>> rows;

		public GetData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			// For example, a refresh sets page to 1, and two load-mores after it request pages 2
			// and 3.
			if (index == DRAG_INDEX) {
                page = 1;
            } else {
                page++;
            }
			rows = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The tag id and the page are put straight into the query string, and params stays
			// empty.
			String GetDataUrl = "http://app.example" +
					"/misc.php?mod=tag&id=" + tagid +
					"&type=thread&androidflag=1&page=" + page;

			JSONObject object = jp.makeHttpRequest(GetDataUrl, "GET", params);
			// If parsing fails, rows keeps the entries added before the failure. Fields read
			// before the failing key are already updated, and the rest keep their previous values.
			try {
				JSONObject data = object.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage=data.getInt("nextpage");
				isfollowed=data.get("isfollowed").toString();
				detail_title=data.get("curtagname").toString();
				JSONArray display = data.getJSONArray("list");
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
					map.put("distance", c.get("distance"));
					map.put("special", c.get("special"));
					// The avatar URL is derived from authorid through commonUtil with the "middle"
					// size.
					String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(),"middle");
					map.put("authorImage",  authorImage);
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					// The item's image path is prefixed with the site's base address.
					map.put("image",  "http://app.example/"+c.get("image"));
					rows.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The result is not used. onPostExecute reads the fields and rows instead.
			return null;
		}

		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
			// mapList now holds only this page's rows.
			mapList = rows;
			if (index == DRAG_INDEX) {
				xiaoxi_tag_detail_title.setText(detail_title);
				// Same rule as the tag list: "0" shows "+ 关注" with tag "0", and anything else
				// shows "已关注" with tag "1".
				if(isfollowed.equals("0")){
					xiaoxi_tag_detail_followed.setText("+ 关注");
					xiaoxi_tag_detail_followed.setTag("0");
				}else{
					xiaoxi_tag_detail_followed.setText("已关注");
					xiaoxi_tag_detail_followed.setTag("1");
				}
				// The listener reads formhash when clicked, so it uses the value from the latest
				// response.
				xiaoxi_tag_detail_followed.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View paramView) {
						Followed followed = new Followed(XiaoXiTagDetailActivity.this,xiaoxi_tag_detail_followed, tagid,formhash);
						followed.execute();
					}
				});
				xiaoxi_tag_detail_pro.setVisibility(View.GONE);
				xiaoxi_tag_detail_refere.setVisibility(View.GONE);
				// On later refreshes the existing adapter gets the new rows by swapping its mList.
				// On the first refresh the adapter is created with this activity and the current
				// formhash.
				if (indexLifeAdapter != null) {
					indexLifeAdapter.mList = mapList;
					indexLifeAdapter.notifyDataSetChanged();
				} else {
					indexLifeAdapter = new IndexLifeAdapter(XiaoXiTagDetailActivity.this, mapList , XiaoXiTagDetailActivity.this,formhash);
					xiaoxi_tag_detail_listview.setAdapter(indexLifeAdapter);
				}
				xiaoxi_tag_detail_listview.onRefreshComplete();
				// A nextpage of 0 tells the list that nothing more can be loaded.
				if (nextpage == 0) {
					xiaoxi_tag_detail_listview.onLoadMoreComplete(true);
				} else {
					xiaoxi_tag_detail_listview.onLoadMoreComplete(false);
				}
			} else {
				// Load-more appends this page to the adapter's own list. It needs an earlier
				// refresh to have created indexLifeAdapter.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				if (nextpage == 0) {
					xiaoxi_tag_detail_listview.onLoadMoreComplete(true);
				} else {
					xiaoxi_tag_detail_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// Reloads from page 1. Without a network connection no task is started.
		if(commonUtil.isNetworkAvailable()){
			GetData getData = new GetData(DRAG_INDEX);
			getData.execute();
		}
	}

	@Override
	public void onLoadMore() {
		// Fetches the next page and appends it. Without a network connection no task is started.
		if(commonUtil.isNetworkAvailable()){
			GetData getData = new GetData(DRAG_MORE);
			getData.execute();
		}
	}

}
