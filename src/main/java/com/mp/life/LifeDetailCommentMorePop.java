/*
 * Shows a small popup beside a comment's anchor view with like and reply actions. The constructor
 * inflates the layout, shows it 20 px above the anchor's screen position, sets the like label from
 * the anchor's tag and lets the inner background view dismiss it. Click handlers for like and
 * reply exist only after the caller also calls showPopup or ShowCommentPop, whose listeners
 * replace any set before. Both handlers send users with no stored "uid" to LoginActivity. Like
 * runs the inner LikeClick task, which toggles the same tag-driven state as LifeDetailClickLike
 * but updates the popup label instead of any adapter and closes the popup when done.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.map.ToastUtil;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子评论['更多'按钮] -[点赞、回复]
 */

public class LifeDetailCommentMorePop {
	private Context context;
	private CommonUtil commonUtil;
	private JSONParser jp;
    private LinearLayout life_detail_comment_more_pop_like;
    private LinearLayout life_detail_comment_more_pop_comment;
    private LinearLayout life_detail_comment_more_pop_view;
    private TextView life_detail_comment_more_pop_liketext;
    /**
     * Anchor view whose tag holds the like state as "0" or "1"; it is read here and flipped by
     * LikeClick, so the caller's view reflects the change.
     */
    private View ShowView;
    private PopupWindow pop;	//点击弹出
    private String formhash;
    private TextView LikeCount;	//点赞数
    
    public LifeDetailCommentMorePop(Context context,View ShowView,String formhash,TextView LikeCount) {
    	super();
		this.context = context;
		this.ShowView = ShowView;
		this.LikeCount = LikeCount;
		this.formhash = formhash;
		commonUtil = new CommonUtil(context);
		jp = new JSONParser(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.life_detail_comment_more_pop, null);
		
		// The context must be an Activity, since the cast below needs its window manager.
		DisplayMetrics metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,false);
		// A background drawable lets the outside-touch and Back dismissal set below take effect on
		// platform versions that ignore them without one.
		pop.setBackgroundDrawable(new BitmapDrawable());
		// 设置允许在外点击消失
		pop.setOutsideTouchable(true);
		// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
		pop.setFocusable(true);
		
		int[] location = new int[2];
		ShowView.getLocationOnScreen(location);
		// With NO_GRAVITY the offsets are absolute screen coordinates; an anchor whose top is at
		// (40, 500) puts the popup's top-left at (40, 480).
		pop.showAtLocation(ShowView, Gravity.NO_GRAVITY,location[0],
				location[1] - 20);
		
		life_detail_comment_more_pop_like = (LinearLayout)view.findViewById(R.id.life_detail_comment_more_pop_like);
		life_detail_comment_more_pop_comment = (LinearLayout)view.findViewById(R.id.life_detail_comment_more_pop_comment);
		life_detail_comment_more_pop_view = (LinearLayout)view.findViewById(R.id.life_detail_comment_more_pop_view);
		life_detail_comment_more_pop_liketext = (TextView)view.findViewById(R.id.life_detail_comment_more_pop_liketext);
		
		// The label shows the state at the moment the popup opens; LikeClick changes it after a
		// successful toggle.
		if(ShowView.getTag().toString().equals("0")){
			life_detail_comment_more_pop_liketext.setText("赞");
		}else{
			life_detail_comment_more_pop_liketext.setText("已赞");
		}
		
