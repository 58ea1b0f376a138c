/*
 * Shows one forum thread, a shop post plus its reply "cards", loaded page by page as JSON from the
 * forum server and shown in two drag lists, a plain list and a card view, that the header icons
 * switch between. onResume starts GetDetailData for page 1 and onLoadMore starts it for the next
 * page. Its background step fills many activity fields (subject, replies, formhash, the hid_ ids,
 * the goodshop values) that onPostExecute, the headers and the click handlers read later. onCreate
 * also asks AMap for the device position: the first fix is stored in small/big and stops updates,
 * and run() stops them after 12 seconds if no fix came.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.mp.maoguo.R;
import com.mp.map.RouteActivity;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewNoRefresh;
import com.mp.utils.DragListViewNoRefresh.OnRefreshLoadingMoreListener;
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
 * Acts as the refresh/load-more listener for both drag lists, as the AMap location listener, and
 * as the Runnable posted as the location timeout.
 */
public class FromMyCardDetailActivity extends Activity implements OnRefreshLoadingMoreListener,AMapLocationListener,Runnable{
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp=new JSONParser(this);
	private Button my_life_detail_back;
	private DragListViewNoRefresh index_life_detail_listview,index_life_detail_listview_card;
	/**
	 * Request mode for GetDetailData: DRAG_INDEX reloads from page 1 and replaces the adapters'
	 * data, DRAG_MORE fetches the following page and appends it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	private String tid="";
	/**
	 * Current server page; the background task resets or increments it, and a failed load-more
	 * steps it back.
	 */
	private int page=1;
	/**
	 * Taken from the response's "nextpage"; 0 marks the last page, so the lists are told no more
	 * data follows.
	 */
	private int nextpage=0;
	/**
	 * Replaced with a fresh list on every fetch, so after a load-more it holds only that page's
	 * cards until onPostExecute merges them.
	 */
	private List<Map<String,Object>> mapList=new ArrayList<Map<String,Object>>();
	/**
	 * Gets one entry (aid and path) per main-post attachment on each first-page fetch.
	 */
	private List<Map<String,String>> aidList=new ArrayList<Map<String,String>>();
	private IndexLifeDetailAdapter indexLifeDetailAdapter;
	private IndexLifeDetailAdapterByCard indexLifeDetailAdapterByCard;
	private String board;
	private String fid;
	private String authorid = "";
	private String success = "";
	/**
	 * "0" means the thread is not collected by the user; any other value selects the filled like
	 * icon in the header.
	 */
	private String iscollected = "0";
	private String likes = "";
	private String liketimes = "";
	private String replies = "";
	private String subject="";
	private String formhash = "";
	private TextView from_my_card_detail_cardcount;
	private ImageView my_life_detail_share;
	private IndexLifePopup indexPopup;
	private ImageView from_my_card_detail_card,from_my_card_detail_list;
	private String goodshopcity = "";
	private String goodshopimage = "";
	private String goodshopaddress = "";
	/**
	 * Longitude and latitude of the shop as "lng,lat"; "0,0" keeps the split in the header code at
	 * two parts before any data arrives.
	 */
	private String  goodshopmapapimark="0,0";
	private String goodshopmessage = "";
	private String goodshopname = "";
	private String goodshoptelephone = "";
	private String goodshopbusinesshours = "";
	private String goodshopimgcount = "";
	private String goodshopmessage2 = "";
	private String hid_fid="";
	private String hid_pid="";
	private String hid_tid="";
	private String uid="";
	private EditText index_life_detail_comment_edit;
	private RelativeLayout index_life_detail_comment_layout;
	private LoginUtil lu;
	/**
	 * flag, y0 and y1 are shared by the touch listeners of both lists: flag is true between
	 * gestures, y0 is the Y of the first MOVE of a gesture and y1 the Y at release.
	 */
	private boolean flag=true;
	private int y0;
	private int y1;
	private Button index_life_detail_comment_submit;
	private RelativeLayout index_life_detail_comment_textview;
	private RelativeLayout index_life_detail_pro;
	private JSONArray goodshopimglistapp;
	private View my_life_detail_share_view;
	private View my_life_detail_right_view;
	private String noticeid="";
	private TextView my_life_detail_title;
	/**
	 * Comma-joined full URLs of the main post's attachments, rebuilt on each first-page fetch.
	 */
	private StringBuffer strArray_one;
	/**
	 * True while the full shop description is expanded, so a redraw of the header keeps the long
	 * text.
	 */
	private boolean LookMore=false;

	private AMapLocation aMapLocation;
	private LocationManagerProxy aMapLocManager=null;
	private Handler handler=new Handler();

	/**
	 * Device latitude (small) and longitude (big) from the last AMap fix; both stay 0.0 until a
	 * fix arrives.
	 */
	private double small=0.0;
	private double big=0.0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initAttr looks up views by id.
		setContentView(R.layout.index_life_detail);
		lu=new LoginUtil(this,FromMyCardDetailActivity.this, null);
		initAttr();

