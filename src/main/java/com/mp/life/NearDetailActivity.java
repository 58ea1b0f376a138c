/*
 * Shows one place post from a community forum: a header with the place's picture, description,
 * phone, hours, address and distance, and below it the post's replies in two switchable list views
 * (a list style and a card style). onCreate reads the intent, wires the views and starts a
 * one-shot AMap location request with a 12-second timeout. Each onResume runs GetDetailData for
 * page 1. Its background step parses the JSON into the activity's fields and a reply list, and its
 * UI step fills the header through initHeaderData and hands the replies to both adapters.
 * Load-more runs fetch later pages, which are appended. The location fix and the header each call
 * showDistance, so the distance appears once both are ready.
 */
package com.mp.life;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the load-more listener for both list views, as the AMap location listener, and as the
 * Runnable that the handler posts as the location timeout.
 */
public class NearDetailActivity extends Activity implements DragListViewNoRefresh.OnRefreshLoadingMoreListener,AMapLocationListener,Runnable{
	private Button my_life_detail_back;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * Mode codes passed to GetDetailData: DRAG_INDEX (1) reloads page 1 and rebuilds the header,
	 * while DRAG_MORE (2) fetches the next page and appends it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	private DragListViewNoRefresh index_life_detail_listview,index_life_detail_listview_card;
	private ImageView index_life_detail_header_like;
	private Button index_life_detail_header_shopmore,index_life_detail_comment_submit;
	/**
	 * Thread id from the intent; it goes into every request URL and into the popups and comment
	 * screens started from here.
	 */
	private String tid="";
	/**
	 * page is the last requested page and is changed by the task itself; nextpage is the server's
	 * value, where 0 ends load-more; y0 and y1 are a gesture's start and end y.
	 */
	private int page = 1,nextpage = 0,y0,y1;
	/**
	 * Replies from the latest fetch, excluding the main post on page 1. Each fetch replaces the
	 * list object, and after a page-1 load both adapters hold this same object.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String,Object>>();
	private List<Map<String, String>> aidList = new ArrayList<Map<String,String>>();
	private String authorid = "";
	/**
	 * Status from the last response; "-1" makes onPostExecute show the back dialog instead of
	 * filling the screen.
	 */
	private String success = "";
	/**
	 * "0" shows the empty like icon with tag 0; any other value shows the filled icon with tag 1.
	 */
	private String iscollected = "0";
	private String likes = "",liketimes = "",replies = "";
	private RelativeLayout index_life_detail_header_shopaddr_layout,index_life_detail_header_up,index_life_detail_comment_layout,index_life_detail_comment_textview;
	private LinearLayout index_life_detail_header_shopphone_layout;
	private LinearLayout index_life_detail_header_shoptime_layout;
	private View index_life_detail_header_shopaddr_top_view;
	private TextView index_life_detail_header_cardcount,index_life_detail_header_nocomment;
	private LinearLayout index_life_detail_header_more_message;
	private ImageView index_life_detail_header_list,index_life_detail_header_card;
	private String subject = "";
	private EditText index_life_detail_comment_edit;
	private String formhash = "";
	private IndexLifePopup indexPopup;
	private RelativeLayout index_life_detail_pro;
	private TextView index_life_detail_header_shopname;
	private TextView index_life_detail_header_shopdesc,index_life_detail_header_shopphone,index_life_detail_header_shoptime,index_life_detail_header_shopaddr,index_life_detail_header_shopmark;
	private ImageView index_life_detail_header_image;
	private ImageView my_life_detail_share;
	/**
	 * The place mark defaults to "0,0" and is read as "longitude,latitude": showDistance builds
	 * its LatLng from b[1] first, then b[0].
	 */
	private String placecity="",placeimage = "",placeaddress="",placemapapimark="0,0",placemessage="",placename = "",placetelephone = "",placebusinesshours="",placeimgcount="";
	/**
	 * Holds the full description, while placemessage may be cut to 100 characters plus "..." for
	 * the collapsed view.
	 */
	private String placemessage2 = "";
	private String board;
	private String fid;
	private String[] ImageUrls;
	/**
	 * Ids of the thread's main post (details[0]), filled on page 1 and passed to the comment card
	 * screen and the share menu. They stay empty until then.
	 */
	private String hid_fid="",hid_pid="",hid_tid="";
	private IndexLifeDetailAdapter indexLifeDetailAdapter;
	private MyCardListAdapter indexLifeDetailAdapterByCard;
	private String uid = "";
	private ImageView index_life_detail_first_image;
	private TextView index_life_detail_header_imgcount;
	/**
	 * True between gestures, so only the first ACTION_MOVE of a gesture stores y0. Both list views
	 * share this flag and y0/y1.
	 */
	private boolean flag = true;
	/**
	 * Empty when the screen is opened without a notice. A non-empty value adds notice parameters
	 * to the request and skips the sliding transition image.
	 */
	private String noticeid = "";
	private StringBuffer strArray_one;
	private JSONArray placeimglistapp;
	/**
	 * Remembers whether the description is expanded, so a page-1 reload in onResume keeps showing
	 * the full text.
	 */
	private boolean LookMore = false;
	private LoginUtil lu;
	private View my_life_detail_share_view,my_life_detail_right_view;
	/**
	 * Views must be found by initAttr before any callback uses them. Updates are requested every
	 * 2000 ms or 10 m, and run() is posted so that after 12 s it stops the request if no fix came.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_detail);
		lu = new LoginUtil(this, this, null);
		initAttr();
		aMapLocManager = LocationManagerProxy.getInstance(this);
		aMapLocManager.requestLocationUpdates(
				"lbs", 2000, 10, NearDetailActivity.this);
		handler.postDelayed(this, 12000);
	}
	
	/**
	 * On the first resume after onCreate the manager is still set, so only the page-1 fetch runs.
	 * Every resume reloads page 1, so new replies show after returning from the comment screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// onPause stops location; ask again if no fix has arrived yet.
		if(aMapLocation == null && aMapLocManager == null){
			aMapLocManager = LocationManagerProxy.getInstance(this);
			aMapLocManager.requestLocationUpdates("lbs", 2000, 10, NearDetailActivity.this);
			// Drops any pending timeout before posting a new one, so only one 12-second timeout is
			// ever queued.
			handler.removeCallbacks(this);
			handler.postDelayed(this, 12000);
		}
		if(commonUtil.isNetworkAvailable()){
			new GetDetailData(DRAG_INDEX).execute();
		}
	}
	
	/**
	 * Reads the extras and finds the views, then builds the shared header before the listeners
	 * that use its views are set.
	 */
	private void initAttr() {
		tid = getIntent().getStringExtra("tid");
		if(getIntent().getStringExtra("noticeid") != null){
			noticeid = getIntent().getStringExtra("noticeid");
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
		my_life_detail_share_view = findViewById(R.id.my_life_detail_share_view);
		my_life_detail_right_view = findViewById(R.id.my_life_detail_right_view);
		initHeader();
		// Without a notice id, a transition image is shown at 70% of the screen width in height
		// (1080 px wide gives 756 px). It slides from offset MyApplication.Y to its place over 500
		// ms and stays there (fill after) until onPostExecute hides it.
		if(noticeid.equals("")){
			 DisplayMetrics metric = new DisplayMetrics();  
		     getWindowManager().getDefaultDisplay().getMetrics(metric);
		     int width = metric.widthPixels;  //得到宽度
		     ViewGroup.LayoutParams params = index_life_detail_first_image.getLayoutParams(); 
		     params.height = width * 7/10;
		     index_life_detail_first_image.setVisibility(View.VISIBLE);
		     ImageLoader.getInstance().displayImage(MyApplication.Yurl, index_life_detail_first_image);
			 TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f,MyApplication.Y, 0.0f);
		     anim.setInterpolator(new LinearInterpolator());
		     anim.setDuration(500);
		     anim.setFillAfter(true);
			 index_life_detail_first_image.startAnimation(anim);
		}
		// Sets MyApplication.isList to true before finishing with a fade, the same as
		// onBackPressed does.
		my_life_detail_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MyApplication.isList = true;
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
			}
		});
		// The popup gets the current title, description, formhash and post ids, which are empty
		// until the first page-1 result has been parsed.
		my_life_detail_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DetailRightTopMenuPop detailRightTopMenuPop = new DetailRightTopMenuPop(NearDetailActivity.this,tid, subject, placemessage, formhash, hid_pid,hid_fid);
				detailRightTopMenuPop.shopPop(authorid,my_life_detail_right_view);
			}
		});
		// Screen y grows downward, so y0 < y1 means the finger moved down: the comment bar slides
		// in. Any other result, equal values included, slides it out. The visibility checks keep
		// each animation from replaying, and returning false lets the list still scroll.
		index_life_detail_listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// y0 is taken only at the first move of a gesture. A gesture that ends without
					// any move compares against the y0 left from the last gesture that moved.
					if(flag){
						flag = false;
						y0 = (int) event.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
					flag = true;
					y1 = (int) event.getY();
					if(y0 < y1){
						//手指向下滑动,出现评论框
						if(index_life_detail_comment_textview.getVisibility() == View.GONE){
							index_life_detail_comment_textview.setVisibility(View.VISIBLE);
							Animation animation=AnimationUtils.loadAnimation(NearDetailActivity.this, R.anim.bottom_to_center);
							index_life_detail_comment_textview.startAnimation(animation);
						}
					}else{
						//手指向上滑动,消失评论框
						if(index_life_detail_comment_textview.getVisibility() == View.VISIBLE){
							index_life_detail_comment_textview.setVisibility(View.GONE);
							Animation animation=AnimationUtils.loadAnimation(NearDetailActivity.this, R.anim.center_to_bottom);
							index_life_detail_comment_textview.startAnimation(animation);
						}
					}
					break;

				default:
					break;
				}
				return false;
			}
		});
		// Same show/hide rule for the card list. It uses the same flag, y0 and y1 fields, so the
		// two lists behave alike whichever one is visible.
		index_life_detail_listview_card.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if(flag){
						flag = false;
						y0 = (int) event.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
					flag = true;
					y1 = (int) event.getY();
					if(y0 < y1){
						//手指向下滑动,出现评论框
						if(index_life_detail_comment_textview.getVisibility() == View.GONE){
							index_life_detail_comment_textview.setVisibility(View.VISIBLE);
							Animation animation=AnimationUtils.loadAnimation(NearDetailActivity.this, R.anim.bottom_to_center);
							index_life_detail_comment_textview.startAnimation(animation);
						}
					}else{
						//手指向上滑动,消失评论框
						if(index_life_detail_comment_textview.getVisibility() == View.VISIBLE){
							index_life_detail_comment_textview.setVisibility(View.GONE);
							Animation animation=AnimationUtils.loadAnimation(NearDetailActivity.this, R.anim.center_to_bottom);
							index_life_detail_comment_textview.startAnimation(animation);
						}
					}
					break;

				default:
					break;
				}
				return false;
			}
		});
		// The uid is read from the "userinfo" preferences on every tap, so a login done in the
		// meantime counts. An empty uid opens the login screen instead of the menu.
		index_life_detail_comment_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				uid = getSharedPreferences("userinfo", 0).getString("uid", ""); 
				if(uid.equals("")){
					startActivity(new Intent(NearDetailActivity.this,LoginActivity.class));
				}else{
					showUploadDialog();
				}
			}
		});
	}
	
	/**
	 * Shows a two-entry menu. Both entries start the comment card screen with the main post ids
	 * and tid and differ only in the "type" extra, "camera" or "native". The dialog is dismissed
	 * after the screen is started.
	 */
	private void showUploadDialog() {
		View listview_dialog = LayoutInflater.from(NearDetailActivity.this).inflate(R.layout.comment_card_menu, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(NearDetailActivity.this);
		final AlertDialog dialog = builder.create();
		// Zero spacing lets the inflated menu fill the dialog with no padding around it.
		dialog.setView(listview_dialog, 0, 0, 0, 0);
		dialog.show();
		TextView comment_card_menu_photo = (TextView) listview_dialog.findViewById(R.id.comment_card_menu_photo);
		TextView comment_card_menu_navite = (TextView) listview_dialog.findViewById(R.id.comment_card_menu_navite);
		comment_card_menu_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NearDetailActivity.this,IndexLifeCommentCard.class);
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
				Intent intent = new Intent(NearDetailActivity.this,IndexLifeCommentCard.class);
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
	 * Runs the default back handling first, then marks MyApplication.isList and applies the same
	 * fade as the back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MyApplication.isList = true;
		overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	}
	
	/**
	 * One header view is inflated and added to both list views, so both share its widgets. This
	 * runs from initAttr, before either list gets an adapter, because ListView on older platforms
	 * accepts header views only before setAdapter.
	 */
	private void initHeader() {
		View index_life_detail_header = LayoutInflater.from(this).inflate(R.layout.index_life_detail_header, null);
		index_life_detail_header_image = (ImageView) index_life_detail_header.findViewById(R.id.index_life_detail_header_image);
		index_life_detail_header_like = (ImageView) index_life_detail_header.findViewById(R.id.index_life_detail_header_like);
		index_life_detail_header_imgcount = (TextView) index_life_detail_header.findViewById(R.id.index_life_detail_header_imgcount);
		index_life_detail_header_shopname = (TextView) index_life_detail_header.findViewById(R.id.index_life_detail_header_shopname);
		index_life_detail_header_shopdesc = (TextView) index_life_detail_header.findViewById(R.id.index_life_detail_header_shopdesc);
		index_life_detail_header_shopphone = (TextView) index_life_detail_header.findViewById(R.id.index_life_detail_header_shopphone);
		index_life_detail_header_shoptime = (TextView) index_life_detail_header.findViewById(R.id.index_life_detail_header_shoptime);
		index_life_detail_header_shopaddr = (TextView) index_life_detail_header.findViewById(R.id.index_life_detail_header_shopaddr);
		index_life_detail_header_shopmark = (TextView) index_life_detail_header.findViewById(R.id.index_life_detail_header_shopmark);
		index_life_detail_header_shopmore = (Button) index_life_detail_header.findViewById(R.id.index_life_detail_header_shopmore);
		index_life_detail_header_shopphone_layout = (LinearLayout) index_life_detail_header.findViewById(R.id.index_life_detail_header_shopphone_layout);
		index_life_detail_header_shoptime_layout = (LinearLayout) index_life_detail_header.findViewById(R.id.index_life_detail_header_shoptime_layout);
		index_life_detail_header_shopaddr_layout = (RelativeLayout) index_life_detail_header.findViewById(R.id.index_life_detail_header_shopaddr_layout);
		index_life_detail_header_up = (RelativeLayout) index_life_detail_header.findViewById(R.id.index_life_detail_header_up);
		index_life_detail_header_nocomment = (TextView) index_life_detail_header.findViewById(R.id.index_life_detail_header_nocomment);
		index_life_detail_header_shopaddr_top_view = index_life_detail_header.findViewById(R.id.index_life_detail_header_shopaddr_top_view);
		index_life_detail_header_cardcount = (TextView) index_life_detail_header.findViewById(R.id.index_life_detail_header_cardcount);
		index_life_detail_header_more_message = (LinearLayout) index_life_detail_header.findViewById(R.id.index_life_detail_header_more_message);
		index_life_detail_header_list = (ImageView) index_life_detail_header.findViewById(R.id.index_life_detail_header_list);
		index_life_detail_header_card = (ImageView) index_life_detail_header.findViewById(R.id.index_life_detail_header_card);
		index_life_detail_listview.addHeaderView(index_life_detail_header);
		index_life_detail_listview_card.addHeaderView(index_life_detail_header);
	}
	
	/**
	 * Runs on each successful page-1 result, from onPostExecute. It rewrites every header text and
	 * visibility from the fields the task just filled, and sets the click listeners again.
	 */
	private void initHeaderData() {
		// The reply count from the server is shown with a fixed suffix, so a count of "12" gives
		// "12个卡片".
		index_life_detail_header_cardcount.setText(replies+"个卡片");
		// The two header icons switch which list view is visible and swap their highlighted
		// images. The data in both lists stays the same.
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
		// Without a notice id, the header first copies the transition image's drawable so there is
		// no blank frame, then loads MyApplication.Yurl. With a notice id, it shows a placeholder
		// and then loads placeimage.
		if(noticeid.equals("")){
			index_life_detail_header_image.setImageDrawable(index_life_detail_first_image.getDrawable());
			ImageLoader.getInstance().displayImage(MyApplication.Yurl, index_life_detail_header_image);
		}else{
			index_life_detail_header_image.setImageResource(R.drawable.empty_photo);
			ImageLoader.getInstance().displayImage(placeimage, index_life_detail_header_image);
		}
		DisplayMetrics metric = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(metric);
	    int width = metric.widthPixels;  //得到宽度
	    ViewGroup.LayoutParams params = index_life_detail_header_image.getLayoutParams(); 
	    params.height = width * 7/10;
		// The tag records the like state (0 or 1) on the icon itself, next to its image.
		if(iscollected.equals("0")){
			index_life_detail_header_like.setImageResource(R.drawable.index_life_item_like);
			index_life_detail_header_like.setTag(0);
		}else{
			index_life_detail_header_like.setImageResource(R.drawable.index_life_item_like1);
			index_life_detail_header_like.setTag(1);
		}
		// Liking needs a stored uid, otherwise the login screen opens. The popup is given the like
		// icon so it can update it.
		index_life_detail_header_like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				uid = getSharedPreferences("userinfo", 0).getString("uid", ""); 
				if(uid.equals("")){
					startActivity(new Intent(NearDetailActivity.this,LoginActivity.class));
				}else{
					MyApplication.isList = false;
					indexPopup = new IndexLifePopup(NearDetailActivity.this,formhash);
					indexPopup.addXinYuanPop(NearDetailActivity.this, index_life_detail_header_like, tid,index_life_detail_header_like);
				}
			}
		});
		// The "no replies" note depends on mapList, which at this point holds the page-1 replies
		// just parsed.
		if(mapList.size() == 0){
			index_life_detail_header_nocomment.setVisibility(View.VISIBLE);
		}else{
			index_life_detail_header_nocomment.setVisibility(View.GONE);
		}
		// A single image hides the counter. Otherwise it reads "1/N", for example "1/5".
		if(placeimgcount.equals("1")){
			index_life_detail_header_imgcount.setVisibility(View.GONE);
		}
		index_life_detail_header_imgcount.setText("1/"+placeimgcount);
		index_life_detail_header_shopname.setText(subject);
		// A 150-character description keeps all 150 in placemessage2, while placemessage becomes
		// the first 100 characters plus "...". Each page-1 fetch sets placemessage from the server
		// again, so the cut is applied to fresh text.
		placemessage2 = placemessage;
		if(placemessage.length() > 100){
			placemessage = placemessage.substring(0, 100)+"...";
		}
		if(placemessage != null){
			// Both versions are rendered as HTML. The full text is chosen when the user has
			// expanded it.
			if(LookMore){
				index_life_detail_header_shopdesc.setText(Html.fromHtml(placemessage2));
			}else{
				index_life_detail_header_shopdesc.setText(Html.fromHtml(placemessage));
			}
		}
		index_life_detail_header_shopphone.setText(placetelephone);
		// Hours and phone rows are hidden when empty. When both are empty, the divider above the
		// address is hidden too.
		if(placebusinesshours.equals("")){
			index_life_detail_header_shoptime_layout.setVisibility(View.GONE);
		}
		index_life_detail_header_shoptime.setText(placebusinesshours);
		if(placetelephone.equals("")&&placebusinesshours.equals("")){
			index_life_detail_header_shopaddr_top_view.setVisibility(View.GONE);
		}
		index_life_detail_header_shopaddr.setText(placeaddress);
		LatLng start = new LatLng(small,big);
		// An empty, "null" or "0" mark becomes "0,0". The mark is expected to hold two
		// comma-separated numbers, b[0] longitude and b[1] latitude, for example "121.47,31.23".
		String a = placemapapimark;
		if(a.equals("")||a == null||a.equals("null")||a.equals("0")){
			a = "0,0";
		}
		final String[] b = a.split(",");
		double small = Double.parseDouble((b[1]));
		double big = Double.parseDouble((b[0]));
		// This shows nothing if no fix has arrived yet. In that case onLocationChanged calls
		// showDistance later, once the adapter exists.
		showDistance();
		// The route screen receives the raw mark halves as strings and the distance text currently
		// shown, which is empty if no fix came.
		index_life_detail_header_shopaddr_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NearDetailActivity.this,RouteActivity.class);
				intent.putExtra("big", b[0]);
				intent.putExtra("small", b[1]);
				intent.putExtra("juli", index_life_detail_header_shopmark.getText().toString());
				startActivity(intent);
			}
		});
		index_life_detail_header_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the image browser at the first picture of ImageUrls, the thumbnail list
				// built from placeimglistapp.
				commonUtil.imageBrower(0, ImageUrls);
			}
		});
		// Expanding fades in the extra details, shows the full HTML description, sets LookMore and
		// hides the "more" button. The "up" handler below reverses each of these steps.
		index_life_detail_header_shopmore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Animation animation=AnimationUtils.loadAnimation(NearDetailActivity.this, R.anim.alpha_none_have);
				index_life_detail_header_more_message.startAnimation(animation);
				index_life_detail_header_more_message.setVisibility(View.VISIBLE);
				LookMore = true;
				if(placemessage2 != null){
					index_life_detail_header_shopdesc.setText(Html.fromHtml(placemessage2));
				}
				index_life_detail_header_shopmore.setVisibility(View.GONE);
			}
		});
		index_life_detail_header_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				index_life_detail_header_more_message.setVisibility(View.GONE);
				if(placemessage != null){
					index_life_detail_header_shopdesc.setText(Html.fromHtml(placemessage));
				}
				LookMore = false;
				index_life_detail_header_shopmore.setVisibility(View.VISIBLE);
			}
		});
		// The phone row is hidden when there is no number. Tapping it hands a tel: URI to
		// whichever app handles ACTION_VIEW for it.
		if(placetelephone.equals("")){
			index_life_detail_header_shopphone_layout.setVisibility(View.GONE);
		}
		index_life_detail_header_shopphone_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String uri = "tel:" +placetelephone ;  
			    Intent intent_phone = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));  
			    startActivity(intent_phone); 
			}
		});
	}

	
	/**
	 * Fetches one page of the thread. doInBackground writes the results into the activity's fields
	 * and mapList and returns null, and onPostExecute reads those fields on the UI thread, with
	 * index choosing between reload and append.
	 */
	class GetDetailData extends AsyncTask<String, String, String>{
		int index;
		public GetDetailData(int index){
			this.index = index;
		}
		@Override
		protected String doInBackground(String... arg0) {
			// The page is changed here, on the background thread. After a page-1 load, two
			// load-more runs request pages 2 and then 3.
			if(index == DRAG_INDEX){
				page = 1;
			}else{
				page++;
			}
			// A fresh list is built for every fetch, so the list an adapter already holds is not
			// cleared here.
			mapList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = "";
			// The URL carries the thread id and page. When a notice id is set, it also carries
			// that id with noticetype 14.
			if(noticeid.equals("")){
				GetDataUrl = "http://community-board.example/forum.php?mod=viewthread&tid="+tid+"&androidflag=1&page="+page;
			}else{
				GetDataUrl = "http://community-board.example/forum.php?mod=viewthread&tid="+tid+"&noticeid="+noticeid+"&androidflag=1&noticetype=14&page="+page;
			}
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try {
				success = json.get("success").toString();
				// Any status other than "-1" is treated as success, and every field below is read
				// from the response.
				if(!success.equals("-1")){
					nextpage = json.getInt("nextpage");
					board = json.getString("board");
					fid = json.getString("fid");
					iscollected = json.getString("iscollected");
					likes = json.getString("likes");
					liketimes = json.getString("liketimes");
					replies = json.getString("replies");
					subject = json.getString("subject");
					formhash = json.getString("formhash");
					// Relative paths from the server are prefixed with the site root.
					// MyApplication.Yurl is filled only when empty, so the header has an image
					// when the screen was not entered through the transition.
					placeimage ="http://community-board.example/"+json.getString("placeimage");
					if(MyApplication.Yurl.equals("")){
						MyApplication.Yurl = placeimage;
					}
					placecity = json.getString("placecity");
					placeaddress = json.getString("placeaddress");
					placemapapimark = json.getString("placemapapimark");
					placename = json.get("subject").toString();
					placetelephone = json.get("placetelephone").toString();
					placebusinesshours = json.get("placebusinesshours").toString();
					// The description is read only on page 1, so later pages leave the header text
					// unchanged.
					if(page == 1) placemessage = json.get("placemessage").toString();
					placeimgcount = json.get("placeimgcount").toString();
					placeimglistapp = json.getJSONArray("placeimglistapp");
					ImageUrls = new String[placeimglistapp.length()];
					for(int h = 0;h<placeimglistapp.length();h++){
						JSONObject c = placeimglistapp.getJSONObject(h);
						ImageUrls[h] = "http://community-board.example/"+c.getString("thumb");
					}
					JSONArray details = json.getJSONArray("details");
					// On page 1 details[0] is the main post: its author, attachments and ids feed the
					// header, the share menu and reply cards.
					if(page == 1) authorid = details.getJSONObject(0).get("authorid").toString();
					// Page 1 skips index 0, the main post, and turns each later entry into a reply
					// map. Entry 0 is used only for authorid, attachments and ids.
					if(page == 1){
						if(details != null && details.length() > 1){
							for(int i = 1;i<details.length();i++){
								JSONObject c = details.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("message", c.get("message")); 
								map.put("author", c.get("author")); 
								map.put("dateline", c.get("dateline")); 
								map.put("authorid", c.get("authorid")); 
								String ImageUrl = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
								map.put("imageurl", ImageUrl); 
								map.put("pid", c.get("pid")); 
								map.put("tid", c.get("tid")); 
								map.put("fid", c.get("fid")); 
								map.put("isliked", c.get("isliked")); 
								map.put("likes", c.get("likes")); 
								map.put("views", c.get("views")); 
								List<Map<String, Object>> comList = new ArrayList<Map<String,Object>>();
								// The comment list is parsed only when commentcount is not "0".
								// Otherwise the map gets an empty list and the string "0".
								if(!c.get("commentcount").toString().equals("0")){
									JSONArray commentlist = c.getJSONArray("commentlist");
									for(int j = 0;j<commentlist.length();j++){
										JSONObject d = commentlist.getJSONObject(j);
										Map<String, Object> commentMap = new HashMap<String, Object>();
										commentMap.put("id", d.get("id")); 
										commentMap.put("tid", d.get("tid")); 
										commentMap.put("pid", d.get("pid")); 
										commentMap.put("author", d.get("author")); 
										commentMap.put("authorid", d.get("authorid")); 
										commentMap.put("dateline", d.get("dateline")); 
										commentMap.put("comment", d.get("comment")); 
										commentMap.put("ruid", d.get("ruid")); 
										commentMap.put("rusername", d.get("rusername")); 
										comList.add(commentMap);
									}
									map.put("commentlist",comList);
									map.put("commentcount", c.get("commentcount")); 
								}else{
									map.put("commentlist",comList);
									map.put("commentcount", "0"); 
								}
								JSONArray attachments = c.getJSONArray("attachments");
								List<Map<String, Object>> pathList = new ArrayList<Map<String,Object>>();
								// Attachment URLs are joined with commas and no trailing comma, so
								// "a.jpg" and "b.jpg" give ".../forum/a.jpg,.../forum/b.jpg".
								StringBuffer strArray_thumb = new StringBuffer();
								if(attachments != null && attachments.length() > 0){
									for(int j = 0;j<attachments.length();j++){
										JSONObject jb = attachments.getJSONObject(j);
										Map<String, Object> aa = new HashMap<String, Object>();
										String attachment = "data/attachment/forum/"+jb.getString("attachment");
										if(j == attachments.length() - 1){
											strArray_thumb.append("http://community-board.example/"+attachment);
										}else{
											strArray_thumb.append("http://community-board.example/"+attachment + ",");
										}
										// Every entry in pathList holds the same buffer object, so
										// once the loop ends each one reads the full joined
										// string.
										aa.put("path_thumb", strArray_thumb);
										pathList.add(aa);
									}
									map.put("strArray_thumb", strArray_thumb);
									map.put("list", pathList);
								}else{
									map.put("strArray_thumb", "");
									map.put("list", pathList);
								}
								mapList.add(map);
							}
						}
						// The main post's attachments go into strArray_one and aidList. The post's
						// tid, fid and pid become the ids used for comments and sharing.
						strArray_one = new StringBuffer();
						JSONArray attachments = details.getJSONObject(0).getJSONArray("attachments");
						if(attachments != null && attachments.length() > 0){
							for(int j = 0;j<attachments.length();j++){
								JSONObject jb = attachments.getJSONObject(j);
								String attachment = "data/attachment/forum/"+jb.getString("attachment");
								String aid = jb.getString("aid");
								Map<String, String> aidMap = new HashMap<String, String>();
								aidMap.put("aid", aid);
								aidMap.put("atta", "data/attachment/forum/"+attachment);
								if(j == attachments.length() - 1){
									strArray_one.append("http://community-board.example/"+attachment);
								}else{
									strArray_one.append("http://community-board.example/"+attachment + ",");
								}
								aidList.add(aidMap);
							}
						}
						hid_tid = details.getJSONObject(0).getString("tid");
						hid_fid = details.getJSONObject(0).getString("fid");
						hid_pid = details.getJSONObject(0).getString("pid");
					}else{
						// Later pages have no main post, so replies are read from index 0.
						if(details != null && details.length() > 0){
							for(int i = 0;i<details.length();i++){
								JSONObject c = details.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("message", c.get("message")); 
								map.put("author", c.get("author")); 
								map.put("dateline", c.get("dateline")); 
								map.put("authorid", c.get("authorid")); 
								String ImageUrl = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
								map.put("imageurl", ImageUrl); 
								map.put("pid", c.get("pid")); 
								map.put("tid", c.get("tid")); 
								map.put("fid", c.get("fid")); 
								map.put("isliked", c.get("isliked")); 
								map.put("likes", c.get("likes")); 
								map.put("views", c.get("views")); 
								List<Map<String, Object>> comList = new ArrayList<Map<String,Object>>();
								if(!c.get("commentcount").toString().equals("0")){
									JSONArray commentlist = c.getJSONArray("commentlist");
									for(int j = 0;j<commentlist.length();j++){
										JSONObject d = commentlist.getJSONObject(j);
										Map<String, Object> commentMap = new HashMap<String, Object>();
										commentMap.put("id", d.get("id")); 
										commentMap.put("tid", d.get("tid")); 
										commentMap.put("pid", d.get("pid")); 
										commentMap.put("author", d.get("author")); 
										commentMap.put("authorid", d.get("authorid")); 
										commentMap.put("dateline", d.get("dateline")); 
										commentMap.put("comment", d.get("comment")); 
										commentMap.put("ruid", d.get("ruid")); 
										commentMap.put("rusername", d.get("rusername")); 
										comList.add(commentMap);
									}
									map.put("commentlist",comList);
									map.put("commentcount", c.get("commentcount")); 
								}else{
									map.put("commentlist",comList);
									map.put("commentcount", "0"); 
								}
								JSONArray attachments = c.getJSONArray("attachments");
								List<Map<String, Object>> pathList = new ArrayList<Map<String,Object>>();
								StringBuffer strArray_thumb = new StringBuffer();
								if(attachments != null && attachments.length() > 0){
									for(int j = 0;j<attachments.length();j++){
										JSONObject jb = attachments.getJSONObject(j);
										Map<String, Object> aa = new HashMap<String, Object>();
										String attachment = "data/attachment/forum/"+jb.getString("attachment");
										if(j == attachments.length() - 1){
											strArray_thumb.append("http://community-board.example/"+attachment);
										}else{
											strArray_thumb.append("http://community-board.example/"+attachment + ",");
										}
										aa.put("path_thumb", strArray_thumb);
										pathList.add(aa);
									}
									map.put("strArray_thumb", strArray_thumb);
									map.put("list", pathList);
								}else{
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
			}
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground, so it is the only place these results reach
		 * the views.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Error path: shows the back dialog, stops the transition animation and hides the
			// progress view. The header and lists are left unchanged.
			if(success.equals("-1")){
				commonUtil.showBackDialog(NearDetailActivity.this);
				index_life_detail_first_image.clearAnimation();
				index_life_detail_pro.setVisibility(View.GONE);
			}else{
				// A page-1 result shows the share button, fills the header and hides the
				// transition image, then gives both list views the same mapList.
				if(index == DRAG_INDEX){
					my_life_detail_share.setVisibility(View.VISIBLE);
					index_life_detail_pro.setVisibility(View.GONE);
					initHeaderData();
					index_life_detail_first_image.setVisibility(View.GONE);
					index_life_detail_first_image.clearAnimation();
					// On the first load each adapter is created. On later reloads the new list is
					// swapped in and the adapter notified.
					if(indexLifeDetailAdapterByCard != null){
						indexLifeDetailAdapterByCard.mList = mapList;
						indexLifeDetailAdapterByCard.notifyDataSetChanged();
					}else{
						indexLifeDetailAdapterByCard = new MyCardListAdapter(NearDetailActivity.this, mapList,NearDetailActivity.this,formhash,index_life_detail_comment_layout,index_life_detail_comment_edit);
						index_life_detail_listview_card.setAdapter(indexLifeDetailAdapterByCard);
					}
					index_life_detail_listview_card.onRefreshComplete();
					// A nextpage of 0 passes true to onLoadMoreComplete, and any other value
					// passes false. The same rule is applied to each list view.
					if(nextpage == 0){
						index_life_detail_listview_card.onLoadMoreComplete(true);
					}else{
						index_life_detail_listview_card.onLoadMoreComplete(false);
					}
					if(indexLifeDetailAdapter != null){
						indexLifeDetailAdapter.mList = mapList;
						indexLifeDetailAdapter.notifyDataSetChanged();
					}else{
						indexLifeDetailAdapter = new IndexLifeDetailAdapter(NearDetailActivity.this, mapList,NearDetailActivity.this,formhash,index_life_detail_comment_layout,index_life_detail_comment_edit);
						index_life_detail_listview.setAdapter(indexLifeDetailAdapter);
					}
					index_life_detail_listview.onRefreshComplete();
					if(nextpage == 0){
						index_life_detail_listview.onLoadMoreComplete(true);
					}else{
						index_life_detail_listview.onLoadMoreComplete(false);
					}
				}else{
					// For a later page the new replies are appended once to each distinct adapter
					// list, and both adapters are notified. Both lists get the load-more end state.
					indexLifeDetailAdapterByCard.mList.addAll(mapList);
					indexLifeDetailAdapterByCard.notifyDataSetChanged();
					if(indexLifeDetailAdapter.mList != indexLifeDetailAdapterByCard.mList){
						indexLifeDetailAdapter.mList.addAll(mapList);
					}
					indexLifeDetailAdapter.notifyDataSetChanged();
					if(nextpage == 0){
						index_life_detail_listview_card.onLoadMoreComplete(true);
					}else{
						index_life_detail_listview_card.onLoadMoreComplete(false);
					}
					if(nextpage == 0){
						index_life_detail_listview.onLoadMoreComplete(true);
					}else{
						index_life_detail_listview.onLoadMoreComplete(false);
					}
				}
			}
		}
	}
	
	/**
	 * Called by either list view. Without a network connection nothing is fetched, and the page
	 * number stays as it is.
	 */
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetDetailData(DRAG_MORE).execute();
		}
	}
	
	/**
	 * Location stops whenever the screen leaves the foreground. onResume restarts it only if no
	 * fix has arrived.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopLocation();
	}
	
	/**
	 * Removes this listener, destroys the manager and sets the field to null. onResume uses that
	 * null to know the request was stopped.
	 */
	private void stopLocation(){
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}
	
	/**
	 * Shows the distance from the device fix to the place mark in whole metres, or in kilometres
	 * above 1000 m. Nothing is shown until a fix has arrived.
	 */
	private void showDistance(){
		if(aMapLocation == null){
			return;
		}
		String a = placemapapimark;
		if(a == null||a.equals("")||a.equals("null")||a.equals("0")){
			a = "0,0";
		}
		String[] b = a.split(",");
		// The start point is the device fix (small as latitude, big as longitude). The end point
		// uses b[1] as latitude and b[0] as longitude from the mark.
		LatLng start = new LatLng(small,big);
		LatLng end = new LatLng(Double.parseDouble(b[1]),Double.parseDouble(b[0]));
		// The metre distance is cut to a whole number. 2345.7 m becomes 2345 and shows "2.345km";
		// exactly 1000 shows "1000m"; 999.9 shows "999m".
		int i = (int) AMapUtils.calculateLineDistance(start, end);
		if(i > 1000){
			index_life_detail_header_shopmark.setText(i/1000.0+"km");
		}else{
			index_life_detail_header_shopmark.setText(i+"m");
		}
	}
	
	
	/**
	 * Null whenever no location request is active: before onCreate, and after stopLocation.
	 */
	private LocationManagerProxy aMapLocManager = null;
	/**
	 * Non-null once any fix has arrived. run() and onResume check it to decide whether to stop or
	 * restart location.
	 */
	private AMapLocation aMapLocation;// 用于判断定位超时
	/**
	 * Handler on the main thread, used only to post this activity's run() as the 12-second
	 * location timeout.
	 */
	private Handler handler = new Handler();
	/**
	 * Platform location callbacks required by the listener interface. They do nothing; fixes are
	 * handled in the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
		
	}

	@Override
	public void onProviderDisabled(String arg0) {
		
	}

	@Override
	public void onProviderEnabled(String arg0) {
		
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		
	}

	/**
	 * Handles the first fix. It stores it, keeps latitude in small and longitude in big, and then
	 * stops location, so one fix is all this screen uses.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			this.aMapLocation = location;// 判断超时机制
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				locBundle.getString("citycode");
				locBundle.getString("desc");
			}
			String str = ("定位成功:(" + geoLng + "," + geoLat + ")");
			small = geoLat;
			big = geoLng;
			// The distance is drawn here only once the adapter exists, which means page 1 has
			// filled the header and the place mark. Before that, initHeaderData calls showDistance
			// itself.
			if(indexLifeDetailAdapter != null){
				showDistance();
			}
			stopLocation();// 销毁定位
		}
	}
	
	/**
	 * Device fix coordinates, small the latitude and big the longitude. Both are 0 until
	 * onLocationChanged stores a fix.
	 */
	private double small = 0,big = 0;
	/**
	 * Location timeout posted 12 s after the request. If no fix has arrived it stops location, so
	 * no distance is shown until a later onResume asks again.
	 */
	@Override
	public void run() {
		if (aMapLocation == null) {
			stopLocation();// 销毁掉定位
		}
	}

}
