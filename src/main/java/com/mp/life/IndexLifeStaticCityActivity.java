/*
 * Lets the user pick one of the opened cities and saves the pick. onCreate loads the layout and
 * calls initAttr, which binds the views and starts GetCity only when the network is available.
 * GetCity's background step fills mapList and coming from the server's JSON, and onPostExecute
 * then shows one of three layouts based on how many cities came back. Choosing a city writes its
 * id and name into MyApplication and into the "getCity" preferences, then closes the screen.
 * mapList and coming are written off the UI thread and read only in onPostExecute, after
 * doInBackground has returned.
 */
package com.mp.life;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择已开通的城市
 *
 */
public class IndexLifeStaticCityActivity extends Activity {

	private ImageView static_city_back;//返回按钮
	
	private TextView static_city_coming;//即将开通城市的提示文字
	
	private CircularImage static_city_image;//动态城市只有一个时候
	
	/**
	 * Only one of these three containers is made visible, chosen in onPostExecute by the city
	 * count: one, two, or any other count, which uses the grid.
	 */
	private LinearLayout city_one_layout;
	private LinearLayout city_two_layout;
	private GridView city_three_layout;
	
	private TextView static_city_text;//动态城市只有一个时候上边的文字
	
	private CircularImage static_city_two_image_one;//动态城市有两个时候的第一个
	private CircularImage static_city_two_image_two;//动态城市有两个时候的第二个
	
	private ImageView static_city_two_select_one;//动态城市有两个时候的第一个状态
	private ImageView static_city_two_select_two;//动态城市有两个时候的第二个状态
	
	private TextView static_city_two_text_one;//动态城市有两个时候的第一个文字
	private TextView static_city_two_text_two;//动态城市有两个时候的第二个文字
	
	private LinearLayout static_city_other_text_layout;//提示文字的外层隐藏layout
	
	private JSONParser jp = new JSONParser(IndexLifeStaticCityActivity.this);
	private CommonUtil commonUtil = new CommonUtil(IndexLifeStaticCityActivity.this);
	
	/**
	 * Filled by GetCity.doInBackground with one map per city holding "image" (full icon address),
	 * "text" (name with 市 removed) and "id"; the two-city click handlers read it at index 0 and 1.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String,Object>>();
	
	/**
	 * Prompt for cities still to open, taken from data.coming; stays empty when the request yields
	 * nothing.
	 */
	private String coming = "";
	
