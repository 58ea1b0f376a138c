/*
 * Shows one user's replies, here called cards, both as a paged list and as markers on an AMap map,
 * with icons that switch between the two views. onCreate starts two background loads when the
 * network is up. GetMapList fetches all entries into mapList2, which feeds the markers, the info
 * windows and info-window clicks. GetInfoList fetches one page at a time into mapList for the list
 * adapter. The application's card-state flag is set true on create and false on both exit paths,
 * and MapView lifecycle calls are forwarded from the activity's own.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.mp.life.CommentDetailActivity;
import com.mp.life.IndexLifeDetailAdapter;
import com.mp.map.AMapUtil;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewNoRefresh;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own load-more listener, marker and info-window click listener, map-loaded
 * listener and info-window adapter; setUpMap registers the map roles.
 */
public class MyCardListActivity extends Activity implements DragListViewNoRefresh.OnRefreshLoadingMoreListener,AMap.OnMarkerClickListener,AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener, AMap.InfoWindowAdapter{

	private MyApplication myApplication;
	
	private TextView my_card_list_title;
	private ImageView myinfo_header_list_image,myinfo_header_card_image;
	private Button my_card_list_back;
	
	private DragListViewNoRefresh myinfo_listview_card;
	private MyCardListAdapter myCardListAdapter;
	
	/**
	 * Holds only the most recently fetched page; each GetInfoList run assigns a new list before
	 * its request, so a load-more page can be appended to the adapter without aliasing.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/**
	 * Every entry for the map; markers, render and onInfoWindowClick all look entries up here by
	 * matching "subject" against a marker title.
	 */
	private List<Map<String, Object>> mapList2 = new ArrayList<Map<String, Object>>();
	
	private IndexLifeDetailAdapter indexLifeDetailAdapter;
	/**
	 * "0" means the server has no further page; onPostExecute then tells the list view that
	 * load-more is finished.
	 */
	private String nextpage = "0";
	
	/**
	 * Passed to GetInfoList to choose between reloading page 1 (DRAG_INDEX) and fetching the next
	 * page (DRAG_MORE).
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	
	/**
	 * Changed inside doInBackground, so it is updated off the UI thread.
	 */
	private int page = 1;
	
