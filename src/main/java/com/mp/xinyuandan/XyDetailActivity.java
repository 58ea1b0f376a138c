/*
 * Shows one wish list's entries in a pull-to-refresh list, loading pages from the collection view
 * endpoint with the GetData background task. onCreate, the retry label, onRefresh and onLoadMore
 * all start GetData. DRAG_INDEX reloads page 1 and replaces the adapter's list, while DRAG_MORE
 * fetches the following page and appends it. Each fetch also stores formhash, nextpage and the
 * static type, which XyPopup reads when the more button opens it. The static title view lets
 * XyPopup rename the heading after an edit, and onResume applies a collect change that another
 * screen recorded in MyApplication.
 */
package com.mp.xinyuandan;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.life.IndexLifeAdapter;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewFooterGone;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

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
 * Receives pull-to-refresh and load-more callbacks from the list, and each one starts a GetData
 * run in the matching mode.
 */
public class XyDetailActivity extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener {

	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);

	private Button xy_find_detail_back;
	private RelativeLayout xy_find_detail_pro;
	private TextView xy_find_detail_refere;
	private DragListViewFooterGone xy_find_detail_listview;
	private IndexLifeAdapter indexLifeAdapter;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/**
	 * The two mode codes handed to GetData: DRAG_INDEX reloads from page 1 and replaces the list,
	 * and DRAG_MORE appends the next page.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Page last requested; GetData resets or advances it before the request and steps it back when
	 * a load-more fails.
	 */
	private int page = 1;
	/**
	 * Set from the last response; 0 tells the list view that no further pages exist.
	 */
	private int nextpage = 1;
	/**
	 * Taken from the last response and handed to the adapter and the popup; it stays empty until
	 * the first fetch finishes.
	 */
	private String formhash = "";

	/**
	 * Static so XyPopup can read it without a reference to this activity; every GetData run
	 * overwrites it from the server.
	 */
	public static String type = "0"; // type为0是自己的心愿单，否则是别人的心愿单

	private String ctid = "";
	private String detail_title = "";
	/**
	 * Static so that a successful edit in XyPopup can set the new title here.
	 */
	public static TextView xy_find_detail_title;
	private ImageView xy_find_detail_more;
	private View xy_find_detail_more_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xy_find_detail);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		initAttr();
		// Without a network, the spinner is hidden and the retry label is shown so the user can
		// try again.
		if (commonUtil.isNetworkAvailable() == true) {
			new GetData(DRAG_INDEX).execute();
		} else {
			xy_find_detail_pro.setVisibility(View.GONE);
			xy_find_detail_refere.setVisibility(View.VISIBLE);
		}
	}

	private void initAttr() {
		// ctid goes into every request URL; encodeParam turns a missing extra into the text
		// "null".
		ctid = getIntent().getStringExtra("ctid");
		detail_title = getIntent().getStringExtra("detail_title");
		xy_find_detail_back = (Button) findViewById(R.id.xy_find_detail_back);
		xy_find_detail_pro = (RelativeLayout) findViewById(R.id.xy_find_detail_pro);
		xy_find_detail_refere = (TextView) findViewById(R.id.xy_find_detail_refere);
		xy_find_detail_listview = (DragListViewFooterGone) findViewById(R.id.xy_find_detail_listview);
		xy_find_detail_listview.setOnRefreshListener(this);
		xy_find_detail_more = (ImageView) findViewById(R.id.xy_find_detail_more);
		// Any non-null "from" extra hides the more button, so the popup cannot be opened.
		if(getIntent().getStringExtra("from") != null){
			xy_find_detail_more.setVisibility(View.GONE);
		}
		xy_find_detail_more_view = findViewById(R.id.xy_find_detail_more_view);
		xy_find_detail_title = (TextView) findViewById(R.id.xy_find_detail_title);
		xy_find_detail_title.setText(detail_title);

		xy_find_detail_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Passes the formhash as it is now; before the first fetch finishes this is still
				// empty.
				XyPopup xyPopup = new XyPopup(XyDetailActivity.this,XyDetailActivity.this, formhash);
				xyPopup.DetailRightPop(ctid, xy_find_detail_more_view);		
			}
		});

		xy_find_detail_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});

		xy_find_detail_refere.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable() == true) {
					xy_find_detail_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				} else {
					xy_find_detail_pro.setVisibility(View.GONE);
					xy_find_detail_refere.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Clears the static only if it still points at this instance's view, so an older instance
		// destroyed late does not wipe a newer one's reference.
		if (xy_find_detail_title != null && xy_find_detail_title.getContext() == this) {
			xy_find_detail_title = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// clickPosition -1 means no pending change, and clickIscollected "-1" means the collect
		// state did not change. A value of "0" removes the row; for example, position 3 with "0"
		// drops the fourth entry. Any other value is written into that row's iscollected field.
		if (indexLifeAdapter != null  && MyApplication.clickPosition != -1) {
			if (!MyApplication.clickIscollected.equals("-1")) {
				Map<String, Object> map = indexLifeAdapter.mList.get(MyApplication.clickPosition);
				map.put("iscollected", MyApplication.clickIscollected);
				if (MyApplication.clickIscollected.equals("0")) {
					indexLifeAdapter.mList.remove(MyApplication.clickPosition);
				} else {
					indexLifeAdapter.mList.set(MyApplication.clickPosition, map);
				}
				indexLifeAdapter.notifyDataSetChanged();
				MyApplication.clickIscollected = "-1";
			}
			// Both markers are reset so the same change is not applied again on the next resume.
			MyApplication.clickPosition = -1;
			MyApplication.clickIscollected = "-1";
		}
	}

	// 接口实现的方法
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable() == true) {
			new GetData(DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable() == true) {
			new GetData(DRAG_MORE).execute();
		}
	}

	/**
	 * String.valueOf turns null into "null"; if the encoding fails, the unencoded text is
	 * returned.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	class GetData extends AsyncTask<String, String, String> {
		private int index;
		public GetData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {
			// DRAG_INDEX restarts at page 1, and any other mode asks for the next page.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page += 1;
			}
			// Each run builds a fresh list; onPostExecute either installs it as the adapter's list
			// or appends it.
			mapList = new ArrayList<Map<String, Object>>();

			List<NameValuePair> login_params = new ArrayList<NameValuePair>();
			String GetDataUrl = "http://app-site.example/forum.php?mod=collection&action=view&ctid="
					+ encodeParam(ctid) + "&androidflag=1&page=" + page;

			// Any missing key in the reply throws JSONException, which stops parsing; entries
			// added before that point are kept.
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", login_params);
			try {
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
				type = data.getString("type");
				// LatLng takes latitude first, so MyApplication.mysmall is used as the latitude
				// and mybig as the longitude of the start point.
				LatLng start = new LatLng(MyApplication.mysmall,MyApplication.mybig);
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject xy_list = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", xy_list.get("tid"));
					map.put("subject", xy_list.get("subject"));
					map.put("city", xy_list.get("city"));
					map.put("address", xy_list.get("address"));
					map.put("intro", xy_list.get("intro"));
					map.put("replies", xy_list.get("replies"));
					map.put("iscollected", xy_list.get("iscollected"));
					map.put("isliked", xy_list.get("isliked"));
					map.put("special", xy_list.get("special"));

					// The value is split as "longitude,latitude", with element 1 used as the
					// latitude. For example, "12.5,3.25" becomes LatLng(3.25, 12.5). Empty, "null"
					// or "0" values fall back to "0,0" so the split and the parse succeed.
					String mapapimark = xy_list.get("mapapimark").toString();
					if (mapapimark.equals("") || mapapimark == null
							|| mapapimark.equals("null")
							|| mapapimark.equals("0")) {
						mapapimark = "0,0";
					}
					String mapapi[] = mapapimark.split(","); // 将字符串分割并转成double
					double small = Double.parseDouble(mapapi[1]);
					double big = Double.parseDouble(mapapi[0]);
					LatLng end = new LatLng(small, big);
					// 算出距离
					String distancestr = (int) AMapUtils.calculateLineDistance(start,end) + "";
					String f[] = distancestr.split("\\u002E");
					int distance = Integer.parseInt(f[0]);
					// Distances over 1000 m are shown in kilometres using floating division: 2500
					// becomes "2.5km" and 1234 becomes "1.234km". Exactly 1000 stays "1000m".
					if (distance > 1000) {
						double km = distance / 1000.0;
						map.put("distance", km + "km");
					} else {
						map.put("distance", f[0] + "m");
					}
					// 获得头像
					String authorImage = commonUtil.getImageUrl(xy_list.get("authorid").toString(),"middle");
					map.put("authorImage", authorImage);
					map.put("authorid", xy_list.get("authorid"));
					map.put("author", xy_list.get("author"));
					// The relative image path from the server is prefixed with the site root.
					map.put("image","http://app-site.example/" + xy_list.get("image"));

					mapList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A failed load-more rolls page back and drops its partial results, so the next
				// load-more asks for the same page again.
				if (index == DRAG_MORE) {
					page--;
					mapList.clear();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A full reload hides both the spinner and the retry label. It then swaps in the new
			// list, or creates the adapter on the first load, when it also receives the formhash.
			if (index == DRAG_INDEX) {
				xy_find_detail_pro.setVisibility(View.GONE);
				xy_find_detail_refere.setVisibility(View.GONE);
				if (indexLifeAdapter != null) {
					indexLifeAdapter.mList = mapList;
					indexLifeAdapter.notifyDataSetChanged();
				} else {
					indexLifeAdapter = new IndexLifeAdapter(XyDetailActivity.this, mapList, XyDetailActivity.this,formhash);
					xy_find_detail_listview.setAdapter(indexLifeAdapter);
				}
				// 通知listView刷新完毕;
				xy_find_detail_listview.onRefreshComplete();
				// A nextpage of 0 is passed as true, which tells the list there is nothing more to
				// load.
				if (nextpage == 0) {
					xy_find_detail_listview.onLoadMoreComplete(true);
				} else {
					xy_find_detail_listview.onLoadMoreComplete(false);
				}
			} else {
				// Load-more results are appended after the rows already shown.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				if (nextpage == 0) {
					xy_find_detail_listview.onLoadMoreComplete(true);
				} else {
					xy_find_detail_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
}
