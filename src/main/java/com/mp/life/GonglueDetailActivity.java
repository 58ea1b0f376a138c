/*
 * Shows one forum thread as a detail screen: a header with the subject, intro, location link and
 * inline text and image body, plus a list of reply posts. GetDetailData fetches the thread JSON
 * page by page in the background, and its onPostExecute feeds one reply list to two list views, a
 * plain list and a card list, of which only one is shown at a time. The comment flow runs in
 * order: tapping the comment bar needs a stored uid, then SelectHidden fetches reply form values,
 * SubmitComment posts them with the typed text and reloads page 1. Touch listeners on both lists
 * compare gesture start and end heights to slide the comment bar or comment input in and out.
 */
package com.mp.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.event.MainEventDetailActivity;
import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.MyCardListAdapter;
import com.mp.maoguo.R;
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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also acts as the load-more listener of both drag lists, so either list reaching
 * its end calls onLoadMore and fetches the next page.
 */
public class GonglueDetailActivity extends Activity implements DragListViewNoRefresh.OnRefreshLoadingMoreListener{
	/**
	 * Both helpers are built with this activity as context during field initialisation, before
	 * onCreate runs; later calls use them for network checks and HTTP JSON requests.
	 */
	private CommonUtil commonUtil=new CommonUtil(this);
	private JSONParser jp=new JSONParser(this);
	
	
	private TextView my_life_detail_title;
	private ImageView my_life_detail_share;
	private Button my_life_detail_back;
	private RelativeLayout index_life_detail_pro;
	
	/**
	 * The plain list view; it starts hidden and becomes the default once initHeaderData runs.
	 */
	private DragListViewNoRefresh index_life_detail_listview;
	/**
	 * The card-style list view; it is visible from onCreate until the first page's header data
	 * switches to the plain list.
	 */
	private DragListViewNoRefresh index_life_detail_listview_card;
	
	private RelativeLayout index_life_detail_comment_textview;
	private RelativeLayout index_life_detail_comment_layout;
	private EditText index_life_detail_comment_edit;
	private Button index_life_detail_comment_submit;
	
	/**
	 * Mode codes passed to GetDetailData: DRAG_INDEX reloads page 1 and replaces the lists,
	 * DRAG_MORE requests the following page and appends it.
	 */
	private int DRAG_INDEX=1;
	private int DRAG_MORE=2;
	/**
	 * page is the page number put in the request URL; it is reset to 1 or incremented inside
	 * doInBackground, so it changes only on the worker thread.
	 */
	private int page=1;
	/**
	 * Server-sent flag read from each response; 0 makes both lists receive
	 * onLoadMoreComplete(true), any other value false.
	 */
	private int nextpage=0;
	
	/**
	 * tid comes from the launching intent; noticeid stays empty unless the intent carried one, and
	 * emptiness picks the request URL and whether the animated placeholder image is shown.
	 */
	private String tid="";
	private String noticeid="";
	
	private IndexLifeDetailAdapter indexLifeDetailAdapter;
	private MyCardListAdapter indexLifeDetailAdapterByCard;
	/**
	 * Reply posts of the fetched page, each a map of author, dates, likes, nested comment list and
	 * attachment paths.
	 */
	private List<Map<String,Object>> mapList=new ArrayList<Map<String,Object>>();
	/**
	 * Body segments of the first post, each with a "type" and a "value"; "text" values are HTML,
	 * other values are matched against aidList aids.
	 */
	private List<Map<String,String>> messageList=new ArrayList<Map<String,String>>();
 	/**
 	 * Attachments of the first post with their "aid" and full "thumb" address, filled in the same
 	 * order as ImageUrls.
 	 */
 	private List<Map<String,String>> aidList=new ArrayList<Map<String,String>>();
	/**
	 * True while the small comment bar is the swipe-controlled panel; set false once the comment
	 * input has been opened, after which swipes move the input layout instead.
	 */
	private boolean commentState=true;
	
