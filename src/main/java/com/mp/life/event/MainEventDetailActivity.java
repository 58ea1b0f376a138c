/*
 * Shows the detail page of one forum thread: a header with the main post's image, text, phone,
 * hours, address and distance, above reply rows shown either as a plain list or as cards.
 * GetDetailData fetches one page of the thread as JSON off the main thread and fills the shared
 * fields and mapList. Its onPostExecute then rebuilds the header and both adapters for page 1, or
 * appends rows for later pages requested through onLoadMore. An AMap location request supplies the
 * user's position for the distance and stops after the first fix, on pause, or after 12 seconds
 * without a fix. Header taps open the login, comment, route, dialer and image viewer screens.
 */
package com.mp.life.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.life.DetailRightTopMenuPop;
import com.mp.life.IndexLifeCommentCard;
import com.mp.life.IndexLifePopup;
import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.MyCardListAdapter;
import com.mp.maoguo.R;
import com.mp.map.RouteActivity;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewNoRefresh;
import com.mp.utils.JSONParser;
import com.mp.utils.LoginUtil;
import com.mp.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the load-more listener for both reply lists, as the AMap location listener, and as the
 * Runnable posted to handler as the 12 second location timeout.
 */
public class MainEventDetailActivity extends Activity implements
		DragListViewNoRefresh.OnRefreshLoadingMoreListener, AMapLocationListener,Runnable {
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private DragListViewNoRefresh index_life_detail_listview;
	private DragListViewNoRefresh index_life_detail_listview_card;
	private MainEventDetailAdapter indexLifeDetailAdapter;
	private MyCardListAdapter indexLifeDetailAdapterByCard;
	private RelativeLayout index_life_detail_comment_layout;
	private RelativeLayout index_life_detail_pro;
	private EditText index_life_detail_comment_edit;
	private Button index_life_detail_comment_submit;
	private Button my_life_detail_back;
	private RelativeLayout index_life_detail_comment_textview;
	private ImageView index_life_detail_first_image;
	private ImageView my_life_detail_share;
	private View my_life_detail_share_view;
	private View my_life_detail_right_view;
	private LoginUtil lu;
	/**
	 * Passed to GetDetailData to choose the mode: DRAG_INDEX reloads page 1 and rebuilds the
	 * header, while DRAG_MORE fetches the next page and appends its rows.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	private String tid = "";
	private String subject = "";
	private String replies = "";
	private String liketimes = "";
	private String iscollected = "0";
	private String likes="";
	private String uid = "";
	/**
	 * Current page of the thread. It is set to 1 or incremented inside doInBackground, and put
	 * back by one when a load-more request fails to parse.
	 */
	private int page = 1;
	/**
	 * Copied from the server's nextpage; 0 makes each list receive onLoadMoreComplete(true), and
	 * any other value makes it receive false.
	 */
	private int nextpage = 0;
	private String zmactivityimage = "";
	private String zmactivityaddress = "";
	/**
	 * Server value in "longitude,latitude" order. initHeaderData splits it on the comma, so the
	 * default "0,0" still yields two parts.
	 */
	private String zmactivitymapapimark = "0,0";
	/**
	 * Holds the main post's message. initHeaderData cuts it to 100 characters plus "..." for the
	 * collapsed view, while zmactivitymessage2 keeps the full text.
	 */
	private String zmactivitymessage = "";
	private String zmactivitymessage2 = "";
	private String hid_fid = "";
	private String hid_pid = "";
	private String hid_tid = "";
	private LinearLayout index_life_detail_header_shopphone_layout;
	private LinearLayout index_life_detail_header_shoptime_layout;
	private RelativeLayout index_life_detail_header_shopaddr_layout;
	private ImageView index_life_detail_header_image;
	private ImageView index_life_detail_header_like;
	private TextView index_life_detail_header_imgcount;
	private TextView index_life_detail_header_shopname;
	private TextView index_life_detail_header_shopdesc;
	private TextView index_life_detail_header_shopphone;
	private TextView index_life_detail_header_shoptime;
	private TextView index_life_detail_header_shopaddr;
	private TextView index_life_detail_header_shopmark;
	private TextView index_life_detail_header_cardcount;
	private View index_life_detail_header_shopaddr_top_view;
	private ImageView index_life_detail_header_list;
	private ImageView index_life_detail_header_card;
	private Button index_life_detail_header_shopmore;
	private TextView index_life_detail_header_nocomment;
	private LinearLayout index_life_detail_header_more_message;
	private RelativeLayout index_life_detail_header_up;
	/**
	 * Rows parsed by the latest request. Each request replaces it with a new list, so on load-more
	 * it holds only the new page's rows.
	 */
	private List<Map<String, Object>> mapList  = new ArrayList<Map<String, Object>>();
	/**
	 * Receives one aid/path entry per attachment of the main post each time page 1 is parsed;
	 * nothing in this class clears it.
	 */
	private List<Map<String, String>> aidList  = new ArrayList<Map<String, String>>();
	/**
	 * Comma-separated full URLs of the main post's attachments, rebuilt on each page-1 parse.
	 */
	private StringBuffer strArray_one;
	/**
	 * Server status string from the latest request; "-1" makes onPostExecute show the back dialog
	 * instead of the content.
	 */
	private String success = "";
	private String board = "";
	private String  fid = "";
	private String noticeid = "";
	/**
	 * True while the full description is expanded, so a header rebuild keeps the expanded text.
	 */
	private boolean LookMore = false;
	private String formhash = "";
	private String zmactivitycity = "";
	private String zmactivityname ="";
	private String zmactivitybusinesshours = "";
	private String zmactivityimgcount = "";
	private IndexLifePopup indexPopup;
	private String zmactivitytelephone = "";
	private String[] ImageUrls ;
	private JSONArray zmactivityimglistapp;
	private MainEventPopup mainEventPopup;
	private LocationManagerProxy aMapLocManager = null;
	private AMapLocation aMapLocation;// 用于判断定位超时
	private Handler handler = new Handler();
	/**
	 * Latitude used as the distance start point. It starts from the app-wide value and is replaced
	 * by the first location fix.
	 */
	private double small = MyApplication.mysmall;
	/**
	 * Longitude paired with small, replaced the same way.
	 */
	private double big = MyApplication.mybig;
	/**
	 * Y of the first MOVE event in the current gesture. It is compared with y1 on ACTION_UP to
	 * tell a downward swipe from an upward one.
	 */
	private int y0;
	private int y1;
	private String authorid = "";
	/**
	 * Shared by both lists' touch listeners; it resets on ACTION_UP, so that only the first MOVE
	 * of a gesture records y0.
	 */
	private boolean flag = true;
	/**
	 * Inflates the layout and wires the views before starting location updates with a 2000 ms
	 * interval and a 10 m minimum distance. It posts this Runnable so that run() stops the search
	 * if no fix arrives within 12 seconds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_detail);
		lu = new LoginUtil(this, this, null);
		initAttr();
		aMapLocManager = LocationManagerProxy.getInstance(this);
		aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
		handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位
	}

	/**
	 * Reloads page 1 on every resume when the network is up, so a return from the comment screen
	 * shows new replies.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (commonUtil.isNetworkAvailable()) {
			new GetDetailData(DRAG_INDEX).execute();
		}
		// Location is only restarted when onPause destroyed the manager before any fix arrived.
		// After onCreate the manager is still set, so the first resume does not start a second
		// request. Removing the pending timeout first keeps just one 12 second timer.
		if (aMapLocManager == null && aMapLocation == null) {
			aMapLocManager = LocationManagerProxy.getInstance(this);
			aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
			handler.removeCallbacks(this);
			handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位
		}
		MobclickAgent.onResume(this);
	}

	/**
	 * Reads tid and the optional noticeid from the launching intent, binds the views, adds the
	 * shared header, and installs the click and touch listeners that do not depend on loaded data.
	 */
	private void initAttr() {
		tid = getIntent().getStringExtra("tid");
		if (getIntent().getStringExtra("noticeid")!=null) {
			noticeid=getIntent().getStringExtra("noticeid");
		}
		my_life_detail_back = (Button) findViewById(R.id.my_life_detail_back);

		index_life_detail_pro = (RelativeLayout) findViewById(R.id.index_life_detail_pro);
		index_life_detail_comment_layout = (RelativeLayout) findViewById(R.id.index_life_detail_comment_layout);
		index_life_detail_comment_edit = (EditText) findViewById(R.id.index_life_detail_comment_edit);
		index_life_detail_comment_submit = (Button) findViewById(R.id.index_life_detail_comment_submit);
		index_life_detail_listview = (DragListViewNoRefresh) findViewById(R.id.index_life_detail_listview);
		index_life_detail_listview.setOnRefreshListener(this);
		
		index_life_detail_listview_card = (DragListViewNoRefresh) findViewById(R.id.index_life_detail_listview_card);
		index_life_detail_listview_card.setOnRefreshListener(this);
		
		index_life_detail_comment_textview = (RelativeLayout) findViewById(R.id.index_life_detail_comment_textview);
		index_life_detail_first_image = (ImageView) findViewById(R.id.index_life_detail_first_image);
		my_life_detail_share = (ImageView) findViewById(R.id.my_life_detail_share);
		my_life_detail_share_view=findViewById(R.id.my_life_detail_share_view);
		my_life_detail_right_view=findViewById(R.id.my_life_detail_right_view);
		initHeader();
		// An empty noticeid means the page was opened from a list whose image is in
		// MyApplication.Yurl, so that image is shown at once and slides from MyApplication.Y to
		// its resting place.
		if(noticeid.equals("")){
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels; // 屏幕宽度（像素）
			ViewGroup.LayoutParams layoutParams = index_life_detail_first_image
					.getLayoutParams();
			// The image height is 70 percent of the screen width, for example 1080 px wide gives
			// 756 px. initHeaderData uses the same ratio for the header image so that the two line
			// up.
			layoutParams.height = width * 7 / 10;
			index_life_detail_first_image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(MyApplication.Yurl,
					index_life_detail_first_image);
			Animation animation = new TranslateAnimation(0.0F, 0.0F, MyApplication.Y,
					0.0F);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(500L);
			animation.setFillAfter(true);
			index_life_detail_first_image.startAnimation(animation);
		}
		
		// Sets MyApplication.isList before finishing, the same as onBackPressed, so both ways out
		// leave the same state.
		my_life_detail_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MyApplication.isList=true;
				finish();
				overridePendingTransition(R.anim.alpha_have_have,R.anim.alpha_have_none);
			}
		});
		
		my_life_detail_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Built on each click, so the popup gets the subject, message, formhash and post
				// ids from the latest load; before the first load they are still empty strings.
				DetailRightTopMenuPop detailRightTopMenuPop=new DetailRightTopMenuPop(MainEventDetailActivity.this,tid,subject,zmactivitymessage,formhash,hid_pid,hid_fid);
				detailRightTopMenuPop.shopPop(authorid, my_life_detail_right_view);
			}
		});

		index_life_detail_comment_textview
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The login check reads uid from the "userinfo" preferences on each tap,
						// so a login done elsewhere takes effect without a restart; an empty uid
						// goes to LoginActivity.
						uid = getSharedPreferences("userinfo", MODE_PRIVATE)
								.getString("uid", "");
						if (uid.equals("")) {
							startActivity(new Intent(MainEventDetailActivity.this,
									LoginActivity.class));
						} else {
							showUploadDialog();
						}
					}
				});
		
		
		
		// Shows the bottom comment bar after a downward swipe and hides it after an upward one.
		// Each change plays an animation only when the visibility actually changes.
		index_life_detail_listview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
					flag = true;
					y1 = (int) ev.getY();
					// y0 < y1 means the finger ended lower than it started. If the gesture had no
					// MOVE event, y0 still holds an earlier gesture's start, or 0 before any.
					if (y0 < y1) {

						if (index_life_detail_comment_textview.getVisibility() == View.GONE) {
							index_life_detail_comment_textview
									.setVisibility(View.VISIBLE);
							Animation animation = AnimationUtils.loadAnimation(
									MainEventDetailActivity.this, R.anim.bottom_to_center);// 装载自定义动画
							index_life_detail_comment_textview
									.startAnimation(animation);
						}

					} else {
						if (index_life_detail_comment_textview.getVisibility() == View.VISIBLE) {
							index_life_detail_comment_textview
									.setVisibility(View.GONE);
							Animation animation = AnimationUtils.loadAnimation(
									MainEventDetailActivity.this, R.anim.center_to_bottom);// 装载自定义动画
							index_life_detail_comment_textview
									.startAnimation(animation);
						}

					}

					break;
				case MotionEvent.ACTION_MOVE:
					if (flag) {
						flag = false;
						y0 = (int) ev.getY();
					}
					break;
				}
				// Returning false leaves the event unconsumed, so the list still scrolls and
				// handles clicks normally.
				return false;
			
		}
		});
		
		// Same swipe logic as the plain list, sharing flag, y0 and y1, so the bar behaves the same
		// in both views.
		index_life_detail_listview_card.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
					flag = true;
					y1 = (int) ev.getY();
					if (y0 < y1) {

						if (index_life_detail_comment_textview.getVisibility() == View.GONE) {
							index_life_detail_comment_textview
									.setVisibility(View.VISIBLE);
							Animation animation = AnimationUtils.loadAnimation(
									MainEventDetailActivity.this, R.anim.bottom_to_center);// 装载自定义动画
							index_life_detail_comment_textview
									.startAnimation(animation);
						}

					} else {
						if (index_life_detail_comment_textview.getVisibility() == View.VISIBLE) {
							index_life_detail_comment_textview
									.setVisibility(View.GONE);
							Animation animation = AnimationUtils.loadAnimation(
									MainEventDetailActivity.this, R.anim.center_to_bottom);// 装载自定义动画
							index_life_detail_comment_textview
									.startAnimation(animation);
						}

					}

					break;
				case MotionEvent.ACTION_MOVE:
					if (flag) {
						flag = false;
						y0 = (int) ev.getY();
					}
					break;
				}
				return false;
			}
		});

	}
	
	/**
	 * Lets the user choose camera or gallery for a new reply card. Both choices open
	 * IndexLifeCommentCard with the main post's tid, fid and pid and differ only in the "type"
	 * extra.
	 */
	private void showUploadDialog() {
		
		final View layout = LayoutInflater.from(this).inflate(
				R.layout.comment_card_menu, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is shown before its option views are looked up; this works because the views
		// come from the layout inflated above rather than from the dialog.
		final AlertDialog dialog = builder.create();
		dialog.setView(layout, 0, 0, 0, 0);
		// 开启AlertDialog
		dialog.show();
		TextView comment_card_menu_photo = (TextView) layout
				.findViewById(R.id.comment_card_menu_photo);
		TextView comment_card_menu_navite = (TextView) layout
				.findViewById(R.id.comment_card_menu_navite);
		

			comment_card_menu_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MainEventDetailActivity.this,
							IndexLifeCommentCard.class);
					intent.putExtra("hid_tid", hid_tid);
					intent.putExtra("hid_fid", hid_fid);
					intent.putExtra("hid_pid", hid_pid);
					intent.putExtra("tid", tid);
					intent.putExtra("type", "camera");
					startActivity(intent);
					dialog.dismiss();
					
				}

			});
			comment_card_menu_navite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MainEventDetailActivity.this,
							IndexLifeCommentCard.class);
					intent.putExtra("hid_tid", hid_tid);
					intent.putExtra("hid_fid", hid_fid);
					intent.putExtra("hid_pid", hid_pid);
					intent.putExtra("tid", tid);
					intent.putExtra("type", "native");
					startActivity(intent);
					dialog.dismiss();
				}
			});
		
    }
	/**
	 * Sets MyApplication.isList and plays the same fade transition as the back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MyApplication.isList=true;
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.alpha_have_none);
	}

	/**
	 * Inflates one header view and adds that same instance to both reply lists; the fields bound
	 * here are filled later by initHeaderData.
	 */
	private void initHeader() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.index_life_detail_header, null);
		index_life_detail_header_image = (ImageView) view
				.findViewById(R.id.index_life_detail_header_image);
		index_life_detail_header_like = (ImageView) view
				.findViewById(R.id.index_life_detail_header_like);
		index_life_detail_header_imgcount = (TextView) view
				.findViewById(R.id.index_life_detail_header_imgcount);
		index_life_detail_header_shopname = (TextView) view
				.findViewById(R.id.index_life_detail_header_shopname);
		index_life_detail_header_shopdesc = (TextView) view
				.findViewById(R.id.index_life_detail_header_shopdesc);
		index_life_detail_header_shopphone = (TextView) view
				.findViewById(R.id.index_life_detail_header_shopphone);
		index_life_detail_header_shoptime = (TextView) view
				.findViewById(R.id.index_life_detail_header_shoptime);
		index_life_detail_header_shopaddr = (TextView) view
				.findViewById(R.id.index_life_detail_header_shopaddr);
		index_life_detail_header_shopmark = (TextView) view
				.findViewById(R.id.index_life_detail_header_shopmark);
		index_life_detail_header_shopmore = (Button) view
				.findViewById(R.id.index_life_detail_header_shopmore);
		index_life_detail_header_shopphone_layout = (LinearLayout) view
				.findViewById(R.id.index_life_detail_header_shopphone_layout);
		index_life_detail_header_shoptime_layout = (LinearLayout) view
				.findViewById(R.id.index_life_detail_header_shoptime_layout);
		index_life_detail_header_shopaddr_layout = (RelativeLayout) view
				.findViewById(R.id.index_life_detail_header_shopaddr_layout);
		index_life_detail_header_up = (RelativeLayout) view
				.findViewById(R.id.index_life_detail_header_up);
		index_life_detail_header_nocomment = (TextView) view
				.findViewById(R.id.index_life_detail_header_nocomment);
		index_life_detail_header_shopaddr_top_view = view
				.findViewById(R.id.index_life_detail_header_shopaddr_top_view);
		index_life_detail_header_cardcount = (TextView) view
				.findViewById(R.id.index_life_detail_header_cardcount);
		index_life_detail_header_more_message = (LinearLayout) view
				.findViewById(R.id.index_life_detail_header_more_message);
		index_life_detail_header_list = (ImageView) view.findViewById(R.id.index_life_detail_header_list);
		index_life_detail_header_card = (ImageView) view.findViewById(R.id.index_life_detail_header_card);
		
		
		
		index_life_detail_listview.addHeaderView(view);
		index_life_detail_listview_card.addHeaderView(view);
	}

	/**
	 * Fills the header from the fields set by the last page-1 parse and attaches its click
	 * handlers. It runs again on each page-1 reload, so every handler reads the fields at that
	 * moment.
	 */
	private void initHeaderData() {
		index_life_detail_header_cardcount.setText(replies + "个卡片");
		
		
		// The list and card buttons switch which reply list is visible and swap their icons to
		// show the selected mode.
		index_life_detail_header_list.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				index_life_detail_listview.setVisibility(View.VISIBLE);
				index_life_detail_listview_card.setVisibility(View.GONE);
				index_life_detail_header_list.setImageResource(R.drawable.list_image1);
				index_life_detail_header_card.setImageResource(R.drawable.card_image);
				
			}
		});
		
		
		index_life_detail_header_card.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View arg0) {
				index_life_detail_listview.setVisibility(View.GONE);
				index_life_detail_listview_card.setVisibility(View.VISIBLE);
				index_life_detail_header_list.setImageResource(R.drawable.list_image);
				index_life_detail_header_card.setImageResource(R.drawable.card_image1);
			}
		});
		
		
		// Without a noticeid the header first borrows the drawable already shown in the first
		// image, so no blank frame appears while Yurl loads. With a noticeid it shows a
		// placeholder until zmactivityimage loads.
		if(noticeid.equals("")){
			index_life_detail_header_image
			.setImageDrawable(index_life_detail_first_image.getDrawable());
			ImageLoader.getInstance().displayImage(MyApplication.Yurl,
					index_life_detail_header_image);
		}else{
			index_life_detail_header_image.setImageResource(R.drawable.empty_photo);
			ImageLoader.getInstance().displayImage(zmactivityimage,
					index_life_detail_header_image);
		}
		
		// 获取屏幕宽度
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		ViewGroup.LayoutParams layoutParams = index_life_detail_header_image
				.getLayoutParams();
		layoutParams.height = width * 7 / 10;
		// The tag records the liked state (0 or 1) next to the icon.
		if (iscollected.equals("0")) {
			index_life_detail_header_like
					.setImageResource(R.drawable.index_life_item_like);
			index_life_detail_header_like.setTag(0);
		} else {
			index_life_detail_header_like
					.setImageResource(R.drawable.index_life_item_like1);
			index_life_detail_header_like.setTag(1);
		}

		// Logged-in users get the like popup, built with the current formhash and tid;
		// MyApplication.isList is cleared first.
		index_life_detail_header_like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				uid = getSharedPreferences("userinfo", MODE_PRIVATE).getString(
						"uid", "");
				if (uid.equals("")) {
					startActivity(new Intent(MainEventDetailActivity.this,
							LoginActivity.class));
				} else {
					MyApplication.isList = false;
					// 弹出我喜欢的类型
					 indexPopup = new IndexLifePopup(MainEventDetailActivity.this, formhash);
					indexPopup.addXinYuanPop(
							MainEventDetailActivity.this,
							index_life_detail_header_like, tid,
							index_life_detail_header_like);
				}
			}
		});
		
		// The "no comment" text shows only when the latest page-1 parse found no reply rows.
		if(mapList.size()==0){
			index_life_detail_header_nocomment.setVisibility(View.VISIBLE);
		}else{
			index_life_detail_header_nocomment.setVisibility(View.GONE);
		}

		// The counter reads "1/N" and is hidden when N is "1".
		if (zmactivityimgcount.equals("1")) {
			index_life_detail_header_imgcount.setVisibility(View.GONE);
		}
		index_life_detail_header_imgcount.setText("1/" + zmactivityimgcount);
		
		
		index_life_detail_header_shopname.setText(subject);
		// The full text is saved before truncation; for example a 250-character message shows its
		// first 100 characters plus "..." until "more" is tapped.
		zmactivitymessage2=zmactivitymessage;
		if(zmactivitymessage.length()>100){
			zmactivitymessage=zmactivitymessage.substring(0, 100)+"...";
		}
		if (zmactivitymessage != null) {
			if (LookMore) {
				index_life_detail_header_shopdesc
						.setText(Html.fromHtml(zmactivitymessage2));
			} else {
				index_life_detail_header_shopdesc
						.setText(Html.fromHtml(zmactivitymessage));
			}
		}
		
		
		index_life_detail_header_shopphone.setText(zmactivitytelephone);
		if(zmactivitybusinesshours.equals("")){
			index_life_detail_header_shoptime_layout.setVisibility(View.GONE);
		}
		index_life_detail_header_shoptime.setText(zmactivitybusinesshours);
		
		
		if(zmactivitytelephone.equals("")&&zmactivitybusinesshours.equals("")){
			index_life_detail_header_shopaddr_top_view.setVisibility(View.GONE);
		}
		index_life_detail_header_shopaddr.setText(zmactivityaddress);
		// The start uses the fields small and big, so a fix that arrives after this runs only
		// changes the distance on the next page-1 reload.
		final LatLng start = new LatLng(this.small, this.big);
		String a=zmactivitymapapimark;
		// Empty, "null" or "0" marks fall back to "0,0", so the split always yields an index 1 and
		// the parse below succeeds.
		if(a.equals("")||a==null||a.equals("null")||a.equals("0")){
			a="0,0";
		}
		// b[0] is the longitude and b[1] the latitude; LatLng takes latitude first, so they are
		// swapped into place.
		final String[] b = a.split(",");
		double small=Double.parseDouble(b[1]);
		double big= Double.parseDouble(b[0]);
		final LatLng end = new LatLng(small, big);
		// The float distance in metres is cast to long before formatting, so the string has no
		// decimal point and the split returns the whole number in abc[0].
		String ab=String.valueOf((long) AMapUtils.calculateLineDistance(start, end));
		String[] abc=ab.split("\\u002E");
		int i = Integer.parseInt(abc[0]);
		// Over 1000 m the distance is shown in km, for example 2350 gives "2.35km"; 1000 or less
		// is shown in metres, for example 850 gives "850m".
		if(i>1000){
			double d=i/1000.0;
			index_life_detail_header_shopmark.setText(new StringBuilder().append(d).append("km").toString());
		}else{
			index_life_detail_header_shopmark.setText(new StringBuilder().append(abc[0]).append("m").toString());
		}
		
		// 点击进入导航
		index_life_detail_header_shopaddr_layout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(MainEventDetailActivity.this,
								RouteActivity.class);
						// The route screen receives the raw mark parts as strings along with the
						// distance text already shown.
						intent.putExtra("big", b[0]);
						intent.putExtra("small", b[1]);
						intent.putExtra("juli",
								index_life_detail_header_shopmark.getText()
										.toString());
						startActivity(intent);
					}
				});

		// 点击放大图片
		index_life_detail_header_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the image browser at index 0 over ImageUrls, which holds one thumb URL per
				// entry of zmactivityimglistapp.
				commonUtil.imageBrower(0, ImageUrls);
			}
		});

		// 点击更多->
		index_life_detail_header_shopmore
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Fades in the extra details, marks the text as expanded and swaps in the
						// full message; the "more" button hides until the text is collapsed again.
						Animation mAlphaAnimation = AnimationUtils.loadAnimation(MainEventDetailActivity.this, R.anim.alpha_none_have);
						index_life_detail_header_more_message.startAnimation(mAlphaAnimation);
						index_life_detail_header_more_message
								.setVisibility(View.VISIBLE);
						LookMore = true;
						if (zmactivitymessage2 != null) {
							index_life_detail_header_shopdesc
									.setText(Html.fromHtml(zmactivitymessage2));
						}
						index_life_detail_header_shopmore
								.setVisibility(View.GONE);
					}
				});
		// 点击收缩文字
		index_life_detail_header_up.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Collapsing restores the truncated message and shows the "more" button again.
				index_life_detail_header_more_message
						.setVisibility(View.GONE);
				if (zmactivitymessage != null) {
					index_life_detail_header_shopdesc.setText(Html
							.fromHtml(zmactivitymessage));
				}
				LookMore = false;
				index_life_detail_header_shopmore.setVisibility(View.VISIBLE);
			}
		});
		
		// An empty phone number hides the phone row. Otherwise a tap sends a "tel:" URI to
		// ACTION_VIEW, which typically opens the dialer with the number filled in.
		if (zmactivitytelephone.equals("")) {
			index_life_detail_header_shopphone_layout.setVisibility(View.GONE);
		} else {
			index_life_detail_header_shopphone_layout
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String url = "tel:" + zmactivitytelephone;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(url));
							startActivity(intent);
						}
					});
		}

	}

	/**
	 * Bound to both lists, and runs a page fetch only when the network is available.
	 */
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetDetailData(DRAG_MORE).execute();
		}
	}

	/**
	 * Loads one page of the thread. The background step fills the activity fields and mapList, and
	 * onPostExecute updates the views. The mode passed in decides whether page 1 is reloaded or
	 * the next page is fetched.
	 */
	class GetDetailData extends AsyncTask<String, String, String> {
		int index;

		public GetDetailData(int index) {
			this.index = index;
		}
		@Override
		protected String doInBackground(String... arg0) {
			// A page-1 load resets page to 1, and each load-more moves it one page ahead.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl;
			
			// The noticeid form adds noticeid and noticetype=14 to the same viewthread request.
			if (noticeid .equals("")) {
				GetDataUrl = "http://forum.example/forum.php?mod=viewthread&tid="
						+ tid + "&androidflag=1&" + "page=" + page;
			}else{
				GetDataUrl = "http://forum.example/forum.php?mod=viewthread&tid="
						+ tid + "&noticeid="+noticeid+"&androidflag=1&noticetype=14&" + "page=" + page;
			}
			
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try {
				// A "-1" success skips all parsing. A missing key or wrong type raises
				// JSONException and takes the error path below.
				success = json.get("success").toString();
				if (!success.equals("-1")) {
					nextpage = json.getInt("nextpage");
					board = json.getString("board");
					fid = json.getString("fid");
					iscollected = json.getString("iscollected");
					likes = json.getString("likes");
					liketimes = json.getString("liketimes");
					replies = json.getString("replies");
					subject = json.getString("subject");
					formhash = json.getString("formhash");
					// The relative image path is made absolute. It also becomes MyApplication.Yurl
					// when none was passed in, so the header always has an image URL.
					zmactivityimage = "http://forum.example/"
							+ json.getString("zmactivityimage");
					if(MyApplication.Yurl.equals("")){
						MyApplication.Yurl=zmactivityimage;
					}
					zmactivitycity = json.getString("zmactivitycity");
					zmactivityaddress = json.getString("zmactivityaddress");
					zmactivitymapapimark = json
							.getString("zmactivitymapapimark");
					zmactivitytelephone = json.get("zmactivitytelephone").toString();
					zmactivitybusinesshours = json.get("zmactivitybusinesshours").toString();
					zmactivityimgcount = json.get("zmactivityimgcount").toString();
					zmactivityimglistapp = json
							.getJSONArray("zmactivityimglistapp");
					JSONArray details = json.getJSONArray("details");
					// On page 1, details[0] is the thread's own post: it supplies authorid, the
					// message, the attachments and the hidden ids, and reply rows start at index
					// 1.
					if (page == 1) authorid = details.getJSONObject(0).get("authorid").toString();
					if (page == 1) {
						zmactivitymessage = json.getJSONArray("details")
								.getJSONObject(0).getString("message");
						//加大图
						ImageUrls=new String[zmactivityimglistapp.length()];
						for (int h = 0; h < zmactivityimglistapp.length(); h++) {
							JSONObject c = zmactivityimglistapp.getJSONObject(h);
							ImageUrls[h]="http://forum.example/"+ c.getString("thumb");
						}
						// Each reply row is a map whose keys the adapters read: message, author,
						// dateline, authorid, imageurl, pid, tid, fid, isliked, likes, views,
						// commentlist, commentcount, strArray_thumb and list.
						if (details != null && details.length()>1) {
							for (int i = 1; i < details.length(); i++) {
								JSONObject c = details.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("message", c.get("message"));
								map.put("author", c.get("author"));
								map.put("dateline", c.get("dateline"));
								map.put("authorid", c.get("authorid"));
								String ImageUrl = commonUtil.getImageUrl(c
										.get("authorid").toString(), "middle");
								map.put("imageurl", ImageUrl);
								map.put("pid", c.get("pid"));
								map.put("tid", c.get("tid"));
								map.put("fid", c.get("fid"));
								map.put("isliked", c.get("isliked"));
								map.put("likes", c.get("likes"));
								map.put("views", c.get("views"));

								List<Map<String, Object>> comList = new ArrayList<Map<String, Object>>();
								// commentlist is read only when commentcount is not "0". Otherwise
								// the row gets an empty list and the string "0".
								if (!c.get("commentcount").toString().equals("0")) {
									JSONArray commentlist = c
											.getJSONArray("commentlist");
									for (int j = 0; j < commentlist.length(); j++) {
										JSONObject d = commentlist
												.getJSONObject(j);
										Map<String, Object> commentMap = new HashMap<String, Object>();
										commentMap.put("id", d.get("id"));
										commentMap.put("tid", d.get("tid"));
										commentMap.put("pid", d.get("pid"));
										commentMap
												.put("author", d.get("author"));
										commentMap.put("authorid",
												d.get("authorid"));
										commentMap.put("dateline",
												d.get("dateline"));
										commentMap.put("comment",
												d.get("comment"));
										commentMap.put("ruid", d.get("ruid"));
										commentMap.put("rusername",
												d.get("rusername"));
										comList.add(commentMap);
									}
									map.put("commentlist", comList);
									map.put("commentcount",
											c.get("commentcount"));
								} else {
									map.put("commentlist", comList);
									map.put("commentcount", "0");
								}

								JSONArray attachments = c
										.getJSONArray("attachments");
								List<Map<String, Object>> pathList = new ArrayList<Map<String, Object>>();
								// Joins the attachment URLs with commas and no trailing comma, for
								// example two files give "url1,url2".
								StringBuffer strArray_thumb = new StringBuffer();
								if (attachments != null && attachments.length() > 0) {
									for (int j = 0; j < attachments.length(); j++) {
										JSONObject jb = attachments
												.getJSONObject(j);
										Map<String, Object> aa = new HashMap<String, Object>();
										String attachment = "data/attachment/forum/"
												+ jb.getString("attachment");
										if (j == attachments.length() - 1) {
											strArray_thumb.append("http://forum.example/"
													+ attachment);
										} else {
											strArray_thumb.append("http://forum.example/"
													+ attachment + ",");
										}

										// Every path entry holds this same buffer, so after the
										// loop each one reads the full joined list.
										aa.put("path_thumb", strArray_thumb);
										pathList.add(aa);

									}

									map.put("strArray_thumb", strArray_thumb);
									map.put("list", pathList);
								} else {
									map.put("strArray_thumb", "");
									map.put("list", pathList);
								}
								mapList.add(map);
							}
						}
						// The main post's attachments are collected apart from the reply rows,
						// into strArray_one and aidList.
						strArray_one = new StringBuffer();
						JSONArray attachments = details.getJSONObject(0)
								.getJSONArray("attachments");
						if ((attachments != null && attachments.length() > 0)) {
							for (int j = 0; j < attachments.length(); j++) {
								JSONObject jb = attachments.getJSONObject(j);
								String attachment = "data/attachment/forum/"
										+ jb.getString("attachment");
								String aid = jb.getString("aid");
								Map<String, String> aidMap = new HashMap<String, String>();
								aidMap.put("aid", aid);
								aidMap.put("atta", "data/attachment/forum/"
										+ attachment);
								if (j == attachments.length() - 1) {
									strArray_one.append("http://forum.example/"
											+ attachment);
								} else {
									strArray_one.append("http://forum.example/"
											+ attachment + ",");
								}
								aidList.add(aidMap);
							}

						}

						// These ids travel with the comment intents and the share menu, so a new
						// card is attached to the main post.
						hid_tid = details.getJSONObject(0).getString("tid");
						hid_fid = details.getJSONObject(0).getString("fid");
						hid_pid = details.getJSONObject(0).getString("pid");

					} else {
						// Pages after 1 have no main post, so every element of details becomes a
						// reply row.
						if (details != null && details.length()>0) {
							for (int i = 0; i < details.length(); i++) {
								JSONObject c = details.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("message", c.get("message"));
								map.put("author", c.get("author"));
								map.put("dateline", c.get("dateline"));
								map.put("authorid", c.get("authorid"));
								String ImageUrl = commonUtil.getImageUrl(c
										.get("authorid").toString(), "middle");
								map.put("imageurl", ImageUrl);
								map.put("pid", c.get("pid"));
								map.put("tid", c.get("tid"));
								map.put("fid", c.get("fid"));
								map.put("isliked", c.get("isliked"));
								map.put("likes", c.get("likes"));
								map.put("views", c.get("views"));
								List<Map<String, Object>> comList = new ArrayList<Map<String, Object>>();
								if (!c.get("commentcount").toString().equals("0")) {
									JSONArray commentlist = c
											.getJSONArray("commentlist");
									for (int j = 0; j < commentlist.length(); j++) {
										JSONObject d = commentlist
												.getJSONObject(j);
										Map<String, Object> commentMap = new HashMap<String, Object>();
										commentMap.put("id", d.get("id"));
										commentMap.put("tid", d.get("tid"));
										commentMap.put("pid", d.get("pid"));
										commentMap
												.put("author", d.get("author"));
										commentMap.put("authorid",
												d.get("authorid"));
										commentMap.put("dateline",
												d.get("dateline"));
										commentMap.put("comment",
												d.get("comment"));
										commentMap.put("ruid", d.get("ruid"));
										commentMap.put("rusername",
												d.get("rusername"));
										comList.add(commentMap);
									}
									map.put("commentlist", comList);
									map.put("commentcount",
											c.get("commentcount"));
								} else {
									map.put("commentlist", comList);
									map.put("commentcount", "0");
								}

								JSONArray attachments = c
										.getJSONArray("attachments");
								List<Map<String, Object>> pathList = new ArrayList<Map<String, Object>>();
								StringBuffer strArray_thumb = new StringBuffer();
								if (attachments != null && attachments.length() > 0) {
									for (int j = 0; j < attachments.length(); j++) {
										JSONObject jb = attachments
												.getJSONObject(j);
										Map<String, Object> aa = new HashMap<String, Object>();
										String attachment = "data/attachment/forum/"
												+ jb.getString("attachment");
										if (j == attachments.length() - 1) {
											strArray_thumb.append("http://forum.example/"
													+ attachment);
										} else {
											strArray_thumb.append("http://forum.example/"
													+ attachment + ",");
										}

										aa.put("path_thumb", strArray_thumb);
										pathList.add(aa);

									}

									map.put("strArray_thumb", strArray_thumb);
									map.put("list", pathList);
								} else {
									map.put("strArray_thumb", "");
									map.put("list", pathList);
								}
								mapList.add(map);
							}
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Undoes the page increment so the next load-more asks for the same page again.
				if (index != DRAG_INDEX) {
					page--;
				}
				return "error";
			}
			// Null means the data parsed or that success was "-1"; onPostExecute tells the two
			// apart using the success field.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On a parse error the loading overlay and the intro animation are cleared; on
			// load-more both lists also end their loading state with false.
			if ("error".equals(result)) {
				index_life_detail_pro.setVisibility(View.GONE);
				index_life_detail_first_image.clearAnimation();
				if (index != DRAG_INDEX) {
					index_life_detail_listview.onLoadMoreComplete(false);
					index_life_detail_listview_card.onLoadMoreComplete(false);
				}
				return;
			}
			
			// Server failure shows the back dialog instead of any content.
			if(success.equals("-1")){
				commonUtil.showBackDialog(MainEventDetailActivity.this);
				index_life_detail_first_image.clearAnimation();
				index_life_detail_pro.setVisibility(View.GONE);
				
			}else if (index == DRAG_INDEX) {
				// Reveals the share button only once page 1 has loaded, so the share popup has a
				// subject and ids to use.
				my_life_detail_share.setVisibility(View.VISIBLE);
				index_life_detail_pro.setVisibility(View.GONE);
				initHeaderData();
				index_life_detail_first_image.setVisibility(View.GONE);
				index_life_detail_first_image.clearAnimation();
				
				// Existing adapters are pointed at the new list and refreshed; the first load
				// creates them. Both adapters get the same mapList.
				if(indexLifeDetailAdapterByCard!=null){
					indexLifeDetailAdapterByCard.mList = mapList;
					indexLifeDetailAdapterByCard.notifyDataSetChanged();
				}else{
					indexLifeDetailAdapterByCard = new MyCardListAdapter(
							MainEventDetailActivity.this, mapList,
							MainEventDetailActivity.this, formhash,
							index_life_detail_comment_layout,
							index_life_detail_comment_edit);
					index_life_detail_listview_card.setAdapter(indexLifeDetailAdapterByCard);
				}
				index_life_detail_listview_card.onRefreshComplete();
				// Each list is told whether more pages exist, from nextpage.
				if (nextpage == 0) {
					index_life_detail_listview_card.onLoadMoreComplete(true);
				} else {
					index_life_detail_listview_card.onLoadMoreComplete(false);
				}
				
				
				if (indexLifeDetailAdapter != null) {
					indexLifeDetailAdapter.mList = mapList;
					indexLifeDetailAdapter.notifyDataSetChanged();
				} else {
					indexLifeDetailAdapter = new MainEventDetailAdapter(
							MainEventDetailActivity.this, mapList,
							MainEventDetailActivity.this, formhash,
							index_life_detail_comment_layout,
							index_life_detail_comment_edit);
					index_life_detail_listview.setAdapter(indexLifeDetailAdapter);
				}
				index_life_detail_listview.onRefreshComplete();
				if (nextpage == 0) {
					index_life_detail_listview.onLoadMoreComplete(true);
				} else {
					index_life_detail_listview.onLoadMoreComplete(false);
				}
				
			} else {
				// Only the card adapter's list is appended to, while the list adapter is just
				// notified. This relies on both adapters holding the same list object, which the
				// page-1 mList assignments set up.
				indexLifeDetailAdapterByCard.mList.addAll(mapList);
				indexLifeDetailAdapterByCard.notifyDataSetChanged();
				indexLifeDetailAdapter.notifyDataSetChanged();
				if (nextpage == 0) {
					
					index_life_detail_listview_card.onLoadMoreComplete(true);
				} else {
					index_life_detail_listview_card.onLoadMoreComplete(false);
				}
				if (nextpage == 0) {
					index_life_detail_listview.onLoadMoreComplete(true);
				} else {
					index_life_detail_listview.onLoadMoreComplete(false);
				}
			}
			

		}
	}
	
	/**
	 * Stops location on every pause, so no updates arrive while the page is hidden; onResume
	 * restarts them only when no fix was obtained yet.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		 stopLocation();//停止定位
		MobclickAgent.onPause(this);
	}
	/**
	 * Nulling the manager after destroy serves as the "stopped" marker that onResume checks, and
	 * lets the timeout and first-fix paths call this again without harm.
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}
	
	/**
	 * The plain Android location callbacks are left empty; only the AMapLocation overload is used.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
		
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * Keeps the first non-null fix: it stores the location, so that run() and onResume see a fix
	 * exists, updates small and big, and stops further updates.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		
		if (location != null) {
			this.aMapLocation = location;// 判断超时机制
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			String cityCode = "";
			String desc = "";
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				cityCode = locBundle.getString("citycode");
				desc = locBundle.getString("desc");
			}
			String str = "定位成功:(" + geoLng + "," + geoLat + ")";
			small = geoLat;
			big = geoLng;
			
			stopLocation();//获取一次定位后停止定位
		}
	}
	
	/**
	 * Runs 12 seconds after a location request. It stops the search only if no fix has arrived;
	 * after a fix, location is already stopped.
	 */
	@Override
	public void run() {
		if (aMapLocation == null) {
			stopLocation();// 销毁掉定位
		}
		
	}
}
