/*
 * Shows one community thread and the cards posted to it. GetDetailData fetches one page of the
 * thread as JSON on a background thread. It copies the thread's header fields into this activity's
 * fields and turns the posts into row maps in mapList. Its onPostExecute then fills the shared
 * header through initHeaderData and gives the rows to two adapters, one for each list view; the
 * header icons choose which list is shown. When the network is available, onResume reloads page 1,
 * and onLoadMore, fired by either list, fetches the next page and appends it. A drag on either
 * list slides a comment bar in or out, and the bar leads to login or to a dialog that starts the
 * card-posting screen.
 */
package com.mp.xiaoxi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.life.IndexLifeCommentCard;
import com.mp.life.IndexLifeDetailAdapter;
import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.MyCardListAdapter;
import com.mp.maoguo.R;
import com.mp.maoguo.SharePopup;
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
 * Registered as the load-more listener of both list views, so a load-more request from either one
 * runs onLoadMore.
 */
public class MyCommunityDetailActivity extends Activity implements
		DragListViewNoRefresh.OnRefreshLoadingMoreListener {
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private DragListViewNoRefresh index_life_detail_listview;
	private RelativeLayout index_life_detail_pro;
	private IndexLifeDetailAdapter indexLifeDetailAdapter;
	private View my_life_detail_share_view;

	/**
	 * Modes passed to GetDetailData: DRAG_INDEX reloads from page 1 and replaces the rows, while
	 * DRAG_MORE fetches page + 1 and appends its rows.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	private String tid = "";
	/**
	 * The last page requested; doInBackground sets it before building the URL, not onPostExecute.
	 */
	private int page = 1;
	/**
	 * The server's "nextpage" value; 0 makes onPostExecute pass true to both lists'
	 * onLoadMoreComplete, and any other value passes false.
	 */
	private int nextpage = 0;

	/**
	 * Rows of the latest fetched page only. doInBackground assigns a new list each time, so after
	 * a DRAG_MORE fetch it holds just the new page until onPostExecute appends it to the adapter
	 * list.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();

	/**
	 * Receives one map per attachment of the thread's first post, with keys "aid" and "atta", on
	 * every page-1 fetch; nothing in this class removes entries.
	 */
	private List<Map<String, String>> aidList = new ArrayList<Map<String, String>>();

	private DragListViewNoRefresh index_life_detail_listview_card;

	private Button my_life_detail_back;

	/**
	 * The response's "success" value as text; "0" makes onPostExecute show the back dialog instead
	 * of the data. If the response has no "success" key, the JSONException is only logged and the
	 * previous value stays.
	 */
	private String success = "";
	private String board;
	private String fid;
	private String iscollected = "0";
	private String likes = "";
	private String liketimes = "";
	private String replies = "";// 卡片数
	private String subject = "";
	private String formhash = "";

	private String goodshopcity = "";
	private String goodshopimage = "";
	private String goodshopaddress = "";
	/**
	 * Coordinates as "longitude,latitude" text: initHeaderData splits it on the comma and builds
	 * LatLng(part 1, part 0). initHeaderData also uses "0,0" when the value is empty, "null" or
	 * "0".
	 */
	private String goodshopmapapimark = "0,0";
	private String goodshopmessage = "";
	private String goodshopname = "";
	private String goodshoptelephone = "";
	private String goodshopbusinesshours = "";
	private String goodshopimgcount = "";
	private JSONArray goodshopimglistapp;
	/**
	 * Full description, copied from goodshopmessage in initHeaderData before goodshopmessage is
	 * shortened to 100 characters.
	 */
	private String goodshopmessage2 = "";

	private RelativeLayout index_life_detail_comment_layout;
	private EditText index_life_detail_comment_edit;
	private Button index_life_detail_comment_submit;
	private ImageView my_life_detail_share;

	/**
	 * tid, fid and pid of the thread's first post. They are set on each successful page-1 fetch,
	 * sent as extras to IndexLifeCommentCard, and stay empty until the first such fetch.
	 */
	private String hid_fid = "";
	private String hid_pid = "";
	private String hid_tid = "";

	private String uid = "";

	/**
	 * Shared by both lists' touch listeners: flag is true between gestures, y0 is the y of a
	 * gesture's first move event, and y1 is the y where the gesture ends.
	 */
	private boolean flag = true;
	private int y0, y1;

	/**
	 * Empty unless the starting intent carries a "noticeid" extra; a non-empty value selects the
	 * request URL with the noticeid and noticetype parameters.
	 */
	private String noticeid = "";

	/**
	 * True while the full description is open; initHeaderData reads it, so a reload keeps the open
	 * or closed state.
	 */
	private boolean LookMore = false;

	private ImageView index_life_detail_header_image;
	private ImageView index_life_detail_header_like;
	private ImageView index_life_detail_header_list;
	private ImageView index_life_detail_header_card;

	private TextView index_life_detail_header_imgcount;
	private TextView index_life_detail_header_shopname;
	private TextView index_life_detail_header_shopdesc;
	private TextView index_life_detail_header_shopphone;
	private TextView index_life_detail_header_shoptime;
	private TextView index_life_detail_header_shopaddr;
	private TextView index_life_detail_header_shopmark;
	private RelativeLayout index_life_detail_header_shopaddr_layout;
	private Button index_life_detail_header_shopmore;
	private LinearLayout index_life_detail_header_shopphone_layout;
	private LinearLayout index_life_detail_header_shoptime_layout;
	/**
	 * Thumbnail URLs of the thread images, rebuilt by each successful fetch and opened from index
	 * 0 when the header image is tapped.
	 */
	private String[] ImageUrls;

	/**
	 * Comma-joined URLs of the first post's attachments, rebuilt on each page-1 fetch.
	 */
	private StringBuffer strArray_one;
	private TextView index_life_detail_header_nocomment;
	private View index_life_detail_header_shopaddr_top_view;
	private LinearLayout index_life_detail_header_more_message;

	private TextView index_life_detail_header_cardcount;
	private RelativeLayout index_life_detail_comment_textview;

	private RelativeLayout index_life_detail_header_up;

	/**
	 * Adapter of the card-style list; the other list uses indexLifeDetailAdapter. Both adapters
	 * are created on the first DRAG_INDEX result with the same mapList.
	 */
	private MyCardListAdapter indexLifeDetailAdapterByCard;

	private TextView my_life_detail_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_detail);
		// Enter animation for this screen; the back arrow and the back button play the reverse
		// pair.
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);

		// No fetch starts here: onResume, which follows onCreate, starts the first page load.
		initAttr();
		
	}

	@SuppressLint("NewApi")
	private void initAttr() {
		// Thread id from the starting intent; it goes into the request URL, the share link and the
		// card-posting extras.
		tid = getIntent().getStringExtra("tid");
		// noticeid is only overwritten when the extra exists, so otherwise it stays "" and
		// doInBackground chooses the plain URL.
		if(getIntent().getStringExtra("noticeid") != null){
			noticeid = getIntent().getStringExtra("noticeid");
		}

		my_life_detail_back = (Button) findViewById(R.id.my_life_detail_back);
		index_life_detail_pro = (RelativeLayout) findViewById(R.id.index_life_detail_pro);
		index_life_detail_comment_layout = (RelativeLayout) findViewById(R.id.index_life_detail_comment_layout);
		index_life_detail_comment_edit = (EditText) findViewById(R.id.index_life_detail_comment_edit);
		index_life_detail_comment_submit = (Button) findViewById(R.id.index_life_detail_comment_submit);
		index_life_detail_listview = (DragListViewNoRefresh) findViewById(R.id.index_life_detail_listview);
		index_life_detail_listview_card = (DragListViewNoRefresh) findViewById(R.id.index_life_detail_listview_card);
		index_life_detail_listview.setOnRefreshListener(this);
		index_life_detail_listview_card.setOnRefreshListener(this);
		index_life_detail_comment_textview = (RelativeLayout) findViewById(R.id.index_life_detail_comment_textview);
		my_life_detail_share = (ImageView) findViewById(R.id.my_life_detail_share);

		my_life_detail_share_view = findViewById(R.id.my_life_detail_share_view);
		my_life_detail_title = (TextView) findViewById(R.id.my_life_detail_title);
		// Must come after both list views are found, because it adds the header to them.
		initHeader();

		my_life_detail_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyCommunityDetailActivity.this.finish();
				MyCommunityDetailActivity.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		my_life_detail_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The link to the thread page is built from tid. The share text is
				// goodshopmessage, which after initHeaderData holds the shortened form of at most
				// 100 characters plus "...".
				String detail_url = "http://community.example/forum.php?mod=viewthread&tid="
						+ tid;
				new SharePopup(MyCommunityDetailActivity.this, subject,
						goodshopmessage, MyApplication.Yurl, detail_url, my_life_detail_share_view);
			}
		});

		index_life_detail_comment_textview
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Login state is read from the "userinfo" preferences on each tap, so a
						// login done in LoginActivity counts on the next tap; an empty uid means
						// the user is not logged in.
						SharedPreferences userinfo = getSharedPreferences(
								"userinfo", 0);
						uid = userinfo.getString("uid", "");
						if (uid.equals("")) {
							startActivity(new Intent(
									MyCommunityDetailActivity.this, LoginActivity.class));
						} else {
							showUploadDialog();
						}
					}
				});

		// 监听触摸
		index_life_detail_listview.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A gesture's start is its first move event, because flag blocks the later ones;
				// on release the direction comes from comparing y0 with y1. Returning false leaves
				// the event to the list, so the list still scrolls.
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (flag) {
						flag = false;
						y0 = (int) event.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
					flag = true;
					y1 = (int) event.getY();
					// 判断是上拉还是下拉
					if (y0 < y1) {
						// A downward drag (the finger ends lower, as with y0 300 and y1 420)
						// slides the bar in. Any other release, including equal y values, slides
						// it out. Each branch only runs when the bar is not already in that state,
						// so the animation is not replayed.
						if (index_life_detail_comment_textview.getVisibility() == View.GONE) {
							index_life_detail_comment_textview
									.setVisibility(View.VISIBLE);
							Animation a = AnimationUtils
									.loadAnimation(
											MyCommunityDetailActivity.this, R.anim.bottom_to_center);
							index_life_detail_comment_textview
									.startAnimation(a);
						}
					} else {
						if (index_life_detail_comment_textview.getVisibility() == View.VISIBLE) {
							index_life_detail_comment_textview
									.setVisibility(View.GONE);
							Animation a = AnimationUtils
									.loadAnimation(
											MyCommunityDetailActivity.this, R.anim.center_to_bottom);
							index_life_detail_comment_textview
									.startAnimation(a);
						}
					}
					break;
				}
				return false;
			}
		});

		// 监听触摸
		index_life_detail_listview_card
				.setOnTouchListener(new View.OnTouchListener() {
					@SuppressWarnings("deprecation")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Same logic as the other list's listener, sharing flag, y0 and y1, so the
						// bar behaves the same in both display modes.
						switch (event.getAction()) {
						case MotionEvent.ACTION_MOVE:
							if (flag) {
								flag = false;
								y0 = (int) event.getY();
							}
							break;
						case MotionEvent.ACTION_UP:
							flag = true;
							y1 = (int) event.getY();
							// 判断是上拉还是下拉
							if (y0 < y1) {
								if (index_life_detail_comment_textview
										.getVisibility() == View.GONE) {
									index_life_detail_comment_textview
											.setVisibility(View.VISIBLE);
									Animation a = AnimationUtils.loadAnimation(
											MyCommunityDetailActivity.this,
											R.anim.bottom_to_center);
									index_life_detail_comment_textview
											.startAnimation(a);
								}
							} else {
								if (index_life_detail_comment_textview
										.getVisibility() == View.VISIBLE) {
									index_life_detail_comment_textview
											.setVisibility(View.GONE);
									Animation a = AnimationUtils
											.loadAnimation(
													MyCommunityDetailActivity.this,
													R.anim.center_to_bottom);
									index_life_detail_comment_textview
											.startAnimation(a);
								}
							}
							break;
						}
						return false;
					}
				});

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super has finished the activity, so leaving by the back button plays the same
		// exit animation as the back arrow.
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);

	}

	/**
	 * Every resume with a network reloads page 1 and rebuilds the header, including returns from
	 * the login and card-posting screens started here.
	 */
	protected void onResume() {
		super.onResume();

		if (commonUtil.isNetworkAvailable()) {
			new GetDetailData(DRAG_INDEX).execute();
		}
		
		MobclickAgent.onResume(this);
	}


	/**
	 * Shows a two-option dialog. Both options start IndexLifeCommentCard with the same ids and
	 * differ only in the "type" extra, "camera" or "native". Each option dismisses the dialog
	 * after starting the screen.
	 */
	private void showUploadDialog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.comment_card_menu, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
		TextView comment_card_menu_photo = (TextView) view
				.findViewById(R.id.comment_card_menu_photo);
		TextView comment_card_menu_navite = (TextView) view
				.findViewById(R.id.comment_card_menu_navite);

		comment_card_menu_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyCommunityDetailActivity.this,
						IndexLifeCommentCard.class);
				// The hid_ fields are read at click time, so they hold the ids from the latest
				// page-1 fetch.
				intent.putExtra("hid_tid", hid_tid);
				intent.putExtra("hid_fid", hid_fid);
				intent.putExtra("hid_pid", hid_pid);
				intent.putExtra("tid", tid);
				intent.putExtra("type", "camera");
				startActivity(intent);
				dialog.dismiss();
			}
		});

		comment_card_menu_navite
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyCommunityDetailActivity.this,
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
	 * Inflates one header view and keeps references to its widgets. The same view instance is
	 * added as the header of both list views, so each field refers to that one header whichever
	 * list is shown.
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
		index_life_detail_header_nocomment = (TextView) view
				.findViewById(R.id.index_life_detail_header_nocomment);
		index_life_detail_header_shopaddr_top_view = view
				.findViewById(R.id.index_life_detail_header_shopaddr_top_view);
		index_life_detail_header_more_message = (LinearLayout) view
				.findViewById(R.id.index_life_detail_header_more_message);

		index_life_detail_header_cardcount = (TextView) view
				.findViewById(R.id.index_life_detail_header_cardcount);
		index_life_detail_header_list = (ImageView) view
				.findViewById(R.id.index_life_detail_header_list);
		index_life_detail_header_card = (ImageView) view
				.findViewById(R.id.index_life_detail_header_card);

		index_life_detail_header_up = (RelativeLayout) view
				.findViewById(R.id.index_life_detail_header_up);
		index_life_detail_listview.addHeaderView(view);
		index_life_detail_listview_card.addHeaderView(view);

	}

	/**
	 * Copies the fields filled by doInBackground into the header and sets its click handlers.
	 * onPostExecute calls it after each successful DRAG_INDEX fetch, so the listeners are replaced
	 * each time.
	 */
	private void initHeaderData() {
		my_life_detail_title.setText(subject);
		// Tapping the title opens MyCommunity and closes this screen.
		my_life_detail_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyCommunityDetailActivity.this,
						MyCommunity.class);
				startActivity(intent);
				MyCommunityDetailActivity.this.finish();
			}
		});
		// replies is the card count, so a value of "12" shows "12个卡片".
		index_life_detail_header_cardcount.setText(replies + "个卡片");

		// The two header icons switch between the list views: each shows one list, hides the other
		// and swaps the two icons' images to mark the chosen mode.
		index_life_detail_header_list.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						index_life_detail_listview.setVisibility(View.VISIBLE);
						index_life_detail_listview_card.setVisibility(View.GONE);
						index_life_detail_header_list
								.setImageResource(R.drawable.list_image1);
						index_life_detail_header_card
								.setImageResource(R.drawable.card_image);
					}
				});
		index_life_detail_header_card.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						index_life_detail_listview.setVisibility(View.GONE);
						index_life_detail_listview_card
								.setVisibility(View.VISIBLE);
						index_life_detail_header_list
								.setImageResource(R.drawable.list_image);
						index_life_detail_header_card
								.setImageResource(R.drawable.card_image1);

					}
				});

		// 设置图片--------------------------------------------------------------------
		index_life_detail_header_image.setImageResource(R.drawable.empty_photo);
		// goodshopimage already has the site prefix added in doInBackground; the placeholder set
		// just above stays until the loader shows the image.
		ImageLoader.getInstance().displayImage(goodshopimage,
				index_life_detail_header_image);

		// 设置图片高度---------------------------------------------------------------
		DisplayMetrics metric = new DisplayMetrics();
		// The image height is 70% of the screen width in integer pixels, so a 1080-pixel-wide
		// screen gives 1080 * 7 / 10 = 756.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		ViewGroup.LayoutParams params = index_life_detail_header_image.getLayoutParams();
		params.height = width * 7 / 10;

		// 设置点赞---------------------------------------------------------------------
		if (iscollected.equals("0")) {
			// The tag records the like state, 0 for an iscollected of "0" and 1 otherwise, but the
			// like icon is then hidden in both cases.
			index_life_detail_header_like
					.setImageResource(R.drawable.index_life_item_like);
			index_life_detail_header_like.setTag(0);
		} else {
			index_life_detail_header_like
					.setImageResource(R.drawable.index_life_item_like1);
			index_life_detail_header_like.setTag(1);
		}
		index_life_detail_header_like.setVisibility(View.GONE);

		// mapList only holds posts after the first, so a thread whose page 1 has just the opening
		// post shows the "no comment" text.
		if (mapList.size() == 0) {
			index_life_detail_header_nocomment.setVisibility(View.VISIBLE);
		} else {
			index_life_detail_header_nocomment.setVisibility(View.GONE);
		}

		// 设置图片数量-------------------------------------------------------------------
		if (goodshopimgcount.equals("1")) {
			// A single image hides the counter; the text is still set, such as "1/5" for five
			// images.
			index_life_detail_header_imgcount.setVisibility(View.GONE);
		}
		index_life_detail_header_imgcount.setText("1/" + goodshopimgcount);

		// 其他信息-------------------------------------------------------------------
		index_life_detail_header_shopname.setText(subject);

		// 简介文字小部分
		goodshopmessage2 = goodshopmessage;
		// The full text is saved first and then cut to its first 100 characters plus "...". A
		// 250-character message shows 100 characters and "..." until "more" is tapped. Both forms
		// are rendered as HTML.
		if (goodshopmessage != null && goodshopmessage.length() > 100) {
			goodshopmessage = goodshopmessage.substring(0, 100) + "...";
		}
		if (goodshopmessage != null) {
			if (LookMore) {
				index_life_detail_header_shopdesc.setText(Html
						.fromHtml(goodshopmessage2));
			} else {
				index_life_detail_header_shopdesc.setText(Html
						.fromHtml(goodshopmessage));
			}
		}
		// doInBackground sets goodshoptelephone and goodshopbusinesshours to "" on each successful
		// fetch, so after a fetch the phone row, the hours row and the separator are all hidden.
		index_life_detail_header_shopphone.setText(goodshoptelephone);
		// 设置营业时间隐藏
		if (goodshopbusinesshours != null && goodshopbusinesshours.equals("")) {
			index_life_detail_header_shoptime_layout.setVisibility(View.GONE);
		}
		index_life_detail_header_shoptime.setText(goodshopbusinesshours);

		// 设置分隔线是否隐藏
		if (goodshoptelephone != null
				&& goodshopbusinesshours != null
				&& goodshoptelephone.equals("")
				&& goodshopbusinesshours.equals("")) {
			index_life_detail_header_shopaddr_top_view.setVisibility(View.GONE);
		}

		// 计算距离
		index_life_detail_header_shopaddr.setText(goodshopaddress);
		// The user's position uses MyApplication.mysmall as the latitude and mybig as the
		// longitude, the same order used for the shop below.
		LatLng p1 = new LatLng(MyApplication.mysmall, MyApplication.mybig);
		String a = goodshopmapapimark;
		if (a.equals("") || a == null || a.equals("null") || a.equals("0")) {
			a = "0,0";
		}
		// b is final so that the address click handler can send the same parts to RouteActivity.
		// b[1] is the latitude and b[0] the longitude, so a mark of "116.3,39.9" gives
		// LatLng(39.9, 116.3).
		final String[] b = a.split(",");
		double small = Double.parseDouble(b[1]);
		double big = Double.parseDouble(b[0]);
		LatLng p2 = new LatLng(small, big);
		String ab = (int) AMapUtils.calculateLineDistance(p1, p2) + "";
		// The float distance is cut to whole metres before it is printed. For
		// example, 850.6 gives "850" and is shown as "850m".
		String[] abc = ab.split("\\u002E");
		// The whole-metre text is parsed back to an int to choose between metres and kilometres.
		int i = Integer.parseInt(abc[0]);// 距离
		if (i > 1000) {
			// Divided as a double, so 1534 m shows as "1.534km", and exactly 1000 m stays in
			// metres as "1000m".
			double d = i / 1000.0;
			index_life_detail_header_shopmark.setText(d + "km");
		} else {
			index_life_detail_header_shopmark.setText(abc[0] + "m");
		}
		// Opens the route screen with the shop coordinates as "big" and "small" and the shown
		// distance text, such as "1.534km", as "juli".
		index_life_detail_header_shopaddr_layout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyCommunityDetailActivity.this,
								RouteActivity.class);
						intent.putExtra("big", b[0]);
						intent.putExtra("small", b[1]);
						intent.putExtra("juli",
								index_life_detail_header_shopmark.getText()
										.toString());
						startActivity(intent);
					}
				});

		// 点击图片查看大图
		index_life_detail_header_image
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The image browser gets the thumbnail URLs built in doInBackground and
						// starts at the first one.
						commonUtil.imageBrower(0, ImageUrls);
					}
				});

		// 点击更多简介+-----------------------------------------------------------
		index_life_detail_header_shopmore
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Fades in the extra info block, swaps the description for the full text
						// and hides the "more" button; LookMore keeps this state for the next
						// header rebuild.
						Animation animation = AnimationUtils.loadAnimation(
								MyCommunityDetailActivity.this, R.anim.alpha_none_have);
						index_life_detail_header_more_message
								.startAnimation(animation);
						index_life_detail_header_more_message
								.setVisibility(View.VISIBLE);
						if (goodshopmessage2 != null) {
							index_life_detail_header_shopdesc.setText(Html
									.fromHtml(goodshopmessage2));
						}
						index_life_detail_header_shopmore
								.setVisibility(View.GONE);
						LookMore = true;
					}
				});

		// 点击收起简介------------------------------------------------------------
		index_life_detail_header_up
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reverses the "more" handler: it hides the block, puts back the shortened
						// text and shows the button again.
						index_life_detail_header_more_message
								.setVisibility(View.GONE);
						if (goodshopmessage != null) {
							index_life_detail_header_shopdesc.setText(Html
									.fromHtml(goodshopmessage));
						}
						LookMore = false;
						index_life_detail_header_shopmore
								.setVisibility(View.VISIBLE);
					}
				});

		// 点击打电话---------------------------------------------------------
		if (goodshoptelephone != null && goodshoptelephone.equals("")) {
			index_life_detail_header_shopphone_layout.setVisibility(View.GONE);
		}
		// Opens the dialer with the number through a tel: URI; the row is hidden when the number
		// is empty.
		index_life_detail_header_shopphone_layout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String uri = "tel:" + goodshoptelephone;
						Intent it = new Intent(Intent.ACTION_VIEW,
								Uri.parse(uri));
						startActivity(it);
					}
				});
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetDetailData(DRAG_MORE).execute();
		}
	}

	/**
	 * Loads one page of the thread. doInBackground sets page and fills the activity's fields and a
	 * new mapList; onPostExecute reads them on the UI thread. The String params and result are
	 * unused, and doInBackground always returns null.
	 */
	class GetDetailData extends AsyncTask<String, String, String> {
		int index = 0;

		public GetDetailData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			// 获取网络数据
			if (index == DRAG_INDEX) {
				// DRAG_INDEX resets to page 1 and DRAG_MORE adds one, so three load-mores after a
				// reload request pages 2, 3 and 4.
				page = 1;
			} else {
				page = page + 1;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = "";
			// 拼接请求地址
			if (noticeid.equals("")) {
				// With a notice id, the URL also carries noticeid and noticetype=14; both forms
				// send androidflag=1 and the current page.
				GetDataUrl = "http://community.example/forum.php?mod=viewthread&tid=" + tid
						+ "&androidflag=1&page=" + page;
			} else {
				GetDataUrl = "http://community.example/forum.php?mod=viewthread&tid=" + tid
						+ "&noticeid=" + noticeid
						+ "&androidflag=1&noticetype=14&page=" + page;
			}
			// params is empty, so every value travels in the query string of the GET request.
			JSONObject json = jp
					.makeHttpRequest(GetDataUrl, "GET", params);
			try {
				// Using get(...).toString() accepts "success" as either a number or a string. Any
				// JSONException is only logged, so the fields assigned before it keep their new
				// values and onPostExecute still runs with them.
				success = json.get("success").toString();
				if (!success.equals("0")) {
					nextpage = json.getInt("nextpage");
					board = json.getString("board");
					fid = json.getString("fid");
					iscollected = json.getString("iscollected");
					likes = json.getString("likes");
					liketimes = json.getString("liketimes");
					replies = json.getString("replies");
					subject = json.getString("subject");
					formhash = json.getString("formhash");
					// Server paths are relative, so the site root is added here and to each
					// thumbnail below.
					goodshopimage = "http://community.example/"
							+ json.getString("mycommunityimage");
					goodshopcity = json.getString("mycommunitycity");
					goodshopaddress = json.getString("mycommunityaddress");
					goodshopmapapimark = json.getString("mycommunitymapapimark");
					// Name, phone and hours are not read from the response and are reset to "" on
					// each fetch.
					goodshopname = "";
					goodshoptelephone = "";
					goodshopbusinesshours = "";
					// Only page 1 updates the description, so load-more responses leave it
					// unchanged.
					if (page == 1) goodshopmessage = json.get("mycommunitymessage").toString();
					goodshopimgcount = json.get("mycommunityimgcount")
							.toString();
					goodshopimglistapp = json
							.getJSONArray("mycommunityimglistapp");
					// ImageUrls is sized to the image list and filled in order from each entry's
					// "thumb" path.
					ImageUrls = new String[goodshopimglistapp.length()];
					for (int h = 0; h < goodshopimglistapp.length(); h++) {
						JSONObject c = goodshopimglistapp.getJSONObject(h);
						ImageUrls[h] = "http://community.example/"
								+ c.getString("thumb");
					}

					JSONArray details = json.getJSONArray("details");
					// 首页加载
					if (page == 1) {
						// 拼接非第一条数据
						if (details != null && details.length() > 1) {
							// On page 1, entry 0 is the thread's opening post and is kept out of
							// the rows. The rows start at index 1, so a page with 11 entries gives
							// 10 rows.
							for (int i = 1; i < details.length(); i++) {
								JSONObject c = details.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								// Each row map keeps the raw JSON values; only "imageurl" is
								// derived, from authorid through commonUtil.getImageUrl with size
								// "middle".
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
								// A "commentcount" of "0" gives an empty "commentlist" and the
								// string "0". Any other count turns each comment into a map and
								// keeps the original count value.
								if (!c.get("commentcount").toString()
										.equals("0")) {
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
										commentMap
												.put("comment", d.get("comment"));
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
								// strArray_thumb joins the attachment URLs with commas and no
								// trailing comma. Every pathList entry holds this same buffer, so
								// after the loop each entry reads the full string; with three
								// attachments, all three see "u1,u2,u3".
								StringBuffer strArray_thumb = new StringBuffer();
								if (attachments != null
										&& attachments.length() > 0) {
									for (int j = 0; j < attachments.length(); j++) {
										JSONObject jb = attachments
												.getJSONObject(j);
										Map<String, Object> aa = new HashMap<String, Object>();
										String attachment = "data/attachment/forum/"
												+ jb.getString("attachment");
										if (j == attachments.length() - 1) {
											strArray_thumb
													.append("http://community.example/"
															+ attachment);
										} else {
											strArray_thumb
													.append("http://community.example/"
															+ attachment + ",");
										}
										aa.put("path_thumb", strArray_thumb);
										pathList.add(aa);
									}
									map.put("strArray_thumb", strArray_thumb);
									map.put("list", pathList);
								} else {
									// With no attachments, "strArray_thumb" is "" and "list" is an
									// empty list.
									map.put("strArray_thumb", "");
									map.put("list", pathList);
								}
								mapList.add(map);
							}
						}

						// 获得第一条数据
						strArray_one = new StringBuffer();
						// The opening post's attachments are joined the same way into
						// strArray_one, and each attachment also adds its aid and path to aidList.
						JSONArray attachments = details.getJSONObject(0)
								.getJSONArray("attachments");
						if (attachments != null && attachments.length() > 0) {
							for (int j = 0; j < attachments.length(); j++) {
								JSONObject jb = attachments.getJSONObject(j);
								String attachment = "data/attachment/forum/"
										+ jb.getString("attachment");
								String aid = jb.getString("aid");
								// 获取aid放进去
								Map<String, String> aidMap = new HashMap<String, String>();
								aidMap.put("aid", aid);
								aidMap.put("atta", "data/attachment/forum/"
										+ attachment);
								if (j == attachments.length() - 1) {
									strArray_one.append("http://community.example/"
											+ attachment);
								} else {
									strArray_one.append("http://community.example/"
											+ attachment + ",");
								}
								aidList.add(aidMap);
							}
						}

						// 最后赋值
						hid_tid = details.getJSONObject(0).getString("tid");
						// Together with hid_tid above, these opening-post ids are what the
						// card-posting dialog sends.
						hid_fid = details.getJSONObject(0).getString("fid");
						hid_pid = details.getJSONObject(0).getString("pid");

					} else {
						// 非首页加载
						if (details != null && details.length() > 0) {
							// Later pages have no opening post, so every entry from index 0
							// becomes a row, built the same way as on page 1.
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
								if (!c.get("commentcount").toString()
										.equals("0")) {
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
										commentMap
												.put("comment", d.get("comment"));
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
								if (attachments != null
										&& attachments.length() > 0) {
									for (int j = 0; j < attachments.length(); j++) {
										JSONObject jb = attachments
												.getJSONObject(j);
										Map<String, Object> aa = new HashMap<String, Object>();
										String attachment = "data/attachment/forum/"
												+ jb.getString("attachment");
										if (j == attachments.length() - 1) {
											strArray_thumb
													.append("http://community.example/"
															+ attachment);
										} else {
											strArray_thumb
													.append("http://community.example/"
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
			}
			return null;
		}

		// 运行在UI线程中，可以对UI控件进行设置
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A "0" result shows the back dialog and hides the progress view, and the lists keep
			// their current rows.
			if (success.equals("0")) {
				commonUtil.showBackDialog(MyCommunityDetailActivity.this);
				index_life_detail_pro.setVisibility(View.GONE);
			} else {
				// 第一次加载
				if (index == DRAG_INDEX) {
					// 设置头部
					initHeaderData();
					// The share icon appears only once data has loaded; its link and text come
					// from the fetch.
					my_life_detail_share.setVisibility(View.VISIBLE);
					index_life_detail_pro.setVisibility(View.GONE);

					// 加载card
					if (indexLifeDetailAdapterByCard != null) {
						// An existing adapter is pointed at the new page-1 list instead of being
						// rebuilt. The first result creates the adapter with formhash and with the
						// comment layout and edit box it uses, so formhash is only passed at
						// creation.
						indexLifeDetailAdapterByCard.mList = mapList;
						indexLifeDetailAdapterByCard.notifyDataSetChanged();
					} else {
						indexLifeDetailAdapterByCard = new MyCardListAdapter(
								MyCommunityDetailActivity.this, mapList,
								MyCommunityDetailActivity.this,
								formhash, index_life_detail_comment_layout,
								index_life_detail_comment_edit);
						index_life_detail_listview_card
								.setAdapter(indexLifeDetailAdapterByCard);
					}
					// onRefreshComplete is called first. onLoadMoreComplete then gets true when
					// nextpage is 0 and false otherwise.
					index_life_detail_listview_card.onRefreshComplete();
					if (nextpage == 0) {
						index_life_detail_listview_card
								.onLoadMoreComplete(true);
					} else {
						index_life_detail_listview_card
								.onLoadMoreComplete(false);
					}

					// 加载list
					if (indexLifeDetailAdapter != null) {
						// The list-style IndexLifeDetailAdapter goes through the same steps as the
						// card adapter above.
						indexLifeDetailAdapter.mList = mapList;
						indexLifeDetailAdapter.notifyDataSetChanged();
					} else {
						indexLifeDetailAdapter = new IndexLifeDetailAdapter(
								MyCommunityDetailActivity.this, mapList,
								MyCommunityDetailActivity.this,
								formhash, index_life_detail_comment_layout,
								index_life_detail_comment_edit);
						index_life_detail_listview
								.setAdapter(indexLifeDetailAdapter);
					}
					index_life_detail_listview.onRefreshComplete();
					if (nextpage == 0) {
						index_life_detail_listview.onLoadMoreComplete(true);
					} else {
						index_life_detail_listview.onLoadMoreComplete(false);
					}

				} else {
					// Only the card adapter's list is appended to, and both adapters are
					// notified. After the refresh branch above, both adapters' mList point at the
					// same list, so the list view's adapter holds the new rows too.
					indexLifeDetailAdapterByCard.mList.addAll(mapList);
					indexLifeDetailAdapterByCard.notifyDataSetChanged();
					indexLifeDetailAdapter.notifyDataSetChanged();
					// Both lists get the same end-of-data signal from nextpage, because they show
					// the same rows.
					if (nextpage == 0) {
						index_life_detail_listview_card
								.onLoadMoreComplete(true);
					} else {
						index_life_detail_listview_card
								.onLoadMoreComplete(false);
					}
					if (nextpage == 0) {
						index_life_detail_listview.onLoadMoreComplete(true);
					} else {
						index_life_detail_listview.onLoadMoreComplete(false);
					}
				}
			}
		}
	}

}
