/*
 * Hosts two tabs, "最新" and "附近", and both run BSNewActivity. The tabs differ only in the "from"
 * extra, "new" or "near". Each also gets tab "1" and the typeid passed in by the launching intent.
 * The back button and the system back key both finish with the same slide animation. The analytics
 * agent is told of each resume and pause.
 */
package com.mp.life;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.LoginUtil;
import com.umeng.analytics.MobclickAgent;

//优选商家总页面
public class BestShopTabActivity extends TabActivity {

	private TabHost tabHost;
	private Button bestshop_back,bestshop_add;
	private TextView bestshop_city;
	private LoginUtil lu;
	/**
	 * Read from the "userinfo" preferences in initAttr, and an empty string when no uid is stored.
	 */
	private String uid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bestshop_tab);
		initAttr();
	}
	
	/**
	 * The first tab uses the left-hand indicator layout, and createMddView gives the second tab
	 * the right-hand one.
	 */
	private View createHdView(String text) {// 产生标签的样式
		View view = View.inflate(this, R.layout.tab_style_left, null);
		TextView tv_tabtitle = (TextView) view
				.findViewById(R.id.style_left_title);
		tv_tabtitle.setText(text);
		return view;
	}

	private View createMddView(String text) {// 产生标签的样式
		View view = View.inflate(this, R.layout.tab_style_right, null);
		TextView tv_tabtitle = (TextView) view
				.findViewById(R.id.style_right_title);
		tv_tabtitle.setText(text);
		return view;
	}
	
	private void initAttr() {
		uid = this.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid",	"");	
			Intent i1 = new Intent(BestShopTabActivity.this, BSNewActivity.class);// 创建intent
			i1.putExtra("from", "new");
			i1.putExtra("tab", "1");
			// typeid is forwarded as received, so it is null in both tabs when the launcher gave
			// none.
			i1.putExtra("typeid", this.getIntent().getStringExtra("typeid"));
			Intent i2 = new Intent(BestShopTabActivity.this, BSNewActivity.class);// 创建intent
			i2.putExtra("from", "near");
			i2.putExtra("tab", "1");
			i2.putExtra("typeid", this.getIntent().getStringExtra("typeid"));
			tabHost = getTabHost();
			tabHost.addTab(tabHost.newTabSpec("tabA").setIndicator(createHdView("最新")).setContent(i1));
			tabHost.addTab(tabHost.newTabSpec("tabB").setIndicator(createMddView("附近")).setContent(i2));
		
		bestshop_back = (Button) findViewById(R.id.bestshop_back);
		bestshop_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so each visible period of this screen is
		// recorded.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