	private String uid = "";
	private String username = "";
	private String formhash = "";
	private String count = "";
	
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	
	private MapView my_card_list_map;
    private AMap aMap;
    
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_list);
		
		my_card_list_map = (MapView) findViewById(R.id.my_card_list_map);
		// The MapView must receive onCreate with the saved state before init calls getMap.
		my_card_list_map.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);   
		
		myApplication = (MyApplication)getApplication();
		// Cleared again by the back button and by onBackPressed.
		myApplication.setMycardState(true);
		initAttr();
		init();
		
		// Without network neither task runs, so no adapter is ever set on the list.
		if (commonUtil.isNetworkAvailable()) {
			new GetMapList().execute();
			new GetInfoList(DRAG_INDEX).execute();
		}
	}
	
	private void initAttr(){
		// uid is concatenated into both request URLs.
		uid = this.getIntent().getStringExtra("uid");
		myinfo_listview_card = (DragListViewNoRefresh) findViewById(R.id.my_card_list_listview_card);
		myinfo_listview_card.setOnRefreshListener(this);
		
		my_card_list_back = (Button) findViewById(R.id.my_card_list_back);
		my_card_list_title = (TextView) findViewById(R.id.my_card_list_title);
		myinfo_header_list_image = (ImageView) findViewById(R.id.my_card_list_image);
		myinfo_header_card_image = (ImageView) findViewById(R.id.my_card_list_card_image);
		
		my_card_list_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				myApplication.setMycardState(false);
				MyCardListActivity.this.finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		// Tapping the list icon shows the map and hides the list; the card icon does the reverse,
		// and each swaps both icons' images to mark which view is active.
		myinfo_header_list_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				myinfo_listview_card.setVisibility(View.GONE);
				my_card_list_map.setVisibility(View.VISIBLE);
				myinfo_header_list_image.setImageResource(R.drawable.ditu_list1);
				myinfo_header_card_image.setImageResource(R.drawable.card_image);
			}
		});
		
		myinfo_header_card_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				myinfo_listview_card.setVisibility(View.VISIBLE);
				my_card_list_map.setVisibility(View.GONE);
				myinfo_header_list_image.setImageResource(R.drawable.ditu_list);
				myinfo_header_card_image.setImageResource(R.drawable.card_image1);
			}
		});
	}
	
	
	private void init() {
		// The null check makes the listeners register only once.
		if (aMap == null) {
			aMap = my_card_list_map.getMap();
			setUpMap();
		}
	}

	private void setUpMap() {
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		
		aMap.setInfoWindowAdapter(this);
	}

	/**
	 * Draws the user's own position first, from the static MyApplication coordinates with a
	 * hue-240 default marker, then one marker per mapList2 entry.
	 */
	private void addMarkersToMap() {
		
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(new LatLng(MyApplication.mysmall, MyApplication.mybig)).title("我的位置")
				.icon(BitmapDescriptorFactory.defaultMarker(240.0f)));
		
		for (int i = 0; i < mapList2.size(); i++) {
			String a = mapList2.get(i).get("mapapimark").toString();
			// Missing marks are replaced by "0,0" so the split below always yields two parts; such
			// entries land at latitude 0, longitude 0.
			if(a.equals("") || a == null || a.equals("null") || a.equals("0")){
				a = "0,0";
			}
			// "mapapimark" is "longitude,latitude"
			String[] b = a.split(",");
			// For "116.4,39.9", b[0] = 116.4 becomes big (longitude) and b[1] = 39.9 becomes small
			// (latitude), matching LatLng's latitude-first order.
			double small = Double.parseDouble(b[1]);
			double big = Double.parseDouble(b[0]);
			
			LatLng end = new LatLng(small,big);
			
			// The subject becomes the marker title, which is the only key later used to find this
			// entry again.
			String title = mapList2.get(i).get("subject").toString();
			String message = mapList2.get(i).get("address").toString();
			aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(end).title(title).snippet(message).icon(BitmapDescriptorFactory.fromResource(R.drawable.otherposition)));
		
		}
	}

    
	/**
	 * Returning false leaves the map's default marker-click behaviour in place.
	 */
	@Override
	public boolean onMarkerClick(Marker arg0) {
		return false;
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		myApplication.setMycardState(false);
		MyCardListActivity.this.finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetInfoList(DRAG_MORE).execute();
			
		}
	}

		/**
		 * Loads one page of entries into mapList in the background; onPostExecute either replaces
		 * the adapter's list or appends to it, depending on index.
		 */
		class GetInfoList extends AsyncTask<String, String, String> {
			private int index;
			public GetInfoList(int index){
				this.index = index;
			}
			protected String doInBackground(String... args) {
				
				// page is reset on a fresh load and advanced on each load-more; a failed
				// load-more steps it back so the same page is requested again.
				if(index == DRAG_INDEX){
					page = 1;
				}else{
					page ++;
				}
				// A fresh list here means a failed request leaves an empty page rather than the
				// previous one.
				mapList = new ArrayList<Map<String, Object>>();
				try {
					
					List<NameValuePair> namevalue = new ArrayList<NameValuePair>();
					
					// For example, the first load-more after a fresh load sends page=2.
					String url = "http://mapsite.example/home.php?mod=space&do=reply&view=me&from=space&androidflag=1&uid="+uid+"&page="+page;
					
					JSONObject json = jp.makeHttpRequest(url, "GET", namevalue);
					
					// A missing key throws JSONException and stops the loop; for a fresh load the
					// entries parsed so far are kept.
					JSONObject data = json.getJSONObject("data");
					
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					count = data.getString("count");
					
					JSONArray list = data.getJSONArray("list");
					
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						
						Map<String, Object> map = new HashMap<String, Object>();
						
						map.put("pid", c.get("pid"));
						map.put("fid", c.get("fid"));
						map.put("tid", c.get("tid"));
						map.put("author", c.get("author"));
						map.put("authorid", c.get("authorid"));
						
						// The avatar URL is built from the author id in the "middle" size.
						String ImageUrl = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
						map.put("imageurl", ImageUrl);
						map.put("dateline", c.get("dateline"));
						map.put("image", "http://mapsite.example/" + c.get("image"));
						map.put("message", c.get("message"));
						map.put("views", c.get("views"));
						map.put("likes", c.get("likes"));
						map.put("isliked", c.get("isliked"));
						map.put("mapapimark", c.get("mapapimark"));
						map.put("address", c.get("address"));
						map.put("subject", c.get("subject"));
						map.put("special", c.get("special"));
						
						// Empty comment list and zero count are placeholders for the adapter.
						map.put("commentlist", new ArrayList<Map<String, Object>>());
						
						map.put("commentcount", "0");
						//先把路径转换为数组 在如果有路径拿缩略图的值
						if (c.get("image") != null && !c.getString("image").equals("0")) {
							List<Map<String, Object>> pathList = new ArrayList<Map<String, Object>>();
							Map<String, Object> aa = new HashMap<String, Object>();
							aa.put("path_thumb", "http://mapsite.example/" + c.get("image"));
							pathList.add(aa);
							
							map.put("strArray_thumb", "http://mapsite.example/" + c.get("image"));
							
							map.put("list", pathList);
						} else {
							map.put("strArray_thumb", "");
							map.put("list", new ArrayList<Map<String, Object>>());
						}
						mapList.add(map);
					}
					
					 
				} catch (JSONException e) {
					e.printStackTrace();
					if (index == DRAG_MORE) {
						page --;
						mapList.clear();
					}
				}
				return null;
			}
			
			/**
			 * Runs on the UI thread after doInBackground.
			 */
			protected void onPostExecute(String file_url) {	
				if(index == DRAG_INDEX){
			    	// A fresh load also redraws markers from mapList2; if GetMapList has not
			    	// finished yet, only the own-position marker may appear until its own
			    	// onPostExecute redraws.
			    	aMap.clear();
			    	addMarkersToMap();
			    	
			    	// Shows the server's total count followed by the cards label.
			    	my_card_list_title.setText(count + "张卡片");
					if (myCardListAdapter != null) {
						// The adapter now shares the mapList object; a later load-more appends
						// into it.
						myCardListAdapter.mList = mapList;
						myCardListAdapter.notifyDataSetChanged();
					} else {
						// Created once, with the formhash from the first page and a new
						// RelativeLayout and EditText that are never added to this screen.
						myCardListAdapter = new MyCardListAdapter(MyCardListActivity.this, mapList,MyCardListActivity.this,formhash,new RelativeLayout(MyCardListActivity.this),new EditText(MyCardListActivity.this));
						myinfo_listview_card.setAdapter(myCardListAdapter);
					}
					myinfo_listview_card.onRefreshComplete();
					// nextpage "0" passes true, so the list view treats the data as exhausted.
					if (nextpage.equals("0")) {
						myinfo_listview_card.onLoadMoreComplete(true);
					} else {
						myinfo_listview_card.onLoadMoreComplete(false);
					}
				}else {
					// Load-more appends the new page to whatever list the adapter currently holds.
					myCardListAdapter.mList.addAll(mapList);
					myCardListAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						myinfo_listview_card.onLoadMoreComplete(true);
					} else {
						myinfo_listview_card.onLoadMoreComplete(false);
					}
				}
			}
			
			
		}
		
		/**
		 * Fetches the user's whole set in one request without a page parameter, reading
		 * data.postlist.list, then redraws all markers.
		 */
		class GetMapList extends AsyncTask<String, String, String> {
				
					protected String doInBackground(String... args) {
						
						// Reassigned before the request, so on failure the map shows only the
						// own-position marker.
						mapList2 = new ArrayList<Map<String, Object>>();
						
						try {
							
							List<NameValuePair> namevalue = new ArrayList<NameValuePair>();
							
							String url = "http://mapsite.example/home.php?mod=space&do=replymap&view=me&from=space&androidflag=1&uid="+uid;
							
							JSONObject json = jp.makeHttpRequest(url, "GET", namevalue);
							
							JSONObject data = json.getJSONObject("data");
							
							JSONObject postlist = data.getJSONObject("postlist");
							
							JSONArray list = postlist.getJSONArray("list");
							
							for (int i = 0; i < list.length(); i++) {
								JSONObject c = list.getJSONObject(i);
								
								Map<String, Object> map = new HashMap<String, Object>();
								
								map.put("pid", c.get("pid"));
								map.put("fid", c.get("fid"));
								map.put("tid", c.get("tid"));
								map.put("author", c.get("author"));
								map.put("authorid", c.get("authorid"));
								
								String ImageUrl = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
								map.put("imageurl", ImageUrl);
								
								map.put("dateline", c.get("dateline"));
								map.put("image", "http://mapsite.example/" + c.get("image"));
								map.put("message", c.get("message"));
								map.put("views", c.get("views"));
								map.put("likes", c.get("likes"));
								map.put("isliked", c.get("isliked"));
								map.put("mapapimark", c.get("mapapimark"));
								map.put("address", c.get("address"));
								map.put("subject", c.get("subject"));
								map.put("special", c.get("special"));
								
								map.put("commentlist", new ArrayList<Map<String, Object>>());
								
								map.put("commentcount", "0");
								//先把路径转换为数组 在如果有路径拿缩略图的值
								if (c.get("image") != null && !c.getString("image").equals("0")) {
									List<Map<String, Object>> pathList = new ArrayList<Map<String, Object>>();
									Map<String, Object> aa = new HashMap<String, Object>();
									aa.put("path_thumb", "http://mapsite.example/" + c.get("image"));
									pathList.add(aa);
									
									map.put("strArray_thumb", "http://mapsite.example/" + c.get("image"));
									
									map.put("list", pathList);
								} else {
									map.put("strArray_thumb", "");
									map.put("list", new ArrayList<Map<String, Object>>());
								}
								mapList2.add(map);
							}
							
							 
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return null;
					}
					
					protected void onPostExecute(String file_url) {	
						
				    	// Clearing first keeps markers from being duplicated when GetInfoList has
				    	// already drawn them.
				    	aMap.clear();
				    	addMarkersToMap();
						
					}
					
					
				}
		
		
	/**
	 * The MapView needs each activity lifecycle event forwarded to keep its rendering in step.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		my_card_list_map.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		my_card_list_map.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		my_card_list_map.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		my_card_list_map.onDestroy();
	}

	@Override
	public View getInfoContents(Marker marker) {
		View infoContent = getLayoutInflater().inflate(
				R.layout.custom_info_contents, null);
		render(marker, infoContent);
		return infoContent;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = getLayoutInflater().inflate(
				R.layout.custom_info_window, null);

		render(marker, infoWindow);

		return infoWindow;
	}

	/**
	 * Finds the entry whose subject equals the marker title and shows its picture in the badge, or
	 * hides the badge when the entry has none; with duplicate subjects the last match wins.
	 */
	public void render(Marker marker, View view) {
		ImageView imageView = (ImageView) view.findViewById(R.id.badge);
		String title = marker.getTitle();
		for (int i = 0; i < mapList2.size(); i++) {
			String t = mapList2.get(i).get("subject").toString();
			
			if(t.equals(title)){
				imageView.setImageResource(R.drawable.empty_photo);
				// The stored image is the site prefix plus the raw value, so a raw "0" appears as
				// the prefix followed by "0".
				if (!mapList2.get(i).get("image").toString().equals("http://mapsite.example/0") ) {
					imageView.setVisibility(View.VISIBLE);
					imageLoader.displayImage(mapList2.get(i).get("image").toString(), imageView);
					
				} else {
					imageView.setVisibility(View.GONE);
				}
			}
		}
			
		TextView titleUi = ((TextView) view.findViewById(R.id.title));
		titleUi.setText(title );
		
		String snippet = marker.getSnippet();
		
		TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
		snippetUi.setText(snippet);
		
		// The own-position marker has neither snippet nor picture, so both are hidden.
		if(title.equals("我的位置")){
			snippetUi.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onMapLoaded() {
		// Waits for the map to finish loading, then zooms to level 15 centred on the user's stored
		// position.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(new LatLonPoint(MyApplication.mysmall, MyApplication.mybig)), 15));
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		String clickTid = "";
		String clickPid = "";
		String clickPosition = "";
		String makerTitle = marker.getTitle();
		
		if(!makerTitle.equals("我的位置")){
			
			for(int i=0;i<mapList2.size();i++){
				if(makerTitle.equals(mapList2.get(i).get("subject").toString())){
					clickTid = mapList2.get(i).get("tid").toString();
					clickPid = mapList2.get(i).get("pid").toString();
					// Sends the index plus two as text, so the entry at index 2 sends "4".
					clickPosition = (i + 2) + "";
				}
			}
			Intent intent = new Intent(MyCardListActivity.this, CommentDetailActivity.class);
			intent.putExtra("tid", clickTid);
			intent.putExtra("pid", clickPid);
			intent.putExtra("position", clickPosition);
			startActivity(intent);
		}
	}
	
}
