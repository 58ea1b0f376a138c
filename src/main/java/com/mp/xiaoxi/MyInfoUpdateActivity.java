/*
 * Lets the signed-in user edit their profile: gender, graduate school, company, position and
 * self-introduction. onCreate starts LoadOldinfo when the network is available. It fetches the
 * current values and a formhash from the server into shared fields, then writes them into the
 * views on the UI thread. Tapping a field opens MyFavorActivity, and the result code that comes
 * back decides which view onActivityResult updates. The confirm button or the back dialog runs
 * doSubmitInfo, which reads the views back and posts them with the stored formhash and gender. The
 * placeholder "未填写" stands for an empty field and is turned back into "" before editing and before
 * submitting.
 */
package com.mp.xiaoxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoUpdateActivity extends Activity implements
		OnClickListener {
	/**
	 * 基本常量初始化
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	private RadioGroup radioGroup1;
	private TextView tv_school;
	private TextView tv_position;
	private TextView tv_company;
	private TextView tv_myself;
	private ProgressDialog pDialog;
	private ProgressDialog pDialog2;
	JSONParser jParser = new JSONParser(this);
	JSONParser jParser_Submit = new JSONParser(this);
	private EditText my_info_update_edit;
	private Button update_back;
	private Button update_ok;
	private RadioButton getBoy;
	private RadioButton getGirl;

	/**
	 * Filled by LoadOldinfo and sent back unchanged with every submit; stays "" if the load never
	 * ran because there was no network.
	 */
	private String formhash = "";
	/**
	 * "1" means the first radio button and "2" the second; written both by LoadOldinfo and by the
	 * radio listener.
	 */
	private String gender = "";
	private String graduateschool = "";
	private String company = "";
	private String position = "";
	private String bio = "";
	private String uid = "";
	/**
	 * Holds data.success from the latest submit response that parsed; only 1 closes the screen.
	 */
	private int success = 0;
	/**
	 * Set when the load response lacks any expected key, which makes LoadOldinfo.onPostExecute
	 * close the screen.
	 */
	private boolean loadFailed = false;

	private CommonUtil commonUtil = new CommonUtil(MyInfoUpdateActivity.this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfoupdate2);
		if (commonUtil.isNetworkAvailable()) {
			// The task starts before initAttr binds the views. This works because onPostExecute,
			// which touches them, is posted to the main thread and can only run after onCreate
			// returns.
			new LoadOldinfo().execute();
		}
		initAttr();
	}

	private void initAttr() {
		// Mode 0 is MODE_PRIVATE; uid is "" when nothing is stored.
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		uid = sp.getString("uid", "");
		getBoy = (RadioButton) findViewById(R.id.radio0);
		getGirl = (RadioButton) findViewById(R.id.radio1);
		radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		tv_school = (TextView) findViewById(R.id.school);
		tv_company = (TextView) findViewById(R.id.company);
		tv_position = (TextView) findViewById(R.id.position);
		tv_myself = (TextView) findViewById(R.id.mySelf);
		my_info_update_edit=(EditText) findViewById(R.id.my_info_update_edit);
		
		tv_school.setOnClickListener(this);
		tv_company.setOnClickListener(this);
		tv_position.setOnClickListener(this);
		tv_myself.setOnClickListener(this);
		
		update_ok=(Button)findViewById(R.id.update_ok);
		update_back=(Button)findViewById(R.id.update_back);
		update_back.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
					// Leaving goes through the confirmation dialog rather than finishing directly.
					showDialog();
			}
		});
		update_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					new doSubmitInfo().execute();  
				}
			}
		});
		radioLoad();
	}
	
	//对话框样式提示，询问是否继续
	private void showDialog(){
		View inputDialog = LayoutInflater.from(
				MyInfoUpdateActivity.this).inflate(R.layout.exit, null);
		AlertDialog.Builder inputBuilder = new AlertDialog.Builder(
				MyInfoUpdateActivity.this);
		final AlertDialog dialog = inputBuilder.create();
		// The dialog is shown first; its text views are then looked up inside the inflated layout,
		// not in the activity.
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_ok);
		exit_title.setText("修改提醒");
		exit_message.setText("个人资料修改中，确定保存并返回？");
		// The cancel choice leaves without saving.
		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
				MyInfoUpdateActivity.this.finish();
			}
		});
		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Saving does not finish here: the screen closes only in
				// doSubmitInfo.onPostExecute on success. With no network the dialog just closes
				// and the screen stays open.
				if (commonUtil.isNetworkAvailable()) {
					new doSubmitInfo().execute();  
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * 设置单选按钮的选中状态
	 */
	private void radioLoad() {
		// The first button maps to "1" and any other checked id to "2". The listener also fires
		// when LoadOldinfo calls setChecked, so gender follows the loaded value too.
		radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == getBoy.getId()) {
							gender = "1";
						} else {
							gender = "2";
						}
					}
				});
	}

	public void setText(TextView tv, String info) {
		// Empty server values show the placeholder, which ifEquals strips again before editing or
		// submitting.
		if (info.equals("") || info == null) {
			tv.setText("未填写");
		} else {
			tv.setText(info);
		}
	}

	@Override
	public void onClick(View v) {
		// The same target and request code 1 serve all four fields; the editor's result code tells
		// them apart. Only the four views with matching cases are registered with this listener.
		Intent intent = new Intent(MyInfoUpdateActivity.this,
				MyFavorActivity.class);
		switch (v.getId()) {
		case R.id.school:
			intent.putExtra("item", "毕业学校");
			intent.putExtra("words", "写下自己毕业的学校");
			String content1 = tv_school.getText().toString();
			intent.putExtra("content", ifEquals(content1,"未填写"));
			
			break;
		case R.id.company:
			intent.putExtra("item", "公司");
			intent.putExtra("words", "写下自己所属的公司 ");
			String content4 = tv_company.getText().toString();
			intent.putExtra("content", ifEquals(content4,"未填写"));
			break;
		case R.id.position:
			intent.putExtra("item", "职位");
			intent.putExtra("words", "写下自己的职位");
			String content3 = tv_position.getText().toString();
			intent.putExtra("content", ifEquals(content3,"未填写"));
			break;
		case R.id.mySelf:
			intent.putExtra("item", "自我介绍");
			intent.putExtra("words", "可以让他人更了解你");
			String content5 = tv_myself.getText().toString();
			intent.putExtra("content", ifEquals(content5,"未填写"));
			break;
		}
		startActivityForResult(intent, 1);

	}

	/***
	 * 将结果显示到相应的文本框
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes map as 11 school, 13 position, 14 company, 15 self-introduction; any other code
		// leaves the views unchanged.
		if (resultCode == 11) {
			tv_school.setText((String) data.getExtras().get("result"));
		}else if(resultCode == 13){
			tv_position.setText((String) data.getExtras().get("result"));
		}else if(resultCode == 14){
			tv_company.setText((String) data.getExtras().get("result"));
		}else if(resultCode == 15){
			tv_myself.setText((String) data.getExtras().get("result"));
			// Submit reads bio from this edit field, not from tv_myself, so both must be updated.
			my_info_update_edit.setText((String) data.getExtras().get("result"));
		}
	}
	/**
	 * 判断通过点击TextView拿content的值是否是未填写
	 * @param text1 平常返回值
	 * @param text2 未填写
	 */
	private String ifEquals(String text1,String text2){
		// For example, ifEquals("未填写", "未填写") returns "", while ifEquals("MIT", "未填写") returns
		// "MIT".
		if(text1.equals(text2)){
			text1 ="";
		}
		return text1;
	}
	
	//当按下返回键时，询问是否继续
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ifReturn = true;
		// Only the first back event of a press opens the dialog and is consumed by returning true;
		// repeats and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showDialog();
		}else{
			ifReturn= super.onKeyDown(keyCode, event);
		}
		return ifReturn;
	}

	// 异步加载旧资料
	class LoadOldinfo extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the user cannot act until onPostExecute dismisses it.
			pDialog2 = new ProgressDialog(MyInfoUpdateActivity.this);
			pDialog2.setMessage("个人信息加载中...");
			pDialog2.setIndeterminate(false);
			pDialog2.setCancelable(false);
			pDialog2.show();
		}

		protected String doInBackground(String... args) {

			// Building Parameters

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://forum.example/home.php?mod=spacecp&androidflag=1";
			JSONObject jsonObject2 = jParser.makeHttpRequest(url, "GET", params);
			try {
				// If any of these keys is missing, a JSONException is thrown. Fields read before
				// it keep their new values, but loadFailed then closes the screen.
				JSONObject data_forPost = jsonObject2.getJSONObject("data");
				formhash = data_forPost.getString("formhash");
				gender = data_forPost.getString("gender");
				graduateschool = data_forPost.getString("graduateschool");
				company = data_forPost.getString("company");
				position = data_forPost.getString("position");
				bio = data_forPost.getString("bio");
			} catch (JSONException e) {
				e.printStackTrace();
				loadFailed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			pDialog2.dismiss();
			if (loadFailed) {
				Toast.makeText(getApplicationContext(), "个人信息加载失败！", Toast.LENGTH_SHORT).show();
				MyInfoUpdateActivity.this.finish();
				return;
			}
			// 将数据显示在布局文件中
			if (gender.equals("1")) {
				getBoy.setChecked(true);
			} else {
				getGirl.setChecked(true);
			}
			setText(tv_school, graduateschool);
			setText(tv_company, company);
			setText(tv_position, position);
			setText(tv_myself, bio);
			// The bio is copied into the edit field because doSubmitInfo sends that field's text
			// as bio.
			my_info_update_edit.setText(bio);
		}
	}
	/**
	 * 提交信息
	 */
	//异步请求数据
	class doSubmitInfo extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A separate dialog from pDialog2, so a submit during loading has its own dialog to
			// dismiss.
			pDialog = new ProgressDialog(MyInfoUpdateActivity.this);
			pDialog.setMessage("数据处理中...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
				//更新后的个人简介
				params.add(new BasicNameValuePair("formhash", formhash));
				params.add(new BasicNameValuePair("bio", my_info_update_edit.getText().toString()));
				params.add(new BasicNameValuePair("profilesubmit", "1"));
				params.add(new BasicNameValuePair("gender", gender));
				params.add(new BasicNameValuePair("graduateschool", ifEquals(tv_school.getText().toString(), "未填写")));
				params.add(new BasicNameValuePair("company", ifEquals(tv_company.getText().toString(), "未填写")));
				params.add(new BasicNameValuePair("position", ifEquals(tv_position.getText().toString(), "未填写")));

			String url = "http://forum.example/home.php?mod=spacecp&ac=profile&op=base&androidflag=1";
			JSONObject jsonObject = jParser_Submit.makeHttpRequest(url,"POST", params);
			try {
				// If data or success is missing, the exception is swallowed and success keeps its
				// previous value.
				JSONObject data = jsonObject.getJSONObject("data");
				success = data.getInt("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			// On any other value the screen stays open so the user can retry.
			if (success == 1) {
				Toast.makeText(getApplicationContext(), "修改成功!", Toast.LENGTH_SHORT).show();
				MyInfoUpdateActivity.this.finish();
			} else {
				Toast.makeText(getApplicationContext(), "修改失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