		life_detail_comment_more_pop_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				pop.dismiss();
			}
		});
    }
	
	/**
	 * Wires the actions for the post detail list; the reply extras carry pid, tid and fid and mark
	 * the source as "lifeDetail".
	 */
	public  void showPopup(final String author,final String pid,final String tid,final String fid){
		/**
		 * 赞
		 */
		life_detail_comment_more_pop_like.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SharedPreferences settings_userinfo = context.getSharedPreferences("userinfo", 0);
				String settings_userinfo_uid = settings_userinfo.getString("uid", "");
				// An empty uid in the "userinfo" preferences means no signed-in user.
				if(settings_userinfo_uid.equals("")){
					context.startActivity(new Intent(context, LoginActivity.class));
				}
				else{
					// With no network the click returns without starting the request.
					if(!commonUtil.isNetworkAvailable())
						return;

					new LikeClick().execute(pid);
				}
			}
		});

		/**
		 * 回复
		 */
		life_detail_comment_more_pop_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SharedPreferences settings_userinfo = context.getSharedPreferences("userinfo", 0);
				String settings_userinfo_uid = settings_userinfo.getString("uid", "");
				String settings_userinfo_username = settings_userinfo.getString("username", "");
				if (settings_userinfo_uid.equals("")) {
					context.startActivity(new Intent(context, LoginActivity.class));
				} else {
					// Comparing the stored username with the comment's author blocks replying to
					// one's own comment with a toast.
					if(settings_userinfo_username.equals(author)){
						Toast.makeText(context, "回复自己？这样不好吧。。", Toast.LENGTH_SHORT).show();
					}
					else{
						String detail_pid = pid;
						String detail_tid = tid;
						String detail_fid = fid;
						String commentName = author;
						Intent intent = new Intent(context, IndexLifeCommentReturnActivity.class);
						intent.putExtra("hid_pid", detail_pid);
						intent.putExtra("hid_tid", detail_tid);
						intent.putExtra("hid_fid", detail_fid);
						// The thread id is sent under both "hid_tid" and "tid" for the reply
						// screen.
						intent.putExtra("tid", detail_tid);
						intent.putExtra("from", "lifeDetail");
						intent.putExtra("commentName", commentName);
						context.startActivity(intent);
					}

				}
			}
		});
	}
	/**
	 * Variant for the comment detail screen: no forum id is sent, and the row position travels as
	 * a string extra with the source marked "commentDetail".
	 */
	public void ShowCommentPop(final String author,final String pid,final String tid,final String position){
		/**
		 * 赞
		 */ 
		life_detail_comment_more_pop_like.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View arg0) {
				SharedPreferences settings_userinfo = context.getSharedPreferences("userinfo", 0);
				String settings_userinfo_uid = settings_userinfo.getString("uid", "");
				if(settings_userinfo_uid.equals("")){ 
					context.startActivity(new Intent(context, LoginActivity.class)); 
				}
				else{ 
					if(!commonUtil.isNetworkAvailable()) 
						return; 
					new LikeClick().execute(pid);
				}
			}
		});

		/**
		 * 回复
		 */
		life_detail_comment_more_pop_comment.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View arg0) {
				SharedPreferences settings_userinfo = context.getSharedPreferences("userinfo", 0);
				String settings_userinfo_uid = settings_userinfo.getString("uid", "");
				String settings_userinfo_username = settings_userinfo.getString("username", "");
				if (settings_userinfo_uid.equals("")) {
					context.startActivity(new Intent(context, LoginActivity.class));
				} else {
					if(settings_userinfo_username.equals(author)){
						Toast.makeText(context, "回复自己？这样不好吧。。", Toast.LENGTH_SHORT).show();
					}
					else{
						Intent intent = new Intent(context, IndexLifeCommentReturnActivity.class);
						intent.putExtra("hid_pid", pid);
						intent.putExtra("hid_tid", tid);
						intent.putExtra("from", "commentDetail");
						intent.putExtra("position", position);
						intent.putExtra("commentName", author);
						context.startActivity(intent);
					}

				}
			}
		});
	}
	/**
	 * Uses the outer instance's parser, formhash, anchor tag, count view and popup, so it only
	 * works while that popup object is alive.
	 */
	class LikeClick extends AsyncTask<String,String,String>{
		@Override
		protected String doInBackground(String... pids) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "";
			if(ShowView.getTag().toString().equals("0")){//未赞-->赞
				url = "https://community.example/forum.php?mod=postlikecp&op=like&pid=" + pids[0] + "&formhash="+formhash+"&androidflag=1";
			}
			else{//已赞-->未赞
				url = "https://community.example/forum.php?mod=postlikecp&op=unlike&pid=" + pids[0] + "&formhash="+formhash+"&androidflag=1";
			}
					
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			String result = "";
			try {
				result = json.getJSONObject("data").getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty or non-"1" result leaves tag, count and label untouched.
			if (result.equals("1")) {
				if (ShowView.getTag().toString().equals("0")) {
					ToastUtil.show(context, "已赞");
					ShowView.setTag("1");
					LikeCount.setText(Integer.parseInt(LikeCount.getText().toString()) + 1 + "");
					life_detail_comment_more_pop_liketext.setText("已赞");
				} else {
					ToastUtil.show(context, "已取消赞");
					ShowView.setTag("0");
					LikeCount.setText(Integer.parseInt(LikeCount.getText().toString()) - 1 + "");
					life_detail_comment_more_pop_liketext.setText("赞");
				}
			}
		    // Runs for every result, so a failed toggle still closes the popup with no message.
		    pop.dismiss();//关闭pop
		}
	 }
}