		// Updates come from the "lbs" provider at most every 2000 ms or 10 m; the 12 s delayed
		// post runs run() as a timeout in case no fix ever arrives.
		aMapLocManager = LocationManagerProxy.getInstance(this);
		aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
		handler.postDelayed(this, 12000);
	}
	
	@SuppressLint("NewApi")
	private void initAttr() {
		// noticeid keeps its "" default when the extra is absent; GetDetailData and the header
		// image choice both test for "".
		tid=getIntent().getStringExtra("tid");
		if(getIntent().getStringExtra("noticeid")!=null){
			noticeid=getIntent().getStringExtra("noticeid");
		}
		my_life_detail_back=(Button) findViewById(R.id.my_life_detail_back);
		index_life_detail_pro=(RelativeLayout) findViewById(R.id.index_life_detail_pro);
		index_life_detail_comment_layout=(RelativeLayout) findViewById(R.id.index_life_detail_comment_layout);
		index_life_detail_comment_edit=(EditText) findViewById(R.id.index_life_detail_comment_edit);
		index_life_detail_comment_submit=(Button) findViewById(R.id.index_life_detail_comment_submit);
		
		index_life_detail_listview=(DragListViewNoRefresh) findViewById(R.id.index_life_detail_listview);
		index_life_detail_listview_card=(DragListViewNoRefresh) findViewById(R.id.index_life_detail_listview_card);
		
		index_life_detail_listview.setOnRefreshListener(this);
		index_life_detail_listview_card.setOnRefreshListener(this);
		
		index_life_detail_comment_textview=(RelativeLayout) findViewById(R.id.index_life_detail_comment_textview);
		
		my_life_detail_share=(ImageView) findViewById(R.id.my_life_detail_share);
		my_life_detail_share_view=(View) findViewById(R.id.my_life_detail_share_view);
		my_life_detail_right_view=(View) findViewById(R.id.my_life_detail_right_view);
		my_life_detail_title=(TextView) findViewById(R.id.my_life_detail_title);		
		// Must run after both lists are found, since it adds a header to each, and before
		// onPostExecute first sets their adapters.
		initHeader();
		my_life_detail_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The flag is set before finishing so the screen being returned to can read it;
				// onBackPressed sets the same flag.
				MyApplication.isList=true;
				FromMyCardDetailActivity.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none); 
			}
		});
		my_life_detail_share.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The menu gets the values from the latest fetch; the share icon is only made
				// visible after a successful first-page load, so these are filled by then.
				DetailRightTopMenuPop detailRightTopMenuPop=new DetailRightTopMenuPop(FromMyCardDetailActivity.this, tid, subject, goodshopmessage, formhash, hid_pid, hid_fid);
				detailRightTopMenuPop.shopPop(authorid, my_life_detail_right_view);
			}
		});
		index_life_detail_comment_textview.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty uid in the "userinfo" preferences means no login, so the user is sent
				// to LoginActivity instead of the comment menu.
				uid = getSharedPreferences("userinfo", 0).getString("uid", "");
				if(uid.equals("")){
					startActivity(new Intent(FromMyCardDetailActivity.this, LoginActivity.class));
				}else{
					showUploadDialog();
				}
			}
		});
		// Show the comment bar when the list is dragged down, hide it when dragged up
		index_life_detail_listview.setOnTouchListener(new OnTouchListener() {
			// Returning false leaves the event to the list so it still scrolls; the listener only
			// watches the drag direction.
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_MOVE:
						if(flag){
							flag=false;
							y0 = (int)event.getY();
						}
						break;
					case MotionEvent.ACTION_UP:
						flag=true;
						y1 = (int)event.getY();
						// Screen Y grows downward, so y0<y1 is a downward drag: y0=300, y1=420
						// shows the bar, while y0=420, y1=300, or equal values, hide it.
						if(y0<y1){
							if(index_life_detail_comment_textview.getVisibility()==View.GONE){
								index_life_detail_comment_textview.setVisibility(View.VISIBLE);
								Animation anim = AnimationUtils.loadAnimation(FromMyCardDetailActivity.this,R.anim.bottom_to_center);   
								index_life_detail_comment_textview.startAnimation(anim);
							}
						}else{
							if(index_life_detail_comment_textview.getVisibility()==View.VISIBLE){
								index_life_detail_comment_textview.setVisibility(View.GONE);
								Animation anim = AnimationUtils.loadAnimation(FromMyCardDetailActivity.this,R.anim.center_to_bottom);
								index_life_detail_comment_textview.startAnimation(anim);
							}
						}
						break;
				}
				return false;
			}
		});
		// Same show/hide logic for the card list; it shares flag, y0 and y1 with the list above,
		// which works because only the visible list gets touches.
		index_life_detail_listview_card.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_MOVE:
						if(flag){
							flag=false;
							y0 = (int)event.getY();
						}
						break;
					case MotionEvent.ACTION_UP:
						flag=true;
						y1 = (int)event.getY();
						if(y0<y1){
							if(index_life_detail_comment_textview.getVisibility()==View.GONE){
								index_life_detail_comment_textview.setVisibility(View.VISIBLE);
								Animation anim = AnimationUtils.loadAnimation(FromMyCardDetailActivity.this,R.anim.bottom_to_center);   
								index_life_detail_comment_textview.startAnimation(anim);
							}
						}else{
							if(index_life_detail_comment_textview.getVisibility()==View.VISIBLE){
								index_life_detail_comment_textview.setVisibility(View.GONE);
								Animation anim = AnimationUtils.loadAnimation(FromMyCardDetailActivity.this,R.anim.center_to_bottom);
								index_life_detail_comment_textview.startAnimation(anim);
							}
						}
						break;
				}
				return false;
			}
		});
	}
	private void showUploadDialog(){
		// A dialog with two choices; both open IndexLifeCommentCard with the main post's
		// tid/fid/pid and differ only in the "type" extra, "camera" or "native".
		View menuView=LayoutInflater.from(this).inflate(R.layout.comment_card_menu, null);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(menuView, 0, 0, 0, 0);
		dialog.show();
		TextView comment_card_menu_photo = (TextView)menuView.findViewById(R.id.comment_card_menu_photo);
		TextView comment_card_menu_navite = (TextView)menuView.findViewById(R.id.comment_card_menu_navite);
		comment_card_menu_photo.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent cardIntent=new Intent(FromMyCardDetailActivity.this,IndexLifeCommentCard.class);
				cardIntent.putExtra("hid_tid", hid_tid);
				cardIntent.putExtra("hid_fid", hid_fid);
				cardIntent.putExtra("hid_pid", hid_pid);
				cardIntent.putExtra("tid", tid);
				cardIntent.putExtra("type", "camera");
				startActivity(cardIntent);
				// Dismissed after starting the next screen so the dialog does not stay over this
				// activity when the user comes back.
				dialog.dismiss();
			}
		});
		comment_card_menu_navite.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent cardIntent=new Intent(FromMyCardDetailActivity.this,IndexLifeCommentCard.class);
				cardIntent.putExtra("hid_tid", hid_tid);
				cardIntent.putExtra("hid_fid", hid_fid);
				cardIntent.putExtra("hid_pid", hid_pid);
				cardIntent.putExtra("tid", tid);
				cardIntent.putExtra("type", "native");
				startActivity(cardIntent);
				dialog.dismiss();
			}
		});
	}
	/**
	 * Same exit path as the back button: marks MyApplication.isList and uses the same fade
	 * transition.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		MyApplication.isList=true;
		overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none); 
	}
	protected void onResume() {
		super.onResume();
		// Reloads page 1 on every resume, so returning from the comment screen shows new cards;
		// with no network nothing is requested and the progress view stays.
		if(commonUtil.isNetworkAvailable()){
			new GetDetailData(DRAG_INDEX).execute();
		}
		MobclickAgent.onResume(this);
	}
	/**
	 * Header of the card list; it is kept as a view and its children are looked up again in
	 * bindCardHeader.
	 */
	private View cardHeaderView;
	private void initHeader() {
		// The same layout is inflated twice because one view can only be the header of one list;
		// the first copy's children are kept in fields for the plain list.
		View headerView = LayoutInflater.from(FromMyCardDetailActivity.this).inflate(R.layout.from_my_card_detail_header, null);
		cardHeaderView = LayoutInflater.from(FromMyCardDetailActivity.this).inflate(R.layout.from_my_card_detail_header, null);
		from_my_card_detail_cardcount = (TextView) headerView.findViewById(R.id.from_my_card_detail_cardcount);
		from_my_card_detail_list = (ImageView) headerView.findViewById(R.id.from_my_card_detail_list);
		from_my_card_detail_card = (ImageView) headerView.findViewById(R.id.from_my_card_detail_card);
		index_life_detail_listview.addHeaderView(headerView);
		index_life_detail_listview_card.addHeaderView(cardHeaderView);
	}
	private void bindCardHeader() {
		((TextView) cardHeaderView.findViewById(R.id.from_my_card_detail_cardcount)).setText(replies+"个卡片");
		ImageView cardHeaderList = (ImageView) cardHeaderView.findViewById(R.id.from_my_card_detail_list);
		ImageView cardHeaderCard = (ImageView) cardHeaderView.findViewById(R.id.from_my_card_detail_card);
		cardHeaderList.setImageResource(R.drawable.list_image);
		cardHeaderCard.setImageResource(R.drawable.card_image1);
		cardHeaderList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				from_my_card_detail_list.performClick();
			}
		});
	}
	private void initFromHeaderData() {
		// Runs after each successful first-page load, so the title, card count and header
		// listeners reflect the latest response.
		my_life_detail_title.setText(subject);
		from_my_card_detail_cardcount.setText(replies+"个卡片");
		bindCardHeader();
		
		// Switching views only toggles which list is visible; both lists keep their own adapters
		// and scroll positions, and the icons show which view is active.
		from_my_card_detail_list.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				index_life_detail_listview.setVisibility(View.VISIBLE);
				index_life_detail_listview_card.setVisibility(View.GONE);
				
				from_my_card_detail_list.setImageResource(R.drawable.list_image1);
				from_my_card_detail_card.setImageResource(R.drawable.card_image);
			}
		});
		from_my_card_detail_card.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				index_life_detail_listview.setVisibility(View.GONE);
				index_life_detail_listview_card.setVisibility(View.VISIBLE);
				
				from_my_card_detail_list.setImageResource(R.drawable.list_image);
				from_my_card_detail_card.setImageResource(R.drawable.card_image1);
			}
		});
	}
	private View index_life_detail_header_shopaddr_top_view;
	private TextView index_life_detail_header_nocomment;
	private ImageView index_life_detail_header_list;
	private ImageView index_life_detail_header_card;
	private ImageView index_life_detail_header_image;
	private TextView index_life_detail_header_imgcount;
	private ImageView index_life_detail_header_like;
	private RelativeLayout index_life_detail_header_up;
	private LinearLayout index_life_detail_header_more_message;
	private TextView index_life_detail_header_cardcount;
	private TextView index_life_detail_header_shopname;
	private TextView index_life_detail_header_shopdesc;
	private Button index_life_detail_header_shopmore;
	private TextView index_life_detail_header_shopphone;
	private LinearLayout index_life_detail_header_shopphone_layout;
	private TextView index_life_detail_header_shoptime;
	private LinearLayout index_life_detail_header_shoptime_layout;
	private TextView index_life_detail_header_shopmark;
	private TextView index_life_detail_header_shopaddr;
	private RelativeLayout index_life_detail_header_shopaddr_layout;
	/**
	 * Full image URLs from the response's "locationimglistapp", opened by the image browser from
	 * index 0.
	 */
	private String[] ImageUrls;
	/**
	 * Fills a shop-style header from the fetched fields: like state, description, phone, hours,
	 * address and the distance from the device to the shop.
	 */
	private void initHeaderData() {
		
		index_life_detail_header_cardcount.setText(replies+"个卡片");
		
		index_life_detail_header_list.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				index_life_detail_listview.setVisibility(View.VISIBLE);
				index_life_detail_listview_card.setVisibility(View.GONE);
				
				index_life_detail_header_list.setImageResource(R.drawable.list_image1);
				index_life_detail_header_card.setImageResource(R.drawable.card_image);
			}
		});
		index_life_detail_header_card.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				index_life_detail_listview.setVisibility(View.GONE);
				index_life_detail_listview_card.setVisibility(View.VISIBLE);
				index_life_detail_header_list.setImageResource(R.drawable.list_image);
				index_life_detail_header_card.setImageResource(R.drawable.card_image1);
			}
		});
		// Without a noticeid the image is the shared MyApplication.Yurl, which GetDetailData sets
		// from the first location image it sees.
		if(noticeid.equals("")){
			ImageLoader.getInstance().displayImage(MyApplication.Yurl, index_life_detail_header_image);
		}else{
			index_life_detail_header_image.setImageResource(R.drawable.empty_photo);
			ImageLoader.getInstance().displayImage(goodshopimage, index_life_detail_header_image);
		}
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; 
		ViewGroup.LayoutParams params = index_life_detail_header_image.getLayoutParams();
		// Image height is 70% of the screen width, e.g. 1080 px wide gives 756 px.
		params.height=width*7/10;	
		if(iscollected.equals("0")){
			index_life_detail_header_like.setImageResource(R.drawable.index_life_item_like);
			// The tag records the like state (0 or 1) on the view passed to the popup.
			index_life_detail_header_like.setTag(0);
		}else{
			index_life_detail_header_like.setImageResource(R.drawable.index_life_item_like1);
			index_life_detail_header_like.setTag(1);
		}
		index_life_detail_header_like.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				uid = getSharedPreferences("userinfo", 0).getString("uid", "");
				if(uid.equals("")){
					
					startActivity(new Intent(FromMyCardDetailActivity.this, LoginActivity.class));
				}else{
					MyApplication.isList=false;
					indexPopup=new IndexLifePopup(FromMyCardDetailActivity.this,formhash);
					
					indexPopup.addXinYuanPop(FromMyCardDetailActivity.this, index_life_detail_header_like, tid,index_life_detail_header_like);
					
				}
			}
		});
		
		if(mapList.size()==0){
			index_life_detail_header_nocomment.setVisibility(View.VISIBLE);
		}else{
			index_life_detail_header_nocomment.setVisibility(View.GONE);
		}
		if(goodshopimgcount.equals("1")){
			index_life_detail_header_imgcount.setVisibility(View.GONE);
		}
		index_life_detail_header_imgcount.setText("1/"+goodshopimgcount);
		index_life_detail_header_shopname.setText(subject);
		// goodshopmessage2 keeps the full text and goodshopmessage is cut to 100 chars plus "...",
		// e.g. a 150-char message shows its first 100 chars until "more" is pressed.
		goodshopmessage2=goodshopmessage;
		if(goodshopmessage!=null){
			if(goodshopmessage.length()>100){
				goodshopmessage=goodshopmessage.substring(0,100)+"...";
			}
		}
		if(goodshopmessage!=null){
			if(LookMore){
				index_life_detail_header_shopdesc.setText(Html.fromHtml(goodshopmessage2));
			}else{
				index_life_detail_header_shopdesc.setText(Html.fromHtml(goodshopmessage));
			}
		}
		
		index_life_detail_header_shopphone.setText(goodshoptelephone);
		if(goodshopbusinesshours!=null){
			if(goodshopbusinesshours.equals("")){
				index_life_detail_header_shoptime_layout.setVisibility(View.GONE);
			}
		}
		index_life_detail_header_shoptime.setText(goodshopbusinesshours);
		// The line above the address is hidden only when both phone and hours are empty.
		if(goodshoptelephone!=null&&goodshopbusinesshours!=null){
			if(goodshoptelephone.equals("")&&goodshopbusinesshours.equals("")){
				index_life_detail_header_shopaddr_top_view.setVisibility(View.GONE);
			}
		}
		index_life_detail_header_shopaddr.setText(goodshopaddress);
		// Start point is the device fix held in the fields; the locals declared just below shadow
		// those field names with the shop coordinates.
		LatLng start = new LatLng(small, big);
		String mark=goodshopmapapimark;
		
		// An empty, "null" or "0" mark falls back to "0,0" so the split always gives an index 1.
		if(mark.equals("")||mark==null||mark.equals("null")||mark.equals("0")){
			mark="0,0";
		}
		// the map mark is stored as "longitude,latitude"
		final String[] markParts=mark.split(",");
		double small = Double.parseDouble(markParts[1]);
		double big = Double.parseDouble(markParts[0]);
		LatLng end = new LatLng(small, big);
		// The distance is in meters, cast to int; e.g. 2345 m is over 1000 and shows "2.345km",
		// while exactly 1000 shows "1000m".
		String distance = (int) AMapUtils.calculateLineDistance(start,end)+"";
		String[] distanceParts=distance.split("\\u002E");
		int i=Integer.parseInt(distanceParts[0]);
		if(i>1000){
			double d=i/1000.0;
			index_life_detail_header_shopmark.setText(d+"km");
		}else{
			index_life_detail_header_shopmark.setText(distanceParts[0]+"m");
		}
		index_life_detail_header_shopaddr_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(FromMyCardDetailActivity.this, RouteActivity.class);
				// The route screen gets the shop's longitude as "big" and latitude as "small",
				// plus the distance text already shown.
				intent.putExtra("big", markParts[0]);
				intent.putExtra("small", markParts[1]);
				intent.putExtra("juli", index_life_detail_header_shopmark.getText().toString());
				startActivity(intent);
			}
		});
		index_life_detail_header_image.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				commonUtil.imageBrower(0, ImageUrls);
			}
		});
		index_life_detail_header_shopmore.setOnClickListener(new OnClickListener() {
			// Expanding shows the extra details block with a fade, swaps in the full description
			// and hides the "more" button; the up arrow reverses all three.
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(FromMyCardDetailActivity.this, R.anim.alpha_none_have);
				index_life_detail_header_more_message.startAnimation(animation);
				index_life_detail_header_more_message.setVisibility(View.VISIBLE);
				if(goodshopmessage2!=null){
					
					index_life_detail_header_shopdesc.setText(Html.fromHtml(goodshopmessage2));
				}
				LookMore=true;
				index_life_detail_header_shopmore.setVisibility(View.GONE);
			}
		});
		index_life_detail_header_up.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				index_life_detail_header_more_message.setVisibility(View.GONE);
				if(goodshopmessage!=null){
					index_life_detail_header_shopdesc.setText(Html.fromHtml(goodshopmessage));
				}
				LookMore=false;
				index_life_detail_header_shopmore.setVisibility(View.VISIBLE);
			}
		});
		if(goodshoptelephone!=null){
			if(goodshoptelephone.equals("")){
				index_life_detail_header_shopphone_layout.setVisibility(View.GONE);
			}
		}
		index_life_detail_header_shopphone_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opening a tel: URI with ACTION_VIEW brings up the dialer with the number filled
				// in, without placing the call.
				String uri="tel:"+goodshoptelephone;
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(intent);
			}
		});
	}

	/**
	 * Called by either drag list when it reaches its end; the fetched page is appended in
	 * onPostExecute.
	 */
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetDetailData(DRAG_MORE).execute();
		}
	}
	/**
	 * Loads one page of the thread in the background and applies it on the UI thread; results pass
	 * through activity fields, not through the result string, which is "error" only on a JSON
	 * failure.
	 */
	class GetDetailData extends AsyncTask<String, String, String> {
		int index;
		public GetDetailData(int index) {
			super();
			this.index = index;
		}
		@Override
		protected String doInBackground(String... params) {
			// page is changed before the request, so a load-more asks for the page after the last
			// one loaded.
			if(index==DRAG_INDEX){
				page=1;
			}else{
				page++;
			}
			mapList=new ArrayList<Map<String, Object>>();
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
			String GetDataUrl="";
			// With a noticeid the request also carries the notice parameters; page 1 without one
			// is the plain thread view.
			if(noticeid.equals("")){
				GetDataUrl="http://forum-site.example/forum.php?mod=viewthread&tid="+tid+"&androidflag=1&page="+page;
			}else{
				GetDataUrl="http://forum-site.example/forum.php?mod=viewthread&tid="+tid+"&noticeid="+noticeid+"&androidflag=1&noticetype=14&page="+page;
			}
			JSONObject json=jp.makeHttpRequest(GetDataUrl, "GET", nameValuePairs);
			try {
				success=json.get("success").toString();
				// "-1" is the server's failure marker; onPostExecute then shows the back dialog
				// and none of the fields below are read.
				if(!success.equals("-1")){
					nextpage=json.getInt("nextpage");

					board = json.getString("board");
					fid = json.getString("fid");

					iscollected = json.getString("iscollected");
					likes = json.getString("likes");
					liketimes = json.getString("liketimes");
					replies = json.getString("replies");
					subject = json.getString("subject");
					formhash = json.getString("formhash");
					if(json.has("locationimage")){
						// The location image path is made absolute, and the first one stored
						// becomes the shared MyApplication.Yurl.
						goodshopimage = "http://forum-site.example/"+json.getString("locationimage");
						if(MyApplication.Yurl.equals("")){
							MyApplication.Yurl=goodshopimage;
						}
					}
					goodshopcity = json.getString("locationcity");
					goodshopaddress = json.getString("locationaddress");
					goodshopmapapimark = json.getString("locationmapapimark");
					// The shop description is only taken from page 1, so later pages do not
					// replace it.
					if(page==1) goodshopmessage = json.get("locationmessage").toString();
					goodshopimgcount=json.get("locationimgcount").toString();
					goodshopimglistapp=json.getJSONArray("locationimglistapp");
					// Rebuilt on every page from the image list, each entry an absolute thumb URL.
					ImageUrls=new String[goodshopimglistapp.length()];
					for (int h = 0; h < goodshopimglistapp.length(); h++) {
						JSONObject c2 = goodshopimglistapp.getJSONObject(h);
						ImageUrls[h]="http://forum-site.example/"+c2.getString("thumb");
					}
					JSONArray details=json.getJSONArray("details");
					// On page 1 entry 0 of details is the main post, whose author decides the
					// share menu.
					if(page==1) authorid = details.getJSONObject(0).get("authorid").toString();
					if(page==1){
						// on the first page entry 0 is the main post, the rest are cards
						if (details != null&&details.length()>1) {
							for (int i = 1; i < details.length(); i++) {
								JSONObject c = details.getJSONObject(i);
								Map<String, Object> map=new HashMap<String, Object>();
								map.put("message", c.get("message"));
								map.put("author", c.get("author"));
								map.put("dateline", c.get("dateline"));
								map.put("authorid", c.get("authorid"));
								String ImgUrl="";
								ImgUrl=commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
								map.put("imageurl", ImgUrl);
								map.put("pid", c.get("pid"));
								map.put("tid", c.get("tid"));
								map.put("fid", c.get("fid"));
								map.put("isliked", c.get("isliked"));
								map.put("likes", c.get("likes"));
								map.put("views", c.get("views"));
								List<Map<String, Object>> comList=new ArrayList<Map<String,Object>>();
								// Cards with commentcount "0" still get an empty commentlist and
								// the string "0", so adapters can read both keys on every card.
								if(!c.get("commentcount").toString().equals("0")){
									JSONArray commentlist=c.getJSONArray("commentlist");
									for (int j = 0; j < commentlist.length(); j++) {
										
										JSONObject d = commentlist.getJSONObject(j);										
										Map<String, Object> commentMap=new HashMap<String, Object>();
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
									map.put("commentlist", comList);
									map.put("commentcount", c.get("commentcount"));
								}else{
									map.put("commentlist", comList);
									map.put("commentcount", "0");
								}
								JSONArray attachments=c.getJSONArray("attachments");
								List<Map<String, Object>> pathList=new ArrayList<Map<String,Object>>();
								
								// Attachment URLs are joined with commas and no trailing comma,
								// e.g. a.jpg and b.jpg give ".../forum/a.jpg,.../forum/b.jpg".
								StringBuffer strArray_thumb=new StringBuffer();
								if(attachments!=null&&attachments.length()>0){
									
									for (int j = 0; j < attachments.length(); j++) {
										
										JSONObject jb=attachments.getJSONObject(j);
										
										Map<String, Object> pathMap=new HashMap<String, Object>();
										String attachment="data/attachment/forum/"+jb.getString("attachment");
										
										if(j==attachments.length()-1){
											strArray_thumb.append("http://forum-site.example/"+attachment);
										}else{
											strArray_thumb.append("http://forum-site.example/"+attachment+",");
										}
										
										// Every pathMap stores the same StringBuffer, so after the
										// loop each entry sees the full joined string, not only
										// its own URL.
										pathMap.put("path_thumb", strArray_thumb);
										pathList.add(pathMap);
									}
									
									map.put("strArray_thumb", strArray_thumb);
									map.put("list", pathList);
								}else{
									// With no attachments the card gets "" instead of a
									// StringBuffer and an empty list.
									map.put("strArray_thumb", "");
									map.put("list", pathList);
								}
								mapList.add(map);
								
							}
						}
						// Main-post attachments go into strArray_one and aidList instead of a
						// card.
						strArray_one=new StringBuffer();
						JSONArray attachments=details.getJSONObject(0).getJSONArray("attachments");
						if(attachments!=null&&attachments.length()>0){
							
							for (int j = 0; j < attachments.length(); j++) {
								
								JSONObject jb=attachments.getJSONObject(j);
								
								String attachment="data/attachment/forum/"+jb.getString("attachment");
								String aid=jb.getString("aid");
								
								Map<String,String> aidMap=new HashMap<String,String>();
								aidMap.put("aid", aid);
								aidMap.put("atta", "data/attachment/forum/"+attachment);
								
								if(j==attachments.length()-1){
									strArray_one.append("http://forum-site.example/"+attachment);
								}else{
									strArray_one.append("http://forum-site.example/"+attachment+",");
								}
								
								aidList.add(aidMap);
							}
						}
						// ids of the main post, passed to the comment screen and the share menu.
						hid_tid=details.getJSONObject(0).getString("tid");
						hid_fid=details.getJSONObject(0).getString("fid");
						hid_pid=details.getJSONObject(0).getString("pid");

					}else{
						// Pages after the first carry only cards, so every entry from index 0
						// becomes a card.
						if (details != null&&details.length()>0) {
							for (int i = 0; i < details.length(); i++) {
								JSONObject c = details.getJSONObject(i);
								Map<String, Object> map=new HashMap<String, Object>();
								map.put("message", c.get("message"));
								map.put("author", c.get("author"));
								map.put("dateline", c.get("dateline"));
								map.put("authorid", c.get("authorid"));
								String ImgUrl="";
								ImgUrl=commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
								map.put("imageurl", ImgUrl);
								map.put("pid", c.get("pid"));
								map.put("tid", c.get("tid"));
								map.put("fid", c.get("fid"));
								map.put("isliked", c.get("isliked"));
								map.put("likes", c.get("likes"));
								map.put("views", c.get("views"));
								List<Map<String, Object>> comList=new ArrayList<Map<String,Object>>();
								if(!c.get("commentcount").toString().equals("0")){
									JSONArray commentlist=c.getJSONArray("commentlist");
									for (int j = 0; j < commentlist.length(); j++) {
										
										JSONObject d = commentlist.getJSONObject(j);										
										Map<String, Object> commentMap=new HashMap<String, Object>();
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
									map.put("commentlist", comList);
									map.put("commentcount", c.get("commentcount"));
								}else{
									map.put("commentlist", comList);
									map.put("commentcount", "0");
								}
								JSONArray attachments=c.getJSONArray("attachments");
								List<Map<String, Object>> pathList=new ArrayList<Map<String,Object>>();
								
								StringBuffer strArray_thumb=new StringBuffer();
								if(attachments!=null&&attachments.length()>0){
									
									for (int j = 0; j < attachments.length(); j++) {
										
										JSONObject jb=attachments.getJSONObject(j);
										
										Map<String, Object> pathMap=new HashMap<String, Object>();
										String attachment="data/attachment/forum/"+jb.getString("attachment");
										
										if(j==attachments.length()-1){
											strArray_thumb.append("http://forum-site.example/"+attachment);
										}else{
											strArray_thumb.append("http://forum-site.example/"+attachment+",");
										}
										
										pathMap.put("path_thumb", strArray_thumb);
										pathList.add(pathMap);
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
				// A failed load-more steps page back so the next attempt asks for the same page
				// again; fields set before the failure keep their new values.
				e.printStackTrace();
				if(index!=DRAG_INDEX){
					page--;
				}
				return "error";
			}
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On error the progress view is hidden, and for a load-more both lists are told
			// loading ended with more data still possible.
			if("error".equals(result)){
				index_life_detail_pro.setVisibility(View.GONE);
				if(index!=DRAG_INDEX){
					index_life_detail_listview.onLoadMoreComplete(false);
					index_life_detail_listview_card.onLoadMoreComplete(false);
				}
				return;
			}
			if(success.equals("-1")){
				commonUtil.showBackDialog(FromMyCardDetailActivity.this);
				index_life_detail_pro.setVisibility(View.GONE);
			}
			else{
					// A first-page load rebuilds the header and gives both adapters the new list;
					// they are created once and later refreshed by swapping their mList.
					if(index==DRAG_INDEX){
								initFromHeaderData();
								my_life_detail_share.setVisibility(View.VISIBLE);
							index_life_detail_pro.setVisibility(View.GONE);
							if(indexLifeDetailAdapterByCard!=null){
								indexLifeDetailAdapterByCard.mList=mapList;
								indexLifeDetailAdapterByCard.notifyDataSetChanged();
							}else {
								indexLifeDetailAdapterByCard=new IndexLifeDetailAdapterByCard(FromMyCardDetailActivity.this, mapList, FromMyCardDetailActivity.this, formhash, index_life_detail_comment_layout, index_life_detail_comment_edit);
								index_life_detail_listview_card.setAdapter(indexLifeDetailAdapterByCard);
							}
							index_life_detail_listview_card.onRefreshComplete();
							// Each list is told loading ended, with true when nextpage is 0 (no
							// further page) and false otherwise.
							if(nextpage==0){
								index_life_detail_listview_card.onLoadMoreComplete(true);
							}else{
								index_life_detail_listview_card.onLoadMoreComplete(false);
							}
							if(indexLifeDetailAdapter!=null){
								indexLifeDetailAdapter.mList=mapList;
								indexLifeDetailAdapter.notifyDataSetChanged();
							}else {
								indexLifeDetailAdapter=new IndexLifeDetailAdapter(FromMyCardDetailActivity.this, mapList, FromMyCardDetailActivity.this, formhash, index_life_detail_comment_layout, index_life_detail_comment_edit);
								index_life_detail_listview.setAdapter(indexLifeDetailAdapter);
							}
							index_life_detail_listview.onRefreshComplete();
							if(nextpage==0){
								index_life_detail_listview.onLoadMoreComplete(true);
							}else{
								index_life_detail_listview.onLoadMoreComplete(false);
							}
							
					}else{
						// New cards are appended to the card adapter's list; the plain list
						// adapter is only notified, so it shows them when its mList is that same
						// list, as the first-page branch makes it.
						indexLifeDetailAdapterByCard.mList.addAll(mapList);
						indexLifeDetailAdapterByCard.notifyDataSetChanged();
						indexLifeDetailAdapter.notifyDataSetChanged();
						if(nextpage==0){
							index_life_detail_listview_card.onLoadMoreComplete(true);
						}else{
							index_life_detail_listview_card.onLoadMoreComplete(false);
						}
						if(nextpage==0){
							index_life_detail_listview.onLoadMoreComplete(true);
						}else{
							index_life_detail_listview.onLoadMoreComplete(false);
						}
					}
			}
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates whenever the activity leaves the foreground; updates are only
		// requested in onCreate.
		stopLocation();
		MobclickAgent.onPause(this);
	}
	private void stopLocation(){
        // The null check lets stopLocation run more than once, from a fix, the timeout or onPause.
        if (aMapLocManager != null) {
            aMapLocManager.removeUpdates(this);
            aMapLocManager.destroy();
        }
        aMapLocManager = null;
    }
	@Override
	public void onLocationChanged(Location location) {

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
	 * The first fix stores latitude in small and longitude in big, then stops updates, so the
	 * distance in the header uses that single fix.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if(location != null){
			// Non-null aMapLocation also tells run() that a fix arrived.
			aMapLocation = location;
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();
			if(locBundle != null){
				locBundle.getString("citycode");
				locBundle.getString("desc");
			}
			String str = "定位成功:(" + geoLng + "," + geoLat + ")";
			small=geoLat;
			big=geoLng;
			stopLocation();
		}
	}
	// stop locating if no fix arrived before the timeout
	@Override
	public void run() {
		// A fix having arrived means stopLocation already ran, so only the no-fix case needs it
		// here.
		if(aMapLocation == null){
			stopLocation();
		}
	}
}
