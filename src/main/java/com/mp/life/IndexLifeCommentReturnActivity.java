/*
 * Screen for writing a comment or a reply on a forum post. On create it reads the thread id, post
 * id and optional reply target from the launching intent, wires up the back and submit views, and,
 * if the network is up, starts SelectHidden to fetch a form hash in the background. Tapping submit
 * runs SubmitComment, which posts the typed message with that hash, shows a toast with the result
 * and closes the screen on success. Submitting relies on SelectHidden having already stored
 * formhash.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexLifeCommentReturnActivity extends Activity {
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private Button index_life_comment_back;
	private TextView index_life_comment_submit;
	private EditText index_life_comment_edit;
	private TextView index_life_comment_title;
	private LinearLayout index_life_comment_bottom_layout;
	/**
	 * Written by SelectHidden and read by SubmitComment; it stays null until a fetch succeeds.
	 */
	private String formhash;//验证码
	private String hid_tid = "";
	private String hid_pid = "";
	private String commentName = "";
	private String from = "";
	private String position = "";
	/**
	 * Stays empty unless the intent carries a ruid; SubmitComment treats empty as no specific
	 * reply target.
	 */
	private String ruid = "";
	private String rusername = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_comment);
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		
		if(commonUtil.isNetworkAvailable()){
			SelectHidden sh = new SelectHidden();
			sh.execute();
		}
	}
	
	private void initAttr(){
		Intent intent = getIntent();
		this.hid_tid = intent.getStringExtra("hid_tid");
		this.hid_pid = intent.getStringExtra("hid_pid");
		this.from = intent.getStringExtra("from");
		// position and ruid replace their empty defaults only when the extra exists. rusername is
		// copied only together with ruid.
		if(intent.getStringExtra("position")!=null){
			this.position = intent.getStringExtra("position");
		}
		if(intent.getStringExtra("ruid")!=null){
			this.ruid = intent.getStringExtra("ruid");
			this.rusername = intent.getStringExtra("rusername");
		}
		
		this.index_life_comment_back = (Button)this.findViewById(R.id.index_life_comment_back);
		this.index_life_comment_submit = (TextView)this.findViewById(R.id.index_life_comment_submit);
		this.index_life_comment_edit = (EditText)this.findViewById(R.id.index_life_comment_edit);
		this.index_life_comment_title = (TextView)this.findViewById(R.id.index_life_comment_title);
		this.index_life_comment_bottom_layout = (LinearLayout)this.findViewById(R.id.index_life_comment_bottom_layout);
		
		// A commentName extra switches the screen to reply mode: the title becomes "回复 " plus the
		// name, the hint changes and the bottom layout is hidden.
		if(intent.getStringExtra("commentName")!=null){
			this.commentName = intent.getStringExtra("commentName");
			this.index_life_comment_title.setText("回复 "+commentName);
			this.index_life_comment_edit.setHint("输入回复内容");
			this.index_life_comment_bottom_layout.setVisibility(View.GONE);
		}
		
		CommonUtil.showSoftKeyBoard(this.index_life_comment_edit);
		
		this.index_life_comment_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				IndexLifeCommentReturnActivity.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		this.index_life_comment_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input made only of whitespace is rejected with a toast. With no network the tap
				// does nothing and shows no message.
				if(index_life_comment_edit.getText().toString().trim().equals("")){
					Toast.makeText(IndexLifeCommentReturnActivity.this, "请输入评论内容进行提交", Toast.LENGTH_SHORT).show();
				}else{
					if(commonUtil.isNetworkAvailable()){
						SubmitComment s = new SubmitComment();
						s.execute();
					}
				}
			}
		});
		
		// Both branches set the same label, so the submit text is "发送" whatever the title is.
		if(this.index_life_comment_title.getText().toString().equals("评论")){
			this.index_life_comment_submit.setText("发送");
		}else{
			this.index_life_comment_submit.setText("发送");
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The super call already finishes the activity; the custom reverse animation is then
		// applied as the screen closes.
		this.finish();
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Analytics session tracking is paired with onPause so each visible period is recorded.
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	class SelectHidden extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// ruid is appended even when empty, which is the case when there is no reply target.
			String SelectHiddenUrl = "http://community.example/forum.php?mod=misc&action=comment&tid="+Uri.encode(hid_tid)+"&pid="+Uri.encode(hid_pid)+"&androidflag=1&ruid="+Uri.encode(IndexLifeCommentReturnActivity.this.ruid);
			JSONObject json = jp.makeHttpRequest(SelectHiddenUrl, "GET", pairs);
			
			JSONObject jsonChild;
			try {
				// Expects a response of the form {"data":{"formhash":...}}. If either key is
				// missing, the exception is printed and formhash keeps its previous value. The
				// task returns null and has no onPostExecute, so the user is not told whether the
				// fetch worked.
				jsonChild = json.getJSONObject("data");
				formhash = jsonChild.getString("formhash");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	class SubmitComment extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// The message is sent untrimmed. Only the emptiness check in the click handler uses
			// the trimmed text.
			String returnMessage = index_life_comment_edit.getText().toString();
			pairs.add(new BasicNameValuePair("formhash", formhash));
			pairs.add(new BasicNameValuePair("message", returnMessage));
			
			// The reply target fields are added only when a ruid came in through the intent.
			if(!ruid.equals("")){//回复指定人
				pairs.add(new BasicNameValuePair("ruid", ruid));
				pairs.add(new BasicNameValuePair("rusername", rusername));
			}
			
			String url = "http://community.example/forum.php?mod=post&action=reply&comment=yes&tid="+Uri.encode(hid_tid)+"&pid="+Uri.encode(hid_pid)+"&commentsubmit=yes&infloat=yes&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", pairs);
			// The default of "0" makes any parse failure report as a failed reply.
			String success ="0";
			
			try {
				// The value is converted with toString, so a numeric 1 becomes "1". Any value
				// other than "0" counts as success.
				success = json.getJSONObject("data").get("success").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// For example, a result of "1" shows the success toast and closes the screen. A result
			// of "0" keeps the screen open with the text still in place, so the user can retry.
			if(result.equals("0")){
				Toast.makeText(IndexLifeCommentReturnActivity.this, "回复失败!请重新回复！", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(IndexLifeCommentReturnActivity.this, "回复成功！", Toast.LENGTH_LONG).show();
				
				finish();
				IndexLifeCommentReturnActivity.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		}
	}
}
