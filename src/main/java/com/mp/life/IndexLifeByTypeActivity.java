/*
 * An Android screen that lists entries of one category, fetched page by page as JSON from a server
 * and shown in a pull-to-refresh, load-more list. The intent supplies typeid and typename, and
 * initAttr binds the views and starts the first GetData run. The list's refresh and load-more
 * callbacks start further runs, and GetData either replaces the adapter or appends to it. Each run
 * also rebuilds the category and district menus that the header tabs show in a popup. The page
 * counter, row list and views are static fields that these steps share; onResume reloads when the
 * logged-in uid changes and applies a pending collected-flag change.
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

public class IndexLifeByTypeActivity extends Activity implements
		DragListView.OnRefreshLoadingMoreListener {
	private Button index_life_type_back;
	/**
	 * Because these view fields are static, each new instance overwrites them, so they always
	 * point at the most recently created screen's views.
	 */
	public static TextView index_life_type_tilte;
	public static TextView index_life_type_one;
	public static TextView index_life_type_two;
	public static TextView index_life_type_three;

	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);;

	public static DragListView index_life_listview;
	public static IndexLifeAdapter indexLifeAdapter;
	public static RelativeLayout index_life_pro;
	/**
	 * DRAG_INDEX asks GetData to reload page 1 and rebuild the adapter; DRAG_MORE asks for the
	 * next page and appends it.
	 */
	public static int DRAG_INDEX = 1;
	public static int DRAG_MORE = 2;
	/**
	 * page is the last page requested; nextpage is copied from the server's reply, and 0 marks the
	 * last page.
	 */
	public static int page = 1;
	public static int nextpage = 1;
	/**
	 * Rebuilt by every GetData run, so it holds only the newest page's rows, never the whole list.
	 */
	public static List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();

	public static String type = "first";
	public static PopupWindow pop;
	/**
	 * Menus from the last successful reply; they stay empty until one arrives, so a tab tapped
	 * earlier opens an empty popup.
	 */
	private List<Map<String, Object>> firstList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> cityList = new ArrayList<Map<String, Object>>();;

	public static String subtypeid = "0";
	public static String areaid = "0";
	public static String typeid = "0";
	public static String subareaid = "0";
	public static String typename = "";
	public static String areaname = "";

	public static String GetDataUrl = "";
	public static boolean area = true;
	public static boolean first = true;

	private String formhash = "";
	public static TextView index_life_refere;
	private String uid = "";
	private MyApplication myApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.index_life_type);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		myApplication = (MyApplication)getApplication();
		initAttr();
	}

	private void initAttr() {
		// The cached uid is compared again in onResume to detect a user change.
		SharedPreferences sp = this.getSharedPreferences("userinfo", 0);
		uid = sp.getString("uid", "");
		// Both extras are required: typename goes to setText here and to equals() in GetData.
		typeid = this.getIntent().getStringExtra("typeid");
		typename = this.getIntent().getStringExtra("typename");
		index_life_type_back = (Button) this
				.findViewById(R.id.index_life_type_back);
		index_life_type_tilte = (TextView) this
				.findViewById(R.id.index_life_type_tilte);
		index_life_type_one = (TextView) this
				.findViewById(R.id.index_life_type_one);
		index_life_type_two = (TextView) this
				.findViewById(R.id.index_life_type_two);
		index_life_type_three = (TextView) this
				.findViewById(R.id.index_life_type_three);

		index_life_listview = (DragListView) this
				.findViewById(R.id.index_life_type_listview);
		// Pull and scroll gestures on the list come back through onRefresh and onLoadMore.
		index_life_listview.setOnRefreshListener(this);
		index_life_pro = (RelativeLayout) this
				.findViewById(R.id.index_life_type_pro);
		index_life_refere = (TextView) this
				.findViewById(R.id.index_life_type_refere);
		index_life_type_tilte.setText(typename);
		// This local variable shadows the static areaname field; the value is kept only as the
		// title's tag.
		String areaname = "全城";
		index_life_type_tilte.setTag(areaname);
		index_life_type_one.setText(typename);
		index_life_type_one.setTag(typename);

		index_life_type_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
		index_life_type_one.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				type = "first";
				showFirstPopup(firstList);
			}
		});

		index_life_type_two.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				type = "city";
				showFirstPopup(cityList);
			}
		});

		// The third tab has no click action here; the view is passed to the popup adapter instead.
		index_life_type_three.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		// This retry view is shown whenever a first-page load can't run or fails; tapping it
		// starts the load again.
		index_life_refere.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (commonUtil.isNetworkAvailable()) {
					index_life_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				} else {
					index_life_pro.setVisibility(View.GONE);
					index_life_refere.setVisibility(View.VISIBLE);
				}
			}
		});

		// The initial load runs only with network; otherwise the spinner is hidden and the retry
		// view offered.
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			index_life_pro.setVisibility(View.GONE);
			index_life_refere.setVisibility(View.VISIBLE);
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
		// clickPosition -1 and clickIscollected "-1" mean nothing is pending. For example, with
		// position 3 and value "1", row 3's iscollected becomes "1" and the list redraws. Both are
		// then reset so the change is applied only once.
		if (indexLifeAdapter!=null && MyApplication.clickPosition!=-1) {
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
		
		SharedPreferences sp = this.getSharedPreferences("userinfo", 0);
		// If the stored uid differs from the cached one, the user changed while this screen was
		// hidden, so page 1 is fetched again.
		if (!uid.equals(sp.getString("uid", ""))) {
			uid = sp.getString("uid", "");
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_INDEX).execute();
			} else {
				index_life_pro.setVisibility(View.GONE);
				index_life_refere.setVisibility(View.VISIBLE);
			}
		}
		
		
		// Paired with the MobclickAgent.onPause call in onPause.
		MobclickAgent.onResume(this); // 友盟统计分析
	}

	@Override
	public void onRefresh() {
		// Without network nothing is started.
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_MORE).execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// A resultCode of 0 is RESULT_CANCELED, so only non-cancelled results with data are
		// handled. Request 1122 returns a typename and typeid: the title is updated, subtypeid is
		// stored, and page 1 is reloaded.
		if (resultCode != 0 && data != null) {
			if (requestCode == 1122) {
				index_life_type_tilte.setText(data.getStringExtra("typename")
						.toString());
				subtypeid = data.getStringExtra("typeid").toString();

				if (commonUtil.isNetworkAvailable()) {
					index_life_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				} else {
					index_life_pro.setVisibility(View.GONE);
					index_life_refere.setVisibility(View.VISIBLE);
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * doInBackground runs on a worker thread and fills the static and per-task lists;
	 * onPostExecute then publishes them on the UI thread. Returning null signals success, and any
	 * other value signals failure.
	 */
	class GetData extends AsyncTask<String, String, String> {
		private int index;
		private List<Map<String, Object>> newFirstList;
		private List<Map<String, Object>> newCityList;

		public GetData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// For example, after page 2 has loaded, a load-more requests page 3; if the reply
			// can't be parsed, page drops back to 2, so the next attempt asks for 3 again.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}

			mapList = new ArrayList<Map<String, Object>>();
			// Fresh menu lists are built per run and copied into the activity only on success, so
			// a failed run leaves the old menus intact.
			newFirstList = new ArrayList<Map<String, Object>>();
			newCityList = new ArrayList<Map<String, Object>>();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// typename chooses the query. "最新" sends type=typeid with orderby=dateline, and "附近"
			// sends vicinity=1 with type=typeid. Any other name sends typeid as subtype. Every
			// form carries cityid, page, and mybig as longitude and mysmall as latitude.
			if (typename.equals("最新")) {
				GetDataUrl = "http://shop.example/"
						+ "forum.php?mod=goodshop&cityid=" + myApplication.getCityid()
						+ "&type=" + typeid
						+ "&orderby=dateline&order=near&longitude="
						+ MyApplication.mybig + "&latitude="
						+ MyApplication.mysmall + "&androidflag=1&page="
						+ page;
			} else if (typename.equals("附近")) {
				GetDataUrl = "http://shop.example/"
						+ "forum.php?mod=goodshop&cityid=" + myApplication.getCityid()
						+ "&androidflag=1&vicinity=1&type=" + typeid + "&page="
						+ page + "&order=near&longitude=" + MyApplication.mybig
						+ "&latitude=" + MyApplication.mysmall;
			} else {
				GetDataUrl = "http://shop.example/"
						+ "forum.php?mod=goodshop&cityid=" + myApplication.getCityid()
						+ "&androidflag=1&subtype=" + typeid + "&page="
						+ page + "&order=near&longitude=" + MyApplication.mybig
						+ "&latitude=" + MyApplication.mysmall;
			}
			// params stays empty because every argument is already in the query string.
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try {
				// Any missing key throws JSONException, which rejects the whole page, including
				// rows already parsed into mapList.
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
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
					map.put("special", c.get("special"));
					map.put("distance", c.get("distance"));
					// The avatar URL is derived from authorid at the "middle" size.
					String authorImage = commonUtil.getImageUrl(
							c.get("authorid").toString(), "middle");
					map.put("authorImage", authorImage);
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					// The reply gives the image as a path, which is prefixed with the server root.
					map.put("image", "http://shop.example/" + c.get("image"));
					mapList.add(map);
				}
				// Both menus share one two-level shape: top entries with id, name and a secondList
				// of subid/subname children. Categories are tagged "menu" and districts "area".
				JSONArray types = data.getJSONArray("types");
				for (int i = 0; i < types.length(); i++) {
					JSONObject c = types.getJSONObject(i);
					Map<String, Object> first = new HashMap<String, Object>();
					first.put("id", c.getString("id"));
					first.put("name", c.getString("name"));
					first.put("type", "menu");
					JSONArray subtype = c.getJSONArray("subtype");
					List<Map<String, Object>> secondList = new ArrayList<Map<String, Object>>();
					for (int j = 0; j < subtype.length(); j++) {
						JSONObject d = subtype.getJSONObject(j);
						Map<String, Object> second = new HashMap<String, Object>();
						second.put("subid", d.getString("id"));
						second.put("subname", d.getString("name"));
						second.put("subtype", "menu");
						secondList.add(second);
					}
					first.put("secondList", secondList);
					newFirstList.add(first);
				}

				JSONArray districts = data.getJSONArray("districts");
				for (int i = 0; i < districts.length(); i++) {
					JSONObject c = districts.getJSONObject(i);
					Map<String, Object> first = new HashMap<String, Object>();
					first.put("id", c.getString("id"));
					first.put("name", c.getString("name"));
					first.put("type", "area");
					JSONArray district = c.getJSONArray("district");
					List<Map<String, Object>> secondList = new ArrayList<Map<String, Object>>();
					for (int j = 0; j < district.length(); j++) {
						JSONObject d = district.getJSONObject(j);
						Map<String, Object> second = new HashMap<String, Object>();
						second.put("subid", d.getString("id"));
						second.put("subname", d.getString("name"));
						second.put("subtype", "area");
						secondList.add(second);
					}
					first.put("secondList", secondList);
					newCityList.add(first);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Undoes the increment so a failed load-more doesn't skip a page.
				if (index == DRAG_MORE) {
					page--;
				}
				return "error";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On failure the spinner is hidden, and the retry view is shown only for a first-page
			// load. Both list indicators are stopped, with the same flag as when more pages
			// follow.
			if (result != null) {
				index_life_pro.setVisibility(View.GONE);
				if (index == DRAG_INDEX) {
					index_life_refere.setVisibility(View.VISIBLE);
				}
				index_life_listview.onRefreshComplete();
				index_life_listview.onLoadMoreComplete(false);
				return;
			}
			firstList = newFirstList;
			cityList = newCityList;

			if (index == DRAG_INDEX) {
				index_life_pro.setVisibility(View.GONE);
				index_life_refere.setVisibility(View.GONE);
				// A new adapter replaces the old one, so the list restarts from page 1 with this
				// reply's formhash.
				indexLifeAdapter = new IndexLifeAdapter(IndexLifeByTypeActivity.this,mapList, IndexLifeByTypeActivity.this, formhash);
				index_life_listview.setAdapter(indexLifeAdapter);
				index_life_listview.onRefreshComplete();
				// The true flag is passed only when nextpage is 0, marking the last page.
				if (nextpage == 0) {
					index_life_listview.onLoadMoreComplete(true);
				} else {
					index_life_listview.onLoadMoreComplete(false);
				}
			} else {
				// Load-more appends to the existing adapter's list, so a first-page load must have
				// succeeded before.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				if (nextpage == 0) {
					index_life_listview.onLoadMoreComplete(true);
				} else {
					index_life_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showFirstPopup(List<Map<String, Object>> showList) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.index_life_first_popup, null);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		pop = new PopupWindow(view, width, height, false);
		// A background drawable is set so that outside touches and back can dismiss a PopupWindow.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAsDropDown(index_life_type_one, 0, 0);
		// 绑定布局元素并写事件
		ListView listview = (ListView) view
				.findViewById(R.id.index_life_first_popup_listview);
		RelativeLayout index_life_first_popup_layout = (RelativeLayout) view
				.findViewById(R.id.index_life_first_popup_layout);
		// Tapping the area around the list closes the popup; pop is static, so this dismisses the
		// most recently opened one.
		index_life_first_popup_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pop.dismiss();
				return;
			}
		});
		ViewGroup.LayoutParams params = listview.getLayoutParams();

		// The list gets half the screen in each direction, for example 540×960 on a 1080×1920
		// display.
		params.width = width / 2;
		params.height = height / 2;
		// The adapter receives the third tab view along with the activity.
		IndexLifeTypePopupAdapter adapter = new IndexLifeTypePopupAdapter(this,
				this, showList, index_life_type_three);
		listview.setAdapter(adapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 友盟统计分析
	}
}
