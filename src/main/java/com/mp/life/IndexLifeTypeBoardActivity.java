/*
 * Shows the subtypes of one board as a list and opens a type screen for the tapped one. initAttr
 * reads the board name, an optional source tag and a JSON array of subtypes from the launching
 * intent. It turns each subtype into an id/name map and binds the maps to the list through a
 * SimpleAdapter. The source tag decides which activity an item tap starts, and each target
 * receives the subtype's id and display name.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mp.life.event.MainEventByTypeActivity;
import com.mp.maoguo.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 版块
 *
 */
public class IndexLifeTypeBoardActivity extends Activity {

	private ListView index_life_type_board_listview;
	private Button index_life_type_board_back;
	private TextView index_life_type_board_tilte;
	
	/**
	 * Filled from intent extras; from stays "" when the caller sets none, which selects the
	 * default target.
	 */
	private String boardname = "";
	private String list = "";
	private String from = "";
	
	/**
	 * The same list backs the adapter and the click handler, so a click position indexes it
	 * directly.
	 */
	private List<Map<String,String>> mapList = new ArrayList<Map<String,String>>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_type_board);
		// Enter animation; both back paths play the reverse pair when leaving.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}
	
	private void initAttr(){
		
		Intent intent = getIntent();
		boardname = intent.getStringExtra("boardname");
		if(intent.getStringExtra("from")!=null){
		   from = intent.getStringExtra("from");
		}
		// JSON array text whose items each carry an id and a name.
		list = intent.getStringExtra("subtypes");
		
		index_life_type_board_listview = (ListView)findViewById(R.id.index_life_type_board_listview);
		index_life_type_board_back = (Button)findViewById(R.id.index_life_type_board_back);
		index_life_type_board_tilte = (TextView)findViewById(R.id.index_life_type_board_tilte);
		
		index_life_type_board_tilte.setText(boardname);
		index_life_type_board_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		
		// On malformed JSON the error is only printed; items parsed before it are still shown.
		try {
			JSONArray jsonArray = new JSONArray(list);
			for(int i = 0;i<jsonArray.length();i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", jsonObject.get("id").toString());
				// Every VvV in a name becomes a slash, e.g. aVvVb is shown and passed on as a/b.
				String name = jsonObject.get("name").toString().replaceAll("VvV", "/");
				map.put("name", name);
				mapList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Binds the name and id values to the two text views of each row, in that order.
		SimpleAdapter adapter = new SimpleAdapter(IndexLifeTypeBoardActivity.this, mapList, R.layout.index_life_type_board_item, 
				new String[]{"name","id"}, 
				new int[]{R.id.index_life_type_board_item_text,R.id.index_life_type_board_item_id});
		index_life_type_board_listview.setAdapter(adapter);
		index_life_type_board_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// A from of "" opens the life type list, "hd" the event list and "near" the nearby
				// list; any other value makes the tap do nothing.
				if(from.equals("")){
					Intent intent = new Intent(IndexLifeTypeBoardActivity.this,IndexLifeByTypeActivity.class);
					intent.putExtra("typeid",mapList.get(position).get("id"));
					intent.putExtra("typename",mapList.get(position).get("name"));
					startActivity(intent);
				}else if(from.equals("hd")){
					Intent intent = new Intent(IndexLifeTypeBoardActivity.this,MainEventByTypeActivity.class);
					intent.putExtra("typeid",mapList.get(position).get("id"));
					intent.putExtra("typename",mapList.get(position).get("name"));
					startActivity(intent);
				}else if(from.equals("near")){
					Intent intent = new Intent(IndexLifeTypeBoardActivity.this,NearByTypeActivity.class);
					intent.putExtra("typeid",mapList.get(position).get("id"));
					intent.putExtra("typename",mapList.get(position).get("name"));
					startActivity(intent);
				}
			}
		});
		
	}
	
	/**
	 * Unlike the button handler, this calls super, which finishes the activity, and then sets the
	 * closing animation.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	/**
	 * Reports the page to the analytics agent; must stay paired with the call in onPause.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
