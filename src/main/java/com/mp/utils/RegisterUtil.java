/*
 * Runs an account sign-up dialog against a server registration form. The constructor starts
 * GetRegFormHash in the background, which stores the form token, referer and submit values, plus
 * the server's parameter name for each input, in fields. showRegister shows the dialog, and its
 * button runs doVolidate and then doRegister, which posts the user's input under those fetched
 * names. doRegister's onPostExecute either shows a toast for the server's failure code or saves
 * the new user to shared preferences and, when a class was given, starts that activity. The fetch
 * has to finish before the post, because until then the parameter names and token are still empty
 * strings.
 */
package com.mp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.maoguo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUtil {
	/**
	 * Set by GetRegFormHash. inputname, inputpass1, inputpass2 and inputemail hold parameter
	 * names, not values, and doRegister uses them as the keys for the typed text.
	 */
	private String formhash = "", referer = "", regsubmit = "",
			inputname = "", inputpass1 = "",
			inputpass2 = "", inputemail = "",USERNAME = "",USERPASS = "",SUCCESS = "success";
	private String UID = "";
	private String url = "";
	private String wy = "0";
	//登录过程中的参数
	private String loginformhash = "", loginreferer = "",
			loginhash = "";
	private CommonUtil commonUtil;
	private Context context;
	private Activity activity;
	private	int suc=0;
	private String userid="";
	private Class cla;
	private String count = "";
	/**
	 * The form fetch only starts when the network is available, so without it the form fields stay
	 * empty for the life of this object.
	 */
	public RegisterUtil(Context context,Activity activity,Class cla){
		this.context = context;
		this.activity = activity;
		this.cla = cla;
		commonUtil = new CommonUtil(context);
		jsonParser = new JSONParser(context);
		jParser_gethash = new JSONParser(context);
		if (commonUtil.isNetworkAvailable()) {
			new GetRegFormHash().execute();
		}
	}
	/**
	 * 显示对话框,注册
	 * */
	AlertDialog dialog;
	/**
	 * Stores the dialog in the field, because doRegister's success path dismisses it. This must
	 * run before a registration result arrives.
	 */
	public void showRegister(String count){
		this.count = count;
		View view = activity.getLayoutInflater().inflate(R.layout.register, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
		Button reg_back = (Button)view.findViewById(R.id.reg_back);
		reg_back.setVisibility(View.GONE);
		rname = (EditText) view.findViewById(R.id.rname);
		rpass = (EditText) view.findViewById(R.id.rpass);
		rpass2 = (EditText) view.findViewById(R.id.rpass2);
		remail = (EditText) view.findViewById(R.id.remail);
		Button do_register = (Button) view.findViewById(R.id.do_register);
		do_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent unless every check passes. When the network is down, the click
				// does nothing and shows no message.
				if (doVolidate()) {
					if (commonUtil.isNetworkAvailable()) {
						// 执行注册
						new doRegister().execute();
					}
				}
			}

		});
		// Life-stage picker. selectedIndex only changes when an item is tapped, and it starts at
		// 0, so pressing OK without tapping writes the first entry. Cancel leaves the text as it
		// was.
		tv_jieduan = (TextView) view.findViewById(R.id.jieduan);
		tv_jieduan.setOnClickListener(new View.OnClickListener() {
			// 单选列表中当前选中的项，确定按钮据此设置文本
			private int selectedIndex = 0;

			@Override
			public void onClick(View v) {
				final String[] arrayField = { "单身", "恋爱", "准新人", "新婚",
						"准爸准妈", "孩爸孩妈（学龄前）", "孩爸孩妈（学龄后）"};
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setTitle("请选择人生阶段")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										tv_jieduan.setText(arrayField[selectedIndex]);
									}
								})
						.setSingleChoiceItems(arrayField, 0,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										selectedIndex = which;
									}
								})

						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
									}

								}).create();
				dialog.show();
			}
		});
	}
	/**
	 * ProgressDialog
	 * */
	private ProgressDialog pDialog;
	JSONParser jsonParser;
	JSONParser jParser_gethash;
	private int success;
	private int userId;
	private String select;
	private EditText rname;
	private EditText rpass;
	private String uName;
	private String uId;
	private EditText rpass2;
	private EditText remail;
	private String username;
	private String userpass;
	private String userpass2;
	private String email, se;
	TextView tv_jieduan;
	/**
	 * 注册验证
	 * 
	 * @return
	 */
	private boolean doVolidate() {
		// The checks run in order, and the first one that fails shows its toast and returns false:
		// an all-digit name (for example "12345"), any blank field after trimming, a name outside
		// 3–15 characters (not trimmed, so "ab" fails), passwords that differ, and the stage text
		// still showing its prompt. The email is not checked. As a side effect, se is set, and
		// doRegister sends it as field1.
		boolean flag = false;
		String rn = rname.getText().toString();
		String rp = rpass.getText().toString();
		String rp2 = rpass2.getText().toString();
		se = tv_jieduan.getText().toString();
		Boolean isNum = rn.matches("[0-9]+");
		if (isNum) {
			Toast.makeText(context, "用户名不能为纯数字组合！", Toast.LENGTH_SHORT)
					.show();
		} else if ("".equals(rn.trim()) || "".equals(rp.trim())
				|| "".equals(rp2.trim())) {
			Toast.makeText(context, "请填写完整内容！", Toast.LENGTH_SHORT).show();
		} else {
			if (rn.length() < 3 || rn.length() > 15) {
				Toast.makeText(context, "用户名只能在3-15个字符之间！", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (!rp.equals(rp2)) {
					Toast.makeText(context, "密码与确认密码不相同！", Toast.LENGTH_SHORT).show();
				} else {
					if (se.equals("请选择人生阶段")) {
						Toast.makeText(context, "请选择人生阶段！", Toast.LENGTH_SHORT).show();
					} else
						flag = true;
				}
			}
		}
		return flag;
	}
	/**
	 * 获取信息
	 * */
	class GetRegFormHash extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			String url = "http://forum.example/member.php?mod=register&androidflag=1&mobile=0";

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// 获取JSON数据
			JSONObject json = jsonParser.makeHttpRequest(url, "GET", params);
			// If a key is missing, the JSONException stops the assignments at that key. Fields set
			// before it keep their new values, and the rest keep their old ones.
			try {
				Log.d("获得json字符串",json.toString());
				formhash = json.getString("formhash");
				referer = json.getString("referer");
				regsubmit = json.getString("regsubmit");
				// 获取注册时接口参数值
				inputname = json.getString("username");
				inputpass1 = json.getString("password");
				inputpass2 = json.getString("password2");
				inputemail = json.getString("email");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Does nothing; results reach doRegister only through the fields.
		 */
		protected void onPostExecute(String file_url) {
		}
	}
	/**
	 * 开始注册
	 * */
	class doRegister extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog can be cancelled, but that does not stop the background request.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("数据处理中...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// Copied into fields so that onPostExecute can save the username and password after
			// the request.
			username = rname.getText().toString();
			userpass = rpass.getText().toString();
			userpass2 = rpass2.getText().toString();
			email = remail.getText().toString();
			String url = "https://forum.example/member.php?mod=register&androidflag=1&mobile=0";

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The keys are the names fetched by GetRegFormHash. If that fetch has not completed,
			// these four pairs go out with empty names.
			params.add(new BasicNameValuePair(inputname, username));
			params.add(new BasicNameValuePair(inputpass1, userpass));
			params.add(new BasicNameValuePair(inputpass2, userpass2));
			params.add(new BasicNameValuePair(inputemail, email));
			params.add(new BasicNameValuePair("field1", se));
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("referer", referer));
			params.add(new BasicNameValuePair("regsubmit", regsubmit));

			// 获取JSON数据
			JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
			try {
				// A success value of 0 means failure, and uid then carries a negative reason code
				// for the switch below. Any other value means the account was created, and the
				// name and id are read from userinfo. A parse error forces success 0 and userId 0,
				// which reaches the generic failure toast.
				success = json.getInt("success");
				if (success == 0) {
					userId = json.getInt("uid");
				} else {
					userId = -7;
					JSONObject userinfo = json.getJSONObject("userinfo");
					uName = userinfo.getString("username");
					uId = userinfo.getString("uid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				success = 0;
				userId = 0;
			}
			return null;
		}

		/**
		 * 处理注册结果
		 * */
		protected void onPostExecute(String file_url) {
			// 关闭提示框
			pDialog.dismiss();
			// Codes −1 to −6 each have their own message. Any other code, including 0 from a parse
			// error, shows the generic "注册失败" toast.
			if (success == 0) {
				// 判断不成功的不成功原因
				switch (userId) {
				case -1:
					Toast.makeText(context, "用户名包含敏感字符", Toast.LENGTH_SHORT)
							.show();
					break;
				case -2:
					Toast.makeText(context, "用户名包含被系统屏蔽的字符", Toast.LENGTH_SHORT)
							.show();
					break;
				case -3:
					Toast.makeText(context, "该用户名已被注册", Toast.LENGTH_SHORT).show();
					break;
				case -4:
					Toast.makeText(context, "Email 地址无效", Toast.LENGTH_SHORT).show();
					break;
				case -5:
					Toast.makeText(context, "抱歉，Email 包含不可使用的邮箱域名", Toast.LENGTH_SHORT)
							.show();
					break;
				case -6:
					Toast.makeText(context, "该 Email 地址已被注册", Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					Toast.makeText(context, "注册失败", Toast.LENGTH_SHORT).show();
					break;
				}
			} else {
				// On success the sign-up dialog is closed before the result is stored.
				USERNAME = username;
				USERPASS = userpass;
				dialog.dismiss();
				
				// With a target class, the new user's name and uid are passed as extras and fid is
				// "false". Without one, the username is saved under "username_login_from_tiezi" in
				// the "login_from_tiezi" preferences instead.
				if(cla != null){
					Intent intent = new Intent(context,cla);
					intent.putExtra("username", uName);
					intent.putExtra("uid", uId);
					intent.putExtra("fid", "false");
					context.startActivity(intent);
				}else{
					SharedPreferences sp_LoginFromTiezi = context.getSharedPreferences("login_from_tiezi",
							0);
					//将值存储
					SharedPreferences.Editor editor2 = sp_LoginFromTiezi.edit();
					editor2.putString("username_login_from_tiezi", USERNAME);
					editor2.commit();//保存数据
				}
				// Runs on both success paths. commit() writes synchronously on the UI thread, and
				// tabCur is always set to "2".
				SharedPreferences sp = context.getSharedPreferences("userinfo", 0);
				SharedPreferences.Editor editor = sp.edit(); // 获取编辑器
				editor.putString("username", uName);
				editor.putString("tabCur", "2");
				editor.putString("uid", uId);
				editor.commit(); // 提交修改
			}
		}
	}
}
