/*
 * Collects a feedback message and an optional contact, and checks that the message is not blank.
 * It then posts both through the FeedBackSubmit task using the shared JSONParser. While the
 * request runs, a progress dialog is shown. When the task finishes, the dialog is dismissed, a
 * toast is shown and the screen closes with the same slide-out used by the back button.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedBackActivity extends Activity {
	private Button feedback_back;
	private Button feedback_sub;
	private EditText feedback_mes;
	private EditText feedback_email;
	private ProgressDialog pDialog;
	/**
	 * Built when the field is initialized, with this activity passed to the parser.
	 */
	private JSONParser jp = new JSONParser(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		initAttr();
	}

	private void initAttr() {
		feedback_back = (Button) this.findViewById(R.id.feedback_back);
		feedback_sub = (Button) this.findViewById(R.id.feedback_sub);
		feedback_mes = (EditText) this.findViewById(R.id.feedback_mes);
		feedback_email = (EditText) this.findViewById(R.id.feedback_email);
		// The hints are built as spans so that they show in light gray. The same
		// ForegroundColorSpan object is attached to both strings.
		SpannableString ss = new SpannableString("我们用心聆听来自您的声音...");// 定义hint的值
		ForegroundColorSpan fcs = new ForegroundColorSpan(
				Color.parseColor("#dddddd"));// 设置字体颜色
		ss.setSpan(fcs, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置hint的颜色
		SpannableString ss2 = new SpannableString("你的联系方式QQ/邮箱（选填）");// 定义hint的值
		ss2.setSpan(fcs, 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置hint的颜色
		// SpannedString wraps each hint in an immutable copy before it is set on the field.
		feedback_mes.setHint(new SpannedString(ss));
		feedback_email.setHint(new SpannedString(ss2));
		// 设置软键盘弹出
		CommonUtil.showSoftKeyBoard(feedback_mes);

		feedback_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});

		feedback_sub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (volidate()) {
					// 如果通过了验证就提交意见的内容至服务器
					new FeedBackSubmit().execute();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	/**
	 * Returns true only when the message has non-whitespace text; otherwise a toast is shown. The
	 * contact field is not checked, so it may be empty.
	 */
	private boolean volidate() {
		boolean flag = false;
		if (feedback_mes.getText().toString().trim().equals("")) {
			Toast.makeText(this, "请输入反馈内容进行提交！", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground. Every submit tap
	 * that passes validation starts a new task and assigns a new dialog to pDialog.
	 */
	class FeedBackSubmit extends AsyncTask<String, String, String> {
		private int success;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(FeedBackActivity.this);
			pDialog.setMessage("正在提交...");
			pDialog.show();

		}

		@Override
		protected String doInBackground(String... args) {
			String url_feedback = "http://feedback.example/misc.php?mod=about&do=feedback&action=submit&androidflag=1";
			String feedback_Mes = feedback_mes.getText().toString();
			String feedback_Email = feedback_email.getText().toString();
			// The message, the contact and submit=1 are sent as POST form parameters.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("content", feedback_Mes));
			params.add(new BasicNameValuePair("contact", feedback_Email));
			params.add(new BasicNameValuePair("submit", "1"));
			// The value from makeHttpRequest is not read here, and doInBackground returns null, so
			// onPostExecute receives null.
			jp.makeHttpRequest(url_feedback, "POST", params);
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
			// dismiss the dialog once done
			pDialog.dismiss();
			Toast.makeText(FeedBackActivity.this, "提交成功！", Toast.LENGTH_SHORT)
					.show();
			// Finishes the activity after the toast and reuses the back button's slide-out
			// animation.
			finish();
			overridePendingTransition(R.anim.left_to_center,
					R.anim.center_to_right);
		}

	}

}
