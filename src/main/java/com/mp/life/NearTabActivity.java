/*
 * Hosts two tabs, and both run NearNewActivity. The tabs differ only in their "from" extra, and
 * each also sets "tab" so the embedded screen hides its own title bar. This activity adds its own
 * back button, which closes the screen with the same slide animation as the system back key.
 */
package com.mp.life;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.LoginUtil;

public class NearTabActivity extends TabActivity{
	private TabHost tabHost;
	private LoginUtil lu;
	private TextView bestshop_city;
	private Button bestshop_add;
	private String uid = "";
	private Button bestshop_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.near_tab);
		this.initAttr();
	}
	
	/**
	 * Inflates the left-hand tab style for the first tab.
	 */
	private View createHdView (String hdName) {
		View hdView = View.inflate(this, R.layout.tab_style_left, null);
		TextView tv = (TextView) hdView.findViewById(R.id.style_left_title);
		tv.setText(hdName);
		return hdView;
	}
	
	/**
	 * Inflates the right-hand tab style. It mirrors createHdView and is used for the second tab.
	 */
	private View createMddView (String hdName) {
		View hdView = View.inflate(this, R.layout.tab_style_right, null);
		TextView tv = (TextView) hdView.findViewById(R.id.style_right_title);
		tv.setText(hdName);
		return hdView;
	}
	
	private void initAttr(){
		SharedPreferences sp = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		Intent i1 = new Intent(NearTabActivity.this,NearNewActivity.class);
		i1.putExtra("from", "new");
		// The presence of "tab" is what NearNewActivity checks to hide its title layout. Its value
		// is not read.
		i1.putExtra("tab", "1");
		Intent i2 = new Intent(NearTabActivity.this,NearNewActivity.class);
		i2.putExtra("from", "near");
		i2.putExtra("tab", "1");
		tabHost = this.getTabHost();
		tabHost.addTab(tabHost.newTabSpec("tabA").setIndicator(createHdView("最新")).setContent(i1));
		tabHost.addTab(tabHost.newTabSpec("tabB").setIndicator(createMddView("附近")).setContent(i2));
		bestshop_back = (Button) findViewById(R.id.bestshop_back);
		bestshop_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				NearTabActivity.this.finish();
				// Plays the reverse slide after finish(), matching onBackPressed.
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}});
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	
}
