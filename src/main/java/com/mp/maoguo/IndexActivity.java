/*
 * Hosts the app's main tabbed screen. onCreate builds five tabs through initAttr and createView,
 * then starts the GetNoticeCount and Version background tasks, but only for a signed-in user with
 * network. Both tasks add to the shared noticeState counter on a worker thread, then show or hide
 * the version_news badge on the UI thread. The centre button rotates and opens a popup whose
 * entries lead to creation screens or to login. The index field remembers the last tab reached so
 * a login redirect can return to it, and a second back press within two seconds exits.
 */
package com.mp.maoguo;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.CreateCardOneActivity;
import com.mp.life.CreateShopActivity;
import com.mp.life.IndexExploreActivity;
import com.mp.life.IndexLeftActivity;
import com.mp.life.IndexMainActivity;
import com.mp.maoguo.creategl.ExampleActivity;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends TabActivity{

	/**
	 * Assigned in initAttr, which onCreate calls; onResume relies on it being set first.
	 */
	private TabHost tabHost;
	//返回键 退出时间的全局控制
	private long m_exitTime = 0;

	private ImageView xx_news;
	/**
	 * Badge shown when noticeState is above zero after either task finishes; hidden again when a
	 * signed-in user opens tab5.
	 */
	private ImageView version_news;
	/**
	 * Rotates from 0 to 45 degrees when tapped and back through animationSet2 when a popup entry
	 * or its background is tapped.
	 */
	private ImageView index_bottom_center;
	/**
	 * Anchor view below which the popup drops down.
	 */
	private View index_view;

	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	private MyApplication myApplication;

	/**
	 * Kept as a field so every popup listener can reuse the reverse rotation.
	 */
	private AnimationSet animationSet2;
	private String count = "0";
	private String privateMessage = "0";
	/**
	 * Gets one increment when the unread count is above zero and one when the server version is
	 * newer, so it ranges 0 to 2 per onCreate.
	 */
	private int noticeState = 0;
	private int sVersion = 0;
	/**
	 * An empty string means no signed-in user; it is reread from the "userinfo" preferences in
	 * onResume.
	 */
	private String uid = "";
	/**
	 * Tab position to restore, seeded from the launching intent's "index" extra, default 0.
	 */
	private int index = 0;
	private String versionState = "false";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.index);

		myApplication = (MyApplication) getApplication();

		initAttr();
		uid = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString(
				"uid", "");
		// Without a uid or network neither task runs, and the badge keeps its layout visibility.
		if(!uid.equals("")){
			if(commonUtil.isNetworkAvailable()){
				new GetNoticeCount().execute();
				new Version().execute();
			}
		}
	}

	/*
	 * 创建底部标签视图
	 */
	private View createView(String str){
		View view_item = View.inflate(this, R.layout.tabstyle, null);
		//文字 显示
		TextView tv_title = (TextView)view_item.findViewById(R.id.tv_title);
		tv_title.setText(str);
		//文字图片 显示
	    ImageView tabstyle_iv = (ImageView) view_item.findViewById(R.id.tabstyle_iv);
	    // The icon is chosen by label text; tab3 passes an empty label and so falls to the last
	    // branch.
	    if(str.equals("精选")){
		    tabstyle_iv.setImageResource(R.drawable.tab_jx_btn);
	    }else if(str.equals("发现")){
		    tabstyle_iv.setImageResource(R.drawable.tab_fx_btn);
	    }else if(str.equals("探索")){
	    	tabstyle_iv.setImageResource(R.drawable.tab_xx_btn);
	    }else if(str.equals("我的")){
		    tabstyle_iv.setImageResource(R.drawable.tab_w_btn);
	    }else{
	    	tabstyle_iv.setImageResource(R.drawable.icon_news);
	    }
		return view_item;
	}

	private void initAttr() {
		xx_news = (ImageView) findViewById(R.id.xx_news);
		version_news = (ImageView) findViewById(R.id.version_news);
		index_bottom_center = (ImageView) findViewById(R.id.index_bottom_center);

		index_view = this.findViewById(R.id.index_view);

		// setFillAfter keeps the button at 45 degrees after the animation ends until animationSet2
		// turns it back.
		AnimationSet animationSet = new AnimationSet(true);
		final RotateAnimation rotateAnimation = new RotateAnimation(0, 45,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(500);
		animationSet.addAnimation(rotateAnimation);
		animationSet.setFillAfter(true);

		animationSet2 = new AnimationSet(true);
		RotateAnimation rotateAnimation2 = new RotateAnimation(45, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation2.setDuration(500);
		animationSet2.addAnimation(rotateAnimation2);
		animationSet2.setFillAfter(true);

		index_bottom_center.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 添加动画

				index_bottom_center.startAnimation(animationSet);
				showBoardPopup();
			}
		});

		tabHost = getTabHost();

		// The extra is copied from versionState when the intent is built, which in onCreate
		// happens before either task starts.
		Intent intent3 = new Intent(this, SettingVersionTwoActivity.class);
		intent3.putExtra("versionState", versionState);
		//添加选项
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(createView("精选")).setContent(new Intent(this,IndexMainActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(createView("发现")).setContent(new Intent(this,IndexLeftActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(createView("")).setContent(new Intent(this,IndexExploreActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(createView("探索")).setContent(new Intent(this,IndexExploreActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab5").setIndicator(createView("我的")).setContent(intent3));
		//设置背景颜色
		tabHost.setBackgroundColor(Color.argb(150, 22, 70, 150));

		if(getIntent() != null){
			index = getIntent().getIntExtra("index", 0);
		}
		//默认点击按钮
		tabHost.setCurrentTab(index);
		//切换
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// For example "tab4" gives '4' and index 3. Tab3 hits default and leaves index as
				// it was. On tab5 a signed-out user is sent to login and switched back to the
				// saved tab, so index never becomes 4.
				switch (tabId.charAt(3)) {
				case '1':
					index = 0;
					break;
				case '2':
					index = 1;
					break;
				case '4':
					index = 3;
					break;
				case '5':
					if(uid.equals("")){
						startActivity(new Intent(IndexActivity.this, LoginActivity.class));
						tabHost.setCurrentTab(index);
					}else{
						if(version_news.getVisibility() == View.VISIBLE){
							version_news.setVisibility(View.GONE);
						}
					}
					break;
				default:
					break;
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		uid = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString(
				"uid", "");
		// Coming back from login still signed out reselects the saved tab; signed-in users stay on
		// the current one.
		if(uid.equals("")){
			tabHost.setCurrentTab(index);
		}
		//友盟
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();

		// 友盟
		MobclickAgent.onPause(this);
	}

	/**
	 * The four scales run one after another at offsets of 0, 200, 400 and 600 ms, each lasting 200
	 * ms. Their factors multiply: 0.5, then ×2.0 gives 1.0, ×0.8 gives 0.8, and ×1.25 gives 1.0,
	 * so the view ends at its original size.
	 */
	private void DoScaleUpDown(View v) {
		AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(200);

		ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.0f, 2.0f, 1.0f,
				2.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation2.setDuration(200);
		scaleAnimation2.setStartOffset(200);

		ScaleAnimation scaleAnimation3 = new ScaleAnimation(1.0f, 0.8f, 1.0f,
				0.8f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation3.setDuration(200);
		scaleAnimation3.setStartOffset(400);

		ScaleAnimation scaleAnimation4 = new ScaleAnimation(1.0f, 1.25f, 1.0f,
				1.25f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation4.setDuration(200);
		scaleAnimation4.setStartOffset(600);

		animationSet.setFillAfter(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(scaleAnimation2);
		animationSet.addAnimation(scaleAnimation3);
		animationSet.addAnimation(scaleAnimation4);

		v.startAnimation(animationSet);
	}

	/**
	 * 显示底部按钮
	 */
	private void showBoardPopup() {

		// A new view and new listeners are built on every tap of the centre button.
		View view = LayoutInflater.from(this).inflate(R.layout.index_add_pop,
				null);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		// Full width and content height, shown directly below index_view with no offset.
		PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, false);
		pop.setFocusable(true);

		pop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});

		pop.showAsDropDown(index_view, 0, 0);
		LinearLayout layout = (LinearLayout) view
				.findViewById(R.id.index_add_pop_bottomlayout);
		RelativeLayout index_add_pop_layout = (RelativeLayout) view
				.findViewById(R.id.index_add_pop_layout);
		LinearLayout create_card = (LinearLayout) view
				.findViewById(R.id.create_card);
		LinearLayout create_shop = (LinearLayout) view
				.findViewById(R.id.create_shop);
		LinearLayout create_gonglue = (LinearLayout) view.findViewById(R.id.create_gonglue);
		// A tap on the popup's background turns the button back and closes the popup.
		index_add_pop_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				index_bottom_center.startAnimation(animationSet2);
				pop.dismiss();
			}
		});

		create_card.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A signed-out user goes to login instead of the creation screen; either way the
				// button turns back and the popup closes. The other two entries follow the same
				// pattern.
				if (uid.equals("")) {
					Intent loginIntent = new Intent(IndexActivity.this,
							LoginActivity.class);
					startActivity(loginIntent);
				} else {
					Intent creteCardIntent = new Intent(IndexActivity.this,
							CreateCardOneActivity.class);
					startActivity(creteCardIntent);
				}
				index_bottom_center.startAnimation(animationSet2);
				pop.dismiss();
			}
		});
		create_shop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {


				if(uid.equals("")){
					Intent loginIntent = new Intent(IndexActivity.this,LoginActivity.class);
					startActivity(loginIntent);
				}else{
					Intent creteCardIntent = new Intent(IndexActivity.this,CreateShopActivity.class);
					startActivity(creteCardIntent);
				}
				index_bottom_center.startAnimation(animationSet2);
				pop.dismiss();
			}
		});

		create_gonglue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(uid.equals("")){
					Intent loginIntent = new Intent(IndexActivity.this,LoginActivity.class);
					startActivity(loginIntent);
				}else{
					Intent CreteGongLueIntent = new Intent(IndexActivity.this, ExampleActivity.class);
					startActivity(CreteGongLueIntent);
				}
				index_bottom_center.startAnimation(animationSet2);
				pop.dismiss();
			}
		});


	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN is handled, so one press is not counted twice by its key-up.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// Example: m_exitTime 0, press at 10000 ms shows the toast and stores 10000; a press
			// at 11500 ms gives a difference of 1500 and finishes. Returning true stops the
			// default back handling.
			if ((System.currentTimeMillis() - m_exitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				m_exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}


	
	/**
	 * Sends a GET with no parameters and reads data.count from the JSON reply; the count is only
	 * used to bump noticeState.
	 */
	class GetNoticeCount extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> pras = new ArrayList<NameValuePair>();
			String url1 = "http://api.example/api/appxq/myprompt.php?op=get";
			JSONObject jObject = new JSONParser(IndexActivity.this).makeHttpRequest(url1, "GET", pras);
			try {
				// A JSONException is logged and leaves noticeState unchanged.
				int nCount = Integer.parseInt(jObject.getJSONObject("data").get("count").toString());
				if(nCount > 0){
					noticeState++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Both tasks read the same counter, so whichever finishes last sets the badge from
			// both results; the first may hide it before the second shows it.
			if(noticeState > 0){
				version_news.setVisibility(View.VISIBLE);
			}else{
				version_news.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Downloads a plain-text version number and compares it with MyApplication.localVersion.
	 */
	class Version extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			String versionUrl = "http://download.example/androidAPK/app/version.txt";
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				URL url = new URL(versionUrl);
				conn = (HttpURLConnection)url.openConnection();
				conn.connect();
				is = conn.getInputStream();
				final StringBuffer sBuffer = new StringBuffer();
				int c;
				// Reads one byte at a time and casts it to char, which keeps ASCII digits intact.
				while ((c = is.read()) != -1) {
					sBuffer.append((char) c);
				}
				// Trimming drops trailing whitespace such as a newline before parsing; for
				// example, local 5 and a body of "6\n" give 6 > 5, so noticeState goes up and
				// versionState becomes "true".
				sVersion = Integer.parseInt(sBuffer.toString().trim());
				if (MyApplication.localVersion < sVersion) {
					noticeState++;
					versionState = "true";
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on both success and IOException, so the stream is closed and the connection
				// released either way.
				CommonUtil.closeQuietly(is);
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(noticeState > 0){
				version_news.setVisibility(View.VISIBLE);
			}else{
				version_news.setVisibility(View.GONE);
			}
		}
	}

}
