/*
 * Hosts two tabs that each run HDNewActivity, one with "new" and one with "near" as its from
 * extra, both passing "tab" so the embedded screen hides its own title row. The tab headers use
 * left and right styled layouts, and leaving the screen, by its back button or by the system back
 * key, plays the same slide-out animation.
 */
package com.mp.life;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.LoginUtil;

public class HuoDongTabActivity extends TabActivity{
	private TabHost tabHost;
	private Button bestshop_back;
	private String uid="";
	private LoginUtil lu;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bestshop_tab);
		initAttr();
		
	}
	/**
	 * Builds the left-styled header view for the first tab with the given title.
	 */
	private View createHdView(String title){
		View v=View.inflate(HuoDongTabActivity.this, R.layout.tab_style_left, null);
		TextView style_left_title=(TextView)v.findViewById(R.id.style_left_title);
		style_left_title.setText(title);
		return v;
	}
	/**
	 * Builds the right-styled header view for the second tab with the given title.
	 */
	private View createMddView(String title){
		View v=View.inflate(HuoDongTabActivity.this, R.layout.tab_style_right, null);
		TextView style_right_title=(TextView)v.findViewById(R.id.style_right_title);
		style_right_title.setText(title);
		return v;
	}
	private void initAttr() {
		SharedPreferences sp=getSharedPreferences("userinfo", MODE_PRIVATE);
		uid=sp.getString("uid","");
		
		Intent main_event =new Intent(HuoDongTabActivity.this, HDNewActivity.class);
		main_event.putExtra("from", "new");
		main_event.putExtra("tab", "1");//为1时不显示“最新/附近”那一栏
		Intent around_event =new Intent(HuoDongTabActivity.this, HDNewActivity.class);
		// "near" makes the embedded screen request rows ordered by distance from the user's
		// coordinates.
		around_event.putExtra("from", "near");
		around_event.putExtra("tab", "1");
		
		// Tabs are added in order, so "tabA" (latest) is the first tab and "tabB" (nearby) the
		// second.
		tabHost=this.getTabHost();
		tabHost.addTab(tabHost.newTabSpec("tabA").setIndicator(createHdView("最新")).setContent(main_event));
		tabHost.addTab(tabHost.newTabSpec("tabB").setIndicator(createMddView("附近")).setContent(around_event));
		bestshop_back=(Button)findViewById(R.id.bestshop_back);
		bestshop_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
	}
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
}