	private MyApplication myApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_static_city);
		// Enter animation; the back button and onBackPressed play the reverse pair when leaving.
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		myApplication = (MyApplication)getApplication();
		initAttr();
	}

	private void initAttr(){//初始化
		static_city_back = (ImageView)findViewById(R.id.static_city_back);
		static_city_coming = (TextView)findViewById(R.id.static_city_coming);
		
		static_city_image = (CircularImage)findViewById(R.id.static_city_image);
		
		city_one_layout = (LinearLayout)findViewById(R.id.city_one_layout);
		city_two_layout = (LinearLayout)findViewById(R.id.city_two_layout);
		city_three_layout = (GridView)findViewById(R.id.city_three_layout);
		
		static_city_text = (TextView)findViewById(R.id.static_city_text);
		
		static_city_two_image_one = (CircularImage)findViewById(R.id.static_city_two_image_one);
		static_city_two_image_two = (CircularImage)findViewById(R.id.static_city_two_image_two);
		
		static_city_two_select_one = (ImageView)findViewById(R.id.static_city_two_select_one);
		static_city_two_select_two = (ImageView)findViewById(R.id.static_city_two_select_two);
		
		static_city_two_text_one = (TextView)findViewById(R.id.static_city_two_text_one);
		static_city_two_text_two = (TextView)findViewById(R.id.static_city_two_text_two);
		
		static_city_other_text_layout = (LinearLayout)findViewById(R.id.static_city_other_text_layout);
		
		static_city_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		
		// Without a network the task never runs, so mapList stays empty and none of the city
		// layouts is switched on.
		if(commonUtil.isNetworkAvailable()){
			new GetCity().execute();
		}
	}

	/**
	 * Does not call super: finish() closes the screen itself so the closing animation can be set
	 * right after it.
	 */
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
	}
	
	/**
	 * Reports the page to the analytics agent; onResume and onPause must stay paired for session
	 * timing.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Runs the fetch off the UI thread; the String parameters and result are unused, and
	 * doInBackground always returns null.
	 */
	class GetCity extends AsyncTask<String, String, String>{

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://community.example/community.php?mod=search&op=openstatus&androidflag=1";
			// GET with an empty parameter list, since the query string already carries every
			// argument.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			// On a JSONException the error is only printed; cities parsed before the bad entry
			// stay in mapList and onPostExecute still runs with them.
			try {
				JSONObject json_c = json.getJSONObject("data");
				coming = json_c.getString("coming");
				JSONArray jsonArray = json_c.getJSONArray("list");
				
				for(int i = 0;i<jsonArray.length();i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					// The relative icon path is joined onto the server root to form an address the
					// image loader can fetch.
					map.put("image","http://community.example/"+jsonObject.getString("icon_v2"));
					// Every 市 is removed, e.g. 北京市 becomes 北京, and this shortened name is what
					// gets saved as the city name.
					String cityName = jsonObject.getString("name").replaceAll("市", "");
					map.put("text",cityName);
					
					map.put("id", jsonObject.getString("id"));
					mapList.add(map);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// The prompt area is shown whenever the task finishes, even if coming is empty.
			static_city_other_text_layout.setVisibility(View.VISIBLE);
			static_city_coming.setText(coming);
			
			// One editor is shared by all click handlers; each handler writes both keys and
			// commits before finishing, so the saved id and name always change together.
			final SharedPreferences sp = getSharedPreferences("getCity", 0);
			final SharedPreferences.Editor edit = sp.edit();
			
			// The count picks the layout: 1 shows a single image, 2 shows a side-by-side pair, and
			// 0 or 3 and more show the grid (with 0 the grid is empty).
			if(mapList.size()==1){
				city_one_layout.setVisibility(View.VISIBLE);
				city_two_layout.setVisibility(View.GONE);
				city_three_layout.setVisibility(View.GONE);
				
				ImageLoader.getInstance().displayImage((String)mapList.get(0).get("image"), static_city_image);
				static_city_text.setText((String)mapList.get(0).get("text"));
				
				static_city_image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						myApplication.setCityid((String)mapList.get(0).get("id"));//更新全局 id 和 name
						myApplication.setCityName((String)mapList.get(0).get("text"));
						edit.putString("cityid", myApplication.getCityid());//更新 sharepreference
						edit.putString("cityName", myApplication.getCityName());
						edit.commit();
						
						// Closes without the custom closing animation that the back paths play.
						finish();
					}
				});
			}else if(mapList.size()==2){
				city_one_layout.setVisibility(View.GONE);
				city_two_layout.setVisibility(View.VISIBLE);
				city_three_layout.setVisibility(View.GONE);
				
				ImageLoader.getInstance().displayImage((String)mapList.get(0).get("image"), static_city_two_image_one);
				ImageLoader.getInstance().displayImage((String)mapList.get(1).get("image"), static_city_two_image_two);
				
				static_city_two_text_one.setText((String)mapList.get(0).get("text"));
				static_city_two_text_two.setText((String)mapList.get(1).get("text"));
				
				// Marks the current city: if the stored id equals the first city's id the first
				// marker is set, and in every other case the second one is.
				if(myApplication.getCityid().equals((String)mapList.get(0).get("id"))){
					static_city_two_select_one.setImageResource(R.drawable.list_edit1);
				}else{
					static_city_two_select_two.setImageResource(R.drawable.list_edit1);
				}
				
				static_city_two_image_one.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						myApplication.setCityid((String)mapList.get(0).get("id"));//更新全局 id 和 name
						myApplication.setCityName((String)mapList.get(0).get("text"));
						// The markers are swapped before finishing so the pair reflects the new
						// choice.
						static_city_two_select_one.setImageResource(R.drawable.list_edit1);
						static_city_two_select_two.setImageResource(R.drawable.list_edit);
						
						edit.putString("cityid", myApplication.getCityid());
						edit.putString("cityName", myApplication.getCityName());
						edit.commit();
						
						finish();
					}
				});
				static_city_two_image_two.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						myApplication.setCityid((String)mapList.get(1).get("id"));//更新全局 id 和 name
						myApplication.setCityName((String)mapList.get(1).get("text"));
						static_city_two_select_one.setImageResource(R.drawable.list_edit);
						static_city_two_select_two.setImageResource(R.drawable.list_edit1);
						
						edit.putString("cityid", myApplication.getCityid());
						edit.putString("cityName", myApplication.getCityName());
						edit.commit();
						
						finish();
					}
				});
			}else{
				city_one_layout.setVisibility(View.GONE);
				city_two_layout.setVisibility(View.GONE);
				city_three_layout.setVisibility(View.VISIBLE);
				
				// The grid receives the same mapList, so its items follow the server's order.
				CityGridAdapter cityGridAdapter = new CityGridAdapter(mapList, IndexLifeStaticCityActivity.this, IndexLifeStaticCityActivity.this);
				city_three_layout.setAdapter(cityGridAdapter);
			}
		}
	}
}
