/*
 * Shows a paged list of strategy posts for the current city, with pull-to-refresh and load-more
 * through the `DragListViewFooterGone` callbacks. Each callback starts a `GetData` task in refresh
 * or load-more mode when the network is up, otherwise it just ends the list's indicator. `GetData`
 * moves the shared `page` counter, fetches that page in the background and turns each item into a
 * row map with a computed distance from the user. Its `onPostExecute` replaces or appends the
 * adapter's rows. `onResume` copies a collected-state change, recorded in static `MyApplication`
 * fields, back into the clicked row.
 */
package com.mp.life;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewFooterGone;
import com.mp.utils.DragListViewFooterGone.OnRefreshLoadingMoreListener;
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

public class GonglueActivity extends Activity implements
		OnRefreshLoadingMoreListener {
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);

	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private MyApplication myApplication;
	private Button gonglue_back;
	private TextView gonglue_nodata;
	private RelativeLayout gonglue_pro;
	private DragListViewFooterGone gonglue_listview;
	/**
	 * Mode flags passed to `GetData`: `DRAG_INDEX` reloads from page 1, `DRAG_MORE` fetches the
	 * next page and appends.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * `page` is the last page requested and is shared by every `GetData` task; the task's own
	 * fields shadow `nextpage` and `formhash`.
	 */
	private int page = 1, nextpage = 1;
	private String formhash = "";

	private IndexLifeAdapter indexLifeAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gonglue);
		// The bottom-up enter animation is reversed by the back button and `onBackPressed`, which
		// both use `center_to_bottom`.
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		myApplication = (MyApplication) this.getApplication();
		initAttr();
	}

	private void initAttr() {
		gonglue_pro = (RelativeLayout) findViewById(R.id.gonglue_pro);
		gonglue_back = (Button) findViewById(R.id.gonglue_back);
		gonglue_nodata = (TextView) findViewById(R.id.gonglue_nodata);
		gonglue_listview = (DragListViewFooterGone) findViewById(R.id.gonglue_listview);
		gonglue_listview.setOnRefreshListener(this);
		// 返回
		gonglue_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_bottom);
			}
		});
		// Without network no task runs on start, so the progress view stays visible until a
		// refresh succeeds.
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
					R.anim.center_to_bottom);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A `clickPosition` of -1 and a `clickIscollected` of "-1" both mean "nothing to apply";
		// when both are set, that row's `iscollected` is replaced and the list redrawn, then both
		// are reset.
		if(indexLifeAdapter != null){
			if (MyApplication.clickPosition != -1) {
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
		}
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			gonglue_listview.onRefreshComplete();
		}
	}

	// 上拉加载
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_MORE).execute();
		} else {
			gonglue_listview.onLoadMoreComplete(false);
		}
	}

	// 请求数据
	class GetData extends AsyncTask<String, String, String> {
		private int index;
		/**
		 * Per-request results; `onPostExecute` runs on the UI thread and reads them from this
		 * task, never from the activity fields of the same names.
		 */
		private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		private int nextpage = 1;
		private String formhash = "";
		private boolean failed = false;

		public GetData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params2) {
			// Saved so a parse failure can roll `page` back; for example, a failed load-more from
			// page 2 tries 3 and returns to 2, so the next attempt asks for page 3 again.
			int lastPage = page;
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = "http://forum.example/forum.php?mod=strategy&cityid="
					+ myApplication.getCityid() + "&androidflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try {
				JSONObject data = json.getJSONObject("data");
				nextpage = data.getInt("nextpage");
				formhash = data.getString("formhash");
				JSONArray list = data.getJSONArray("list");
				// 计算距离
				LatLng pointA = new LatLng(MyApplication.mysmall,
						MyApplication.mybig);
				LatLng pointB = null;

				for (int i = 0; i < list.length(); i++) {
					JSONObject jsonobj = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", jsonobj.get("tid"));
					map.put("subject", jsonobj.get("subject"));
					map.put("city", jsonobj.get("city"));
					map.put("address", jsonobj.get("address"));
					map.put("intro", jsonobj.get("intro"));
					map.put("typeid", jsonobj.get("typeid"));
					map.put("type", jsonobj.get("type"));
					map.put("replies", jsonobj.get("replies"));
					map.put("liketimes", jsonobj.get("liketimes"));
					map.put("isliked", jsonobj.get("isliked"));
					map.put("iscollected", jsonobj.get("iscollected"));
					map.put("special", jsonobj.get("special"));
					String mapmark = jsonobj.get("mapapimark").toString();
					// Empty, "null" and "0" marks all become "0,0" so the split below always
					// yields two parts.
					if (mapmark.equals("")) {
						mapmark = "0,0";
					} else if (mapmark == null) {
						mapmark = "0,0";
					} else if (mapmark.equals("null")) {
						mapmark = "0,0";
					} else if (mapmark.equals("0")) {
						mapmark = "0,0";
					}
					// 计算距离
					String mark[] = mapmark.split(",");
					// `mark[1]` is passed as the LatLng latitude and `mark[0]` as the longitude;
					// the user's point is built the same way from `mysmall` and `mybig`.
					double small = Double.parseDouble(mark[1]);
					double big = Double.parseDouble(mark[0]);
					pointB = new LatLng(small, big);
					float distance = AMapUtils.calculateLineDistance(pointA,
							pointB);
					// 转化
					String tmp = String.valueOf((int) distance);
					String s[] = tmp.split("\\u002E");
					int d = Integer.parseInt(s[0]);
					// Values above 1000 m are shown in kilometres with the full fraction: 2345
					// gives "2.345km", while 1000 gives "1000m" and 850 gives "850m".
					if (d > 1000) {
						double dis = d / 1000.0;
						map.put("distance", dis + "km");
					} else {
						map.put("distance", s[0] + "m");
					}
					String authorImage = commonUtil.getImageUrl(
							jsonobj.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", jsonobj.get("authorid"));
					map.put("author", jsonobj.get("author"));
					// The relative image path from the response is prefixed with the forum host.
					map.put("image",
							"http://forum.example/" + jsonobj.get("image"));
					mapList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				failed = true;
				page = lastPage;
			}
			return null;
		}

		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// A failed reload keeps the rows already shown; a failed load-more asks for the same
			// page next time. Only a failed first load falls through to the no-data text.
			if (failed && (index == DRAG_MORE || indexLifeAdapter != null)) {
				if (index == DRAG_INDEX) {
					gonglue_listview.onRefreshComplete();
				} else {
					gonglue_listview.onLoadMoreComplete(false);
				}
				return;
			}
			// A refresh swaps the adapter's rows for the new page, creating the adapter on the
			// first load with the page's `formhash`; an empty first page shows the no-data text
			// instead of the list.
			if (index == DRAG_INDEX) {
				gonglue_pro.setVisibility(View.GONE);
				if (mapList.size() == 0) {
					gonglue_nodata.setVisibility(View.VISIBLE);
					gonglue_listview.setVisibility(View.GONE);
				} else {
					gonglue_nodata.setVisibility(View.GONE);
					gonglue_listview.setVisibility(View.VISIBLE);
				}
				if (indexLifeAdapter != null) {
					indexLifeAdapter.mList = mapList;
					indexLifeAdapter.notifyDataSetChanged();
				} else {
					indexLifeAdapter = new IndexLifeAdapter(
							GonglueActivity.this, mapList,
							GonglueActivity.this, formhash);
					gonglue_listview.setAdapter(indexLifeAdapter);
				}

				gonglue_listview.onRefreshComplete();
				// 是否有下一页
				if (nextpage == 0) {// 没有下一页
					gonglue_listview.onLoadMoreComplete(true);
				} else {// 有下一页
					gonglue_listview.onLoadMoreComplete(false);
				}
			} else {// 加载更多
				// Load-more appends to the adapter's list, so rows from earlier pages stay in
				// place.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				// 是否有下一页
				if (nextpage == 0) {// 没有下一页
					gonglue_listview.onLoadMoreComplete(true);
				} else {// 有下一页
					gonglue_listview.onLoadMoreComplete(false);
				}

			}

		}
	}

}
