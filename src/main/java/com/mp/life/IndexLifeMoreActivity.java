/*
 * Shows a detail screen: an HTML title from the "goodshopmessage" extra in a list header, followed
 * by one row per object in the JSON array passed as "goodshopimglistapp". Each object's "thumb" is
 * prefixed with a fixed base URL and paired with its "description". The same URLs go into a
 * parallel array, so IndexLifeMoreAdapter can open an image browser over all of them. Resume and
 * pause are reported to MobclickAgent.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexLifeMoreActivity extends Activity {
	private Button index_life_more_back;
	private ListView index_life_more_listview;
	private String titleMessage = "";
	private JSONArray ja;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private String[] ImageUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_more);
		initAttr();
	}

	private void initAttr() {
		Intent intent = this.getIntent();
		titleMessage = intent.getStringExtra("goodshopmessage");
		try {
			ja = new JSONArray(intent.getStringExtra("goodshopimglistapp"));
			// Entry i of ImageUrls and entry i of mapList hold the same URL. The adapter matches
			// on that URL to find the tapped image's index.
			ImageUrls = new String[ja.length()];
			for (int i = 0; i < ja.length(); i++) {
				JSONObject c = ja.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("imageUrl", "http://images.example/" + c.getString("thumb"));
				map.put("text", c.getString("description"));
				mapList.add(map);
				ImageUrls[i] = "http://images.example/" + c.getString("thumb");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		index_life_more_back = (Button) findViewById(R.id.index_life_more_back);
		index_life_more_listview = (ListView) findViewById(R.id.index_life_more_listview);
		View header = LayoutInflater.from(this).inflate(
				R.layout.index_life_more_header, null);
		TextView index_life_more_header_text = (TextView) header
				.findViewById(R.id.index_life_more_header_text);
		index_life_more_header_text
				.setText(Html.fromHtml(titleMessage));
		// The header is added before setAdapter, an order that older Android ListView versions
		// require.
		index_life_more_listview.addHeaderView(header);
		IndexLifeMoreAdapter adapter = new IndexLifeMoreAdapter(this, this,
				mapList, ImageUrls);
		index_life_more_listview.setAdapter(adapter);

		index_life_more_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
