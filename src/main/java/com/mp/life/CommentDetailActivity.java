/*
 * Shows one floor of a thread, identified by the tid and pid extras, as a list header holding the
 * author, text, images and like state, with a paged list of that floor's comments below it. The
 * user can like the floor, reply to it, comment from the bottom edit box, and open the author's or
 * likers' pages. onCreate builds the views through initAttr and initHeader and runs SelectHidden
 * once to get the form hash that SubmitComment posts. onResume, pull-to-refresh and load-more each
 * start a GetData task. Its background half writes parsed fields on the activity, and its
 * main-thread half reads them to rebuild the header or append rows.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.event.MainEventDetailActivity;
import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.maoguo.SettingVersionTwoActivity;
import com.mp.maoguo.SettingVersionTwoOtherActivity;
import com.mp.map.ToastUtil;
import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewFooterGone;
import com.mp.utils.ImageLoader;
import com.mp.utils.JSONParser;
import com.mp.utils.LoginUtil;
import com.mp.utils.MyApplication;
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
 * Implements the drag list's refresh and load-more callbacks, so list gestures feed straight into
 * GetData with DRAG_INDEX or DRAG_MORE.
 */
public class CommentDetailActivity extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener{
	private Button comment_detail_back;
	private TextView comment_detail_title,comment_detail_return,comment_detail_nocomment;
	private TextView comment_detail_header_zan_click,comment_likeusers_count;
	private DragListViewFooterGone comment_detail_listview;
	
	private CommonUtil commonUtil = new CommonUtil(this);
	private LoginUtil lu;
	
	private EditText comment_detail_return_edit;
	private Button comment_detail_return_submit;
	private LinearLayout comment_detail_return_layout;
	
	private int y0,y1;
	
	private MyApplication myApplication;
	
	private JSONParser jp = new JSONParser(this);
	/**
	 * Mode codes passed to GetData: DRAG_INDEX reloads page 1 and redraws the header, while
	 * DRAG_MORE fetches the next page and appends it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Page number of the latest request: GetData resets it to 1 on refresh and increments it
	 * before each load-more.
	 */
	private int page = 1;
	/**
	 * Set from the response; 0 makes the list report that no more pages remain.
	 */
	private int nextpage = 1;
	/**
	 * Holds only the rows of the page fetched last, because each GetData run gives it a fresh
	 * list.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/**
	 * Form hash from the comment-list response, handed to the like task, the comment popup and the
	 * row adapter.
	 */
	private String formhash = "";
	private String tid = "";
	private String pid = "";
	/**
	 * Floor number from the intent, shown in the title and passed on to the reply screen and the
	 * comment popup.
	 */
	public static String position = "";
	
	//用户
	private String uid = "";
	private String username = "";
	
	private CommentDetailAdapter adapter;
	
	/**
	 * One map per attachment with the key path_thumb, read by ImageAdapter for the gallery.
	 */
	private List<Map<String, Object>> pathList = new ArrayList<Map<String, Object>>();
	
	private List<Map<String, String>> likesUser = new ArrayList<Map<String, String>>();
	
	/**
	 * Comma-joined image URLs in the same order as pathList, so a gallery position indexes the
	 * split array directly.
	 */
	private StringBuffer strArray_thumb = new StringBuffer();
	
	
	//帖子信息
	private LinearLayout comment_detail_header_likecount_layout;
	private LinearLayout comment_detail_header_commentcount_layout;
	private LinearLayout comment_detail_header_shop_name_layout;
	private  TextView comment_detail_header_shop_name;
	private LinearLayout comment_detail_header_liked_user;
	private LinearLayout comment_likeusers_layout;
	private CircularImage comment_detail_header_photo;
	private TextView comment_detail_header_name;
	private TextView comment_detail_header_time;
	private TextView comment_detail_header_talk;
	private TextView comment_detail_header_like;
	private TextView comment_detail_header_commentcount;
	private TextView comment_detail_header_see;
	private LinearLayout comment_detail_header_comment_layout;
	
	private ImageView comment_detail_header_pop;
	private HorizontalScrollView comment_detail_header_pic;
	private LinearLayout comment_detail_header_pic_lin;
	private Gallery comment_detail_header_gallery;
	private RelativeLayout comment_detail_header_more;
	private LinearLayout comment_detail_header_zan_click_layout;
	private float x = 0;
	private int picScrollTo = 1;
	
