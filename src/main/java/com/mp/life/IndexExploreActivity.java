/*
 * Fetches the explore entries in a background GetExplore task and hands them to
 * IndexExploreAdapter for display. Each JSON entry becomes a map holding its name, id, first
 * character, icon URL and a distance text measured from the position stored in MyApplication. The
 * back button and the system back key both close the screen with the same reverse slide animation.
 * When the network check fails no request is made, so the list stays empty.
 */
package com.mp.life;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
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

public class IndexExploreActivity extends Activity {
	private ListView index_explore_listview;
	private Button index_explore_back;
	private MyApplication myApplication;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_explore);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		// myApplication is kept for the cityName read by the filter inside GetExplore.
		myApplication = (MyApplication)getApplication();
		initAttr();
	}
	
	private void initAttr() {
		index_explore_back = (Button)findViewById(R.id.index_explore_back);
		index_explore_listview = (ListView)findViewById(R.id.index_explore_listview);
		index_explore_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
		// The task fills mapList off the UI thread, and onPostExecute attaches the adapter only
		// after the loop ends.
		if(commonUtil.isNetworkAvailable()){
			new GetExplore().execute();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	class GetExplore extends AsyncTask<String, String ,String>{

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			String url = "http://lifemap.example/community.php?mod=search&op=openstatus&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", param);
			try {
				JSONObject data = json.getJSONObject("data");
				JSONArray list = data.getJSONArray("list");
				// Origin of every distance: LatLng takes latitude first, so MyApplication.mysmall
				// is used as latitude and mybig as longitude.
				LatLng latLng1 = new LatLng(MyApplication.mysmall,MyApplication.mybig);
				for(int i=0;i<list.length();i++){
					JSONObject l = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					// The "市" character is removed only from the displayed name; the cityName
					// filter below still tests the unmodified name from the JSON.
					map.put("name", l.get("name").toString().replace("市", ""));
					map.put("id", l.get("id"));
					map.put("firstchar", l.get("firstchar"));
					map.put("icon_v2", "http://lifemap.example/"+l.get("icon_v2"));
					String mapapimark = l.get("mapapimark").toString();
					// Empty, "0" or "null" marks fall back to "0,0", so the distance is measured
					// to latitude 0, longitude 0 rather than failing the parse.
					if(mapapimark==null||mapapimark.equals("")||mapapimark.equals("0")||mapapimark.equals("null")){
						mapapimark = "0,0";
					}
					// mapapimark holds "longitude,latitude"
					String [] xy = mapapimark.split(",");
					// The two fields are swapped into LatLng order: for "116.4,39.9", x becomes
					// 39.9 as latitude and y becomes 116.4 as longitude.
					double x = Double.parseDouble(xy[1]);
					double y = Double.parseDouble(xy[0]);
					LatLng latLng2 = new LatLng(x, y);
					// The metre distance is truncated to int, so the text has no dot and the split
					// below leaves the whole number in dis[0].
					String distance = new StringBuilder().append((int)AMapUtils.calculateLineDistance(latLng1,latLng2)).toString();
					String [] dis = distance.split("\\u002E");
					int intdis = Integer.parseInt(dis[0]);
					if(intdis>1000){
						// Kilometres keep their fraction: 2500 m gives 2.5km, and
						// exactly 1000 m still shows as 1000m.
						double kmdis = intdis/1000.0;
						map.put("distance", new StringBuilder().append(kmdis).append("km").toString());
					}else{
						map.put("distance", new StringBuilder().append(dis[0]).append("m").toString());
					}
					// Entries whose original name contains the current cityName are dropped after
					// being mapped; all others are added to the list.
					if(l.get("name").toString().indexOf(myApplication.cityName)==-1){
						mapList.add(map);
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread once doInBackground has returned, so the adapter receives the
		 * finished list.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			IndexExploreAdapter indexExploreAdapter = new IndexExploreAdapter(IndexExploreActivity.this,mapList);
			index_explore_listview.setAdapter(indexExploreAdapter);
		}
		
	}
	
}
