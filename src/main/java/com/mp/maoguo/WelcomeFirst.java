/*
 * Shows a three-page swipeable intro whose dot indicators follow the selected page. Both the close
 * icon and the button on the third page write "state" = "true" into the "welcome" preferences,
 * then open IndexActivity and finish this screen. MyAdapter serves the pages from the pre-inflated
 * views in list, using each view itself as the page key.
 */
package com.mp.maoguo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class WelcomeFirst extends Activity {
	private RelativeLayout welcome_main_layout;
	private RelativeLayout welcome_main_image;
	private ImageView welcome_close;
	/**
	 * Pre-inflated page views; the index in this list is the page position used by MyAdapter and
	 * by the indicator switch.
	 */
	private List<View> list;// 存放ViewPager的数组
	private List<String> title;// ViewPager的标题
	private ViewPager vp;
	/**
	 * Updated with each state passed to onPageScrollStateChanged.
	 */
	private int scrollState = 1;
	private int scrollpage = 0;// 记录页数
	private float alpha = 0.5f;
	/**
	 * Drawable ids for the three boot images, in page order.
	 */
	private int imageArray[];
	private ImageView welcome_select_one;
	private ImageView welcome_select_two;
	private ImageView welcome_select_three;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_main);
		// 查找布局文件用LayoutInflater.inflate
		vp = (ViewPager) findViewById(R.id.vp);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated with a null root so the views stay unattached until instantiateItem adds them
		// to the pager.
		View view1 = inflater.inflate(R.layout.welcome1, null);
		View view2 = inflater.inflate(R.layout.welcome2, null);
		View view3 = inflater.inflate(R.layout.welcome3, null);
		welcome_main_layout = (RelativeLayout) findViewById(R.id.welcome_main_layout);
		welcome_main_image = (RelativeLayout) findViewById(R.id.welcome_main_image);
		welcome_close = (ImageView) findViewById(R.id.welcome_close);
		welcome_select_one = (ImageView) findViewById(R.id.welcome_select_one);
		welcome_select_two = (ImageView) findViewById(R.id.welcome_select_two);
		welcome_select_three = (ImageView) findViewById(R.id.welcome_select_three);
		
		// Same exit path as the third page's button; commit() writes synchronously, so the flag is
		// stored before IndexActivity starts, and finish() keeps Back from returning here.
		welcome_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// 改变sharedPreferences的值
				SharedPreferences welcome = getSharedPreferences("welcome", MODE_PRIVATE);
				SharedPreferences.Editor e = welcome.edit();
				e.putString("state", "true");
				e.commit();
				Intent intent=new Intent(WelcomeFirst.this,IndexActivity.class);
				startActivity(intent);
				finish();
				
			}
		});
		// Looked up on view3, the inflated third page, rather than on the activity layout.
		Button id_welcome = (Button) view3.findViewById(R.id.id_welcome);
		id_welcome.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// 改变sharedPreferences的值
				SharedPreferences welcome = getSharedPreferences("welcome", MODE_PRIVATE);
				SharedPreferences.Editor e = welcome.edit();
				e.putString("state", "true");
				e.commit();
				Intent intent=new Intent(WelcomeFirst.this,IndexActivity.class);
				startActivity(intent);
				finish();
			}
		});
		// Insertion order fixes page positions: view1 is position 0, view3 is position 2.
		list = new ArrayList<View>();

		list.add(view1);
		list.add(view2);
		list.add(view3);
		title = new ArrayList<String>();
		title.add("title1");
		title.add("title2");
		title.add("title3");
		imageArray = new int[] { R.drawable.image_bootpage01,
				R.drawable.image_bootpage02, R.drawable.image_bootpage03 };
		// Set only after list is filled, because getCount reads list.size().
		vp.setAdapter(new MyAdapter());

		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@SuppressLint("NewApi")
			public void onPageSelected(int arg0) {
				
				// Paints the selected page's dot red and the other two gray; e.g. swiping to
				// position 1 turns only welcome_select_two red. Positions other than 0 to 2 change
				// nothing.
				switch(arg0){
				case 0:
					welcome_select_one.setImageResource(R.drawable.welcome_red);
					welcome_select_two.setImageResource(R.drawable.welcome_gray);
					welcome_select_three.setImageResource(R.drawable.welcome_gray);
					break;
				case 1:
					welcome_select_one.setImageResource(R.drawable.welcome_gray);
					welcome_select_two.setImageResource(R.drawable.welcome_red);
					welcome_select_three.setImageResource(R.drawable.welcome_gray);
					break;
				case 2:
					welcome_select_one.setImageResource(R.drawable.welcome_gray);
					welcome_select_two.setImageResource(R.drawable.welcome_gray);
					welcome_select_three.setImageResource(R.drawable.welcome_red);
					break;
				
				}

			}

			@SuppressLint("NewApi")
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				scrollState = arg0;
				
			}
		});
	}

	class MyAdapter extends PagerAdapter {
		@Override
		// 获取当前窗体界面数
		public int getCount() {
			return list.size();
		}

		@Override
		// 断是否由对象生成界面
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity check works because instantiateItem returns the page view itself as the
			// key.
			return arg0 == arg1;
		}

		/**
		 * Detaching the view lets the same instance be added again when the pager returns to this
		 * page; addView throws if the view still has a parent.
		 */
		@Override
		// 是从ViewGroup中移出当前View
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(list.get(position));
		}

		/**
		 * Attaches the cached view for this position and returns it as the key that
		 * isViewFromObject compares.
		 */
		@Override
		// 返回一个对象,这个对象表明了PagerAdapter适配器选择哪个对象放在当前的ViewPager中
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(list.get(position));
			return list.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are matched to pages by the same position index as list.
			return title.get(position);
		}

	}

}