	/**
	 * Set to false just before the image browser opens, so the next onResume skips one reload and
	 * then sets it back to true.
	 */
	private boolean referesh = true;
	
	private boolean flag = true;
	/**
	 * Form hash from SelectHidden; only SubmitComment sends it.
	 */
	private String return_formhash = "";
	
	/**
	 * When set, GetData appends noticeid and noticetype to its query.
	 */
	private String noticeid = "";
	private String noticetype = "";
	
	/**
	 * Becomes "-1" when the list response reports failure, and onPostExecute then shows the back
	 * dialog instead of data.
	 */
	private String success = "";
	private String fid = "";
	private String author = "";
	private String authorid = "";
	private String dateline = "";
	private String message = "";
	private String authorPhoto = "";
	private String likes = "";
	private String views = "";
	private String isliked = "";
	private String count = "";
	/**
	 * Type code from the response that picks which detail screen the shop-name row opens.
	 */
	private String special = "";
	private String subject = "";
	/**
	 * Raw liker array kept so its JSON text can be handed to LikesUserActivity.
	 */
	private JSONArray postlikers;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_detail);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		myApplication = (MyApplication)this.getApplication();
		// Must run before any GetData, because it reads tid and pid and adds the header that
		// GetData later fills.
		initAttr();
		
		// The form hash is fetched once per creation; the list itself loads in onResume, which
		// always follows onCreate.
		if(commonUtil.isNetworkAvailable()){
			new SelectHidden().execute();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(referesh){
			if(commonUtil.isNetworkAvailable()){
				new GetData(DRAG_INDEX).execute();
			}
		}else{
			referesh = true;
		}
		// Pairs with MobclickAgent.onPause in onPause for the analytics session.
		MobclickAgent.onResume(this);
	}
	
	private void initAttr(){
		// An empty uid in the userinfo preferences means nobody is logged in; this check is used
		// across the screen.
		SharedPreferences sp = this.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		
		tid = this.getIntent().getStringExtra("tid");
		pid = this.getIntent().getStringExtra("pid");
		position = this.getIntent().getStringExtra("position");
		
		//传入noticeid时同时取noticetype
		if(this.getIntent().getStringExtra("noticeid")!=null){
			// noticetype is read only when noticeid is present, so the two always travel together
			// in the query.
			noticeid = this.getIntent().getStringExtra("noticeid");
			noticetype = this.getIntent().getStringExtra("noticetype");
		}
		comment_detail_listview = (DragListViewFooterGone)findViewById(R.id.comment_detail_listview);
		// Routes the list's pull-to-refresh and load-more gestures to onRefresh and onLoadMore.
		comment_detail_listview.setOnRefreshListener(this);
		comment_detail_return_layout = (LinearLayout)findViewById(R.id.comment_detail_return_layout);
		comment_detail_return_edit = (EditText)findViewById(R.id.comment_detail_return_edit);
		comment_detail_return_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comment_detail_return_edit.setCursorVisible(true);
			}
		});
		
		comment_detail_return_submit = (Button)findViewById(R.id.comment_detail_return_submit);
		comment_detail_nocomment = (TextView)findViewById(R.id.comment_detail_nocomment);
		/* 接口：SubmitComment */
		comment_detail_return_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断是否登录
				SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				String uid = sp.getString("uid", "");
				if(!uid.equals("")){											//如果登录
					if(commonUtil.isNetworkAvailable()){
						if(!comment_detail_return_edit.getText().toString().trim().equals("")){
							new SubmitComment().execute();
						}else{
							ToastUtil.show(CommentDetailActivity.this, "请输入评论的内容");
						}
					}
				}else{
					startActivity(new Intent(CommentDetailActivity.this,LoginActivity.class));
				}
			}
		});
		
		// Needs comment_detail_listview, found above, because initHeader adds its header to that
		// list.
		initHeader();
		comment_detail_back = (Button)findViewById(R.id.comment_detail_back);
		comment_detail_title = (TextView)findViewById(R.id.comment_detail_title);
		comment_detail_return = (TextView)findViewById(R.id.comment_detail_return);
		//楼号
		comment_detail_title.setText("第"+position+"楼");
		
		// Uses the same exit animation as onBackPressed, so both ways of leaving look the same.
		comment_detail_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentDetailActivity.this.finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	/**
	 * Inflates the header layout without a parent and keeps references to its views; the views
	 * stay empty until GetData calls initHeaderData and fills the rest in onPostExecute.
	 */
	private void initHeader(){
		View header = LayoutInflater.from(this).inflate(R.layout.comment_detail_header, null);
		
		comment_detail_header_photo = (CircularImage)header.findViewById(R.id.comment_detail_header_photo);
		comment_detail_header_name = (TextView)header.findViewById(R.id.comment_detail_header_name);
		comment_detail_header_time = (TextView)header.findViewById(R.id.comment_detail_header_time);
		comment_detail_header_talk = (TextView)header.findViewById(R.id.comment_detail_header_talk);
		comment_detail_header_pic = (HorizontalScrollView)header.findViewById(R.id.comment_detail_header_pic);
		comment_detail_header_pic_lin = (LinearLayout)header.findViewById(R.id.comment_detail_header_pic_lin);
		comment_detail_header_pop = (ImageView)header.findViewById(R.id.comment_detail_header_pop);
		
		comment_detail_header_like = (TextView)header.findViewById(R.id.comment_detail_header_like);
		comment_detail_header_commentcount = (TextView)header.findViewById(R.id.comment_detail_header_commentcount);
		comment_detail_header_see = (TextView)header.findViewById(R.id.comment_detail_header_see);
		
		//gallery
		comment_detail_header_gallery = (Gallery)header.findViewById(R.id.comment_detail_header_gallery);
		comment_detail_header_zan_click_layout = (LinearLayout)header.findViewById(R.id.comment_detail_header_zan_click_layout);
		comment_detail_header_comment_layout = (LinearLayout)header.findViewById(R.id.comment_detail_header_comment_layout);
		comment_detail_header_zan_click = (TextView)header.findViewById(R.id.comment_detail_header_zan_click);
		comment_detail_header_more = (RelativeLayout)header.findViewById(R.id.comment_detail_header_more);
		
		//喜欢喜欢喜欢
		comment_detail_header_likecount_layout = (LinearLayout)header.findViewById(R.id.comment_detail_header_likecount_layout);
		comment_detail_header_commentcount_layout = (LinearLayout)header.findViewById(R.id.comment_detail_header_commentcount_layout);
		comment_detail_header_shop_name_layout = (LinearLayout)header.findViewById(R.id.comment_detail_header_shop_name_layout);
		comment_detail_header_shop_name = (TextView)header.findViewById(R.id.comment_detail_header_shop_name);
		
		//赞过
		comment_detail_header_liked_user = (LinearLayout)header.findViewById(R.id.comment_detail_header_liked_user);
		
		comment_likeusers_count = (TextView)header.findViewById(R.id.comment_likeusers_count);
		comment_likeusers_layout = (LinearLayout)header.findViewById(R.id.comment_likeusers_layout);
		//添加header
		comment_detail_listview.addHeaderView(header);
	}
	//填充header
	private void initHeaderData(){
		comment_likeusers_count.setText("赞过"+likes);
		//设置头像
		if(!likes.equals("0")){
			// Clearing first keeps repeated refreshes from stacking avatars.
			comment_detail_header_liked_user.removeAllViews();
			int listSize = likesUser.size();
			// At most five avatars are shown; for example, 8 likers give 5 avatars, and the full
			// list sits behind the click.
			if(likesUser.size()>5){
				listSize = 5;
			}
			
			for(int i = 0;i<listSize;i++){
				View image = LayoutInflater.from(this).inflate(R.layout.comment_detail_like_users, null);
				CircularImage detail_left_like_image_view = (CircularImage)image.findViewById(R.id.comment_detail_like_image_view);
				
				detail_left_like_image_view.setImageResource(R.drawable.noavatar_small);
				// The placeholder shows until the async loader puts in the avatar from the derived
				// image URL.
				ImageLoader.getInstance(this).addTask(likesUser.get(i).get("userimage").toString(), detail_left_like_image_view);
				comment_detail_header_liked_user.addView(image);
				//喜欢点击
				comment_detail_header_liked_user.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CommentDetailActivity.this,LikesUserActivity.class);
						intent.putExtra("threadlikers", postlikers.toString());
						startActivity(intent);
					}
				});
			}
		}
		
		// On a refresh mapList is page 1, so an empty list means the floor has no comments and the
		// prompt is shown.
		if(mapList.size() == 0 ){
			comment_detail_nocomment.setVisibility(View.VISIBLE);
		}else{
			comment_detail_nocomment.setVisibility(View.GONE);
		}
		
		// The shop-name row appears only when the application-wide card state is set.
		if(myApplication.isMycardState()){
			comment_detail_header_shop_name_layout.setVisibility(View.VISIBLE);
			comment_detail_header_shop_name.setText(subject);
			comment_detail_header_shop_name_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resets the shared static click position and URL on MyApplication before
					// opening a detail screen.
					MyApplication.clickPosition = -1;
					MyApplication.Yurl = "";
					Intent intent = null;
					
					// The special code picks the target screen; any code not listed leaves intent
					// null and the tap does nothing.
					if(special.equals("14")){
						intent = new Intent(CommentDetailActivity.this,IndexLifeDetailActivity.class);
					}else if(special.equals("10")){
						//活动
						intent = new Intent(CommentDetailActivity.this,MainEventDetailActivity.class);
					}else if(special.equals("9")){
						intent = new Intent(CommentDetailActivity.this,NearDetailActivity.class);
					}else if(special.equals("18")){
						//攻略
						intent = new Intent(CommentDetailActivity.this,GonglueDetailActivity.class);
					}else if(special.equals("17")){
						//卡
						intent = new Intent(CommentDetailActivity.this,FromMyCardDetailActivity.class);
					}
					if(intent == null){
						return;
					}
					intent.putExtra("tid", tid);	
					startActivity(intent);
				}
			});
			
		}
		
		// The tag keeps the raw isliked string next to the label, which reads 赞 for "0" and 已赞 for
		// any other value.
		comment_detail_header_zan_click_layout.setTag(isliked);
		
		if(isliked.equals("0")){
			comment_detail_header_zan_click.setText("赞");
		}else{
			comment_detail_header_zan_click.setText("已赞");
		}
		
		// Zero likes hides both the liker row and the like count.
		if(likes.equals("0")){
			comment_likeusers_layout.setVisibility(View.GONE);
			comment_detail_header_likecount_layout.setVisibility(View.GONE);
		}else{
			comment_likeusers_layout.setVisibility(View.VISIBLE);
			comment_detail_header_likecount_layout.setVisibility(View.VISIBLE);
		}
		
		if(count.equals("0")){
			comment_detail_header_commentcount_layout.setVisibility(View.GONE);
		}else{
			comment_detail_header_commentcount_layout.setVisibility(View.VISIBLE);
		}
		
		// Checks login at tap time, then starts the like task on this floor's pid and a page-1
		// GetData so the counts are re-read from the server.
		comment_detail_header_zan_click_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String uid = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
				String detail_pid = pid;
				
				if(uid.equals("")){
					startActivity(new Intent(CommentDetailActivity.this,LoginActivity.class));
				}else{
					if(commonUtil.isNetworkAvailable()){
						new LifeDetailClickLike(CommentDetailActivity.this,formhash, -1, comment_detail_header_zan_click_layout, comment_detail_header_like,comment_detail_header_zan_click).execute(detail_pid);
						//重新拿去数据
						new GetData(DRAG_INDEX).execute();
					}
				}
			}
		});
		/**
		 * 回复回复回复回复回复回复回复回复回复回复回复
		 */
		comment_detail_header_comment_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//做判断，判断是否是自己的评论
				String uid = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
				String username = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("username", "");
				String commentName = author;
				
				if(uid.equals("")){
					startActivity(new Intent(CommentDetailActivity.this,LoginActivity.class));
				}else{
					if(username.equals(commentName)){
						Toast.makeText(CommentDetailActivity.this, "回复自己？这样不好吧。。", Toast.LENGTH_SHORT).show();
					}else{
						String detail_pid = pid;
						String detail_tid = tid;
						String detail_fid = fid;
						
						Intent intent = new Intent(CommentDetailActivity.this,IndexLifeCommentReturnActivity.class);
						intent.putExtra("hid_pid", detail_pid);
						intent.putExtra("hid_tid", detail_tid);
						intent.putExtra("hid_fid", detail_fid);
						intent.putExtra("tid", detail_tid);
						intent.putExtra("from", "lifeDetail");
						intent.putExtra("commentName", commentName);
						startActivity(intent);
					}
				}
			}
		});
		
		// Opens the more popup for this floor, passing the author's id as the user id.
		comment_detail_header_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 更多点击更多点击
				 */
				String detail_pid = pid;
				String detail_tid = tid;
				String detail_fid = fid;
				String detail_uid = authorid;
				
				LifeDetailMorePopup lifeDetailMorePopup = new LifeDetailMorePopup(CommentDetailActivity.this,detail_uid, detail_tid, detail_fid, detail_pid,-1);
				lifeDetailMorePopup.showPop();
			}
		});
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_INDEX).execute();
		}
	}
	
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_MORE).execute();
		}
	}
	
	/*** 获取评论 ***/
	class GetData extends AsyncTask<String, String, String>{
		private int index;
		public GetData(int index) {
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... args) {
			// Page tracking example: a refresh sets page to 1, then two load-mores request pages 2
			// and 3.
			if(index==DRAG_INDEX){
				page = 1;
			}else{
				page++;
			}
			
			// A fresh list per run lets load-more append just the new rows and lets a refresh
			// replace the adapter's rows.
			mapList = new ArrayList<Map<String,Object>>();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String GetDataUrl = "";
			
			// Builds the comment-list query from tid, pid and page, adding the notice pair only
			// when a noticeid was passed in.
			if(noticeid.equals("")){
				GetDataUrl = "http://forum.example/forum.php?mod=misc&action=commentlist&tid="+tid+"&pid="+pid+"&androidflag=1&page="+page;
			}else{
				GetDataUrl = "http://forum.example/forum.php?mod=misc&action=commentlist&tid="+tid+"&pid="+pid+"&androidflag=1&page="+page+"&noticeid="+noticeid+"&noticetype="+noticetype;
			}
			
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try {
				JSONObject data = json.getJSONObject("data");
				
				// Any success value other than "-1" is treated as data and parsed; "-1" only sets
				// the success field.
				if(!data.get("success").toString().equals("-1")){
					formhash = data.getString("formhash");
					nextpage = data.getInt("nextpage");
					fid = data.getString("fid");
					author = data.getString("author");
					authorid = data.getString("authorid");
					// The author's avatar URL is built from authorid at the middle size.
					authorPhoto = commonUtil.getImageUrl(data.get("authorid").toString(), "middle");
					dateline = data.getString("dateline");
					message = data.getString("message");
					likes = data.getString("likes");
					views = data.getString("views");
					isliked = data.getString("isliked");
					count = data.getString("count");
					special = data.getString("special");
					subject = data.getString("subject");
					
					// The liker list is rebuilt from scratch on every page, load-more included.
					likesUser = new ArrayList<Map<String,String>>();
					postlikers = data.getJSONArray("postlikers");
					for(int j = 0;j<postlikers.length();j++){
						//用户信息
						JSONObject d = postlikers.getJSONObject(j);
						// These locals shadow the uid and username fields, so the logged-in user's
						// values are left unchanged.
						String uid = d.get("uid").toString();
						String username = d.get("username").toString();
						
						Map<String,String> map2 = new HashMap<String, String>();
						map2.put("uid", uid);
						map2.put("username", username);
						map2.put("userimage", commonUtil.getImageUrl(uid, "middle"));
						
						likesUser.add(map2);
					}
					// 图片
					JSONArray attachments = data.getJSONArray("attachments");
					pathList = new ArrayList<Map<String, Object>>();
					strArray_thumb = new StringBuffer();
					
					// Each attachment path is prefixed with the forum attachment folder. Commas go
					// only between entries, so 3 attachments give 2 commas and split back into 3
					// URLs.
					if(attachments != null && attachments.length() >0){
						for(int j = 0;j<attachments.length();j++){
							JSONObject jb = attachments.getJSONObject(j);
							
							Map<String, Object> aa = new HashMap<String, Object>();
							
							String attachment = "data/attachment/forum/"+jb.getString("attachment");
							
							/**算path_thumb*/
							if(j == attachments.length()-1){
								strArray_thumb.append("http://forum.example/"+attachment);
							}else{
								strArray_thumb.append("http://forum.example/"+attachment+",");
							}
							
							aa.put("path_thumb", "http://forum.example/"+attachment);
							pathList.add(aa);
						}
					}
					//每页的信息
					JSONArray display = data.getJSONArray("list");
					for(int i = 0;i<display.length();i++){
						JSONObject c = display.getJSONObject(i);
						
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", c.get("id"));
						map.put("tid", c.get("tid"));
						map.put("pid", c.get("pid"));
						map.put("author", c.get("author"));
						map.put("authorid", c.get("authorid"));
						map.put("dateline", c.get("dateline"));
						map.put("comment", c.get("comment"));
						map.put("ruid", c.get("ruid"));
						map.put("rusername", c.get("rusername"));
						
						// Each row gets an avatar URL derived from its author's id.
						String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
						map.put("authorImage", authorImage);
						map.put("authorid", c.get("authorid"));
						map.put("author", c.get("author"));
						mapList.add(map);
					}
				}else{
					success = "-1";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);	
			// A failed response shows the back dialog and leaves the list as it was.
			if(success.equals("-1")){
				commonUtil.showBackDialog(CommentDetailActivity.this);
			}else{
				//如果是刷新
				if(index==DRAG_INDEX){
					//赞过
					initHeaderData();
					//头像
					comment_detail_header_photo.setImageResource(R.drawable.noavatar_small);
					// A placeholder is shown while the loader fetches the author's avatar.
					ImageLoader.getInstance(CommentDetailActivity.this).addTask(authorPhoto, comment_detail_header_photo);
					// 个人主页
					comment_detail_header_photo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent;
							// Login is read at tap time; the user's own id opens their settings
							// page, and any other id opens the other-user page with that author's
							// id and name.
							uid = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
							
							if (authorid.equals(uid)) {
								intent = new Intent(CommentDetailActivity.this,SettingVersionTwoActivity.class);
	
							} else {
								intent = new Intent(CommentDetailActivity.this,SettingVersionTwoOtherActivity.class);
								intent.putExtra("uid", authorid);
								intent.putExtra("username", author);
							}
							startActivity(intent);
						}
					});
					
					comment_detail_header_name.setText(author);
					// Date and message come as HTML from the server and are rendered through
					// Html.fromHtml.
					comment_detail_header_time.setText(Html.fromHtml(dateline));
					comment_detail_header_talk.setText(Html.fromHtml(message));
					comment_detail_header_like.setText(likes);
					comment_detail_header_commentcount.setText(count);
					comment_detail_header_see.setText(views);
					
					comment_detail_header_pop.setTag(isliked);
					comment_detail_header_pop.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The popup gets the like-count view so it can update it, plus the
							// author, ids and floor number.
							LifeDetailCommentMorePop mpop = new LifeDetailCommentMorePop(CommentDetailActivity.this, v, formhash,comment_detail_header_like);
							mpop.ShowCommentPop(author, pid, tid, position);
						}
					});
					/**
					 * 页面初始化就使用Gallery
					 */
					if(pathList.size()>0){
						comment_detail_header_gallery.setVisibility(View.VISIBLE);
						
						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						int width = metrics.widthPixels;
						
						ViewGroup.LayoutParams params = comment_detail_header_gallery.getLayoutParams();
						params.width = width;
						params.height = width;
						
						comment_detail_header_gallery.setAdapter(new ImageAdapter(CommentDetailActivity.this));
						comment_detail_header_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
								// Stops the return from the image browser from triggering a reload
								// in onResume.
								referesh = false;
								// Splitting gives the URLs in gallery order, so the tapped
								// position opens the matching image.
								String[] urls = strArray_thumb.toString().split(",");
								commonUtil.imageBrower(position, urls);
							}
						});
					}
					
					// The bottom reply link follows the same login and self-reply checks, but
					// sends from as commentDetail along with the floor number.
					comment_detail_return.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							uid = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
							String username = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("username", "");
							
							if(uid.equals("")){
								startActivity(new Intent(CommentDetailActivity.this,LoginActivity.class));
							}else{
								if(username.equals(author)){
									Toast.makeText(CommentDetailActivity.this, "回复自己？这样不好吧。。", Toast.LENGTH_SHORT).show();
								}else{
									Intent intent = new Intent(CommentDetailActivity.this, IndexLifeCommentReturnActivity.class);
									intent.putExtra("hid_pid", pid);
									intent.putExtra("hid_tid", tid);
									intent.putExtra("from", "commentDetail");
									intent.putExtra("position", position);
									intent.putExtra("commentName", author);
									startActivity(intent);
								}
							}
						}
					});
					
					// The first refresh creates the adapter; later refreshes swap in the new
					// page-1 rows and notify it.
					if(adapter != null){
						adapter.mList = mapList;
						adapter.notifyDataSetChanged();
					}else{
						adapter = new CommentDetailAdapter(CommentDetailActivity.this,CommentDetailActivity.this,mapList,formhash);
						comment_detail_listview.setAdapter(adapter);
					}
					// Ends the pull animation before the load-more state is set.
					comment_detail_listview.onRefreshComplete();
					
					// nextpage 0 passes true, telling the list that no more pages remain.
					if(nextpage==0){
						comment_detail_listview.onLoadMoreComplete(true);
					}else{
						comment_detail_listview.onLoadMoreComplete(false);
					}
				}else{
					//加载更多
					adapter.mList.addAll(mapList);
					adapter.notifyDataSetChanged();
					if(nextpage==0){
						comment_detail_listview.onLoadMoreComplete(true);
					}else{
						comment_detail_listview.onLoadMoreComplete(false);
					}
				}
			}
		}
	}
	
	/**
	 * Feeds the gallery from pathList as it stands now. Each call builds a new ImageView sized
	 * square to the screen width and loads its URL through the universal image loader.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return pathList.size();
		}

		@Override
		public Object getItem(int position) {
			// Item and id are both the position; callers use the position to index pathList and
			// the URL array.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);
			// This is the universal image loader singleton, a different class from
			// com.mp.utils.ImageLoader used for avatars.
			com.nostra13.universalimageloader.core.ImageLoader
					.getInstance().displayImage(pathList.get(position).get("path_thumb")
									.toString(), i);
			i.setScaleType(ImageView.ScaleType.CENTER_CROP);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;

			i.setLayoutParams(new Gallery.LayoutParams(width, width));
			i.setBackgroundResource(mGalleryItemBackground);

			return i;
		}
	}

	/*** 检索隐藏域 ***/
	class SelectHidden extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String SelectHiddenUrl = "http://forum.example/forum.php?mod=misc&action=comment&tid="+tid+"&pid="+pid+"&androidflag=1&ruid=";
			JSONObject object = jp.makeHttpRequest(SelectHiddenUrl, "GET", params);
			
			try {
				JSONObject data = object.getJSONObject("data");
				return_formhash = data.getString("formhash");
				System.out.println(formhash);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Posts the edit box text with return_formhash as a comment on this floor and reports the
	 * server's success value.
	 */
	class SubmitComment extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String returnMessage = comment_detail_return_edit.getText().toString();
			params.add(new BasicNameValuePair("formhash", return_formhash));
			params.add(new BasicNameValuePair("message", returnMessage));
			
			String url = "http://forum.example/forum.php?mod=post&action=reply&comment=yes&tid="+tid+"&pid="+pid+"&commentsubmit=yes&infloat=yes&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String s = "";
			try {
				// The success field is returned as a string; a JSON error turns into "0".
				s = json.getJSONObject("data").get("success").toString();
			} catch (JSONException e) {
				e.printStackTrace();
				s = "0";
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only the exact string "0" counts as failure; every other value shows the success
			// toast.
			if(result.equals("0")){
				Toast.makeText(CommentDetailActivity.this, "评论失败!请重新评论！", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(CommentDetailActivity.this, "评论成功！", Toast.LENGTH_LONG).show();
				//返回值处理
				CommonUtil.hiddenSoftKeyBoard(comment_detail_return_edit);
				comment_detail_return_edit.setText("");
				
				if(commonUtil.isNetworkAvailable()){
					new GetData(DRAG_INDEX).execute();
				}
				//当前页面隐藏评论提示
				if(comment_detail_nocomment.getVisibility() == View.VISIBLE){
					comment_detail_nocomment.setVisibility(View.GONE);
				}
			}
		}
	}
}
