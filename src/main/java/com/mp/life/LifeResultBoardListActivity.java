/*
 * Shows a menu of search categories for a search started elsewhere. Each tapped category opens
 * IndexLifeResultByBoardActivity with the incoming searchText and formhash plus category-specific
 * extras, and the back button closes the menu with the reverse slide animation.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mp.maoguo.R;

public class LifeResultBoardListActivity extends Activity {
	private Button result_board_back;
	private TextView result_board_meishi;
	private TextView result_board_gouwu;
	private TextView result_board_liren;
	private TextView result_board_xiuxian;
	private TextView result_board_muying;
	private TextView result_board_huodong;
	private TextView result_board_zhoubian;
	private TextView result_board_youeryuan;
	private TextView result_board_yuyingshi;
	/**
	 * Both are copied from the launching intent in initAttr and forwarded unchanged; they are null
	 * when the caller did not supply that extra.
	 */
	private String searchText="";
	private String formhash="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.life_result_board_list);
		// Slides in from the right; the back paths use the opposite pair so the screen slides out
		// to the right.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}

	private void initAttr() {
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
		// Every view gets its own reslutMenuClick instance, but the instances share no state; all
		// of them dispatch on the clicked view's id.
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
		// Read after the listeners are set, but before any click can reach them, so each click
		// sees the values from the launching intent.
		searchText = getIntent().getStringExtra("searchText");
		formhash = getIntent().getStringExtra("formhash");

	}
	 @Override
		public void onBackPressed() {
			super.onBackPressed();
			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
		}
	 /**
	  * Builds one Intent per click and fills it according to the view id. Most categories send
	  * searchmod "searchmod", searchtype "bestshop", specialid "14" and a category-specific
	  * specialtype, while the activity and nearby-trip entries send only a searchtype.
	  */
	 class reslutMenuClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Created before the switch, so the back case and the default case build an Intent
			// that is never started.
			Intent intent=new Intent(LifeResultBoardListActivity.this,IndexLifeResultByBoardActivity.class);
			switch (v.getId()) {
			case R.id.result_board_back:
				// The back button finishes directly instead of calling onBackPressed, so the
				// closing animation is set here as well.
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				break;
			case R.id.result_board_meishi:
						intent.putExtra("searchText",searchText);
						intent.putExtra("formhash",formhash);
						// typeid is always sent as an empty string, for every category.
						intent.putExtra("typeid","");
						intent.putExtra("specialtype","1");
						intent.putExtra("specialid","14");
						intent.putExtra("searchmod","searchmod");
						intent.putExtra("searchtitle","美食");
						intent.putExtra("searchtype","bestshop");
						startActivity(intent);
				break;
				case R.id.result_board_gouwu:
							intent.putExtra("searchText",searchText);
							intent.putExtra("formhash",formhash);
							intent.putExtra("typeid","");
							intent.putExtra("specialtype","16");
							intent.putExtra("specialid","14");
							intent.putExtra("searchmod","searchmod");
							intent.putExtra("searchtitle","购物");
							intent.putExtra("searchtype","bestshop");
							startActivity(intent);
					break;
				case R.id.result_board_liren:
							intent.putExtra("searchText",searchText);
							intent.putExtra("formhash",formhash);
							intent.putExtra("typeid","");
							intent.putExtra("specialtype","117");
							intent.putExtra("specialid","14");
							intent.putExtra("searchmod","searchmod");
							intent.putExtra("searchtitle","丽人");
							intent.putExtra("searchtype","bestshop");
							startActivity(intent);
					break;
				case R.id.result_board_xiuxian:
							intent.putExtra("searchText",searchText);
							intent.putExtra("formhash",formhash);
							intent.putExtra("typeid","");
							intent.putExtra("specialtype","2");
							intent.putExtra("specialid","14");
							intent.putExtra("searchmod","searchmod");
							intent.putExtra("searchtitle","休闲");
							intent.putExtra("searchtype","bestshop");
							startActivity(intent);
					break;
				case R.id.result_board_muying:
							intent.putExtra("searchText",searchText);
							intent.putExtra("formhash",formhash);
							intent.putExtra("typeid","");
							intent.putExtra("specialtype","104");
							intent.putExtra("specialid","14");
							intent.putExtra("searchmod","searchmod");
							intent.putExtra("searchtitle","母婴亲子");
							intent.putExtra("searchtype","bestshop");
							startActivity(intent);
					break;
				// This case and the next send no specialtype, specialid or searchmod; only
				// searchtype "hd" or "zby" tells the result screen what to search.
				case R.id.result_board_huodong:
							intent.putExtra("searchText",searchText);
							intent.putExtra("formhash",formhash);
							intent.putExtra("typeid","");
							intent.putExtra("searchtitle","活动");
							intent.putExtra("searchtype","hd");
							startActivity(intent);
					break;
				case R.id.result_board_zhoubian:
							intent.putExtra("searchText",searchText);
							intent.putExtra("formhash",formhash);
							intent.putExtra("typeid","");
							intent.putExtra("searchtitle","周边游");
							intent.putExtra("searchtype","zby");
							startActivity(intent);
					break;
				// The last two cases follow the bestshop pattern with their own specialtype
				// values.
				case R.id.result_board_youeryuan:
							intent.putExtra("searchText",searchText);
							intent.putExtra("formhash",formhash);
							intent.putExtra("typeid","");
							intent.putExtra("specialtype","157");
							intent.putExtra("specialid","14");
							intent.putExtra("searchmod","searchmod");
							intent.putExtra("searchtitle","幼儿园");
							intent.putExtra("searchtype","bestshop");
							startActivity(intent);
					break;
				case R.id.result_board_yuyingshi:
							intent.putExtra("searchText",searchText);
							intent.putExtra("formhash",formhash);
							intent.putExtra("typeid","");
							intent.putExtra("specialtype","158");
							intent.putExtra("specialid","14");
							intent.putExtra("searchmod","searchmod");
							intent.putExtra("searchtitle","育婴室");
							intent.putExtra("searchtype","bestshop");
							startActivity(intent);
					break;	
	
				// Ids with no case of their own are ignored, so a new menu entry needs its own
				// case here to open anything.
				default:
				break;
				}
			}

	}}
