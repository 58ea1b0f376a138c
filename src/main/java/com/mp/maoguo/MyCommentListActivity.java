/*
 * Shows the threads the logged-in user has replied to, fetched page by page as JSON and rendered
 * through IndexLifeAdapter2 in a pull-to-refresh DragListView. GetSearchResult does the work: a
 * DRAG_INDEX task restarts at page 1 and replaces the adapter's list, while a DRAG_MORE task
 * requests the next page and appends it, both through the page, nextpage and formhash fields of
 * the activity. The first load runs from onCreate when the network is available, later ones from
 * the list's refresh and load-more callbacks. onResume copies a collected flag left in
 * MyApplication by another screen back into the matching row.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class MyCommentListActivity extends Activity implements
		DragListView.OnRefreshLoadingMoreListener {

	private IndexLifeAdapter2 indexLifeAdapter;
	private TextView life_search_result_title;
	private Button life_search_result_back, life_search_result_back_comment;
	private RelativeLayout life_search_result_pro, life_search_result_refere;
	private DragListView life_search_result_listview;
	private LinearLayout result_menu_layout;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * DRAG_INDEX and DRAG_MORE tag a task as refresh or append; page is the last page requested,
	 * and nextpage is the server's flag, where 0 means there is no further page.
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2, page = 1, nextpage = 1;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private String uid = "";
	private String formhash = "", typeid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.life_search_result);

		initAttr();

		if (commonUtil.isNetworkAvailable()) {
			// 加载搜索数据
			new GetSearchResult(DRAG_INDEX).execute();
		}
	}

	private void initAttr() {
		// uid comes from the "userinfo" preferences, is empty when nothing is stored, and goes
		// as-is into the request URL.
		SharedPreferences userinfo = this.getSharedPreferences("userinfo", 0);
		uid = userinfo.getString("uid", "");
		life_search_result_title = (TextView) this
				.findViewById(R.id.life_search_result_title);

		life_search_result_back = (Button) this
				.findViewById(R.id.life_search_result_back);
		// The screen reuses the search-result layout, so the search back button and menu are
		// hidden and a separate back button is shown instead.
		life_search_result_back.setVisibility(View.GONE);
		life_search_result_pro = (RelativeLayout) this
				.findViewById(R.id.life_search_result_pro);
		life_search_result_refere = (RelativeLayout) this
				.findViewById(R.id.life_search_result_refere);
		life_search_result_listview = (DragListView) this
				.findViewById(R.id.life_search_result_listview);
		life_search_result_listview.setOnRefreshListener(this);

		life_search_result_back_comment = (Button) this
				.findViewById(R.id.life_search_result_back_comment);
		life_search_result_back_comment.setVisibility(View.VISIBLE);
		result_menu_layout = (LinearLayout) this
				.findViewById(R.id.result_menu_layout);
		result_menu_layout.setVisibility(View.GONE);
		life_search_result_title.setText("我评论过的");

		// 返回按钮
		life_search_result_back_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MyCommentListActivity.this.finish();
			}
		});

	}

	// 为了收藏之后 列表也同步
	@Override
	protected void onResume() {
		super.onResume();

		// clickPosition -1 and clickIscollected "-1" mean there is nothing to sync; when set,
		// clickPosition must be a valid index into the adapter's list. Both are reset afterwards
		// so the update is applied only once.
		if (indexLifeAdapter != null) {
			if (MyApplication.clickPosition != -1) {

				if (!MyApplication.clickIscollected.equals("-1")) {
					Map<String, Object> map = indexLifeAdapter.mList
							.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					indexLifeAdapter.mList.set(MyApplication.clickPosition, map);
					indexLifeAdapter.notifyDataSetChanged();
					MyApplication.clickIscollected = "-1";
				}
				MyApplication.clickPosition = -1;
				MyApplication.clickIscollected = "-1";
			}
		}
	}

	/**
	 * Fetches one page in the background and hands the parsed rows to onPostExecute on the UI
	 * thread; page, nextpage and formhash are written from the background thread.
	 */
	class GetSearchResult extends AsyncTask<String, String, String> {
		private int index;
		private List<Map<String, Object>> rows;

		public GetSearchResult(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {

			// A refresh restarts at page 1 and load-more increments before requesting, so the
			// first load-more after a refresh asks for page 2.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}

			rows = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://app.example/home.php?mod=space&uid="
					+ MyCommentListActivity.this.uid
					+ "&do=threadreply&from=space&androidflag=1&page="
					+ MyCommentListActivity.this.page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			try {

				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");

				// 获取经纬度
				LatLng startLatLng = new LatLng(MyApplication.mysmall,
						MyApplication.mybig);

				JSONArray threads = data.getJSONArray("list");
				for (int j = 0; j < threads.length(); j++) {
					JSONObject c = threads.getJSONObject(j);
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
					// 计算距离
					String locationString = c.get("mapapimark").toString();
					// Missing coordinates ("", "0" or "null") fall back to "0,0" so the split
					// below still yields two parts.
					if (locationString == null || locationString.equals("")
							|| locationString.equals("0")
							|| locationString.equals("null")) {
						locationString = "0,0";
					}
					String[] apiMarks = locationString.split(",");
					// mapapimark holds longitude first: for "lng,lat" the second part becomes the
					// latitude and the first part the longitude.
					LatLng endLatlng = new LatLng(Double.parseDouble(apiMarks[1]), Double
							.parseDouble(apiMarks[0]));
					// AMapUtils gives the straight-line distance in metres; the int cast drops the
					// fraction, so the text has no '.' and the split returns the whole number,
					// e.g. 850.7 m becomes "850" and is shown as "850m".
					String metresText = (int) AMapUtils.calculateLineDistance(
							startLatLng, endLatlng) + "";
					String[] distanceString = metresText.split("\\u002E");

					int allDistanceM = Integer.parseInt(distanceString[0]);
					// 距离如果大于1公里，就转换为公里，否则按米显示
					if (allDistanceM > 1000) {
						// Divided as a double, so 2500 m becomes "2.5km";
						// exactly 1000 m stays "1000m".
						double juli = allDistanceM / 1000.0;
						map.put("distance", juli + "km");
					} else {
						map.put("distance", distanceString[0] + "m");
					}

					// 获取头像缩略图
					String authoedImage = commonUtil.getImageUrl(c.get(
							"authorid").toString(), "middle");
					map.put("authorImage", authoedImage);
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					// Relative image paths from the server are prefixed with the site root.
					map.put("image", "http://app.example/" + c.get("image"));
					rows.add(map);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// A failed load-more rolls page back and drops any rows parsed before the error,
				// so the next attempt asks for the same page and nothing partial is appended; a
				// failed refresh keeps whatever rows were parsed.
				if (index == DRAG_MORE) {
					page--;
					rows.clear();
				}
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// For a refresh the adapter then takes this same list object, so later load-more
			// results are appended into it.
			mapList = rows;

			// 初始化adapter
			if (index == DRAG_INDEX) {

				life_search_result_pro.setVisibility(View.GONE);
				if (indexLifeAdapter != null) {
					indexLifeAdapter.mList = mapList;
					indexLifeAdapter.notifyDataSetChanged();
				} else {

					// The adapter is created on the first completed refresh; later refreshes only
					// swap its list.
					indexLifeAdapter = new IndexLifeAdapter2(
							MyCommentListActivity.this,
							MyCommentListActivity.this.mapList,
							MyCommentListActivity.this, formhash,
							life_search_result_title);
					life_search_result_listview.setAdapter(indexLifeAdapter);
				}

				// onRefreshComplete ends the pull-down state, and onLoadMoreComplete(true) below
				// stops automatic loading at the bottom once nextpage is 0.
				life_search_result_listview.onRefreshComplete();

				// 判断是否还有更多
				if (nextpage == 0) {
					// 滚动到底后自动加载,true表示没有更多,false反之
					life_search_result_listview.onLoadMoreComplete(true);
				} else {
					// 滚动到底后自动加载,true表示没有更多,false反之
					life_search_result_listview.onLoadMoreComplete(false);
				}
				// 最后显示提示
				if (indexLifeAdapter.mList.size() == 0) {
					// The empty-result view appears only after a refresh that left the list empty.
					life_search_result_refere.setVisibility(View.VISIBLE);
				} else {
					life_search_result_refere.setVisibility(View.GONE);
				}

			} else {

				// Appending needs the adapter created by an earlier refresh.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				// 判断是否还有更多
				if (nextpage == 0) {
					// 滚动到底后自动加载,true表示没有更多,false反之
					life_search_result_listview.onLoadMoreComplete(true);
				} else {
					// 滚动到底后自动加载,true表示没有更多,false反之
					life_search_result_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	// 下拉刷新数据
	@Override
	public void onRefresh() {
		new GetSearchResult(DRAG_INDEX).execute();

	}

	// 加载更多数据
	@Override
	public void onLoadMore() {
		new GetSearchResult(DRAG_MORE).execute();
	}

}
