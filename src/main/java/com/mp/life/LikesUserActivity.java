/*
 * Shows a grid of the users who liked a thread, built from the JSON array passed in the
 * "threadlikers" intent extra. Each entry becomes a map of uid, username and an avatar URL from
 * CommonUtil.getImageUrl(uid, "middle"), which UsersAdapter binds to recycled cells. Tapping a
 * cell opens the own-profile settings screen when the uid equals the one saved in the "userinfo"
 * preferences, and otherwise the other-user screen with uid and username extras. Every way out
 * uses the exit animation that matches the entry animation, and the Umeng agent is told about each
 * resume and pause.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.maoguo.SettingVersionTwoActivity;
import com.mp.maoguo.SettingVersionTwoOtherActivity;
import com.mp.utils.CommonUtil;
import com.mp.utils.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesUserActivity extends Activity{
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private GridView likes_user_gridview;
	private Button likes_user_back;
	/**
	 * The helper is built during field initialisation but is only used in initAttr, after onCreate
	 * has run.
	 */
	private CommonUtil commonUtil = new CommonUtil(LikesUserActivity.this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.likes_user);
		// This entry animation is paired with the reverse transition in both the back button and
		// onBackPressed.
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		initAttr();
	}
	
	private void initAttr() {
		likes_user_back = (Button)findViewById(R.id.likes_user_back);
		likes_user_gridview = (GridView)findViewById(R.id.likes_user_gridview);
		likes_user_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		
		Intent intent = getIntent();
		try {
			// An entry without uid or username throws JSONException and ends the loop; the entries
			// parsed before it stay in mapList and are still shown.
			JSONArray jsonArray = new JSONArray(intent.getStringExtra("threadlikers"));
			Map<String, Object> map = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String uid = jsonObject.get("uid").toString();
				String name = jsonObject.get("username").toString();
				map = new HashMap<String, Object>();
				map.put("uid", uid);
				map.put("username", name);
				map.put("userimage", commonUtil.getImageUrl(uid, "middle"));
				mapList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The adapter is attached even when parsing produced nothing, so the grid is simply empty.
		UsersAdapter usersAdapter = new UsersAdapter(mapList);
		likes_user_gridview.setAdapter(usersAdapter);
	}
	
	class UsersAdapter extends BaseAdapter{
		private List<Map<String, Object>> mList = null;
		private LayoutInflater mInflater = LayoutInflater.from(LikesUserActivity.this);
		
		/**
		 * A non-empty list is shared by reference; null or empty input gets a fresh empty list so
		 * getCount returns 0 instead of failing.
		 */
		public UsersAdapter(List<Map<String, Object>> pList){
			if(pList != null && pList.size() > 0){
				mList = pList;
			} else {
				mList = new ArrayList<Map<String,Object>>();
			}
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder = null;
			if(convertView == null){
				vHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.likes_user_item, null);
				vHolder.likess_user_item_image = (ImageView)convertView.findViewById(R.id.likess_user_item_image);
				vHolder.likess_user_item_text = (TextView)convertView.findViewById(R.id.likess_user_item_text);
				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder)convertView.getTag();
			}
			// The placeholder is set before the asynchronous load so a recycled cell does not keep
			// showing the previous user's avatar while the new one loads.
			vHolder.likess_user_item_image.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(LikesUserActivity.this).addTask(mList.get(position).get("userimage").toString(), vHolder.likess_user_item_image);
			vHolder.likess_user_item_text.setText(mList.get(position).get("username").toString());
			// The listener is set again on every bind, so it always uses this bind's position even
			// when the cell is reused.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String uid2 = getSharedPreferences("userinfo", MODE_PRIVATE).getString("uid", "");
					Intent intent = null;
					// A matching uid opens the own-settings screen with no extras; any other uid
					// passes uid and username to the other-user screen.
					if (mList.get(position).get("uid").toString().equals(uid2)) {
						intent = new Intent(LikesUserActivity.this, SettingVersionTwoActivity.class);
					} else {
						intent = new Intent(LikesUserActivity.this, SettingVersionTwoOtherActivity.class);
						intent.putExtra("uid", mList.get(position).get("uid").toString());
						intent.putExtra("username", mList.get(position).get("username").toString());
					}
					startActivity(intent);
				}
			});
			return convertView;
		}
		
		/**
		 * Holds the looked-up child views in the cell's tag so findViewById runs only when a cell
		 * is first inflated.
		 */
		public final class ViewHolder{
			public ImageView likess_user_item_image;
			public TextView likess_user_item_text;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(LikesUserActivity.this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(LikesUserActivity.this);
	}
}
