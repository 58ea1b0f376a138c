/*
 * Shows the message centre: two entries that open the notice and private-message screens, and the
 * list of tags the user follows. onResume decides from the uid saved in the "userinfo" preferences
 * whether the logged-out or logged-in layout is shown. When the user is logged in and online, it
 * starts GetTags, which fetches the tags and a form hash in the background and then builds a new
 * list adapter from both. Because this happens on every resume, returning from the login screen or
 * from any other screen refreshes the list.
 */
package com.mp.xiaoxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.MyMessageActivity;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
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
 * 消息中心：通知（MyNoticeActivity）、私信（MyMessageActivity）和我关注的标签。
 * 未登录时提示登录。
 */
public class IndexXiaoXiActivity extends Activity {
	private Button xx_back;
	private LinearLayout xiaoxi_no_login_layout, xiaoxi_login_layout;
	private TextView xiaoxi_login, xiaoxi_listview_nodata;
	private View set_my_notice, set_my_message;
	private ListView xiaoxi_listview;
	private XiaoXiTagAdapter xiaoXiTagAdapter;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * Replaced whole by each GetTags result, never appended to.
	 */
	private List<Map<String, Object>> tagList = new ArrayList<Map<String, Object>>();
	/**
	 * The last form hash the server returned; GetTags writes it and passes it to each new adapter.
	 */
	private String formhash = "";
	private String uid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_xiaoxi);
		// Only finds views and wires clicks here; everything that depends on login is filled in
		// onResume, which runs after onCreate.
		initAttr();
	}

	private void initAttr() {
		xx_back = (Button) findViewById(R.id.xx_back);
		xiaoxi_no_login_layout = (LinearLayout) findViewById(R.id.xiaoxi_no_login_layout);
		xiaoxi_login_layout = (LinearLayout) findViewById(R.id.xiaoxi_login_layout);
		xiaoxi_login = (TextView) findViewById(R.id.xiaoxi_login);
		set_my_notice = findViewById(R.id.set_my_notice);
		set_my_message = findViewById(R.id.set_my_message);
		xiaoxi_listview = (ListView) findViewById(R.id.xiaoxi_listview);
		xiaoxi_listview_nodata = (TextView) findViewById(R.id.xiaoxi_listview_nodata);

		xx_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		xiaoxi_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returning from login triggers onResume, which reads the uid again and switches
				// the layouts.
				startActivity(new Intent(IndexXiaoXiActivity.this, LoginActivity.class));
			}
		});
		set_my_notice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IndexXiaoXiActivity.this, MyNoticeActivity.class));
			}
		});
		set_my_message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IndexXiaoXiActivity.this, MyMessageActivity.class));
			}
		});
	}

	/**
	 * 每次回到本页按登录状态切换界面，登录后重新取关注的标签（登录页返回、取消关注后都会更新）。
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Mode 0 is MODE_PRIVATE; a missing or empty uid counts as logged out.
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		uid = sp.getString("uid", "");
		if (uid.equals("")) {
			xiaoxi_no_login_layout.setVisibility(View.VISIBLE);
			xiaoxi_login_layout.setVisibility(View.GONE);
		} else {
			xiaoxi_no_login_layout.setVisibility(View.GONE);
			xiaoxi_login_layout.setVisibility(View.VISIBLE);
			// Offline, the list keeps whatever the last completed fetch put there.
			if (commonUtil.isNetworkAvailable()) {
				// An AsyncTask can run only once, so each resume creates a new one; if tasks
				// overlap, the last one to finish sets the adapter.
				new GetTags().execute();
			}
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 我关注的标签
	class GetTags extends AsyncTask<String, String, String> {
		private List<Map<String, Object>> tags;
		@Override
		protected String doInBackground(String... args) {
			// Built fresh on each run, so a result never mixes with the previous fetch.
			tags = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://app.example/misc.php?mod=tag&op=mytag&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try {
				JSONObject data = json.getJSONObject("data");
				// Written on the background thread and read in onPostExecute, which runs after
				// this method returns.
				formhash = data.getString("formhash");
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tagid", c.get("tagid"));
					map.put("tagname", c.get("tagname"));
					// Values are stored as the JSON object returns them, without conversion to a
					// fixed type.
					map.put("isfollowed", c.get("isfollowed"));
					tags.add(map);
				}
			} catch (JSONException e) {
				// A malformed reply stops the loop; tags parsed before the error are kept, and
				// formhash keeps whatever value it already had.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			tagList = tags;
			// An empty result, including one from a failed parse, shows the no-data text instead
			// of the list.
			if (tagList.size() > 0) {
				xiaoxi_listview_nodata.setVisibility(View.GONE);
				xiaoxi_listview.setVisibility(View.VISIBLE);
			} else {
				xiaoxi_listview_nodata.setVisibility(View.VISIBLE);
				xiaoxi_listview.setVisibility(View.GONE);
			}
			// formhash 随每次请求更新，适配器每次重建
			xiaoXiTagAdapter = new XiaoXiTagAdapter(IndexXiaoXiActivity.this, tagList, formhash);
			// A new adapter is needed each time because the form hash is passed in at
			// construction.
			xiaoxi_listview.setAdapter(xiaoXiTagAdapter);
		}
	}
}
