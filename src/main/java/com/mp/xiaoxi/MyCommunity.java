/*
 * Shows nearby communities for the application's current city and lets the user filter them and
 * pick one. onCreate wires the views, then GetCommunityList fetches the list in the background,
 * stores it in mapList with formhash and installs a MyCommunityAdapter. Each edit in the search
 * box calls GetSearchList, which builds a new adapter over the matching part of mapList. onResume
 * reloads when the application's city name differs from titleCity. Picking an entry is handled by
 * the adapter, which receives formhash for its submit request.
 */
package com.mp.xiaoxi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.LifeQnCityListActivity;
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

//我的小区
public class MyCommunity extends Activity {

	private Button my_community_back;
	private TextView my_community_city_name;
	private EditText my_community_search_edit;
	private ImageView my_community_search_cancel;
	private ListView my_community_listview;
	private LinearLayout my_community_city_layout;
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	private MyApplication myApplication;
	/**
	 * Full list from the last completed load. It is replaced as a whole in onPostExecute rather
	 * than changed in place, and GetSearchList filters from it.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> searchList = new ArrayList<Map<String, Object>>();
	/**
	 * Token from the last load's data object, passed to every adapter built here. It stays empty
	 * until a load gets that far.
	 */
	private String formhash = "";
	/**
	 * City name last shown in the header. onResume compares it with the application's city to
	 * decide whether to reload.
	 */
	private String titleCity = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_community);
		overridePendingTransition(R.anim.bottom_to_center,R.anim.alpha_have_have);
		myApplication = (MyApplication) getApplication();
		initAttr();
		// Without network no request starts, and the list stays empty until a later onResume sees
		// a city change.
		if(commonUtil.isNetworkAvailable()){
			new GetCommunityList().execute();
		}
	}

	private void initAttr() {
		my_community_back = (Button)findViewById(R.id.my_community_back);
		my_community_city_name = (TextView)findViewById(R.id.my_community_city_name);
		my_community_search_edit = (EditText)findViewById(R.id.my_community_search_edit);
		my_community_search_cancel = (ImageView)findViewById(R.id.my_community_search_cancel);
		my_community_listview = (ListView)findViewById(R.id.my_community_listview);
		my_community_city_layout = (LinearLayout)findViewById(R.id.my_community_city_layout);
		my_community_city_name.setText(myApplication.getCityName());
		// Taken from the view just set, so the first onResume finds no change and does not start a
		// second load.
		titleCity = my_community_city_name.getText().toString();
		my_community_search_edit.setOnEditorActionListener(new EditGoSearch());
		my_community_search_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				my_community_search_edit.setCursorVisible(true);
			}
		});
		my_community_search_edit.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon is shown only while the trimmed text is non-empty, so text of
				// only spaces counts as empty.
				if(my_community_search_edit.getText().toString().trim().equals("")){
					if(my_community_search_cancel.getVisibility()==View.VISIBLE){
						my_community_search_cancel.setVisibility(View.GONE);
					}
				}else{
					if(my_community_search_cancel.getVisibility()==View.GONE){
						my_community_search_cancel.setVisibility(View.VISIBLE);
					}
				}
				// Filtering runs on every edit. This includes the setText("") from the clear icon,
				// which brings back the full list.
				GetSearchList(my_community_search_edit.getText().toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,	int count) {}
		});
		my_community_search_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				my_community_search_edit.setText("");
			}
		});
		my_community_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_bottom);
			}
		});
		my_community_city_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyCommunity.this,LifeQnCityListActivity.class));
			}
		});
	}
	
	class EditGoSearch implements TextView.OnEditorActionListener{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the search action is checked, and a non-empty query does nothing here because
			// afterTextChanged already filters. Returning true marks every editor action as
			// handled.
			if(actionId==EditorInfo.IME_ACTION_SEARCH){
				if(my_community_search_edit.getText().toString().trim().equals("")){
					Toast.makeText(MyCommunity.this, "请输入内容进行搜索", Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
	}

	class GetCommunityList extends AsyncTask<String, String, String>{
		/**
		 * Filled on the background thread and handed to mapList only in onPostExecute, on the UI
		 * thread.
		 */
		private List<Map<String, Object>> loadedList;
		private boolean loadFailed = false;
		@Override
		protected String doInBackground(String... arg0) {
			loadedList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Query built from the application's city id and the static coordinate fields on
			// MyApplication.
			String url = "http://app.example/forum.php?mod=mycommunity&order=near&cityid="+myApplication.getCityid()+"&longitude="+MyApplication.mybig+"&latitude="+MyApplication.mysmall+"&androidflag=1";
			JSONObject object = jp.makeHttpRequest(url, "GET", params);
			try {
				// Expected shape: data.formhash plus data.list, an array of items that each have
				// tid, subject, mapapimark and distance.
				JSONObject data = object.getJSONObject("data");
				formhash = data.getString("formhash");
				JSONArray list = data.getJSONArray("list");
				for(int i=0;i<list.length();i++){
					JSONObject item = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", item.get("tid"));
					map.put("subject", item.get("subject"));
					map.put("mapapimark", item.get("mapapimark"));
					String distanceStr = item.getString("distance");
					// Keeps at most two digits after the point. "1.23456" has the point at index
					// 1, so substring(0, min(4, 7)) gives "1.23". "1.5" gives min(4, 3) and stays
					// "1.5". "12" has no point and stays whole.
					if(distanceStr!=null&&distanceStr.indexOf(".")!=-1){
						distanceStr = distanceStr.substring(0,Math.min(distanceStr.indexOf(".")+3,distanceStr.length()));
					}
					// The unit is added as text, so a row reads "1.23 km".
					map.put("distance", distanceStr+" km");
					loadedList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// On a parse error, items parsed before it stay in loadedList and are still shown
				// together with the failure toast.
				loadFailed = true;
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mapList = loadedList;
			if(loadFailed){
				Toast.makeText(MyCommunity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
			}
			MyCommunityAdapter myCommunityAdapter = new MyCommunityAdapter(MyCommunity.this, mapList, formhash);
			my_community_listview.setAdapter(myCommunityAdapter);
		}
	}

	/**
	 * Matches the untrimmed query as a case-sensitive substring of each subject and keeps mapList
	 * order. For example, "Park" keeps "Green Park" but not "green park". A blank query shows the
	 * whole list, reusing the mapList object itself.
	 */
	private void GetSearchList(String communityname) {
		searchList = new ArrayList<Map<String,Object>>();
		if(communityname.trim().equals("")){
			searchList=mapList;
		}else{
			for(int i=0;i<mapList.size();i++){
				if(mapList.get(i).get("subject").toString().contains(communityname)){
					searchList.add(mapList.get(i));
				}
			}
		}
		MyCommunityAdapter myCommunityAdapter = new MyCommunityAdapter(MyCommunity.this, searchList, formhash);
		my_community_listview.setAdapter(myCommunityAdapter);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same exit animation as the back button.
        overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_bottom);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, but a load starts only when the application's city
		// name no longer matches the header.
		if(!titleCity.equals(myApplication.getCityName())){
			my_community_city_name.setText(myApplication.getCityName());
			if(commonUtil.isNetworkAvailable()){
				new GetCommunityList().execute();
			}
			titleCity = myApplication.getCityName();	//跑完一次后更新titleCity
		}
	}

}
