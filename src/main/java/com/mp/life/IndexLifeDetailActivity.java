/*
 * Shows one shop thread from the forum: a header with the shop's photo, description, phone, hours,
 * address and distance, followed by paged user cards that can be viewed as a list or as cards.
 * GetDetailData fetches each page on a background thread and writes the results into this
 * activity's fields. Its onPostExecute then pushes them into the header and into two adapters, and
 * both lists carry the same header view. onCreate starts an AMap location request with a 12-second
 * cutoff; the first fix fills small and big, and because the header distance is measured from
 * them, a fix that arrives after the first load triggers a reload. A finger-direction check on
 * both lists slides the bottom comment bar in or out.
 */
package com.mp.life;

import android.annotation.SuppressLint;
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
 * Implements the lists' load-more callback and the AMap location listener, and is a Runnable so it
 * can post itself to handler as the location timeout.
 */
public class IndexLifeDetailActivity extends Activity implements
		DragListViewNoRefresh.OnRefreshLoadingMoreListener, AMapLocationListener, Runnable {

	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * Mode codes passed to GetDetailData: DRAG_INDEX reloads from page 1 and replaces the rows in
	 * both adapters, while DRAG_MORE fetches the following page and appends it.
	 */
	private int DRAG_INDEX = 1;// 顶部刷新
	private int DRAG_MORE = 2;// 加载更多
	/**
	 * Thread id from the intent; it goes into every request URL and into the comment and share
	 * screens.
	 */
	private String tid = "";
	/**
	 * Current page number; doInBackground resets or increments it before the request URL is built.
	 */
	private int page = 1;
	/**
	 * Copied from each response; 0 makes both lists report that no further page exists.
	 */
	private int nextpage = 0;
	private DragListViewNoRefresh index_life_detail_listview;
	private DragListViewNoRefresh index_life_detail_listview_card;
	/**
	 * Rows parsed from the latest response only; rebuilt on every fetch, then handed to or
	 * appended into the adapters.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/**
	 * Attachment id and path pairs for the main post's images; appended to on every page-1 parse.
	 */
	private List<Map<String, String>> aidList = new ArrayList<Map<String, String>>();
	private String authorid = "";
	/**
	 * "-1" marks a thread that could not be loaded; any other value lets parsing and display go
	 * ahead.
	 */
	private String success = "";
	private String board;
	private String fid;
	/**
	 * Stays "0" until a response says otherwise; "0" shows the plain heart icon with tag 0,
	 * anything else the filled icon with tag 1.
	 */
	private String iscollected = "0";
	private String likes = "";
	private String liketimes = "";
	private String replies = "";
	private String subject = "";
	private String formhash = "";
	private String goodshopcity = "";
	private String goodshopimage = "";
	private String goodshopaddress = "";
	/**
	 * Coordinates as "lng,lat" text; defaults to "0,0" so the split and parse in initHeaderData
	 * find two numbers before any data arrives.
	 */
	private String goodshopmapapimark = "0,0";
	/**
	 * initHeaderData cuts this to 100 characters plus an ellipsis, while goodshopmessage2 keeps
	 * the untruncated text for the expanded view.
	 */
	private String goodshopmessage = "";
	private String goodshopname = "";
	private String goodshoptelephone = "";
	private String goodshopbusinesshours = "";
	private String goodshopimgcount = "";
	private String goodshopmessage2 = "";
	private JSONArray goodshopimglistapp;
	/**
	 * Ids of the thread's first post (details[0]), sent to IndexLifeCommentCard and to the share
	 * menu.
	 */
	private String hid_fid = "";
	private String hid_pid = "";
	private String hid_tid = "";
	private ImageView index_life_detail_header_image;
	private ImageView index_life_detail_header_like;
	private TextView index_life_detail_header_imgcount;
	private TextView index_life_detail_header_shopname;
	private TextView index_life_detail_header_shopdesc;
	private TextView index_life_detail_header_shopphone;
	private TextView index_life_detail_header_shoptime;
	private TextView index_life_detail_header_shopaddr;
	private TextView index_life_detail_header_shopmark;
	private Button index_life_detail_header_shopmore;
	private LinearLayout index_life_detail_header_shopphone_layout;
	private LinearLayout index_life_detail_header_shoptime_layout;
	private RelativeLayout index_life_detail_header_shopaddr_layout;
	private TextView index_life_detail_header_nocomment;
	private Button my_life_detail_back;
	private RelativeLayout index_life_detail_pro;
	private View index_life_detail_header_shopaddr_top_view;
	private RelativeLayout index_life_detail_comment_layout;
	private EditText index_life_detail_comment_edit;
	private Button index_life_detail_comment_submit;
	private LinearLayout index_life_detail_header_more_message;
	private RelativeLayout index_life_detail_header_up;
	private TextView index_life_detail_header_cardcount;
	private ImageView index_life_detail_header_list, index_life_detail_header_card;
	private RelativeLayout index_life_detail_comment_textview;
	private IndexLifeDetailAdapter indexLifeDetailAdapter;
	private IndexLifePopup indexPopup;
	private ImageView index_life_detail_first_image;
	private ImageView my_life_detail_share;
	private View my_life_detail_share_view;
	private View my_life_detail_right_view;
	/**
	 * Full URLs of the shop's image thumbnails, opened by the image browser when the header photo
	 * is tapped.
	 */
	private String[] ImageUrls;
	/**
	 * Comma-joined full URLs of the main post's attachments, rebuilt on every page-1 parse.
	 */
	private StringBuffer strArray_one;

	/**
	 * Card-view adapter; created on the first successful page-1 load and reused by later ones.
	 */
	private MyCardListAdapter indexLifeDetailAdapterByCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_detail);

		// initAttr must run first because it reads the intent and binds the views that later
		// results fill.
		initAttr();

		// No data is requested here; onResume, which the framework calls next, starts the first
		// load. Location runs alongside it, asking every 2000 ms with a 10 m minimum change.
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// 每隔固定时间发起一次定位请求，定位成功或超时后调用removeUpdates()和destroy()停止
		aMapLocManager.requestLocationUpdates("lbs",
				2000, 10, this);

		// The activity itself is the Runnable: after 12000 ms run() stops location if no fix has
		// been stored in aMapLocation by then.
		handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位

	}

	@SuppressLint("NewApi")
	private void initAttr() {
		// noticeid stays "" unless the intent carries one; a notice id changes the request URL and
		// skips the intro image below.
		tid = getIntent().getStringExtra("tid");// 得到主键
		if (getIntent().getStringExtra("noticeid") != null) {
			noticeid = getIntent().getStringExtra("noticeid");
		}
		my_life_detail_back = (Button) findViewById(R.id.my_life_detail_back);
		index_life_detail_pro = (RelativeLayout) findViewById(R.id.index_life_detail_pro);
		index_life_detail_comment_layout = (RelativeLayout) findViewById(R.id.index_life_detail_comment_layout);
		index_life_detail_comment_edit = (EditText) findViewById(R.id.index_life_detail_comment_edit);
		index_life_detail_comment_submit = (Button) findViewById(R.id.index_life_detail_comment_submit);
		index_life_detail_listview = (DragListViewNoRefresh) findViewById(R.id.index_life_detail_listview);
		index_life_detail_listview_card = (DragListViewNoRefresh) findViewById(R.id.index_life_detail_listview_card);
		// Both lists report load-more to this activity, so either view triggers the same
		// GetDetailData(DRAG_MORE).
		index_life_detail_listview.setOnRefreshListener(this);
		index_life_detail_listview_card.setOnRefreshListener(this);// 更多实现
		index_life_detail_comment_textview = (RelativeLayout) findViewById(R.id.index_life_detail_comment_textview);

		index_life_detail_first_image = (ImageView) findViewById(R.id.index_life_detail_first_image);

		my_life_detail_share = (ImageView) findViewById(R.id.my_life_detail_share);
		my_life_detail_share_view = findViewById(R.id.my_life_detail_share_view);
		my_life_detail_right_view = findViewById(R.id.my_life_detail_right_view);

		// initHeader adds its view to both lists, so it has to run after the two lists are bound
		// above.
		initHeader();

		// Opened without a notice id, an intro image slides from vertical offset MyApplication.Y
		// to its resting place over 500 ms while data loads; onPostExecute hides it again.
		if (noticeid.equals("")) {

			// 根据屏幕的宽度设置页面头部图片的大小
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels; // 屏幕宽度（像素）
			ViewGroup.LayoutParams params = index_life_detail_first_image
					.getLayoutParams();
			// Keeps a 10:7 width-to-height ratio: a 1080-pixel-wide screen gives 1080 * 7 / 10 =
			// 756 pixels of height.
			params.height = width * 7 / 10;

			index_life_detail_first_image.setVisibility(android.view.View.VISIBLE);
			// 设置网络图片
			ImageLoader.getInstance().displayImage(MyApplication.Yurl,
					index_life_detail_first_image);
			Animation animation = new TranslateAnimation(0.0f, 0.0f,
					MyApplication.Y, 0.0f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(500);
			animation.setFillAfter(true);
			index_life_detail_first_image.startAnimation(animation);
		}

		my_life_detail_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Leaving by this button or the system back key sets MyApplication.isList to true;
				// opening the like popup sets it to false.
				MyApplication.isList = true;
				finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.alpha_have_none);
			}
		});

		my_life_detail_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The menu receives the thread values known at tap time; onPostExecute makes the
				// share icon visible only after a successful page-1 load.
				DetailRightTopMenuPop detailRightTopMenuPop = new DetailRightTopMenuPop(
						IndexLifeDetailActivity.this, tid, subject,
						goodshopmessage, formhash, hid_pid, hid_fid);
				detailRightTopMenuPop.shopPop(authorid, my_life_detail_right_view);
			}
		});

		index_life_detail_comment_textview
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The uid is read from preferences on every tap, so a login done in the
						// meantime counts; an empty uid opens LoginActivity instead of the dialog.
						uid = getSharedPreferences("userinfo", MODE_PRIVATE)
								.getString("uid", "");
						if (uid.equals("")) {
							startActivity(new Intent(
									IndexLifeDetailActivity.this,
									LoginActivity.class));
						} else {
							showUploadDialog();
						}

					}
				});

		// 根据滑动方向显示或隐藏底部评论栏
		index_life_detail_listview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent ev) {

				// Only the first MOVE of a gesture records y0, after which flag goes false; UP
				// records y1 and re-arms flag. If the finger ended lower than it started (y0 < y1)
				// the comment bar slides in, otherwise it slides out, and each animation runs only
				// when the visibility actually changes.
				switch (ev.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (flag) {
						flag = false;
						y0 = (int) ev.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
					flag = true;
					y1 = (int) ev.getY();
					if (y0 < y1) {
						if (index_life_detail_comment_textview.getVisibility() == android.view.View.GONE) {
							index_life_detail_comment_textview
									.setVisibility(android.view.View.VISIBLE);
							Animation a = AnimationUtils.loadAnimation(
									IndexLifeDetailActivity.this, R.anim.bottom_to_center);
							index_life_detail_comment_textview
									.startAnimation(a);
						}

					} else {
						if (index_life_detail_comment_textview.getVisibility() == android.view.View.VISIBLE) {
							index_life_detail_comment_textview
									.setVisibility(android.view.View.GONE);
							Animation a = AnimationUtils.loadAnimation(
									IndexLifeDetailActivity.this, R.anim.center_to_bottom);
							index_life_detail_comment_textview
									.startAnimation(a);
						}
					}
					break;
				default:
					break;
				}
				// Returning false leaves the event to the list, so scrolling and load-more still
				// work.
				return false;
			}
		});

		// Same show and hide logic for the card view; it shares flag, y0 and y1 with the list
		// view's listener.
		index_life_detail_listview_card.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (flag) {
						flag = false;
						y0 = (int) ev.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
					flag = true;
					y1 = (int) ev.getY();
					if (y0 < y1) {
						if (index_life_detail_comment_textview.getVisibility() == android.view.View.GONE) {
							index_life_detail_comment_textview
									.setVisibility(android.view.View.VISIBLE);
							Animation a = AnimationUtils.loadAnimation(
									IndexLifeDetailActivity.this, R.anim.bottom_to_center);
							index_life_detail_comment_textview
									.startAnimation(a);
						}

					} else {
						if (index_life_detail_comment_textview.getVisibility() == android.view.View.VISIBLE) {
							index_life_detail_comment_textview
									.setVisibility(android.view.View.GONE);
							Animation a = AnimationUtils.loadAnimation(
									IndexLifeDetailActivity.this, R.anim.center_to_bottom);
							index_life_detail_comment_textview
									.startAnimation(a);
						}
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	private String uid = "";

	/**
	 * Offers two ways to post a card; both open IndexLifeCommentCard with the first post's ids and
	 * the thread id, differing only in the "type" extra, "camera" or "native".
	 */
	private void showUploadDialog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.comment_card_menu, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final AlertDialog dialog = builder.create();
		// Zero spacing lets the inflated menu fill the dialog.
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();

		TextView comment_card_menu_photo = (TextView) view
				.findViewById(R.id.comment_card_menu_photo);
		TextView comment_card_menu_navite = (TextView) view
				.findViewById(R.id.comment_card_menu_navite);

		comment_card_menu_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IndexLifeDetailActivity.this,
						IndexLifeCommentCard.class);
				intent.putExtra("hid_tid", hid_tid);
				intent.putExtra("hid_fid", hid_fid);
				intent.putExtra("hid_pid", hid_pid);
				intent.putExtra("tid", tid);
				intent.putExtra("type", "camera");
				startActivity(intent);
				// Dismissed after startActivity, so the dialog is gone when the user comes back.
				dialog.dismiss();
			}
		});

		comment_card_menu_navite
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(
								IndexLifeDetailActivity.this,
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MyApplication.isList = true;
		overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location is restarted only if no fix was ever obtained and stopLocation has cleared the
		// manager; once a fix exists the stored small and big are reused. The pending timeout is
		// removed first so just one 12-second timer is queued.
		if (aMapLocation == null && aMapLocManager == null) {
			aMapLocManager = LocationManagerProxy.getInstance(this);
			aMapLocManager.requestLocationUpdates("lbs",
					2000, 10, this);
			handler.removeCallbacks(this);
			handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位
		}
		// Page 1 is reloaded on every resume, so cards posted from IndexLifeCommentCard show up on
		// return; without a network nothing is requested and the header keeps what it had.
		if (commonUtil.isNetworkAvailable()) {
			new GetDetailData(DRAG_INDEX).execute();
		}
		MobclickAgent.onResume(this);
	}

	/**
	 * The shop details live in one inflated view that is added to both lists; initHeaderData fills
	 * it after each page-1 load.
	 */
	private void initHeader() {

		View header = LayoutInflater.from(this).inflate(
				R.layout.index_life_detail_header, null);

		index_life_detail_header_image = (ImageView) header
				.findViewById(R.id.index_life_detail_header_image);

		index_life_detail_header_like = (ImageView) header
				.findViewById(R.id.index_life_detail_header_like);
		index_life_detail_header_imgcount = (TextView) header
				.findViewById(R.id.index_life_detail_header_imgcount);
		index_life_detail_header_shopname = (TextView) header
				.findViewById(R.id.index_life_detail_header_shopname);
		index_life_detail_header_shopdesc = (TextView) header
				.findViewById(R.id.index_life_detail_header_shopdesc);
		index_life_detail_header_shopphone = (TextView) header
				.findViewById(R.id.index_life_detail_header_shopphone);
		index_life_detail_header_shoptime = (TextView) header
				.findViewById(R.id.index_life_detail_header_shoptime);
		index_life_detail_header_shopaddr = (TextView) header
				.findViewById(R.id.index_life_detail_header_shopaddr);
		index_life_detail_header_shopmark = (TextView) header
				.findViewById(R.id.index_life_detail_header_shopmark);
		index_life_detail_header_shopmore = (Button) header
				.findViewById(R.id.index_life_detail_header_shopmore);
		index_life_detail_header_shopphone_layout = (LinearLayout) header
				.findViewById(R.id.index_life_detail_header_shopphone_layout);
		index_life_detail_header_shoptime_layout = (LinearLayout) header
				.findViewById(R.id.index_life_detail_header_shoptime_layout);
		index_life_detail_header_shopaddr_layout = (RelativeLayout) header
				.findViewById(R.id.index_life_detail_header_shopaddr_layout);
		index_life_detail_header_nocomment = (TextView) header
				.findViewById(R.id.index_life_detail_header_nocomment);
		index_life_detail_header_shopaddr_top_view = (View) header
				.findViewById(R.id.index_life_detail_header_shopaddr_top_view);
		index_life_detail_header_more_message = (LinearLayout) header
				.findViewById(R.id.index_life_detail_header_more_message);
		index_life_detail_header_cardcount = (TextView) header
				.findViewById(R.id.index_life_detail_header_cardcount);
		index_life_detail_header_list = (ImageView) header
				.findViewById(R.id.index_life_detail_header_list);
		index_life_detail_header_card = (ImageView) header
				.findViewById(R.id.index_life_detail_header_card);
		index_life_detail_header_up = (RelativeLayout) header
				.findViewById(R.id.index_life_detail_header_up);
		index_life_detail_listview.addHeaderView(header);
		index_life_detail_listview_card.addHeaderView(header);
	}

	private String noticeid = "";

	/**
	 * Runs on the UI thread from onPostExecute for each page-1 load, reading the fields
	 * doInBackground set; all click listeners are set again on each run.
	 */
	private void initHeaderData() {
		index_life_detail_header_cardcount.setText(replies + "个卡片");
		// The two toggles swap which list is visible and swap their icons to mark the active one.
		index_life_detail_header_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				index_life_detail_listview
						.setVisibility(android.view.View.VISIBLE);
				index_life_detail_listview_card
						.setVisibility(android.view.View.GONE);
				index_life_detail_header_list
						.setImageResource(R.drawable.list_image1);
				index_life_detail_header_card
						.setImageResource(R.drawable.card_image);
			}
		});
		index_life_detail_header_card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				index_life_detail_listview
						.setVisibility(android.view.View.GONE);
				index_life_detail_listview_card
						.setVisibility(android.view.View.VISIBLE);
				index_life_detail_header_list
						.setImageResource(R.drawable.list_image);
				index_life_detail_header_card
						.setImageResource(R.drawable.card_image1);
			}
		});
		// Without a notice id the intro image's drawable is shown at once and MyApplication.Yurl
		// is then loaded over it; with one, a placeholder shows until goodshopimage loads.
		if (noticeid.equals("")) {
			index_life_detail_header_image
					.setImageDrawable(index_life_detail_first_image
							.getDrawable());
			ImageLoader.getInstance().displayImage(MyApplication.Yurl,
					index_life_detail_header_image);
		} else {
			index_life_detail_header_image.setImageResource(R.drawable.empty_photo);
			ImageLoader.getInstance().displayImage(goodshopimage,
					index_life_detail_header_image);
		}

		// 根据屏幕的宽度设置页面头部图片的大小
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		ViewGroup.LayoutParams params = index_life_detail_header_image
				.getLayoutParams();
		// Same 10:7 sizing as the intro image, so the header photo takes its place at the same
		// height.
		params.height = width * 7 / 10;
		if (iscollected.equals("0")) {
			index_life_detail_header_like
					.setImageResource(R.drawable.index_life_item_like);
			index_life_detail_header_like.setTag(0);
		} else {
			index_life_detail_header_like
					.setImageResource(R.drawable.index_life_item_like1);
			index_life_detail_header_like.setTag(1);
		}

		// Needs a login like the comment bar; the popup receives formhash, the thread id and the
		// heart view.
		index_life_detail_header_like
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View arg0) {

						uid = getSharedPreferences("userinfo", MODE_PRIVATE)
								.getString("uid", "");
						if (uid.equals("")) {
							startActivity(new Intent(
									IndexLifeDetailActivity.this,
									LoginActivity.class));
						} else {
							MyApplication.isList = false;
							indexPopup = new IndexLifePopup(
									IndexLifeDetailActivity.this, formhash);
							indexPopup.addXinYuanPop(IndexLifeDetailActivity.this,
									index_life_detail_header_like, tid,
									index_life_detail_header_like);
						}

					}
				});

		// mapList holds only this response's rows, and on page 1 that excludes details[0], so a
		// thread with just the main post shows the no-comment text.
		if (mapList.size() == 0) {
			index_life_detail_header_nocomment
					.setVisibility(android.view.View.VISIBLE);
		} else {
			index_life_detail_header_nocomment
					.setVisibility(android.view.View.GONE);
		}
		// A count of "1" hides the badge; any other value, empty included, keeps it visible as
		// "1/" plus the count.
		if (goodshopimgcount.equals("1")) {
			index_life_detail_header_imgcount
					.setVisibility(android.view.View.GONE);
		}
		index_life_detail_header_imgcount.setText("1/" + goodshopimgcount);
		index_life_detail_header_shopname.setText(subject);
		// goodshopmessage2 takes the text before truncation. Each page-1 fetch re-reads
		// goodshopmessage, so truncation starts from fresh text on every reload: a 250-character
		// message shows its first 100 characters plus "...".
		goodshopmessage2 = goodshopmessage;
		if (goodshopmessage != null) {
			if (goodshopmessage.length() > 100) {
				goodshopmessage = goodshopmessage.substring(0, 100) + "...";
			}
		}
		if (goodshopmessage != null) {
			// LookMore carries the expanded or collapsed state across header refreshes.
			if (LookMore) {
				index_life_detail_header_shopdesc.setText(
						Html.fromHtml(goodshopmessage2));
			} else {
				index_life_detail_header_shopdesc.setText(
						Html.fromHtml(goodshopmessage));
			}
		}
		index_life_detail_header_shopphone.setText(goodshoptelephone);
		// The hours row is hidden when empty, and the separator above the address is hidden when
		// phone and hours are both empty.
		if (goodshopbusinesshours != null) {
			if (goodshopbusinesshours.equals("")) {
				index_life_detail_header_shoptime_layout
						.setVisibility(android.view.View.GONE);
			}
		}
		index_life_detail_header_shoptime.setText(goodshopbusinesshours);
		if (goodshoptelephone != null && goodshopbusinesshours != null) {
			if (goodshoptelephone.equals("") && goodshopbusinesshours.equals("")) {
				index_life_detail_header_shopaddr_top_view
						.setVisibility(android.view.View.GONE);
			}
		}
		index_life_detail_header_shopaddr.setText(goodshopaddress);

		// latLng1 reads the small and big fields, the device fix, which are 0,0 until a location
		// arrives; the locals declared a few lines down shadow those fields only from that point
		// on.
		LatLng latLng1 = new LatLng(small, big);
		String a = goodshopmapapimark;
		// Empty, "null" or "0" fall back to "0,0" so the split below yields two parts; the mark
		// lists longitude first, so b[0] becomes big and b[1] small.
		if (a.equals("") || a == null || a.equals("null") || a.equals("0")) {
			a = "0,0";
		}
		final String[] b = a.split(",");
		double small = Double.parseDouble(b[1]);
		double big = Double.parseDouble(b[0]);
		LatLng latLng2 = new LatLng(small, big);

		// Straight-line distance in meters, truncated to whole meters by the long cast; the split
		// at the period keeps the digits before any decimal point. For example 2345 gives
		// "2.345km", while exactly 1000 stays "1000m" because the test is strictly greater.
		String ab = (long) AMapUtils.calculateLineDistance(latLng1, latLng2) + ""; // 单位米
		String[] abc = ab.split("\\u002E");
		int i = Integer.parseInt(abc[0]);
		if (i > 1000) {
			double d = i / 1000.0;
			index_life_detail_header_shopmark.setText(d + "km");
		} else {
			index_life_detail_header_shopmark.setText(abc[0] + "m");
		}
		index_life_detail_header_shopaddr_layout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(
								IndexLifeDetailActivity.this,
								RouteActivity.class);
						// RouteActivity gets the raw coordinate strings as "big" and "small" plus
						// the distance text shown in the header as "juli".
						intent.putExtra("big", b[0]);
						intent.putExtra("small", b[1]);
						intent.putExtra("juli",
								index_life_detail_header_shopmark.getText()
										.toString());
						startActivity(intent);
					}
				});
		index_life_detail_header_image
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Opens the thumbnail URLs parsed from goodshopimglistapp, starting at the
						// first one.
						commonUtil.imageBrower(0, ImageUrls);
					}
				});
		// Expanding fades in the extra message block, shows the full description and hides this
		// button; the up control reverses all three using the truncated text.
		index_life_detail_header_shopmore
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Animation animation = AnimationUtils.loadAnimation(
								IndexLifeDetailActivity.this,
								R.anim.alpha_none_have);
						index_life_detail_header_more_message
								.startAnimation(animation);
						index_life_detail_header_more_message
								.setVisibility(android.view.View.VISIBLE);
						if (goodshopmessage2 != null) {
							index_life_detail_header_shopdesc.setText(
									Html.fromHtml(goodshopmessage2));
						}
						LookMore = true;
						index_life_detail_header_shopmore
								.setVisibility(android.view.View.GONE);
					}
				});
		index_life_detail_header_up.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				index_life_detail_header_more_message
						.setVisibility(android.view.View.GONE);
				if (goodshopmessage != null) {
					index_life_detail_header_shopdesc.setText(
							Html.fromHtml(goodshopmessage));
				}
				LookMore = false;
				index_life_detail_header_shopmore
						.setVisibility(android.view.View.VISIBLE);
			}
		});
		if (goodshoptelephone != null) {
			if (goodshoptelephone.equals("")) {
				index_life_detail_header_shopphone_layout
						.setVisibility(android.view.View.GONE);
			}
		}
		index_life_detail_header_shopphone_layout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// ACTION_VIEW on a tel: URI hands the shop's number to the phone app
						// rather than calling it directly.
						String tel = "tel:" + goodshoptelephone;
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(tel));
						startActivity(intent);
					}
				});

	}

	/**
	 * Either list calls this when scrolled to its end; nothing is requested without a network.
	 */
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetDetailData(DRAG_MORE).execute();
		}
	}

	/**
	 * Fetches one page of the thread. doInBackground only fills activity fields and mapList and
	 * returns null, and onPostExecute reads those fields on the UI thread; an AsyncTask runs only
	 * once, so each request builds a new instance.
	 */
	class GetDetailData extends AsyncTask<String, String, String> {

		int index;

		public GetDetailData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// page changes here, before the URL is built: DRAG_INDEX resets it to 1, DRAG_MORE
			// moves it on, for example from 1 to 2.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}

			// A fresh list lets load-more append only the new rows and lets a refresh replace the
			// adapters' data as a whole.
			mapList = new ArrayList<Map<String, Object>>();

			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			String GetDataUrl;
			// Opens from a notice add the notice id and a fixed notice type to the same thread
			// query.
			if (noticeid.equals("")) {
				GetDataUrl = "http://forum.example/forum.php?mod=viewthread&tid=" + tid
						+ "&androidflag=1&page=" + page;
			} else {
				GetDataUrl = "http://forum.example/forum.php?mod=viewthread&tid=" + tid
						+ "&noticeid=" + noticeid
						+ "&androidflag=1&noticetype=14&page=" + page;
			}
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET",
					nameValuePair);
			try {
				// A success of "-1" skips all parsing and makes onPostExecute show the back
				// dialog; any other value is parsed as a thread.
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
					// The image path is relative to the forum host; Yurl is set from it only when
					// empty, so an intro image already chosen elsewhere is kept.
					if (json.has("goodshopimage")) {
						goodshopimage = "http://forum.example/"
								+ json.getString("goodshopimage");
						if (MyApplication.Yurl.equals("")) {
							MyApplication.Yurl = goodshopimage;
						}
					}
					goodshopcity = json.getString("goodshopcity");
					goodshopaddress = json.getString("goodshopaddress");
					goodshopmapapimark = json.getString("goodshopmapapimark");
					goodshopname = json.get("goodshopname").toString();
					goodshoptelephone = json.get("goodshoptelephone")
							.toString();
					goodshopbusinesshours = json.get("goodshopbusinesshours").toString();
					// The description is read only on page 1, so a load-more response never
					// replaces it.
					if (page == 1) goodshopmessage = json.get("goodshopmessage").toString();
					goodshopimgcount = json.get("goodshopimgcount").toString();
					goodshopimglistapp = json.getJSONArray("goodshopimglistapp");

					// Sized to the array each time; each entry's "thumb" path is prefixed with the
					// forum host.
					ImageUrls = new String[goodshopimglistapp.length()];
					for (int h = 0; h < goodshopimglistapp.length(); h++) {
						JSONObject c = goodshopimglistapp.getJSONObject(h);
						ImageUrls[h] = "http://forum.example/" + c.getString("thumb");
					}

					JSONArray details = json.getJSONArray("details");
					// details[0] is the main post: on page 1 it supplies authorid, the hid_ ids
					// and the main attachments, and card rows start at index 1.
					if (page == 1) authorid = details.getJSONObject(0).get("authorid")
							.toString();

					if (page == 1) {
						// details 循环（多维数组）
						if (details != null && details.length() > 1) {
							for (int i = 1; i < details.length(); i++) {

								JSONObject c = details.getJSONObject(i);

								Map<String, Object> map = new HashMap<String, Object>();
								map.put("message", c.get("message"));
								map.put("author", c.get("author"));
								map.put("dateline", c.get("dateline"));
								map.put("authorid", c.get("authorid"));
								String ImageUrl = commonUtil.getImageUrl(c.get(
										"authorid").toString(), "middle");
								map.put("imageurl", ImageUrl);
								map.put("pid", c.get("pid"));
								map.put("tid", c.get("tid"));
								map.put("fid", c.get("fid"));
								map.put("isliked", c.get("isliked"));
								map.put("likes", c.get("likes"));
								map.put("views", c.get("views"));

								List<Map<String, Object>> comList = new ArrayList<Map<String, Object>>();
								// A commentcount of "0" skips commentlist and stores an empty list
								// with count "0"; otherwise each comment is copied into its own
								// map.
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
										commentMap.put("author",
												d.get("author"));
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
									map.put("commentcount", c.get("commentcount"));
								} else {
									map.put("commentlist", comList);
									map.put("commentcount", "0");
								}

								JSONArray attachments = c.getJSONArray("attachments");
								List<Map<String, Object>> pathList = new ArrayList<Map<String, Object>>();
								// Builds a comma-separated string of full image URLs with no
								// trailing comma, so attachments a and b give the host plus
								// "data/attachment/forum/a", a comma, then the same for b. Every
								// path_thumb entry holds this same buffer, so after the loop each
								// one sees the whole string.
								StringBuffer strArray_thumb = new StringBuffer();
								if (attachments != null && attachments.length() > 0) {
									for (int j = 0; j < attachments.length(); j++) {
										JSONObject jb = attachments.getJSONObject(j);
										Map<String, Object> aa = new HashMap<>();
										String attachment = "data/attachment/forum/"
												+ jb.getString("attachment");// 图片
										if (j == attachments.length() - 1) {
											strArray_thumb.append("http://forum.example/" + attachment);
										} else {
											strArray_thumb.append("http://forum.example/" + attachment + ",");
										}
										aa.put("path_thumb", strArray_thumb);
										pathList.add(aa);
									}
									map.put("strArray_thumb", strArray_thumb);
									map.put("list", pathList);
								} else {
									// Posts without attachments still get both keys, as an empty
									// string and an empty list.
									map.put("strArray_thumb", "");
									map.put("list", pathList);
								}

								mapList.add(map);
							}
						}
						// The main post's attachment URLs are joined the same way into
						// strArray_one, and their aid pairs are added to aidList.
						strArray_one = new StringBuffer();
						JSONArray attachment_one = details.getJSONObject(0).getJSONArray("attachments");
						if (attachment_one != null && attachment_one.length() > 0) {
							for (int j = 0; j < attachment_one.length(); j++) {
								JSONObject jb = attachment_one.getJSONObject(j);
								String attachment = "data/attachment/forum/"
										+ jb.getString("attachment");// 图片
								String aid = jb.getString("aid");
								Map<String, String> aidMap = new HashMap<>();
								aidMap.put("aid", aid);
								aidMap.put("atta", "data/attachment/forum/"
										+ attachment);
								if (j == attachment_one.length() - 1) {
									strArray_one.append("http://forum.example/" + attachment);
								} else {
									strArray_one.append("http://forum.example/" + attachment + ",");
								}
								aidList.add(aidMap);
							}
						}
						// Kept for the comment-card screens and the share menu.
						hid_tid = details.getJSONObject(0).getString("tid");
						hid_fid = details.getJSONObject(0).getString("fid");
						hid_pid = details.getJSONObject(0).getString("pid");
					} else {
						// Later pages carry no main post, so rows start at index 0 but are built
						// exactly as on page 1.
						if (details != null && details.length() > 0) {
							for (int i = 0; i < details.length(); i++) {

								JSONObject c = details.getJSONObject(i);

								Map<String, Object> map = new HashMap<String, Object>();
								map.put("message", c.get("message"));
								map.put("author", c.get("author"));
								map.put("dateline", c.get("dateline"));
								map.put("authorid", c.get("authorid"));

								String ImageUrl = commonUtil.getImageUrl(c.get(
										"authorid").toString(), "middle");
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
										commentMap.put("author",
												d.get("author"));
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
									map.put("commentcount", c.get("commentcount"));
								} else {
									map.put("commentlist", comList);
									map.put("commentcount", "0");
								}

								JSONArray attachments = c.getJSONArray("attachments");
								List<Map<String, Object>> pathList = new ArrayList<Map<String, Object>>();
								StringBuffer strArray_thumb = new StringBuffer();
								if (attachments != null && attachments.length() > 0) {
									for (int j = 0; j < attachments.length(); j++) {
										JSONObject jb = attachments.getJSONObject(j);
										Map<String, Object> aa = new HashMap<>();
										String attachment = "data/attachment/forum/"
												+ jb.getString("attachment");// 图片
										if (j == attachments.length() - 1) {
											strArray_thumb.append("http://forum.example/" + attachment);
										} else {
											strArray_thumb.append("http://forum.example/" + attachment + ",");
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
				// A JSONException ends parsing at the failing key; fields set before it keep their
				// new values and onPostExecute still runs.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On "-1" the back dialog appears, the intro animation stops and the progress view is
			// hidden.
			if (success.equals("-1")) {
				commonUtil.showBackDialog(IndexLifeDetailActivity.this);
				index_life_detail_first_image.clearAnimation();
				index_life_detail_pro
						.setVisibility(android.view.View.GONE);
			} else {
				// A page-1 load rebuilds the header, shows the share icon, removes the intro image
				// and progress view, then gives mapList to both adapters, creating each on first
				// use.
				if (index == DRAG_INDEX) {
					initHeaderData();
					my_life_detail_share.setVisibility(android.view.View.VISIBLE);
					index_life_detail_first_image
							.setVisibility(android.view.View.GONE);
					index_life_detail_first_image.clearAnimation();
					index_life_detail_pro
							.setVisibility(android.view.View.GONE);
					if (indexLifeDetailAdapterByCard != null) {
						indexLifeDetailAdapterByCard.mList = mapList;
						indexLifeDetailAdapterByCard.notifyDataSetChanged();
					} else {

						indexLifeDetailAdapterByCard = new MyCardListAdapter(
								IndexLifeDetailActivity.this, mapList,
								IndexLifeDetailActivity.this, formhash,
								index_life_detail_comment_layout,
								index_life_detail_comment_edit);
						index_life_detail_listview_card
								.setAdapter(indexLifeDetailAdapterByCard);
					}
					// Both lists are completed the same way because either one can be the view on
					// screen.
					index_life_detail_listview_card.onRefreshComplete();

					// 设置是否有更多数据
					if (nextpage == 0) {
						// 后续没有更多数据
						index_life_detail_listview_card.onLoadMoreComplete(true);
					} else {
						// 后续还有更多数据
						index_life_detail_listview_card.onLoadMoreComplete(false);
					}

					if (indexLifeDetailAdapter != null) {
						indexLifeDetailAdapter.mList = mapList;
						indexLifeDetailAdapter.notifyDataSetChanged();
					} else {

						indexLifeDetailAdapter = new IndexLifeDetailAdapter(
								IndexLifeDetailActivity.this, mapList,
								IndexLifeDetailActivity.this, formhash,
								index_life_detail_comment_layout,
								index_life_detail_comment_edit);
						index_life_detail_listview.setAdapter(indexLifeDetailAdapter);
					}
					index_life_detail_listview.onRefreshComplete();

					// 设置是否有更多数据
					if (nextpage == 0) {
						// 后续没有更多数据
						index_life_detail_listview.onLoadMoreComplete(true);
					} else {
						// 后续还有更多数据
						index_life_detail_listview.onLoadMoreComplete(false);
					}

				} else {

					// Load-more appends the new rows to the card adapter's list; the list-view
					// adapter is only asked to redraw.
					indexLifeDetailAdapterByCard.mList
							.addAll(mapList);
					indexLifeDetailAdapterByCard.notifyDataSetChanged();
					indexLifeDetailAdapter.notifyDataSetChanged();
					// 设置是否有更多数据
					if (nextpage == 0) {
						// 后续没有更多数据
						index_life_detail_listview_card.onLoadMoreComplete(true);
					} else {
						// 后续还有更多数据
						index_life_detail_listview_card.onLoadMoreComplete(false);
					}

					// 设置是否有更多数据
					if (nextpage == 0) {
						// 后续没有更多数据
						index_life_detail_listview.onLoadMoreComplete(true);
					} else {
						// 后续还有更多数据
						index_life_detail_listview.onLoadMoreComplete(false);
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Location stops whenever the activity leaves the foreground; onResume restarts it only
		// while no fix exists.
		stopLocation();
		MobclickAgent.onPause(this);
	}

	// 以下是高德地图、定位
	private AMapLocation aMapLocation;// 用于判断定位超时
	/**
	 * Null after stopLocation; onResume uses that to tell whether location has to be restarted.
	 */
	private LocationManagerProxy aMapLocManager = null;
	private Handler handler = new Handler();
	/**
	 * true means the next MOVE begins a new gesture and records y0.
	 */
	private boolean flag = true;
	private int y0, y1;

	/**
	 * true while the full description is shown.
	 */
	private boolean LookMore = false;

	/**
	 * A second call does nothing to the manager because the field is already null.
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}

	/**
	 * Device position from the last fix, 0 until one arrives; initHeaderData measures the shop
	 * distance from it.
	 */
	private double small = 0;// 纬度
	private double big = 0;// 经度

	/**
	 * These four callbacks are required by the listener interface and do nothing; only the
	 * AMapLocation overload below is used.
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

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A null location is ignored and updates keep running until the timeout.
		if (location != null) {
			// Storing the fix makes run() and onResume treat location as finished.
			this.aMapLocation = location;// 判断超时机制
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				locBundle.getString("citycode");
				locBundle.getString("desc");
			}
			String str = "定位成功:(" + geoLng + "," + geoLat + ")";
			small = geoLat;// 纬度
			big = geoLng;// 经度
			// The header measured from 0,0 if it loaded first; reload it from this fix.
			if (indexLifeDetailAdapter != null && commonUtil.isNetworkAvailable()) {
				// The adapter exists only after a page-1 load succeeded, so a fix that arrives
				// before that needs no reload.
				new GetDetailData(DRAG_INDEX).execute();
			}
			// One fix is enough, so updates stop after the first one.
			stopLocation();// 销毁掉定位
		}
	}

	@Override
	public void run() {// 如果在12秒内，仍没有获得aMapLocation，则终止定位
		// If a fix already arrived, stopLocation has run; otherwise location stops here and small
		// and big stay 0, so the header measures from 0,0.
		if (aMapLocation == null) {
			stopLocation();// 销毁掉定位
		}
	}

}
