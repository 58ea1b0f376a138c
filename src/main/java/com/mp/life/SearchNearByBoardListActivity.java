/*
 * Shows a menu of nearby-search categories and opens SearchNearByBoardActivity with extras that
 * describe the chosen category. onCreate sets the layout and entry animation, then initAttr finds
 * the back button and nine category views and gives each a new instance of one click listener
 * class. That listener switches on the clicked view's id. Back closes the screen with the reverse
 * slide, and each category fills the intent with its fixed extras and starts the next screen.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mp.maoguo.R;

public class SearchNearByBoardListActivity extends Activity {

	private Button result_board_back;// 返回

	private TextView result_board_meishi;// 美食
	private TextView result_board_gouwu;// 购物
	private TextView result_board_liren;// 丽人
	private TextView result_board_xiuxian;// 休闲
	private TextView result_board_muying;// 母婴
	private TextView result_board_huodong;// 活动
	private TextView result_board_zhoubian;// 周边游
	private TextView result_board_youeryuan;// 幼儿园
	private TextView result_board_yuyingshi;// 育婴室

	private String searchText = "";
	private String formhash = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.life_result_board_list);
		// Calling this right after setContentView in onCreate makes the right-to-center slide
		// apply to this screen's opening.
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);

		initAttr();
	}

	private void initAttr() {
		// findViewById only finds these views because setContentView already ran in onCreate;
		// before that it would return null and the setOnClickListener calls below would throw.
		result_board_back = (Button) findViewById(R.id.result_board_back);

		result_board_meishi = (TextView) findViewById(R.id.result_board_meishi);
		result_board_gouwu = (TextView) findViewById(R.id.result_board_gouwu);
		result_board_liren = (TextView) findViewById(R.id.result_board_liren);
		result_board_xiuxian = (TextView) findViewById(R.id.result_board_xiuxian);
		result_board_muying = (TextView) findViewById(R.id.result_board_muying);
		result_board_huodong = (TextView) findViewById(R.id.result_board_huodong);
		result_board_zhoubian = (TextView) findViewById(R.id.result_board_zhoubian);
		result_board_youeryuan = (TextView) findViewById(R.id.result_board_youeryuan);
		result_board_yuyingshi = (TextView) findViewById(R.id.result_board_yuyingshi);

		// Each view gets a separate listener instance, but the listener keeps no fields, so all of
		// them behave the same.
		result_board_back.setOnClickListener(new reslutMenuClick());
		result_board_meishi.setOnClickListener(new reslutMenuClick());
		result_board_gouwu.setOnClickListener(new reslutMenuClick());
		result_board_liren.setOnClickListener(new reslutMenuClick());
		result_board_xiuxian.setOnClickListener(new reslutMenuClick());
		result_board_muying.setOnClickListener(new reslutMenuClick());
		result_board_huodong.setOnClickListener(new reslutMenuClick());
		result_board_zhoubian.setOnClickListener(new reslutMenuClick());
		result_board_youeryuan.setOnClickListener(new reslutMenuClick());
		result_board_yuyingshi.setOnClickListener(new reslutMenuClick());

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Placed after super.onBackPressed so this slide replaces the default closing transition,
		// matching the on-screen back button below.
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	class reslutMenuClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The intent is built on every click, including the back button, where it is never
			// started.
			Intent intent = new Intent(SearchNearByBoardListActivity.this,
					SearchNearByBoardActivity.class);

			switch (v.getId()) {
			case R.id.result_board_back:
				// The transition is set after finish so it applies to this screen closing.
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
				break;
			case R.id.result_board_meishi:

				// Shop categories send four extras: a numeric goodtype string, shoptype
				// "goodshop", neartype "bestshop" and neartitle as the heading; for example,
				// tapping 购物 sends goodtype "16".
				intent.putExtra("goodtype", "1");
				intent.putExtra("shoptype", "goodshop");
				intent.putExtra("neartype", "bestshop");
				intent.putExtra("neartitle", "美食");
				startActivity(intent);

				break;
			case R.id.result_board_gouwu:

				intent.putExtra("goodtype", "16");
				intent.putExtra("shoptype", "goodshop");
				intent.putExtra("neartype", "bestshop");
				intent.putExtra("neartitle", "购物");
				startActivity(intent);

				break;
			case R.id.result_board_liren:

				intent.putExtra("goodtype", "117");
				intent.putExtra("shoptype", "goodshop");
				intent.putExtra("neartype", "bestshop");
				intent.putExtra("neartitle", "丽人");
				startActivity(intent);

				break;
			case R.id.result_board_xiuxian:

				intent.putExtra("goodtype", "2");
				intent.putExtra("shoptype", "goodshop");
				intent.putExtra("neartype", "bestshop");
				intent.putExtra("neartitle", "休闲");
				startActivity(intent);

				break;
			case R.id.result_board_muying:

				intent.putExtra("goodtype", "104");
				intent.putExtra("shoptype", "goodshop");
				intent.putExtra("neartype", "bestshop");
				// The title sent here is 母婴亲子, longer than the 母婴 label in the field's comment.
				intent.putExtra("neartitle", "母婴亲子");
				startActivity(intent);

				break;
			case R.id.result_board_huodong:

				// Activity and nearby-trip entries send only neartype and neartitle, so the intent
				// carries no goodtype or shoptype extras.
				intent.putExtra("neartype", "hd");
				intent.putExtra("neartitle", "活动");
				startActivity(intent);

				break;
			case R.id.result_board_zhoubian:

				intent.putExtra("neartype", "zby");
				intent.putExtra("neartitle", "周边游");
				startActivity(intent);

				break;
			case R.id.result_board_youeryuan:

				intent.putExtra("goodtype", "157");
				intent.putExtra("shoptype", "goodshop");
				intent.putExtra("neartype", "bestshop");
				intent.putExtra("neartitle", "幼儿园");
				startActivity(intent);

				break;
			case R.id.result_board_yuyingshi:

				intent.putExtra("goodtype", "158");
				intent.putExtra("shoptype", "goodshop");
				intent.putExtra("neartype", "bestshop");
				intent.putExtra("neartitle", "育婴室");
				startActivity(intent);

				break;

			// Only the ten views registered in initAttr use this listener, so any other id does
			// nothing.
			default:
				break;
			}
		}

	}

}
