/*
 * Shows a paged list of shops for the user's city, each with its distance from the user's last
 * known position. onCreate reads the saved user info and wires the views. If no latitude is held
 * at app level, it also starts AMap location updates with a 12-second timeout. It then runs
 * GetData for page 1. DragListView's refresh and load-more callbacks run GetData to replace or
 * extend the static adapter. A location fix, or the timeout, fills MyApplication.mysmall and
 * mybig, which later loads use for distances.
 */
package com.mp.life;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListView;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexLifeActivity extends Activity implements
		DragListView.OnRefreshLoadingMoreListener, AMapLocationListener, Runnable {
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private DragListView index_life_listview;
	/**
	 * Modes passed to GetData: DRAG_INDEX reloads from page 1 and builds a new adapter, while
	 * DRAG_MORE fetches the next page and appends it.
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2;
	private int page = 1;
	/**
	 * Set from the server's "nextpage" field after each load; 0 makes onPostExecute pass true to
	 * onLoadMoreComplete.
	 */
	private int nextpage = 1;
	/**
	 * Both lists are replaced at the start of every GetData run, so they hold only the most
	 * recently fetched page. The adapter receives mapList for a reload, and typeList feeds
	 * showBoardPopup.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private List<Map<String, String>> typeList = new ArrayList<Map<String, String>>();
	private String uid = "", username = "", formhash = "";
	private String typeid = "0";
	/**
	 * Static so onResume and GetData.onPostExecute can reach the current adapter; onDestroy sets
	 * it to null.
	 */
	public static IndexLifeAdapter indexLifeAdapter;
	private boolean flag = true;
	private RelativeLayout index_life_pro;
	private TextView index_life_refere;
	private ImageView index_life_search_btn;
	private TextView index_life_title;
	private View index_life_title_bottom;
	private TextView index_life_city, index_life_static_city;
	private LinearLayout index_life_select_layout;
	private Button index_life_back;
	private PopupWindow pop;
	private int y0, y1;
	private LocationManagerProxy aMapLocManager = null;
	/**
	 * Stays null until a fix arrives; run() checks it to tell whether the 12-second timeout passed
	 * without a fix.
	 */
	private AMapLocation aMapLocation;// 用于判断定位超时
	private Handler handler = new Handler();
	private String city = "";
	private MyApplication myApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life);
		myApplication = (MyApplication) getApplication();
		initAttr();
		// Location is requested only while the app-level latitude is still 0, so a position from
		// an earlier fix or from the saved preferences skips it. Updates use the "lbs" provider
		// every 2000 ms or 10 m, and run() is posted to fire after 12000 ms as a timeout.
		if (MyApplication.mysmall == 0) {
			// 初始化定位
			aMapLocManager = LocationManagerProxy.getInstance(this);
			// 定位2秒后定时获取最新的定位信息；
			aMapLocManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
			// 设置定位监听12秒内不返回，默认网络定位Provider
			handler.postDelayed(this, 12000);
		}
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			index_life_pro.setVisibility(View.GONE);
			index_life_refere.setVisibility(View.VISIBLE);
		}
	}

	private void initAttr() {
		SharedPreferences sp = getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		index_life_listview = (DragListView) findViewById(R.id.index_life_listview);
		index_life_listview.setOnRefreshListener(this);
		index_life_pro = (RelativeLayout) findViewById(R.id.index_life_pro);
		index_life_refere = (TextView) findViewById(R.id.index_life_refere);
		index_life_search_btn = (ImageView) findViewById(R.id.index_life_search_btn);
		index_life_search_btn.setVisibility(View.GONE);
		index_life_title = (TextView) findViewById(R.id.index_life_title);
		index_life_title_bottom = (View) findViewById(R.id.index_life_title_bottom);
		index_life_city = (TextView) findViewById(R.id.index_life_city);
		index_life_static_city = (TextView) findViewById(R.id.index_life_static_city);
		// 隐藏控制
		index_life_static_city.setVisibility(View.GONE);
		// 布局下拉框
		index_life_select_layout = (LinearLayout) findViewById(R.id.index_life_select_layout);
		index_life_back = (Button) findViewById(R.id.index_life_back);
		index_life_back.setVisibility(View.VISIBLE);
		index_life_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		index_life_title.setText("好店");
		index_life_static_city.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(IndexLifeActivity.this,
						IndexLifeStaticCityActivity.class));
			}
		});
		index_life_city.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IndexLifeActivity.this,
						LifeQnCityListActivity.class);
				intent.putExtra("from", "index_life");
				startActivity(intent);
				finish();
			}
		});
		// Takes the tap on the select layout and does nothing with it.
		index_life_select_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		index_life_search_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IndexLifeActivity.this,
						LifeSearchActivity.class);
				startActivity(intent);
			}
		});
		index_life_refere.setOnClickListener(new OnClickListener() {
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
	}

	@SuppressLint("ResourceAsColor")
	private void showBoardPopup() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.index_life_select_popup, null);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int heightPixels = metric.heightPixels;
		pop = new PopupWindow(view, width / 2, LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAsDropDown(index_life_title_bottom, -width / 4, -20);
		LinearLayout index_life_select_popup_layout = (LinearLayout) view
				.findViewById(R.id.index_life_select_popup_layout);
		index_life_select_popup_layout.removeAllViews();
		for (int i = 0; i < typeList.size(); i++) {
			final String name = typeList.get(i).get("name");
			final String id = typeList.get(i).get("id");
			View pop_item = LayoutInflater.from(this).inflate(
					R.layout.index_life_select_popup_item, null);
			RelativeLayout layout = (RelativeLayout) pop_item
					.findViewById(R.id.select_popup_item_layout);
			TextView select_popup_item_text = (TextView) pop_item
					.findViewById(R.id.select_popup_item_text);
			if (i == 0) {
				select_popup_item_text
						.setTextColor(getResources()
								.getColor(
										R.color.index_life_selector_pop_text_color));
				select_popup_item_text.setBackgroundColor(getResources()
						.getColor(R.color.index_life_selector_pop_text_bg));
			}
			select_popup_item_text.setText(name);
			select_popup_item_text.setTag(id);
			select_popup_item_text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (commonUtil.isNetworkAvailable()) {
						Intent intent = new Intent(IndexLifeActivity.this,
								IndexLifeByTypeActivity.class);
						intent.putExtra("typename", name);
						intent.putExtra("typeid", id);
						startActivity(intent);
						pop.dismiss();
					}
				}
			});
			index_life_select_popup_layout.addView(pop_item);
		}
	}

	@Override
	protected void onResume() {
		// Another screen reports a collect toggle through MyApplication: clickPosition is the
		// tapped row and clickIscollected the new state, with -1 or "-1" meaning none. A row index
		// past the end of the adapter's list would throw here.
		super.onResume();
		if (indexLifeAdapter != null && MyApplication.clickPosition != -1) {
			if (!MyApplication.clickIscollected.equals("-1")) {
				/**
				 * 收藏操作后改变收藏标按钮为已收藏
				 */
				Map<String, Object> map = indexLifeAdapter.mList
						.get(MyApplication.clickPosition);
				map.put("iscollected", MyApplication.clickIscollected);
				// 将信息放回
				indexLifeAdapter.mList.set(MyApplication.clickPosition, map);
				indexLifeAdapter.notifyDataSetChanged();
				MyApplication.clickIscollected = "-1";
			}
			// Both markers are reset whether or not a change was applied, so the same change is
			// never applied twice.
			MyApplication.clickPosition = -1;
			MyApplication.clickIscollected = "-1";
		}
	}

	@Override
	public void onRefresh() {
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
	protected void onPause() {
		super.onPause();
		// Stopping here means a screen paused before a fix never receives one. The posted timeout
		// still runs later and falls back to the saved position.
		stopLocation();// 停止定位
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		indexLifeAdapter = null;
	}

	/**
	 * 销毁定位
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			this.aMapLocation = location;
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				locBundle.getString("citycode");
				locBundle.getString("desc");
			}
			String str = "定位成功:(" + geoLng + "," + geoLat + ")";
			if (!"".equals(location.getCity())) {
				index_life_city
						.setText(location.getCity().replace("市", ""));
			} else if (!"".equals(location.getProvince())) {
				index_life_city.setText(location.getProvince()
						.replace("市", ""));
			}
			SharedPreferences adres = getSharedPreferences("qn_address",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor adresEdit = adres.edit();
			adresEdit.putString("addrname", index_life_city.getText()
					.toString());
			adresEdit.commit();
			small = geoLat;
			big = geoLng;
			city = index_life_city.getText().toString();
			MyApplication.mysmall = small;
			MyApplication.mybig = big;
			SharedPreferences sp = getSharedPreferences("myPositionInfo",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date(System.currentTimeMillis());
			edit.putString("date", sdf.format(date));
			edit.putString("small", small + "");
			edit.putString("big", big + "");
			edit.commit();
			stopLocation();// 获取一次定位结果：
		}
	}

	/**
	 * Latitude (small) and longitude (big) of the latest fix; GetData uses same-named locals for
	 * each shop instead.
	 */
	private double small = 0;
	private double big = 0;

	/**
	 * 定位超时后读取上次保存的位置
	 */
	@Override
	public void run() {
		// A fix sets aMapLocation, so this fallback runs only when none came within 12 s. It loads
		// the coordinates stored by an earlier fix, defaulting each to 0.0 when nothing is stored.
		if (aMapLocation == null) {
			SharedPreferences sp = getSharedPreferences("myPositionInfo",
					Context.MODE_PRIVATE);
			MyApplication.mysmall = Double.parseDouble(sp.getString("small",
					"0.0"));
			MyApplication.mybig = Double.parseDouble(sp
					.getString("big", "0.0"));
			stopLocation();// 销毁掉定位
		}
	}

	class GetData extends AsyncTask<String, String, String> {
		private int index = 1;

		public GetData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			typeList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = "http://shop.example/forum.php?mod=goodshop&androidflag=1&cityid="
					+ myApplication.getCityid() + "&page=" + page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try {
				// A JSONException is only printed, so the lists keep whatever items were parsed
				// before it and onPostExecute still shows them.
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
				JSONArray display = data.getJSONArray("list");
				// Distances are measured from the app-level position, which stays 0,0 when neither
				// a fix nor a saved position exists.
				LatLng start = new LatLng(MyApplication.mysmall, MyApplication.mybig);//定位城市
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
					// 获取店铺坐标
					String a = c.get("mapapimark").toString();
					if (a.equals("") || a == null || a.equals("null")
							|| a.equals("0")) {
						a = "0,0";
					}
					String[] b = a.split(",");
					double small = Double.parseDouble(b[1]);
					double big = Double.parseDouble(b[0]);
					LatLng end = new LatLng(small, big);// 店铺位置
					// The distance is in metres, cut to whole metres, e.g. 850.4 becomes 850 and
					// shows as "850m". Values above 1000 use the km label.
					String ab = (int) AMapUtils.calculateLineDistance(start, end)
							+ "";// 这个就是定位的计算距离，注意单位是米
					// The int string has no dot, so abc[0] is the whole number. For example, 2350
					// gives 2350 / 1000.0 = 2.35, shown as "2.35km", while exactly 1000 stays
					// "1000m".
					String[] abc = ab.split("\\u002E");
					int h = Integer.parseInt(abc[0]);
					if (h > 1000) {
						double d = h / 1000.0;
						map.put("distance", d + "km");
					} else {
						map.put("distance", abc[0] + "m");
					}
					String authorImage = commonUtil.getImageUrl(c.get(
							"authorid").toString(), "middle");// get author image
					map.put("authorImage", authorImage);
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					// The image path from the server is prefixed with the site root to make a full
					// URL.
					map.put("image", "http://shop.example/" + c.get("image"));
					mapList.add(map);
				}
				JSONArray types = data.getJSONArray("types");
				for (int i = 0; i < types.length(); i++) {
					JSONObject c = types.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", c.get("id").toString());
					map.put("name", c.get("name").toString());
					typeList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onDestroy clears the static adapter; a load that ends after the screen is closed
			// must neither bring it back nor append to it.
			if (isFinishing() || (index == DRAG_MORE && indexLifeAdapter == null)) {
				return;
			}
			// A reload replaces the adapter with the fresh page and hides both the spinner and the
			// retry text.
			if (index == DRAG_INDEX) {
				index_life_pro.setVisibility(View.GONE);
				index_life_refere.setVisibility(View.GONE);
				indexLifeAdapter = new IndexLifeAdapter(
						IndexLifeActivity.this, mapList, IndexLifeActivity.this, formhash);
				index_life_listview.setAdapter(indexLifeAdapter);
				index_life_listview.onRefreshComplete();
				if (nextpage == 0) {
					index_life_listview.onLoadMoreComplete(true);
				} else {
					index_life_listview.onLoadMoreComplete(false);
				}
			} else {
				// A load-more appends the new page to the existing adapter's list. This branch is
				// reached only while the adapter exists, because of the guard above.
				indexLifeAdapter.mList.addAll(mapList);
				indexLifeAdapter.notifyDataSetChanged();
				// When nextpage is 0, true is passed to onLoadMoreComplete; any other value passes
				// false.
				if (nextpage == 0) {
					index_life_listview.onLoadMoreComplete(true);
				} else {
					index_life_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
}
