/*
 * Shows a pull-to-refresh, pageable list of entries for the current city and the `typeid` passed
 * in the Intent, with each entry's distance from the user. `onCreate` loads saved user info and
 * the views, then starts a location request if `MyApplication.mysmall` is still 0. The same object
 * is posted as a 12-second timeout `Runnable` that falls back to cached coordinates. Every load
 * runs through the `GetData` task: it fetches one page, turns it into maps of entries and
 * sub-types, then either replaces the adapter (refresh) or appends to it (load more). The activity
 * shares the `page` counter, `formhash` and `listAdapter` with that task, and it reads static
 * fields of `MyApplication` for position and for collect-state changes reported by other screens.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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

/**
 * Serves as the list's refresh/load-more callback, the location listener and, through `run()`, the
 * timeout posted on `handler`.
 */
public class BSNewActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener,
		AMapLocationListener, Runnable {
	private CommonUtil commonUtil = new CommonUtil(this);
	private DragListView bs_new_listview;
	private RelativeLayout bs_new_pro;
	private TextView bs_new_refere;
	private JSONParser jp = new JSONParser(this);
	/**
	 * Mode codes handed to `GetData`: 1 reloads from page 1 and replaces the list, 2 fetches the
	 * next page and appends it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	// 获取的页数
	private int page = 1;
	// 下一页
	private int nextpage = 1;
	// 数据源
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private List<Map<String, String>> typeList = new ArrayList<Map<String, String>>();
	public static IndexLifeAdapter indexLifeAdapter;
	// This screen's own adapter: the tab host runs two of these screens, and the static holds
	// whichever loaded last.
	private IndexLifeAdapter listAdapter;

	private TextView bs_new_title1, bs_new_title2, bs_new_title3, bs_new_title4;
	private Button bs_new_back;
	private RelativeLayout bs_new_title_layout;
	private TextView bs_new_title;
	private TextView bs_new_static_city;
	private LinearLayout bs_new_htitle_layout;
	/**
	 * Kept so `onResume` can compare it with the stored uid and reload after the logged-in user
	 * changes.
	 */
	private String uid = "";
	private String username = "";
	/**
	 * Overwritten by every parsed response and passed to each new adapter.
	 */
	private String formhash = "";
	private String from = "";
	private String typeid = "";
	/**
	 * The default is replaced in `initAttr`; `onResume` compares it with the application's city to
	 * decide on a reload.
	 */
	private String thisCityName = "郑州";
	private MyApplication myApplication;
	private  LocationManagerProxy aMapLocManager = null;

	private Handler handler = new Handler();
	private String city ="";
	/**
	 * Stays null until the first fix arrives; `run()` checks it to know whether the timeout has to
	 * fall back to the cache.
	 */
	private AMapLocation aMapLocation;
	
	/**
	 * Written in `onLocationChanged`: `small` takes the latitude and `big` the longitude.
	 */
	private  double small = 0;
	private  double big = 0; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bs_new);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		myApplication = (MyApplication) getApplication();
		initAttr();
		// 尚无位置时开始定位
		if(MyApplication.mysmall==0){
			// Updates are asked for at most every 2000 ms or 10 m of movement and arrive in
			// `onLocationChanged(AMapLocation)`.
			aMapLocManager = LocationManagerProxy.getInstance(this);
			aMapLocManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
			handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位
		}
		
		// The first load does not wait for a fix; distances use whatever position `MyApplication`
		// holds when the page is parsed, and a later fix triggers a reload.
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			bs_new_pro.setVisibility(View.GONE);
			bs_new_refere.setVisibility(View.VISIBLE);
		}

	}

	private void initAttr() {
		
		// The same "userinfo" preferences are read again in `onResume` to detect a login change.
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		// Both extras may be absent; `typeid` is concatenated as-is into the request as
		// `specialtype`.
		from = getIntent().getStringExtra("from");
		typeid = getIntent().getStringExtra("typeid");

		bs_new_listview = (DragListView) findViewById(R.id.bs_new_listview);
		bs_new_listview.setOnRefreshListener(this);
		bs_new_pro = (RelativeLayout) findViewById(R.id.bs_new_pro);
		bs_new_refere = (TextView) findViewById(R.id.bs_new_refere);
		bs_new_title1 = (TextView) findViewById(R.id.bs_new_title1);
		bs_new_title2 = (TextView) findViewById(R.id.bs_new_title2);
		bs_new_title3 = (TextView) findViewById(R.id.bs_new_title3);
		bs_new_title4 = (TextView) findViewById(R.id.bs_new_title4);

		bs_new_back = (Button) findViewById(R.id.bs_new_back);
		bs_new_title_layout = (RelativeLayout) findViewById(R.id.bs_new_title_layout);
		bs_new_title = (TextView) findViewById(R.id.bs_new_title);
		bs_new_static_city = (TextView) findViewById(R.id.bs_new_static_city);
		bs_new_static_city.setText(myApplication.getCityName());
		bs_new_htitle_layout = (LinearLayout) findViewById(R.id.bs_new_htitle_layout);

		// Aligned with the displayed city so that the first `onResume` comparison finds no change.
		thisCityName = bs_new_static_city.getText().toString();

		bs_new_static_city.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After a city is picked elsewhere, `onResume` sees the new city name and reloads.
				startActivity(new Intent(BSNewActivity.this, IndexLifeStaticCityActivity.class));
			}
		});

		if (getIntent().getStringExtra("title") != null) {
			bs_new_title.setText(getIntent().getStringExtra("title"));
		}
		// A "tab" extra means the screen is embedded, so its own title bar is hidden.
		if (getIntent().getStringExtra("tab") != null) {
			bs_new_title_layout.setVisibility(View.GONE);
		}
		// Retry view: it brings the spinner back and reloads page 1 when a network is available.
		bs_new_refere.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					bs_new_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				} else {
					bs_new_pro.setVisibility(View.GONE);
					bs_new_refere.setVisibility(View.VISIBLE);
				}
			}
		});

		bs_new_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Another screen reports a collect toggle through these statics. For example, position 3
		// with "1" sets item 3's `iscollected` to "1" and redraws the list; "-1" means nothing to
		// apply.
		if (listAdapter != null && MyApplication.clickPosition != -1) {
			if (!MyApplication.clickIscollected.equals("-1")) {
				Map<String, Object> map = listAdapter.mList.get(MyApplication.clickPosition);
				map.put("iscollected", MyApplication.clickIscollected);
				listAdapter.mList.set(MyApplication.clickPosition, map);
				listAdapter.notifyDataSetChanged();
				MyApplication.clickIscollected = "-1";
			}
			// Both are reset so that a later resume does not apply the same change again.
			MyApplication.clickPosition = -1;
			MyApplication.clickIscollected = "-1";
		}

		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		// A different uid means the user logged in or out, and page 1 is refetched because entries
		// carry per-user fields such as `isliked` and `iscollected`.
		if (!uid.equals(sp.getString("uid", ""))) {
			uid = sp.getString("uid", "");
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_INDEX).execute();
			} else {
				bs_new_pro.setVisibility(View.GONE);
				bs_new_refere.setVisibility(View.VISIBLE);
			}
		}
		// The city changed while away, so the label is updated and page 1 is reloaded for the new
		// city.
		if (!thisCityName.equals(myApplication.getCityName())) {
			bs_new_static_city.setText(myApplication.getCityName());
			thisCityName = bs_new_static_city.getText().toString();
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_INDEX).execute();
			}
		}
	}

	// 刷新
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			// Without a network the refresh header is closed at once so it does not keep spinning.
			bs_new_listview.onRefreshComplete();
		}
	}

	// 加载
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_MORE).execute();
		} else {
			// Passing false keeps load-more available; `onPostExecute` passes true only when the
			// server reports `nextpage` 0.
			bs_new_listview.onLoadMoreComplete(false);
		}
	}

	/*
	 * Activity生命周期方法
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Updates are stopped whenever the screen leaves the foreground, and nothing here restarts
		// them on resume.
		stopLocation();// 停止定位
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending 12-second timeout so that `run()` cannot fire after the activity is
		// gone.
		handler.removeCallbacks(this);
	}

	/**
	 * 方法必须重写
	 */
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

	/**
	 * 方法必须重写
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {

		// A null fix is ignored; the timeout stays pending and still runs.
		if (location != null) {
			this.aMapLocation = location;// 判断超时机制
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			String cityCode = "";
			String desc = "";
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				cityCode = locBundle.getString("citycode");
				desc = locBundle.getString("desc");
			}
			String str = "定位成功:(" + geoLng + "," + geoLat + ")";
			// The position is published through `MyApplication` statics, which `GetData` reads to
			// compute distances.
			this.small = geoLat;
			this.big = geoLng;
			MyApplication.mysmall = small ;
			MyApplication.mybig   = big;
			// Caches the coordinates as strings together with today's date in yyyyMMdd form;
			// `run()` reads "small" and "big" back when no fix arrives in time.
			SharedPreferences sp = getSharedPreferences("myPositionInfo", MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date(System.currentTimeMillis());//获取当前时间
			edit.putString("date", sdf.format(date));
			edit.putString("small",small+"");
			edit.putString("big", big+"");
			edit.commit();
			// A single fix is enough, so updates end here.
			stopLocation();// 销毁掉定位
			// Reloads page 1 so every distance is recomputed from the new position.
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_INDEX).execute();
			}
		}
	}

	
	

	/**
	 * 停止定位
	 */
	private void stopLocation() {
		// The manager may already be gone (for example after the timeout), so the null check and
		// the reset make repeated calls harmless.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}

	@Override
	public void run() {// 超过12秒没有获取到自己所在位置，则取缓存
		// Runs only if no fix arrived within 12 s. With nothing cached, the "0" defaults leave
		// `mysmall` at 0, so every distance shows "0m".
		if(this.aMapLocation==null){
			SharedPreferences sp = getSharedPreferences("myPositionInfo", MODE_PRIVATE);
			//取缓存里面的数据
			MyApplication.mysmall =Double.parseDouble(sp.getString("small", "0"));
			MyApplication.mybig   =Double.parseDouble(sp.getString("big", "0"));
			stopLocation();
			
		}
	}
	
	// 获取数据
	class GetData extends AsyncTask<String, String, String> {
		private int index;
		/**
		 * Each task fills its own lists, so results stay separate from the activity's fields and
		 * from other running tasks.
		 */
		private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		private List<Map<String, String>> typeList = new ArrayList<Map<String, String>>();
		/**
		 * Set from the response; 0 marks the last page.
		 */
		private int nextpage = 1;
		/**
		 * Set on a parse error so that `onPostExecute` can restore the UI instead of showing
		 * results.
		 */
		private boolean failed = false;

		public GetData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {

			// Saved so a failed request can restore the counter. For example, `page` 3 is raised
			// to 4 by load-more, and a JSON error puts it back to 3, so the next attempt asks for
			// page 4 again.
			int lastPage = page;
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			typeList = new ArrayList<Map<String, String>>();
			Map<String, String> entity;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String GetDataUrl = "http://api.example/forum.php?mod=goodshop" + "&cityid="
					+ myApplication.getCityid() + "&specialtype=" + typeid + "&androidflag=1&page=" + page;
			// Every parameter travels in the URL, so the POST-style pair list stays empty.
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", nameValuePairs);
			try {
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getInt("nextpage");
				JSONArray display = data.getJSONArray("list");
				//构建我的位置LatLng对象
				LatLng start = new LatLng(MyApplication.mysmall,MyApplication.mybig);
				
				for (int i = 0; i < display.length(); i++) {
					JSONObject indexLife = display.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", indexLife.get("tid"));
					map.put("subject", indexLife.get("subject"));
					map.put("city", indexLife.get("city")); // string
					map.put("address", indexLife.get("address"));
					map.put("intro", indexLife.get("intro"));
					map.put("typeid", indexLife.get("typeid")); // string
					map.put("type", indexLife.get("type"));
					map.put("replies", indexLife.get("replies")); // string
					map.put("liketimes", indexLife.get("liketimes")); // string
					map.put("isliked", indexLife.get("isliked")); // string
					map.put("iscollected", indexLife.get("iscollected")); // string
					map.put("special", indexLife.get("special"));
					// The marker is read as "longitude,latitude": "120.1,30.2" yields latitude
					// 30.2 and longitude 120.1 for `LatLng`.
					String mapMark = indexLife.get("mapapimark").toString();
					//为空处理
					if(mapMark.equals("")
						  ||mapMark==null
						  ||mapMark.equals("null")
						  ||mapMark.equals("0")
						  ){
								// Entries without a usable marker are treated as lying at 0,0.
								mapMark = "0,0";
						  }
					String[] markParts = mapMark.split(",");
					
					Double mapsmall = Double.parseDouble(markParts[1]);
					Double mapbig   = Double.parseDouble(markParts[0]);
					LatLng end = new LatLng(mapsmall,mapbig);
					// With no known user latitude, the distance is "0"; otherwise it is the
					// straight-line distance in metres, truncated by the `int` cast.
					String  distance = MyApplication.mysmall == 0.0 ? "0" : (int) AMapUtils.calculateLineDistance(start, end)+"";
					// The regex is a literal period; the `int` cast leaves none, so `arrayDis[0]`
					// holds the whole number.
					String[] arrayDis = distance.split("\\u002E");
					
					int int_distance = Integer.parseInt(arrayDis[0]);
					if(int_distance>1000){
						// The division runs in double, so 2345 m is shown as "2.345km".
						// Exactly 1000 m stays "1000m".
						double km = int_distance/1000.0;
						map.put("distance", km+"km");
					}else{
					// For example, 850 m becomes "850m".
					map.put("distance", arrayDis[0]+"m");
					}
					// 通过authorid获取图片
					String imagesrc = commonUtil.getImageUrl(indexLife
							.get("authorid").toString(), "middle");
					map.put("authorImage", imagesrc);
					map.put("authorid", indexLife.get("authorid")); // string
					map.put("author", indexLife.get("author"));
					// The image path from the response is turned into a full URL on the same
					// server.
					map.put("image", "http://api.example/"
							+ indexLife.get("image"));
					mapList.add(map);
				}

				// Each sub-type is kept as string id and name, which the header tabs and the
				// "more" screen consume.
				JSONArray subTypes = data.getJSONArray("subtypes");
				for (int k = 0; k < subTypes.length(); k++) {
					JSONObject indexLifeBoard = subTypes.getJSONObject(k);
					entity = new HashMap<String, String>();
					entity.put("id", indexLifeBoard.get("id").toString());
					entity.put("name", indexLifeBoard.get("name").toString());
					typeList.add(entity);
				}
				// Only when sub-types exist, two extra entries carrying this screen's own `typeid`
				// are appended after the server's ones.
				if (subTypes != null && subTypes.length() != 0) {
					Map<String, String> mapNew = new HashMap<String, String>();
					mapNew.put("id", typeid);
					mapNew.put("name", "最新");
					typeList.add(mapNew);

					Map<String, String> mapBySort = new HashMap<String, String>();
					mapBySort.put("id", typeid);
					mapBySort.put("name", "附近");
					typeList.add(mapBySort);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				failed = true;
				page = lastPage;
			}
			// Results travel back through the task's fields, not the return value.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A failed refresh shows the retry view and closes the header; a failed load-more only
			// closes the footer.
			if (failed) {
				if (index == DRAG_INDEX) {
					bs_new_pro.setVisibility(View.GONE);
					bs_new_refere.setVisibility(View.VISIBLE);
					bs_new_listview.onRefreshComplete();
				} else {
					bs_new_listview.onLoadMoreComplete(false);
				}
				return;
			}
			if (index == DRAG_INDEX) {
				bs_new_pro.setVisibility(View.GONE);
				bs_new_refere.setVisibility(View.GONE);
				// Without sub-types the whole tab row is hidden.
				if (typeList.size() == 0) {
					bs_new_htitle_layout.setVisibility(View.GONE);
				} else {
					bs_new_htitle_layout.setVisibility(View.VISIBLE);
					// The first three entries of `typeList` fill tabs 1 to 3; each tab stores its
					// id as a tag and opens the type list with that id and its text.
					bs_new_title1.setText(typeList.get(0).get("name"));
					bs_new_title1.setTag(typeList.get(0).get("id"));
					bs_new_title1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(BSNewActivity.this,
									IndexLifeByTypeActivity.class);
							intent.putExtra("typeid", bs_new_title1.getTag()
									.toString());
							intent.putExtra("typename", bs_new_title1.getText()
									.toString());
							startActivity(intent);
						}
					});

					bs_new_title2.setText(typeList.get(1).get("name"));
					bs_new_title2.setTag(typeList.get(1).get("id"));
					bs_new_title2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(BSNewActivity.this,
									IndexLifeByTypeActivity.class);
							intent.putExtra("typeid", bs_new_title2.getTag()
									.toString());
							intent.putExtra("typename", bs_new_title2.getText()
									.toString());
							startActivity(intent);
						}
					});

					bs_new_title3.setText(typeList.get(2).get("name"));
					bs_new_title3.setTag(typeList.get(2).get("id"));
					bs_new_title3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(BSNewActivity.this,
									IndexLifeByTypeActivity.class);
							intent.putExtra("typeid", bs_new_title3.getTag()
									.toString());
							intent.putExtra("typename", bs_new_title3.getText()
									.toString());
							startActivity(intent);
						}
					});

					// The fourth tab passes the whole `typeList`, the two appended entries
					// included, as a JSON array string.
					bs_new_title4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							JSONArray jsonArray = new JSONArray();
							try {
								for (int i = 0; i < typeList.size(); i++) {
									jsonArray.put(i, new JSONObject(typeList.get(i)));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Intent intent = new Intent(BSNewActivity.this,
									IndexLifeTypeBoardActivity.class);
							intent.putExtra("boardname", "更多");
							intent.putExtra("subtypes", jsonArray.toString());
							startActivity(intent);
						}
					});
				}
				// A refresh discards the old list by building a new adapter, which also becomes
				// the static reference.
				listAdapter = new IndexLifeAdapter(BSNewActivity.this,
						mapList, BSNewActivity.this, formhash);
				indexLifeAdapter = listAdapter;
				bs_new_listview.setAdapter(listAdapter);
				bs_new_listview.onRefreshComplete();
				// `nextpage` 0 tells the list that no further pages exist.
				if (nextpage == 0) {
					bs_new_listview.onLoadMoreComplete(true);
				} else {
					bs_new_listview.onLoadMoreComplete(false);
				}
			} else {
				// Load-more relies on an earlier refresh having created `listAdapter` and appends
				// this page to its list.
				listAdapter.mList.addAll(mapList);
				listAdapter.notifyDataSetChanged();
				if (nextpage == 0) {
					bs_new_listview.onLoadMoreComplete(true);
				} else {
					bs_new_listview.onLoadMoreComplete(false);
				}
			}

		}

	}
}
