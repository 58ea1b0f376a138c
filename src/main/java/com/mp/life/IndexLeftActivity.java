/*
 * Serves a side menu screen that shows the current city and opens other screens from tiles.
 * onCreate lays out the screen, plays the entry animation and calls initAttr. initAttr looks up
 * the views, fills in the city, gives every tappable view a GoClick listener and sizes the tile
 * icons from the screen width. GoClick picks the screen to start from the tapped view's id. The
 * city comes from MyApplication, and onResume reloads it, so a city picked on another screen shows
 * up when the user comes back.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.MyApplication;

public class IndexLeftActivity extends Activity{

	private Button index_left_back;
	private TextView index_left_city;
	private RelativeLayout index_left_near,index_left_explore,index_left_bd,index_left_gl;
	private LinearLayout 
	left_type_meishi,left_type_gouwu,left_type_liren,left_type_xiuxian,left_type_muying,
	left_type_huodong,left_type_zhoubian,left_type_youeryuan,left_type_yuyingshi,left_type_zaojiao,
	left_type_peixun;
	private ImageView 
	left_type_meishi_image,left_type_gouwu_image,left_type_liren_image,left_type_xiuxian_image,left_type_muying_image,
	left_type_huodong_image,left_type_zhoubian_image,left_type_youeryuan_image,left_type_zaojiao_image,
	left_type_peixun_image;
	private RelativeLayout index_left_search;
	/**
	 * Shared application object, read in initAttr and onResume through getCityName().
	 */
	private MyApplication myApplication;
	/**
	 * City text currently on screen. initAttr replaces this default before onResume first compares
	 * it with the application's city.
	 */
	private String thisCityName = "郑州";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.index_left);
		// Called right after setContentView, so the left-to-center animation is used for this
		// screen's entry.
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);//从左到中间动画效果
		myApplication = (MyApplication)this.getApplication();
		initAttr();
	}
	/**
	 * Must run after setContentView, or every findViewById here returns null. It also needs
	 * myApplication to be set already, because the city label reads from it.
	 */
	private void initAttr() {
		index_left_back = (Button)findViewById(R.id.index_left_back);
		index_left_city = (TextView)findViewById(R.id.index_left_city);
		index_left_near = (RelativeLayout)findViewById(R.id.index_left_near);
		index_left_explore = (RelativeLayout)findViewById(R.id.index_left_explore);
		index_left_bd = (RelativeLayout)findViewById(R.id.index_left_bd);
		index_left_gl = (RelativeLayout)findViewById(R.id.index_left_gl);
		//设置值
		index_left_city.setText(myApplication.getCityName());
		// Reads back the label's own text, so the onResume check compares against exactly what is
		// displayed.
		thisCityName = index_left_city.getText().toString();

		left_type_meishi = (LinearLayout)findViewById(R.id.left_type_meishi);
		left_type_gouwu = (LinearLayout)findViewById(R.id.left_type_gouwu);
		left_type_liren = (LinearLayout)findViewById(R.id.left_type_liren);
		left_type_xiuxian = (LinearLayout)findViewById(R.id.left_type_xiuxian);
		left_type_muying = (LinearLayout)findViewById(R.id.left_type_muying);
		left_type_huodong = (LinearLayout)findViewById(R.id.left_type_huodong);
		left_type_zhoubian = (LinearLayout)findViewById(R.id.left_type_zhoubian);
		
		left_type_youeryuan = (LinearLayout)findViewById(R.id.left_type_youeryuan);
		left_type_yuyingshi = (LinearLayout)findViewById(R.id.left_type_yuyingshi);
		left_type_zaojiao = (LinearLayout)findViewById(R.id.left_type_zaojiao);
		left_type_peixun = (LinearLayout)findViewById(R.id.left_type_peixun);
		
		index_left_search = (RelativeLayout)findViewById(R.id.index_left_search);
		
		// Every clickable view gets its own GoClick instance. GoClick keeps no state and decides
		// only by the clicked view's id, so one shared instance would act the same way.
		index_left_back.setOnClickListener(new GoClick());
		index_left_city.setOnClickListener(new GoClick());
		left_type_meishi.setOnClickListener(new GoClick());
		left_type_gouwu.setOnClickListener(new GoClick());
		left_type_liren.setOnClickListener(new GoClick());
		left_type_xiuxian.setOnClickListener(new GoClick());
		left_type_muying.setOnClickListener(new GoClick());
		left_type_huodong.setOnClickListener(new GoClick());
		left_type_zhoubian.setOnClickListener(new GoClick());
		index_left_search.setOnClickListener(new GoClick());
		
		left_type_youeryuan.setOnClickListener(new GoClick());
		left_type_yuyingshi.setOnClickListener(new GoClick());
		left_type_zaojiao.setOnClickListener(new GoClick());
		left_type_peixun.setOnClickListener(new GoClick());
		
		index_left_near.setOnClickListener(new GoClick());
		index_left_explore.setOnClickListener(new GoClick());
		index_left_bd.setOnClickListener(new GoClick());
		index_left_gl.setOnClickListener(new GoClick());
		
		// Ten icon views are looked up here and resized below. The yuyingshi tile has no image
		// field, so its icon keeps the size set in the layout.
		left_type_meishi_image = (ImageView)findViewById(R.id.left_type_meishi_image);
		left_type_gouwu_image = (ImageView)findViewById(R.id.left_type_gouwu_image);
		left_type_liren_image = (ImageView)findViewById(R.id.left_type_liren_image);
		left_type_xiuxian_image = (ImageView)findViewById(R.id.left_type_xiuxian_image);
		left_type_muying_image = (ImageView)findViewById(R.id.left_type_muying_image);
		left_type_huodong_image = (ImageView)findViewById(R.id.left_type_huodong_image);
		left_type_zhoubian_image = (ImageView)findViewById(R.id.left_type_zhoubian_image);
		left_type_youeryuan_image = (ImageView)findViewById(R.id.left_type_youeryuan_image);
		left_type_zaojiao_image = (ImageView)findViewById(R.id.left_type_zaojiao_image);
		left_type_peixun_image = (ImageView)findViewById(R.id.left_type_peixun_image);
		
		// 初始化屏幕宽高
		DisplayMetrics dm = new DisplayMetrics();
		// Only the pixel width is used. Each icon is set to a square one third of the screen width
		// minus 80 px.
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
        // For example, a 1080 px wide screen gives 1080/3-80 = 280, so each icon becomes 280×280
        // px. The params object is changed in place during onCreate, before the first layout pass,
        // so no requestLayout call is needed.
        ViewGroup.LayoutParams mLayoutParams=left_type_meishi_image.getLayoutParams();
		mLayoutParams.width=width/3-80;
		mLayoutParams.height=width/3-80;
        ViewGroup.LayoutParams mLayoutParams1=left_type_gouwu_image.getLayoutParams();
        mLayoutParams1.width=width/3-80;
        mLayoutParams1.height=width/3-80;
        ViewGroup.LayoutParams mLayoutParams2=left_type_liren_image.getLayoutParams();
        mLayoutParams2.width=width/3-80;
        mLayoutParams2.height=width/3-80;
        ViewGroup.LayoutParams mLayoutParams3=left_type_xiuxian_image.getLayoutParams();
        mLayoutParams3.width=width/3-80;
        mLayoutParams3.height=width/3-80;
        ViewGroup.LayoutParams mLayoutParams4=left_type_muying_image.getLayoutParams();
        mLayoutParams4.width=width/3-80;
        mLayoutParams4.height=width/3-80;
        ViewGroup.LayoutParams mLayoutParams5=left_type_huodong_image.getLayoutParams();
        mLayoutParams5.width=width/3-80;
        mLayoutParams5.height=width/3-80;
        ViewGroup.LayoutParams mLayoutParams6=left_type_zhoubian_image.getLayoutParams();
        mLayoutParams6.width=width/3-80;
        mLayoutParams6.height=width/3-80;
        ViewGroup.LayoutParams mLayoutParams7=left_type_youeryuan_image.getLayoutParams();
        mLayoutParams7.width=width/3-80;
        mLayoutParams7.height=width/3-80;
        ViewGroup.LayoutParams mLayoutParams8=left_type_zaojiao_image.getLayoutParams();
        mLayoutParams8.width=width/3-80;
        mLayoutParams8.height=width/3-80;
        ViewGroup.LayoutParams mLayoutParams9=left_type_peixun_image.getLayoutParams();
        mLayoutParams9.width=width/3-80;
        mLayoutParams9.height=width/3-80;
	}
	/**
	 * Plays the same center-to-left exit animation as the back button in GoClick, so both ways of
	 * leaving look alike.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);//从中间到右侧动画效果
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again whenever the user returns, for example from the city
		// picker started in GoClick. The label is rewritten only when the application's city
		// differs from the one shown.
		if(!thisCityName.equals(myApplication.getCityName())){
			index_left_city.setText(myApplication.getCityName());
			thisCityName = index_left_city.getText().toString();
		}
	}
	/**
	 * One click handler for every tappable view on this screen. It either finishes the activity or
	 * starts another screen, and it does nothing for ids it does not handle.
	 */
	class GoClick implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			// Built for every click but started only by the typeid cases, which all open
			// BSNewActivity. The other cases make their own Intent or start none.
			Intent intent = new Intent(IndexLeftActivity.this,BSNewActivity.class);
			switch (arg0.getId()) {
			// Finishing and then overriding the transition plays the same exit animation as
			// onBackPressed.
			case R.id.index_left_back://返回
				IndexLeftActivity.this.finish();
				IndexLeftActivity.this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);//从中间到右侧动画效果
				break;
			// The picker sends no result back through this activity. The chosen city is read from
			// MyApplication in onResume instead.
			case R.id.index_left_city:{
				Intent cityintent = new Intent(IndexLeftActivity.this,IndexLifeStaticCityActivity.class);
				IndexLeftActivity.this.startActivity(cityintent);
				break;}
			case R.id.index_left_search:
				IndexLeftActivity.this.startActivity(new Intent(IndexLeftActivity.this,LifeSearchActivity.class));
				break;
			case R.id.index_left_near:
				IndexLeftActivity.this.startActivity(new Intent(IndexLeftActivity.this,SearchNearActivity.class));
				break;
			case R.id.index_left_explore://探店
				IndexLeftActivity.this.startActivity(new Intent(IndexLeftActivity.this,IndexExploreActivity.class));
				break;
			case R.id.index_left_bd://榜单
				IndexLeftActivity.this.startActivity(new Intent(IndexLeftActivity.this,BangdanActivity.class));
				break;
			case R.id.index_left_gl://攻略
				IndexLeftActivity.this.startActivity(new Intent(IndexLeftActivity.this,GonglueActivity.class));
				break;
			// Each category case puts the same two string extras on the shared intent: "typeid",
			// the category id string, and "title", the caption that is shown. Adding a category
			// means adding a case here with a new id and title, and registering a listener in
			// initAttr.
			case R.id.left_type_meishi://美食
				intent.putExtra("typeid", "1");//美食类型typeid
				intent.putExtra("title", "美食");//title
				IndexLeftActivity.this.startActivity(intent);
				break;
			case R.id.left_type_gouwu://购物
				intent.putExtra("typeid", "16");
				intent.putExtra("title", "购物");
				IndexLeftActivity.this.startActivity(intent);
				break;
			case R.id.left_type_liren://丽人
				intent.putExtra("typeid", "117");
				intent.putExtra("title", "丽人");
				IndexLeftActivity.this.startActivity(intent);
				break;
			case R.id.left_type_xiuxian://休闲
				intent.putExtra("typeid", "2");
				intent.putExtra("title", "休闲");
				IndexLeftActivity.this.startActivity(intent);
				break;
			case R.id.left_type_muying://母婴亲子
				intent.putExtra("typeid", "104");
				intent.putExtra("title", "母婴亲子");
				IndexLeftActivity.this.startActivity(intent);
				break;
			// Activities and nearby trips open their own screens and send "from" set to "new" in
			// place of a typeid.
			case R.id.left_type_huodong://活动
				Intent hzintent = new Intent(IndexLeftActivity.this,HDNewActivity.class);
				hzintent.putExtra("from", "new");
				hzintent.putExtra("title", "活动");
				IndexLeftActivity.this.startActivity(hzintent);
				break;
			case R.id.left_type_zhoubian://周边游
				Intent nearintent = new Intent(IndexLeftActivity.this,NearNewActivity.class);
				nearintent.putExtra("from", "new");
				nearintent.putExtra("title", "周边游");
				IndexLeftActivity.this.startActivity(nearintent);
				break;
			case R.id.left_type_youeryuan://幼儿园
				intent.putExtra("typeid", "157");
				intent.putExtra("title", "幼儿园");
				IndexLeftActivity.this.startActivity(intent);
				break;
			case R.id.left_type_yuyingshi://育婴室
				intent.putExtra("typeid", "158");
				intent.putExtra("title", "育婴室");
				IndexLeftActivity.this.startActivity(intent);
				break;
			case R.id.left_type_zaojiao://早教
				intent.putExtra("typeid", "129");
				intent.putExtra("title", "早教");
				IndexLeftActivity.this.startActivity(intent);
				break;
			case R.id.left_type_peixun://培训
				intent.putExtra("typeid", "130");
				intent.putExtra("title", "培训");
				IndexLeftActivity.this.startActivity(intent);
				break;
			// Any view whose id is not listed above does nothing, even though the unused intent
			// has already been built.
			default:
				break;
			}
		}
	}
}