	/**
	 * Success value of the last detail response; "-1" skips all parsing and makes onPostExecute
	 * show the back dialog.
	 */
	private String success="";
	private View my_life_detail_right_view;
	private ImageView index_life_detail_first_image;
	private ImageView index_life_dtail_comment_image;
	private TextView index_life_dtail_comment_text;
	private String board;
	private String fid;
	/**
	 * "0" shows the not-liked icon in the header; any other string shows the liked icon.
	 */
	private String iscollected="0";
	private String likes="";
	private String liketimes="";
	private String replies="";
	private String subject="";
	private String formhash="";
	private JSONArray strategyimglistapp;
	private String strategycity="";
	private String strategyimage="";
	private String strategyaddress="";
	/**
	 * Defaults to "0,0" and is overwritten from each successful response.
	 */
	private String strategymapapimark="0,0";
	private String strategymessage="";
	private String strategyname="";
	private String strategytelephone="";
	private String strategybusinesshours="";
	private String strategyimgcount="";
	private String strategymessage2="";
	private String strategyintro="";
	private String authorid="";
	private String locationtid="";
	private String locationsubject="";
	private String locationspecial="";
	/**
	 * Ids of the thread's first post, read only on page 1; they address the reply requests and are
	 * passed to the card comment screen.
	 */
	private String hid_fid="";
	private String hid_pid="";
	private String hid_tid="";
	private int posi=0;
	/**
	 * Gesture state shared by both list listeners: true until the first ACTION_MOVE of a gesture
	 * records y0, reset to true on ACTION_UP.
	 */
	private boolean flag=true;
	private String uid="";
	/**
	 * y0 is the height at the first move event and y1 the height at finger-up; comparing them
	 * gives the swipe direction.
	 */
	private int y0;
	private int y1;
	private View gl_detail_bg_image_view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_detail);
		initAttr();
	}
	private ImageView gl_detail_header_list;
	private ImageView gl_detail_header_card;
	/**
	 * Reads intent extras, looks up views and attaches listeners; the list views must be found
	 * before initHeader runs, because it adds the header to both of them.
	 */
	private void initAttr() {
		tid=getIntent().getStringExtra("tid");
		if(getIntent().getStringExtra("noticeid") != null){
			noticeid=getIntent().getStringExtra("noticeid");
		}
		
		my_life_detail_back=(Button)findViewById(R.id.my_life_detail_back);
		my_life_detail_title=(TextView)findViewById(R.id.my_life_detail_title);
		index_life_detail_pro=(RelativeLayout)findViewById(R.id.index_life_detail_pro);
		index_life_detail_comment_layout=(RelativeLayout)findViewById(R.id.index_life_detail_comment_layout);
		index_life_detail_comment_edit=(EditText)findViewById(R.id.index_life_detail_comment_edit);
		index_life_detail_comment_submit=(Button)findViewById(R.id.index_life_detail_comment_submit);
		index_life_detail_listview=(DragListViewNoRefresh)findViewById(R.id.index_life_detail_listview);
		index_life_detail_listview_card=(DragListViewNoRefresh)findViewById(R.id.index_life_detail_listview_card);
		index_life_detail_listview.setOnRefreshListener(this);
		index_life_detail_listview_card.setOnRefreshListener(this);
		// The card list is shown first so the shared header is visible while page 1 loads;
		// initHeaderData swaps to the plain list afterwards.
		index_life_detail_listview_card.setVisibility(View.VISIBLE);
		index_life_detail_listview.setVisibility(View.GONE);
		index_life_detail_comment_textview=(RelativeLayout)findViewById(R.id.index_life_detail_comment_textview);
		index_life_dtail_comment_image=(ImageView)findViewById(R.id.index_life_dtail_comment_image);
		index_life_dtail_comment_text=(TextView)findViewById(R.id.index_life_dtail_comment_text);
		my_life_detail_share=(ImageView)findViewById(R.id.my_life_detail_share);
		index_life_detail_first_image=(ImageView)findViewById(R.id.index_life_detail_first_image);
		my_life_detail_right_view=findViewById(R.id.my_life_detail_right_view);
		
		
		initHeader();
		index_life_dtail_comment_image.setImageResource(R.drawable.comment);
		index_life_dtail_comment_text.setText("评论");
		// Without a noticeid a placeholder image is shown at 7/10 of the screen width, for example
		// 1080 px wide gives 756 px tall, loaded from MyApplication.Yurl and slid from
		// MyApplication.Y to 0 over 500 ms; onPostExecute hides it when page 1 arrives.
		if(noticeid.equals("")){
			        DisplayMetrics metric = new DisplayMetrics();
			       getWindowManager().getDefaultDisplay().getMetrics(metric);
			       int width=metric.widthPixels;
			       ViewGroup.LayoutParams params3=index_life_detail_first_image.getLayoutParams();
			       params3.height=width*7/10;
			       index_life_detail_first_image.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(MyApplication.Yurl,index_life_detail_first_image);
				Animation animation=new TranslateAnimation(0, 0, MyApplication.Y, 0);
				animation.setInterpolator(new LinearInterpolator());
				animation.setDuration(500);
				animation.setFillAfter(true);
				index_life_detail_first_image.startAnimation(animation);
		}
		
		my_life_detail_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// MyApplication.isList is set to true on every way out of this screen, here and in
				// onBackPressed, before the fade transition.
				MyApplication.isList=true;
				GonglueDetailActivity.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
			}
		});
		my_life_detail_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The popup receives the subject for two of its arguments, together with formhash
				// and the first post's ids, and is anchored to the right-hand view.
				DetailRightTopMenuPop detailRightTopMenuPop=new DetailRightTopMenuPop(GonglueDetailActivity.this, tid, subject, subject, formhash, hid_pid, hid_fid);
				detailRightTopMenuPop.shopPop(authorid,my_life_detail_right_view,hid_pid);
			}
		});
		index_life_detail_comment_textview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A non-empty uid in the "userinfo" preferences counts as logged in; without one
				// the login screen opens, and without network nothing happens.
				SharedPreferences sp=getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	    		uid=sp.getString("uid", "");
	    		if(uid.equals("")){
	    			startActivity(new Intent(GonglueDetailActivity.this,LoginActivity.class));
	    		}else{
					if(commonUtil.isNetworkAvailable()){
						index_life_detail_comment_textview.setVisibility(View.GONE);
						index_life_detail_comment_layout.setVisibility(View.VISIBLE);
						index_life_detail_comment_edit.setFocusable(true);
						index_life_detail_comment_edit.requestFocus();
						CommonUtil.showSoftKeyBoard(index_life_detail_comment_edit);
						// SelectHidden fetches the reply form values that SubmitComment sends
						// later, and commentState switches the swipe handling to the input layout.
						new SelectHidden().execute();
		        		commentState=false;
					}
	    		}
			}
			
		});
		index_life_detail_comment_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Text that is empty after trimming only shows a toast and sends nothing.
				if(index_life_detail_comment_edit.getText().toString().trim().equals("")){
					Toast.makeText(GonglueDetailActivity.this, "请输入评论内容进行提交", Toast.LENGTH_SHORT).show();
				}else{
					if(commonUtil.isNetworkAvailable()){
						new SubmitComment().execute();
					}	
				}
			}
			
		});
		// On finger-up, y0 < y1 (finger moved down, e.g. 400 to 550) slides the active panel in
		// with bottom_to_center if it is hidden; any other result, equal heights included, slides
		// it out with center_to_bottom if it is shown.
		index_life_detail_listview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_MOVE:
					if(flag){
						flag=false;
						y0=(int)event.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
					flag=true;
					y1=(int)event.getY();
					if(commentState){
						if(y0<y1){
							Animation animation;
							if(index_life_detail_comment_textview.getVisibility()==View.GONE){
								index_life_detail_comment_textview.setVisibility(View.VISIBLE);
								animation=AnimationUtils.loadAnimation(GonglueDetailActivity.this, R.anim.bottom_to_center);
								index_life_detail_comment_textview.startAnimation(animation);
							}
						}else{
							Animation animation;
							if(index_life_detail_comment_textview.getVisibility()==View.VISIBLE){
								index_life_detail_comment_textview.setVisibility(View.GONE);
								animation=AnimationUtils.loadAnimation(GonglueDetailActivity.this, R.anim.center_to_bottom);
								index_life_detail_comment_textview.startAnimation(animation);
							}
						}
					}else{
						if(y0<y1){
							Animation animation;
							if(index_life_detail_comment_layout.getVisibility()==View.GONE){
								index_life_detail_comment_layout.setVisibility(View.VISIBLE);
								animation=AnimationUtils.loadAnimation(GonglueDetailActivity.this, R.anim.bottom_to_center);
								index_life_detail_comment_layout.startAnimation(animation);
							}
						}else{
							Animation animation;
							if(index_life_detail_comment_layout.getVisibility()==View.VISIBLE){
								// The soft keyboard is hidden before the input layout goes away,
								// but only when the edit box still has focus.
								if(index_life_detail_comment_edit.isFocused()){
									CommonUtil.hiddenSoftKeyBoard(index_life_detail_comment_edit);
								}
								index_life_detail_comment_layout.setVisibility(View.GONE);
								animation=AnimationUtils.loadAnimation(GonglueDetailActivity.this, R.anim.center_to_bottom);
								index_life_detail_comment_layout.startAnimation(animation);
							}
						}
					}
					break;
				default:
					break;
				}
				// Returning false leaves the event to the list, so scrolling and load-more keep
				// working under this listener.
				return false;
			}
		});
		// Same swipe logic as the plain list, sharing the flag, y0 and y1 fields, so a gesture
		// gives the same result whichever list is visible.
		index_life_detail_listview_card.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_MOVE:
					if(flag){
						flag=false;
						y0=(int)event.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
					flag=true;
					y1=(int)event.getY();
					if(commentState){
						if(y0<y1){
							Animation animation;
							if(index_life_detail_comment_textview.getVisibility()==View.GONE){
								index_life_detail_comment_textview.setVisibility(View.VISIBLE);
								animation=AnimationUtils.loadAnimation(GonglueDetailActivity.this, R.anim.bottom_to_center);
								index_life_detail_comment_textview.startAnimation(animation);
							}
						}else{
							Animation animation;
							if(index_life_detail_comment_textview.getVisibility()==View.VISIBLE){
								index_life_detail_comment_textview.setVisibility(View.GONE);
								animation=AnimationUtils.loadAnimation(GonglueDetailActivity.this, R.anim.center_to_bottom);
								index_life_detail_comment_textview.startAnimation(animation);
							}
						}
					}else{
						if(y0<y1){
							Animation animation;
							if(index_life_detail_comment_layout.getVisibility()==View.GONE){
								index_life_detail_comment_layout.setVisibility(View.VISIBLE);
								animation=AnimationUtils.loadAnimation(GonglueDetailActivity.this, R.anim.bottom_to_center);
								index_life_detail_comment_layout.startAnimation(animation);
							}
						}else{
							Animation animation;
							if(index_life_detail_comment_layout.getVisibility()==View.VISIBLE){
								if(index_life_detail_comment_edit.isFocused()){
									CommonUtil.hiddenSoftKeyBoard(index_life_detail_comment_edit);
								}
								index_life_detail_comment_layout.setVisibility(View.GONE);
								animation=AnimationUtils.loadAnimation(GonglueDetailActivity.this, R.anim.center_to_bottom);
								index_life_detail_comment_layout.startAnimation(animation);
							}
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
	/**
	 * Shows a two-option dialog; both options open IndexLifeCommentCard with the first post's ids
	 * and tid, differing only in the "type" extra ("camera" or "native"), then dismiss the dialog.
	 */
	private void showUploadDialog() {
		View layout = LayoutInflater.from(this).inflate(R.layout.comment_card_menu, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		final AlertDialog dialog = builder.create();
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();
		TextView comment_card_menu_photo=(TextView)layout. findViewById(R.id.comment_card_menu_photo);
		TextView comment_card_menu_navite=(TextView)layout.findViewById(R.id.comment_card_menu_navite);
		comment_card_menu_photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(GonglueDetailActivity.this, IndexLifeCommentCard.class);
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
				Intent intent=new Intent(GonglueDetailActivity.this, IndexLifeCommentCard.class);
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
	private TextView gl_detail_header_title;
	private ImageView gl_detail_bg_image;
	private ImageView gl_detail_header_like;
	private TextView gl_detail_header_title2;
	private TextView gl_detail_header_address;
	private LinearLayout gl_detail_header_message;
	private TextView gl_detail_header_cardcount;
	/**
	 * Inflates one header view and keeps references to its parts for initHeaderData to fill; the
	 * background image and its overlay are both sized to 7/10 of the screen width.
	 */
	private void initHeader(){
			View headView=LayoutInflater.from(GonglueDetailActivity.this).inflate(R.layout.gl_detail_header, null);
			gl_detail_header_title=(TextView) headView.findViewById(R.id.gl_detail_header_title);
			gl_detail_bg_image=(ImageView) headView.findViewById(R.id.gl_detail_bg_image);
			gl_detail_bg_image_view=headView.findViewById(R.id.gl_detail_bg_image_view);
			gl_detail_header_like=(ImageView) headView.findViewById(R.id.gl_detail_header_like);
			gl_detail_header_title2=(TextView) headView.findViewById(R.id.gl_detail_header_title2);
			gl_detail_header_address=(TextView) headView.findViewById(R.id.gl_detail_header_address);
			gl_detail_header_message=(LinearLayout)headView.findViewById(R.id.gl_detail_header_message);
			gl_detail_header_cardcount=(TextView) headView.findViewById(R.id.gl_detail_header_cardcount);
			gl_detail_header_nocomment=(TextView)headView.findViewById(R.id.gl_detail_header_nocomment);
			gl_detail_header_comment_layout=(LinearLayout) headView.findViewById(R.id.gl_detail_header_comment_layout);
			
			
			
			DisplayMetrics metric = new DisplayMetrics();
			GonglueDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width=metric.widthPixels;
			ViewGroup.LayoutParams params=gl_detail_bg_image.getLayoutParams();
			params.height=width*7/10;
			ViewGroup.LayoutParams params2=gl_detail_bg_image_view.getLayoutParams();
			params2.height=width*7/10;
			
			gl_detail_header_list=(ImageView) headView.findViewById(R.id.gl_detail_header_list);
			gl_detail_header_card=(ImageView) headView.findViewById(R.id.gl_detail_header_card);
			
			// The same header instance is added to both lists; only one list is visible at a time.
			index_life_detail_listview.addHeaderView(headView);
			index_life_detail_listview_card.addHeaderView(headView);
		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MyApplication.isList=true;
		overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	}
	/**
	 * True until initHeaderData runs; onPostExecute builds the header only while it is true, and
	 * onActivityResult sets it back to true for result code 521 so the next reload rebuilds the
	 * header.
	 */
	boolean firstInState=true;
	private TextView gl_detail_header_nocomment;
	private LinearLayout gl_detail_header_comment_layout;
	/**
	 * Fills the header from fields that GetDetailData set on the worker thread, so it must run
	 * after a successful page 1 load; onPostExecute calls it only on the reload path.
	 */
	private void initHeaderData(){
		firstInState=false;
		// An empty reply list shows the no-comment text in place of the comment section.
		if(mapList.size()==0){
			gl_detail_header_nocomment.setVisibility(View.VISIBLE);
			gl_detail_header_comment_layout.setVisibility(View.GONE);
		}else{
			gl_detail_header_nocomment.setVisibility(View.GONE);
			gl_detail_header_comment_layout.setVisibility(View.VISIBLE);
		}
		
		// Shows the raw replies string from the server followed by the card-count label.
		gl_detail_header_cardcount.setText(replies+"个卡片");
		
		// Switches to the plain list on first data, overriding the card view shown during loading.
		index_life_detail_listview.setVisibility(View.VISIBLE);
		index_life_detail_listview_card.setVisibility(View.GONE);
		
		// The list and card toggles swap visibility and swap which of the two icons is shown as
		// selected.
		gl_detail_header_list.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				index_life_detail_listview.setVisibility(View.VISIBLE);
				index_life_detail_listview_card.setVisibility(View.GONE);
				gl_detail_header_list.setImageResource(R.drawable.list_image1);
				gl_detail_header_card.setImageResource(R.drawable.card_image);
			}
		});
		
		gl_detail_header_card.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				index_life_detail_listview.setVisibility(View.GONE);
				index_life_detail_listview_card.setVisibility(View.VISIBLE);
				gl_detail_header_list.setImageResource(R.drawable.list_image);
				gl_detail_header_card.setImageResource(R.drawable.card_image1);
			}
		});
		
		my_life_detail_title.setText(Html.fromHtml(subject));
		gl_detail_header_title.setText(Html.fromHtml(subject));
		
		// The like icon's tag mirrors iscollected as 0 or 1, so the tag carries the current state
		// along with the view.
		if(iscollected.equals("0")){
			gl_detail_header_like.setImageResource(R.drawable.index_life_item_like);
			gl_detail_header_like.setTag(0);
		}else{
			gl_detail_header_like.setImageResource(R.drawable.index_life_item_like1);
			gl_detail_header_like.setTag(1);
		}
		gl_detail_header_like.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SharedPreferences sp=getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	    		uid=sp.getString("uid", "");
	    		if(uid.equals("")){
	    			startActivity(new Intent(GonglueDetailActivity.this,LoginActivity.class));
	    		}else{
					// isList is cleared before the popup, which receives the form hash and thread
					// id; a user with no stored uid is sent to login.
					MyApplication.isList=false;
					indexPopup=new IndexLifePopup(GonglueDetailActivity.this,formhash);
		    		indexPopup.addXinYuanPop(GonglueDetailActivity.this,gl_detail_header_like,tid,gl_detail_header_like);
	    		}
			}
		});
		gl_detail_header_title2.setText(Html.fromHtml(strategyintro));
		
		// The address stays hidden for "0" or empty, but its text and click listener are set in
		// every case.
		if(locationsubject.equals("0")||locationsubject.equals("")){
			gl_detail_header_address.setVisibility(View.GONE);
		}
		gl_detail_header_address.setText(locationsubject);
		gl_detail_header_address.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Clears the shared click position and image address before opening the linked
				// screen; if that screen is this activity, GetDetailData then refills Yurl from
				// strategyimage because Yurl is empty.
				MyApplication.clickPosition=-1;
				MyApplication.Yurl="";
				Intent intent=null;
				// locationspecial selects the target activity by exact string match, and
				// locationtid is passed as that screen's "tid".
				if(locationspecial.equals("14")){
					intent=new Intent(GonglueDetailActivity.this,IndexLifeDetailActivity.class);
				}else if(locationspecial.equals("10")){
					intent=new Intent(GonglueDetailActivity.this,MainEventDetailActivity.class);
				}else if(locationspecial.equals("9")){
					intent=new Intent(GonglueDetailActivity.this,NearDetailActivity.class);
				}else if(locationspecial.equals("18")){
					intent=new Intent(GonglueDetailActivity.this,GonglueDetailActivity.class);
				}else if(locationspecial.equals("17")){
					intent=new Intent(GonglueDetailActivity.this,FromMyCardDetailActivity.class);
				}
				// unknown location types have no detail page
				if(intent==null){
					return;
				}
				intent.putExtra("tid", locationtid);
				startActivity(intent);
			}
		});
		// Without a noticeid the background first reuses the placeholder's drawable and then loads
		// Yurl, so the header does not flash empty; with one it shows empty_photo until
		// strategyimage loads.
		if(noticeid.equals("")){
			 gl_detail_bg_image.setImageDrawable(index_life_detail_first_image.getDrawable());
			ImageLoader.getInstance().displayImage(MyApplication.Yurl, gl_detail_bg_image);
		}else{
			gl_detail_bg_image.setImageResource(R.drawable.empty_photo);
			ImageLoader.getInstance().displayImage(strategyimage, gl_detail_bg_image);
		}
		gl_detail_bg_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens the image browser at index 0 of ImageUrls, the first-post thumbnails
				// gathered on page 1.
				commonUtil.imageBrower(0, ImageUrls);
			}
		});
		my_life_detail_share.setVisibility(View.VISIBLE);
		// Old body views are removed first so rebuilding the header does not stack duplicate
		// segments.
		gl_detail_header_message.removeAllViews();
		DisplayMetrics metrics = new DisplayMetrics();
		GonglueDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width=metrics.widthPixels;
		// Text segments become HTML TextViews; any other segment adds a full-width image, with 15
		// px top and bottom margins, for each aidList entry whose aid equals its value, e.g. value
		// "12" matching aidList[2] adds an image whose click opens the browser at 2.
		for(int i=0;i<messageList.size();i++){
			if(messageList.get(i).get("type").equals("text")){
				TextView text=(TextView) LayoutInflater.from(GonglueDetailActivity.this).inflate(R.layout.gl_detail_header_text, null);
				text.setText(Html.fromHtml(messageList.get(i).get("value")));
				gl_detail_header_message.addView(text);
			}else{
				for(int j=0;j<aidList.size();j++){
					if(messageList.get(i).get("value").equals(aidList.get(j).get("aid"))){
						ImageView image=(ImageView) LayoutInflater.from(GonglueDetailActivity.this).inflate(R.layout.gl_detail_header_image, null);
						LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 15, 0, 15);
						
						lp.width=width;
						image.setLayoutParams(lp);
						final int imagePosition=j;
						image.setImageResource(R.drawable.empty_photo);
						ImageLoader.getInstance().displayImage(aidList.get(j).get("thumb"), image);
						image.setTag(aidList.get(j).get("thumb"));
						image.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								// imagePosition indexes ImageUrls directly, which holds because
								// aidList and ImageUrls are filled in the same loop and order.
								commonUtil.imageBrower(imagePosition, ImageUrls);
							}
						});
						gl_detail_header_message.addView(image);
					}
				}
			}
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(commonUtil.isNetworkAvailable()){
			new GetDetailData(DRAG_INDEX).execute();
		}
		MobclickAgent.onResume(this);
	}
	private String ImageUrls[];
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==0){
		}else{
			 if(resultCode==521){
				 firstInState=true;
			 }
		 }
	}
	
	
	
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetDetailData(DRAG_MORE).execute();
		}
	}
	private IndexLifePopup indexPopup;
	/**
	 * Fetches and parses one page off the UI thread; index picks between reloading page 1 and
	 * appending the next page.
	 */
	class GetDetailData extends AsyncTask<String,String,String>{
		private int index;
		
		public GetDetailData(int index){
			this.index=index;
		}
		@Override
		protected String doInBackground(String... arg0) {
			// The page counter changes here, before the request, so the URL below always carries
			// the updated number.
			if(index==DRAG_INDEX){
				page=1;
			}else{
				page++;
			}
			// Fresh lists each run: on reload they replace the adapters' data, on load-more
			// mapList holds only the new page for onPostExecute to append.
			mapList=new ArrayList<Map<String,Object>>();
			messageList=new ArrayList<Map<String,String>>();
		 	aidList=new ArrayList<Map<String,String>>();
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			String url="";
			if(noticeid.equals("")){
				url="http://forum.example/forum.php?mod=viewthread&tid="+tid+"&androidflag=1&page="+page;
			}else{
				url="http://forum.example/forum.php?mod=viewthread&tid="+tid+"&noticeid="+noticeid+"&androidflag=1&noticetype=14&page="+page;
			}
			
			// A noticeid adds notice parameters to the request; the GET request has no body
			// parameters.
			JSONObject json=jp.makeHttpRequest(url, "GET", params);
			try {
				// A success of "-1" skips all parsing; any other value reads the thread fields,
				// page 1 of which drive the header.
				success=json.get("success").toString();
				if(!success.equals("-1")){
					nextpage=json.getInt("nextpage");
					board= json.getString("board");
					fid=json.getString("fid");
					iscollected=json.getString("iscollected");
					likes=json.getString("likes");
					liketimes=json.getString("liketimes");
					replies=json.getString("replies");
					subject=json.getString("subject");
					formhash=json.getString("formhash");
					// strategyimage is optional; when present it becomes a full address and also
					// fills MyApplication.Yurl only if that is still empty.
					if(json.has("strategyimage")){
						strategyimage="http://forum.example/"+json.getString("strategyimage");
						if(MyApplication.Yurl.equals("")){
							MyApplication.Yurl=strategyimage;
						}
					}
					strategyintro=json.getString("strategyintro");
					strategycity=json.getString("strategycity");
					strategyaddress=json.getString("strategyaddress");
					strategymapapimark=json.getString("strategymapapimark");
					locationtid=json.getString("locationtid");
					locationsubject=json.getString("locationsubject");
					locationspecial=json.getString("locationspecial");
					JSONArray details=json.getJSONArray("details");
					// details[0] is read on every page for message_array, but authorid is taken
					// from it only on page 1.
					if(page==1) authorid=details.getJSONObject(0).get("authorid").toString();
					JSONArray message_array= details.getJSONObject(0).getJSONArray("message_array");
					for(int i=0;i<message_array.length();i++){
						JSONObject c=message_array.getJSONObject(i);
						Map<String,String> map=new HashMap<String,String>();
						map.put("type", c.getString("type"));
						map.put("value", c.getString("value"));
						messageList.add(map);
					}
					
					// On page 1 details[0] is the thread's own post, so replies start at index 1;
					// later pages start at index 0.
					if(page==1){
						JSONArray attachments;
						if(details!=null&&details.length()>1){
							for(int i=1;i<details.length();i++){
								JSONObject c=details.getJSONObject(i);
								Map<String,Object> map=new HashMap<String,Object>();
								map.put("message", c.get("message"));
								map.put("author", c.get("author"));
								map.put("dateline", c.get("dateline"));
								map.put("authorid", c.get("authorid"));
								String ImageUrl=commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
								map.put("imageurl", ImageUrl);
								map.put("pid", c.get("pid"));
								map.put("tid", c.get("tid"));
								map.put("fid", c.get("fid"));
								map.put("isliked", c.get("isliked"));
								map.put("likes", c.get("likes"));
								map.put("views", c.get("views"));
								List<Map<String,Object>> comList=new ArrayList<Map<String,Object>>();
								// A commentcount of "0" stores an empty comment list and the
								// string "0"; otherwise every commentlist entry is copied into its
								// own map.
								if(!c.get("commentcount").toString().equals("0")){
									 JSONArray commentlist=c.getJSONArray("commentlist");
									 for(int j=0;j<commentlist.length();j++){
										 JSONObject d=commentlist.getJSONObject(j);
										 Map<String,Object> commentMap=new HashMap<String,Object>();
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
								attachments = c.getJSONArray(
										"attachments");
								List<Map<String, Object>> pathList=new ArrayList<Map<String,Object>>();
								// Attachment paths are joined with commas, none after the last:
								// two attachments give "first,second", each with the site prefix
								// and attachment folder.
								StringBuffer strArray_thumb=new StringBuffer();
								if(attachments!=null&&attachments.length()>0){
									
									for(int k=0;k<attachments.length();k++){
										JSONObject jb=attachments.getJSONObject(k);
										Map<String,Object> aa=new HashMap();
										String _attachment = "data/attachment/forum/" + jb.getString("attachment");
										if(k==attachments.length()-1){
											strArray_thumb.append("http://forum.example/"+_attachment);
											}else{
											strArray_thumb.append("http://forum.example/"+_attachment+",");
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
						// The first post's attachments fill aidList and ImageUrls in the same
						// order; with no attachments ImageUrls keeps whatever it held before.
						attachments = details.getJSONObject(0).getJSONArray(
								"attachments");
						if(attachments!=null&&attachments.length()>0){
							ImageUrls=new String[attachments.length()];
							for(int i=0;i<attachments.length();i++){
								JSONObject jb=attachments.getJSONObject(i);
								String attachment = "data/attachment/forum/" + jb.getString("attachment");
								String aid=jb.getString("aid");
								Map<String,String> aidMap=new HashMap<String,String>();
								aidMap.put("aid", aid);
								aidMap.put("thumb","http://forum.example/" + jb.getString("thumb"));
								ImageUrls[i]="http://forum.example/" + jb.getString("thumb");
								aidList.add(aidMap);
							}
						}
						// The first post's tid, fid and pid are kept for the reply form request
						// and submission.
						hid_tid=details.getJSONObject(0).getString("tid");
						hid_fid=details.getJSONObject(0).getString("fid");
						hid_pid=details.getJSONObject(0).getString("pid");
					}else{
						// Later pages hold only replies, parsed the same way as on page 1 from
						// index 0.
						if(details!=null&&details.length()>0){
							for(int i=0;i<details.length();i++){
								JSONObject c=details.getJSONObject(i);
								Map<String,Object> map=new HashMap<String,Object>();
								map.put("message", c.get("message"));
								map.put("author", c.get("author"));
								map.put("dateline", c.get("dateline"));
								map.put("authorid", c.get("authorid"));
								String ImageUrl=commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
								map.put("imageurl", ImageUrl);
								map.put("pid", c.get("pid"));
								map.put("tid", c.get("tid"));
								map.put("fid", c.get("fid"));
								map.put("isliked", c.get("isliked"));
								map.put("likes", c.get("likes"));
								map.put("views", c.get("views"));
								List<Map<String,Object>> comList=new ArrayList<Map<String,Object>>();
								if(!c.get("commentcount").toString().equals("0")){
									 JSONArray commentlist=c.getJSONArray("commentlist");
									 for(int j=0;j<commentlist.length();j++){
										 JSONObject d=commentlist.getJSONObject(j);
										 Map<String,Object> commentMap=new HashMap<String,Object>();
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
								JSONArray _attachments = c.getJSONArray(
										"attachments");
								List<Map<String, Object>> pathList=new ArrayList<Map<String,Object>>();
								StringBuffer strArray_thumb=new StringBuffer();
								if(_attachments!=null&&_attachments.length()>0){
									
									for(int k=0;k<_attachments.length();k++){
										JSONObject jb=_attachments.getJSONObject(k);
										Map<String,Object> aa=new HashMap();
										String _attachment = "data/attachment/forum/" + jb.getString("attachment");
										if(k==_attachments.length()-1){
											strArray_thumb.append("http://forum.example/"+_attachment);
										}else{
											strArray_thumb.append("http://forum.example/"+_attachment+",");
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
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread: "-1" shows the back dialog and stops the placeholder and
			// progress view; any other result updates the lists.
			if(success.equals("-1")){
				commonUtil.showBackDialog(GonglueDetailActivity.this);
				index_life_detail_first_image.clearAnimation();
				index_life_detail_pro.setVisibility(View.GONE);
			}else{
				// On reload the header is built only the first time, the placeholder and progress
				// view are hidden, and each adapter is created once and afterwards just given the
				// new list.
				if(index==DRAG_INDEX){
					if( firstInState)initHeaderData();
					index_life_detail_first_image.setVisibility(View.GONE);
					index_life_detail_first_image.clearAnimation();
					index_life_detail_pro.setVisibility(View.GONE);
					if(indexLifeDetailAdapterByCard!=null){
						indexLifeDetailAdapterByCard.mList=mapList;
						indexLifeDetailAdapterByCard.notifyDataSetChanged();
					}else{
						indexLifeDetailAdapterByCard=new MyCardListAdapter(GonglueDetailActivity.this, mapList, GonglueDetailActivity.this, formhash,index_life_detail_comment_layout,index_life_detail_comment_edit);
						index_life_detail_listview_card.setAdapter(indexLifeDetailAdapterByCard);
					}
					index_life_detail_listview_card.onRefreshComplete();
					// nextpage 0 passes true to onLoadMoreComplete, any other value false; both
					// lists get the same value.
					if(nextpage==0){
						index_life_detail_listview_card.onLoadMoreComplete(true);
					}else{
						index_life_detail_listview_card.onLoadMoreComplete(false);
					}
					
					
					
					
					if(indexLifeDetailAdapter!=null){
						indexLifeDetailAdapter.mList=mapList;
						indexLifeDetailAdapter.notifyDataSetChanged();
					}else{
						indexLifeDetailAdapter=new IndexLifeDetailAdapter(GonglueDetailActivity.this, mapList, GonglueDetailActivity.this, formhash,index_life_detail_comment_layout,index_life_detail_comment_edit);
						index_life_detail_listview.setAdapter(indexLifeDetailAdapter);
					}
					index_life_detail_listview.onRefreshComplete();
					if(nextpage==0){
						index_life_detail_listview.onLoadMoreComplete(true);
					}else{
						index_life_detail_listview.onLoadMoreComplete(false);
					}
				}else{
					// Load-more appends the new page to the card adapter's list; the plain list
					// adapter is only notified of a change.
					indexLifeDetailAdapterByCard.mList.addAll(mapList);
					indexLifeDetailAdapterByCard.notifyDataSetChanged();
					if(indexLifeDetailAdapter!=null){
						indexLifeDetailAdapter.notifyDataSetChanged();
					}
					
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
	
	private String posttime;
	private String noticeauthor;
	private String noticetrimstr;
	private String noticeauthormsg;
	private String reppid;
	private String reppost;
	private ProgressDialog pd;
	/**
	 * Fetches the reply form values (formhash, posttime, notice fields, quoted post) for the first
	 * post, using the stored uid; nothing runs after it, the fields are simply kept for
	 * SubmitComment.
	 */
	class SelectHidden extends AsyncTask<String,String,String>{
		
		@Override
		protected String doInBackground(String... arg0) {
        	List<NameValuePair> params=new ArrayList<NameValuePair>();
        	String SelectHiddenUrl="http://forum.example/forum.php?mod=post&action=reply&androidflag=1&fid="+hid_fid+"&tid="+hid_tid+"&repquote="+hid_pid+"&uid="+uid;
        	JSONObject json=jp.makeHttpRequest(SelectHiddenUrl, "POST", params);
        	try {
    			formhash=json.getString("formhash");
    			posttime=json.getString("posttime");
    			noticeauthor=json.getString("noticeauthor");
    			noticetrimstr=json.getString("noticetrimstr");
    			noticeauthormsg=json.getString("noticeauthormsg");
    			reppost=json.getString("reppost");
    			reppid=json.getString("reppid");
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
			return null;
		}
	}
	/**
	 * Posts the typed comment as a reply to the thread with the values SelectHidden gathered and
	 * the stored username, behind a progress dialog.
	 */
	class SubmitComment extends AsyncTask<String,String,String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=new ProgressDialog(GonglueDetailActivity.this);
			pd.setMessage("评论上传中...");
			// The progress dialog cannot be dismissed by touching outside it, and onPostExecute
			// closes it.
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			String returnMessage=index_life_detail_comment_edit.getText().toString();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("noticeauthor", noticeauthor));
			params.add(new BasicNameValuePair("reppid", reppid));
			params.add(new BasicNameValuePair("reppost", reppost));
			params.add(new BasicNameValuePair("message", returnMessage));
			SharedPreferences sp=getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			String username=sp.getString("username", "");
			params.add(new BasicNameValuePair("username", username));
			String url="http://forum.example/forum.php?mod=post&action=reply&androidflag=1&fid="+hid_fid+"&tid="+hid_tid+"&extra=page%3D1&replysubmit=yes&uid="+uid+"&attachnew_android=";
			JSONObject json=jp.makeHttpRequest(url, "POST", params);
			// Stays "0" when the response has no readable success value, which onPostExecute
			// reports as a failed comment.
			String s="0";
			try {
				 s=json.get("success").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			// "0" shows the failure toast; any other value shows success, reloads page 1, reveals
			// the header's comment section and hides the keyboard.
			if(result.equals("0")){
				Toast.makeText(GonglueDetailActivity.this, "评论失败!请重新评论！", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(GonglueDetailActivity.this, "评论成功！", Toast.LENGTH_LONG).show();
				new GetDetailData(DRAG_INDEX).execute();
				gl_detail_header_nocomment.setVisibility(View.GONE);
				gl_detail_header_comment_layout.setVisibility(View.VISIBLE);
				CommonUtil.hiddenSoftKeyBoard(index_life_detail_comment_edit);
			}
		}
		
	}
}
